package net.evsavo.format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.element.ElementImportStart;
import net.evsavo.env.DebugException2;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AssertException;

/**
 * The format of the report at the current position.
 */
public class DocumentPosition
    {
    /**
     * Holds the nesting of tags, with the outermost tag at index 0.
     */
    private final List<TagEntry> tagStack = new ArrayList<TagEntry>();
    /**
     * headerNumber starts at -1, meaning no header yet, so the first restartHeader makes it 0. The
     * other counters start at 0.
     */
    private int headerNumber = -1, sectionNumber, pageNumber, paraNumber, lineNumber, tableNumber;
    private String importFilename;
    private List importStack = new ArrayList();
    private List tableStack = new ArrayList();
    private boolean hasParagraph;

    /**
     * The format of the report at the current position.
     */
    public DocumentPosition()
        {
        }

    /**
     * Copy constructor.
     *
     * @param src position to copy.
     */
    public DocumentPosition(DocumentPosition src)
        {
        // The copy is shallow: the lists are new, but the entries, including the mutable
        // TablePosition objects, are shared with src.
        DebugException2.breakIfDebug();
        tagStack.addAll(src.tagStack);
        headerNumber = src.headerNumber;
        sectionNumber = src.sectionNumber;
        pageNumber = src.pageNumber;
        paraNumber = src.paraNumber;
        lineNumber = src.lineNumber;
        tableNumber = src.tableNumber;
        importFilename = src.importFilename;
        importStack.addAll(src.importStack);
        tableStack.addAll(src.tableStack);
        hasParagraph = src.hasParagraph;
        }

    /**
     * push a new tag onto the tag stack.
     *
     * @param tag BaseTag to push.
     */
    public void pushTagStack(BaseTag tag)
        {
        tagStack.add(new TagEntry(tag));
        }

    /**
     * pop a tag from the tag stack.
     */
    public void popTagStack()
        {
        if (tagStack.size() == 0)
            {
            // Popping an empty stack is reported through the assert and then ignored, so the stack
            // never goes below empty.
            AssertException._assert(false);
            return;
            }

        tagStack.remove(tagStack.size() - 1);
        }

    /**
     * Return the tag stack.
     *
     * @return the tags pushed, index 0 is the first one pushed.
     */
    public TagEntry[] getTagStack()
        {
        // Returns a snapshot; changing the array does not change the stack.
        return tagStack.toArray(new TagEntry[0]);
        }

    /**
     * Return the current header number, starting with 0. If we are not in a header, return -1.
     *
     * @return current header number.
     */
    public int getHeaderNumber()
        {
        return headerNumber;
        }

    /**
     * Reset position for new header. This resets the section, page, para, line, and table positions
     * and clears the tag, table, and import stacks.
     */
    public void restartHeader()
        {
        // importFilename and hasParagraph are not reset here, so they carry over into the new
        // header.
        headerNumber++;

        tableNumber = 0;
        lineNumber = 0;
        paraNumber = 0;
        pageNumber = 0;
        sectionNumber = 0;

        tagStack.clear();
        tableStack.clear();
        importStack.clear();
        }

    /**
     * Return the current section number, starting with 0. This may be the section number within the header.
     * If headers are not defined in the document, this will be the section number within the file.
     *
     * @return current section number.
     */
    public int getSectionNumber()
        {
        return sectionNumber;
        }

    /**
     * Increment section number by 1.
     */
    public void incrementSectionNumber()
        {
        sectionNumber++;
        }

    /**
     * Return the page number on the section starting with 0.
     *
     * @return current page number 0 based.
     */
    public int getPageNumber()
        {
        return pageNumber;
        }

    /**
     * Called at the end of the page to increase the page counter.
     */
    public void incrementPageNumber()
        {
        pageNumber++;
        }

    /**
     * Return the current para number, starting with 0.
     *
     * @return current paragraph number.
     */
    public int getParaNumber()
        {
        return paraNumber;
        }

    /**
     * Increase paragraph number by 1.
     */
    public void incrementParaNumber()
        {
        // Stays true once set; no method here clears it.
        hasParagraph = true;
        paraNumber++;
        }

    /**
     * Return the current line number, starting with 0.
     *
     * @return current line number.
     */
    public int getLineNumber()
        {
        return lineNumber;
        }

    /**
     * Called at the end of the line to increase the line counter.
     */
    public void incrementLineNumber()
        {
        lineNumber++;
        }

    /**
     * Return the current table number, starting with 0.
     */
    public int getTableNumber()
        {
        return tableNumber;
        }

    /**
     * Increase the table counter by 1.
     */
    public void incrementTableNumber()
        {
        tableNumber++;
        }

    /**
     * push a new position onto the table stack. This is used when processing nested tables.
     */
    public void pushTableStack()
        {
        tableStack.add(new TablePosition());
        }

    /**
     * pop a position from the table stack. This is used when processing nested tables.
     */
    public void popTableStack()
        {
        if (tableStack.size() == 0)
            {
            AssertException._assert(false);
            return;
            }

        tableStack.remove(tableStack.size() - 1);
        }

    /**
     * How deep (number of stags) in table tags are we? 0 means that we are not in a table.
     *
     * @return number of table stags we are nested in.
     */
    public int getTableDepth()
        {
        return tableStack.size();
        }

    /**
     * Return the innermost table that we are in. Must be in a table.
     *
     * @return current TablePosition.
     */
    public TablePosition getTableOn()
        {
        // Throws IndexOutOfBoundsException when not in a table; check getTableDepth first.
        return (TablePosition) tableStack.get(tableStack.size() - 1);
        }

    /**
     * Return the table stack.
     *
     * @return array of positions in the tables (tableStack[0] is the outermost table we
     *         are in).
     */
    public TablePosition[] getTableStack()
        {
        final TablePosition[] rtn = new TablePosition[tableStack.size()];
        for (int ind = 0; ind < tableStack.size(); ind++)
            rtn[ind] = (TablePosition) tableStack.get(ind);
        return rtn;
        }

    /**
     * Stacked reference for current import file.
     *
     * @return file we are on or null if not on one.
     */
    public String getImportFilename()
        {
        return importFilename;
        }

    /**
     * Set the stacked reference for the current import file.
     *
     * @param importFilename file we are on or null if not on one.
     */
    public void setImportFilename(String importFilename)
        {
        this.importFilename = importFilename;
        }

    /**
     * push a new import onto the import stack. This is used when processing imports.
     *
     * @param eis import data.
     */
    public void pushImportStack(ElementImportStart eis)
        {
        importStack.add(new ImportEntry(eis.getFilename()));
        }

    /**
     * pop an import position from the import stack.
     */
    public void popImportStack()
        {
        if (importStack.size() == 0)
            {
            AssertException._assert(false);
            return;
            }

        importStack.remove(importStack.size() - 1);
        }

    /**
     * Return the import stack. This is the stack of template filenames we are nested in.
     *
     * @return import stack (importStack[0] holds the outermost import file).
     */
    public ImportEntry[] getImportStack()
        {
        final ImportEntry[] rtn = new ImportEntry[importStack.size()];
        for (int ind = 0; ind < importStack.size(); ind++)
            rtn[ind] = (ImportEntry) importStack.get(ind);
        return rtn;
        }

    /**
     * Pretty print.
     *
     * @return position in pretty print.
     */
    public String toString()
        {
        final StringBuffer buf = new StringBuffer();

        if (tagStack.size() > 0)
            {
            buf.append("tag stack {");
            final Iterator it = tagStack.iterator();
            while (it.hasNext())
                buf.append(((TagEntry) it.next()).getTag().safeToText()).append(", ");
            // Removes the trailing ", " after the last entry; this is safe because the stack was
            // checked to be non-empty.
            buf.delete(buf.length() - 2, buf.length());
            buf.append("}; ");
            }

        // Counters are 0-based, so one is added for display. A section is shown only while no
        // header has started.
        if (headerNumber == -1)
            buf.append("section: ").append(sectionNumber + 1);
        else
            buf.append("header: ").append(headerNumber + 1);
        buf.append("; page: ").append(pageNumber + 1).append("; paragraph: ").append(paraNumber + 1).append("; table: ").append(tableNumber + 1);

        buf.append("; ");
        if (tableStack.size() > 0)
            {
            buf.append("table stack {");
            final Iterator it = tableStack.iterator();
            while (it.hasNext())
                {
                final TablePosition tblPos = (TablePosition) it.next();
                buf.append("row: ").append(tblPos.row + 1).append(", col: ").append(tblPos.col + 1).append("; ");
                }
            // Removes the final "; " so the list ends with "}".
            buf.delete(buf.length() - 2, buf.length());
            buf.append("}; ");
            }

        if ((importFilename != null) && (importFilename.length() > 0))
            buf.append("import: ").append(importFilename).append("; ");

        if (importStack.size() > 0)
            {
            buf.append("import stack {");
            final Iterator it = importStack.iterator();
            while (it.hasNext())
                {
                final ImportEntry importEntry = (ImportEntry) it.next();
                buf.append(importEntry.getFilename()).append(", ");
                }
            buf.delete(buf.length() - 2, buf.length());
            buf.append("}; ");
            }

        return buf.toString();
        }

    /**
     * One entry in the row and column. This are always 0 based.
     */
    public class TablePosition
        {
        private int row, col;

        /**
         * Return the row number in the table starting with 0. This is reset for each new table.
         *
         * @return current row number.
         */
        public int getRow()
            {
            return row;
            }

        /**
         * Return the column number in the table starting with 0. This is reset for each new row.
         *
         * @return current column number.
         */
        public int getCol()
            {
            return col;
            }

        /**
         * Called at the end of a table row to increase the row counter and reset column counter.
         */
        public void nextRow()
            {
            // Columns restart at 0 on every new row.
            row++;
            col = 0;
            }

        /**
         * Called when a new cell is started to increase the column counter.
         */
        public void nextCol()
            {
            col++;
            }

        } // end of TablePosition

    /**
     * One entry in the import stack.
     */
    public class ImportEntry
        {
        private String filename;

        /**
         * Constructs the import stack entry
         *
         * @param filename the file import
         */
        private ImportEntry(String filename)
            {
            this.filename = filename;
            }

        /**
         * Get the filename of the current import
         * @return the file import
         */
        public String getFilename()
            {
            return this.filename;
            }

        } // end of ImportEntry

    /**
     * One entry in the tag stack.
     */
    public class TagEntry
        {
        private BaseTag tag;

        /**
         * Constructs the tag stack entry
         *
         * @param tagOn the tag for this entry
         */
        private TagEntry(BaseTag tagOn)
            {
            this.tag = tagOn;
            }

        /**
         * Get the tag of this entry
         * @return the tag in the tag stack
         */
        public BaseTag getTag()
            {
            return this.tag;
            }

        } // end of TagEntry

    }
