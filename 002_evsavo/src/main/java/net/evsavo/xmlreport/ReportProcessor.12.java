package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.state.StateHolder;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.StyleMerger;
import net.evsavo.xmlreport.context.TagStack;
import net.evsavo.xmlreport.xsnv.cellgrid.TableGrid;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;

public class ReportProcessor implements ProcessorContext {
    private static final Log log = Log.getLogger(ReportProcessor.class);

    /**
     * Properties for the processor itself.
     */
    private final ReportProperties properties;

    private boolean       debugMode     = false;
    private int     depth         = 0;
    /**
     * Set to true if something occurs which we cannot handle (yet?) - repeating exclusion of tags within a table,
     * an in tag within another, etc.
     */
    private boolean unsupportedFound         = false;
    /**
     * Set to true every time we use something from the data source - if we try to re-do a section and they are both
     * still false, that indicates an infinite loop and we throw an error.
     */
    private boolean dataSourceUsed         = false;
    private int currentTagLevel = -1; // >=0 if skipped text
    private ErrorHandler errorHandler=new ErrorHandler();

    private BaseTag         pendingTag;
    /**
     * Non-negative only while a skipped cell is pending; mergeSkippedCell resets both to -1.
     */
    private int             ifEndIndex;
    private int             endOffset;
    private StateHolder     stateHolder;
    /**
     * The data source stack used to evaluate tags.
     */
    public DataSourceStack dataSources;
    /**
     * Number of nested 'process' calls.
     */
    public          int     counter       = 0;



    private Map<String, DataSourceProvider> dataProviders;

    /**
     * Usage statistics for the report.
     */
    private ProcessReport.PhoneHomeStats phoneHomeStats;
    /**
     * The locale the report is currently using.
     */
    private Locale                       locale;
    /**
     * The document we are building (everything we are processing goes into this one).
     */
    private Document                     document;

    private DocHeader docHeader;

    /**
     * The body we are building. This is set and reset during the process based on the headers, footers, section breaks,
     * etc.
     */
    private DocBody body;
    /**
     * Level of tables (how close we are to a top row). If we are not processing a table row, this is 0.
     */
    public  int     currentLevel  = 0;
    UdtUpdate[] udtUpdates;
    public ReportValue removeMode;
    /**
     * The tag currently being processed (set for error tracking).
     */
    private BaseTag         currentTag;
    /**
     * The current section, or null if there are no sections in the doc.
     */
    public  ElementSection  currentSection;
    /**
     * Keeps track of the current 'location' we are processing (where we are in the processor - like tag, row). This is
     * used to help track down errors and when a template is pushed via a tag, to track back to the original file where
     * we are and where the imported file is.
     */
    private DocumentPosition position      = mainPosition;

    public List<ImportInfo>         importInfos;   // list of imports (only current for static imports)
    
    // import lists for nested imports; the last one is the current one
    public List<List<ImportInfo>> importInfos2=new ArrayList<List<ImportInfo>>();

    /**
     * Tag state stack used while processing.
     */
    public TagStack tagStack=new TagStack();

    private static final String[] docExtensions={"docx","docm","htm","html","rtf","xlsx","xlsm","xml"};
    private static final String[] imageExtensions={"bmp","dib","gif","jpeg","jpg","png","tif","tiff"};


    //****************************
    //	data processing helper functions
    //****************************
    private static class TableRange {
        private int startIndex = -1, endIndex = -1;

        /**
         * Both indexes stay -1 when the body has no table; otherwise they are read at the
         * innermost table's nest level.
         */
        public TableRange(DocBody body) {
            ElementTable table = body.findTable();
            if (table != null) {
                int level = table.getNestLevel();
                startIndex = body.getRowNumAt(level);
                endIndex = body.getColumnAt(level);
            }
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    private static class ParaCharPair{
        ElementPara para=null;
        ElementChar character=null;
    }

    public enum LinkStatus { LINK_NONE, LINK_GOOD, LINK_EMPTY }

    public enum ReportValue { REMOVE_NADA, REMOVE_NO, REMOVE_YES }

    /**
     * Walks the iterator over the skipped content up to the end tag at elem's level. Everything it
     * passes is copied into a copy of the current body so the table structure can be rebuilt
     * afterwards. The last char and para seen are tracked so repairSkipped can recreate them.
     * Running out of elements without a match fails the assertion below.
     */
    private BaseTag findEndTag(BaseTag elem, DocIterator li, boolean removed) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException, TableForEachExpansionHandlerException {
        int levelIf = elem.getLevel();
        ElementPara endPara = tagStack.currentState().getPara();
        ElementChar endChar = tagStack.currentState().getChar();

        DocBody skipDoc = body.copyBody();
        
        try {
            while (li.hasNext()) {
                Element tst = li.advance();


        // The element is either a tag itself or wraps one; anything else is content to copy.
        BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
        if(tst instanceof IElementWithTag)
            xmlTag = ((IElementWithTag) tst).getTag();
        if (xmlTag == null) {
            // skip till the end (and count tables)

            switch (tst.getType()) {
                case 3:
                    endChar = (ElementChar) tst;
                    break;
                case 6:
                    endPara = (ElementPara) tst;
                    break;
            }

            if (tst instanceof ElementCell) {
                skipDoc.addElement(copyCell(li, tst, true));
            }
            else {
                //if the body is another document, we may need to skip the paraend tag,
                //since we are going to reopen the table in skip, so no need to close the cell, row and table.
                if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1) {
                    continue;
                }
                skipDoc.addElement(tst.duplicate(1, 0));
            }
        }
        else
            switch (xmlTag.getXmlType()) {
                // Only an end tag at the same level as the opening tag stops the skip; tags at
                // other levels are passed over. Both tag types repair the body before the tag is
                // returned.
                case 22:
                    if (xmlTag.getLevel() == levelIf)
                    {
                        repairSkipped(skipDoc, li, endPara, endChar, removed);
                        return xmlTag;
                    }
                    break;
                case 23:
                    if (xmlTag.getLevel() == levelIf) {
                        repairSkipped(skipDoc, li, endPara, endChar, removed);
                        return xmlTag;
                    }
                    break;
            }
            }
        }
        finally {
            // Runs on every exit, including the returns after repairSkipped and any thrown
            // exception.
            skipDoc.resetBodies();
        }
        AssertException._assert(false);     // we should have found an end before now
        return null;
    }

    /**
     * Restores the body after a skip and reconciles it with where the iterator now is: table
     * depth, vertical merges, cell, row and table properties, and the para/char pair that
     * following content needs. Each step reads the body as the previous step left it, so their
     * order matters.
     */
    void repairSkipped(DocBody skipDoc, DocIterator li, ElementPara endPara, ElementChar endChar, boolean removed) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        assert (skipDoc != null);

        skipDoc.restoreBody();

        // is destination in a table, and has there been at least one row created?
        boolean destInTable = (body.countTables() > 0);
        alignTableDepth(body, skipDoc, li);
        // we have since changed where we are adding stuff.
        if (!li.hasNext())
            return;

        // re-add the end char/para stuff we just stripped if needed
        Element endElem = body.findTopElement();
        Element nextElem = li.peek();
        if (endElem == null) { //nothing added/existing till now in current body
            if (nextElem instanceof ElementPsuedoEnd)
                body.setSkipNextPseudoEnd(true);
            return;
        }

        boolean setSkipNext = false;

        if (nextElem instanceof ElementPsuedoEnd) {
            // we might have moved to a new row, so nextElem is wrong
            nextElem = li.iteratorAt(li.depth() - 2).hasAnyFlag();
            setSkipNext = true;
        }

        AssertException._assert(endElem.getType() != 16); // never should be true

        if (nextElem == null)
            return;

        // ensure that no vertical merges in the table go past its end.
        if (endElem.getType() == 15) {
            ElementTable table = (ElementTable) endElem;
            for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
                ElementRow row = table.getRow(rowIndex);
                for (int cellIndex = 0; cellIndex < row.getCellCount(); cellIndex++) {
                    ElementCell cell = row.getCell(cellIndex);
                    // Clamp vertical merges to the rows left from here down. With 5 rows, a cell
                    // in row 3 spanning 4 gets numVertMerged 5-3=2, so its span becomes 2. A cell
                    // in the last row gets 1 and loses the merge entirely.
                    int numVertMerged = table.getRowCount() - rowIndex;
                    if (cell.isVertMergeStart() && cell.getVertMergeSpan() >= numVertMerged) {
                        if (numVertMerged <= 1)
                            cell.clearVertMerge();
                        else
                            cell.setVertMergeSpan(numVertMerged);
                    }
                }
            }

            // After a table, unless the next element's type is 15, 19 or 6, copies of the last
            // seen para and char are processed so that following content has a paragraph to go
            // into.
            if (nextElem.getType() != 15
                    && nextElem.getType() != 19
                    && nextElem.getType() != 6) {
                processElement(li, endPara.copy(3, 0), false);
                processElement(li, endChar.copy(3, 0), false);
            }
        }

        // When content was kept, a char ending in a cell that is otherwise empty is cleared so no
        // empty cell remains, and that cell becomes the end element.
        if (!removed && endElem.getType() == 3 &&
                body.isBodyFlagAt(body.getDepth() - 2) && body.getCellAt(body.getDepth() - 2).isEmpty(true)) {
            body.mergeAdjacentTables();
            // don't leave an empty cell
            body.getCurrentCell().clearBody();
            endElem = body.getCurrentCell();
            AssertException._assert(endElem.getType() == 2);
        }

        // end element is a cell: copy the cell and row properties across from the skipped part and make sure
        // the cell has a placeholder para/char pair.
        if (endElem.getType() == 2) {
            ElementCell endCell = (ElementCell) endElem;

            assert (skipDoc.countTables() > 0);
            // Index of the innermost table in the skipped copy. The copies below take cell, row
            // and table properties from there.
            int skipTableIndex = skipDoc.indexOfTable(skipDoc.countTables());
            boolean skipDocHasRows = skipDoc.getTableAt(skipTableIndex).hasRows();

            // Outside Excel, the end cell takes the template cell's settings: from the iterator
            // when it still reaches that table, otherwise from the skipped copy.
            if (!docHeader.isExcelFormat() && skipDocHasRows) { //check that it is not a new row
                if (li.depth() > skipTableIndex && li.tableAt(skipTableIndex) != null)
                    endCell.copyFrom(li.cellAt(skipTableIndex), false, true);
                else // ex. called from import doc
                    endCell.copyFrom(skipDoc.getCellAt(skipTableIndex), false, true);
            } else if (skipDocHasRows) {
                ElementCell cellSrc = skipDoc.getCellAt(skipTableIndex);
                // In Excel, properties are copied only when they differ, and the end cell keeps
                // its own width value, units and twips.
                if (!endCell.getProps().equals(cellSrc.getProps())) {
                    //keep cell width
                    int width = endCell.getProps().getWidth().getValue();
                    char widthUnits = endCell.getProps().getWidth().getUnits();
                    int widthTwips = endCell.getProps().getWidthTwips();

                    endCell.getProps().copyFrom(cellSrc.getProps());
                    endCell.getProps().setWidth(widthUnits, width);
                    endCell.getProps().setWidthTwips(widthTwips);
                    endCell.inheritCfRules(cellSrc);
                }
            }

            ElementTable destBodyTable = body.findTable();
            ElementRow destBodyRow = destBodyTable.getLastRow();
            // Row properties are copied only into a row holding a single cell, and table
            // properties only into a single-row table. Rows and tables that already hold output
            // keep their own settings.
            if (destInTable && destBodyRow.getCellCount() == 1 && skipDocHasRows) {
                destBodyRow.copyFrom(skipDoc.getRowAt(skipTableIndex), false, false);
                if (destBodyTable.getRowCount() == 1)
                    destBodyTable.copyFrom(skipDoc.getTableAt(skipTableIndex), false);
            }

            // no para follows, so we need to add the placeholder char/para pair
            if ((nextElem == null) || nextElem.getType() != 6)
            {
                processElement(li, endPara.copy(1, 0), false);
                processElement(li, endChar.copy(1, 0), false);
                endElem = body.findTopElement();
            }

            // Recorded after the cell is final, so the stored start cell is the output cell.
            if (endCell.isVertMergeStart())
                recordVerticalMerge(endCell, li);
        }

        // if end elem is a char, there is more after it (or the char is not endPara) and
        // it is not a new body (so 2 chars are not
        // next to each other)
        if (endElem instanceof ElementChar) {
            // Skipped when the body already ends with this same char, to avoid a second copy.
            if (!endElem.equals(endChar))
                processElement(li, endChar.copy(3, 0), false);
        } else if (endElem.getType() != 6 && endElem.getType() != 15 &&
                !tagStack.currentState().getChar().equals(endChar) &&
                body.getCurrentBody() instanceof ElementPara) {
            processElement(li, endChar.copy(3, 0), false);
        }

        if (setSkipNext && body.getCurrentBody() == null)
            body.setSkipNextPseudoEnd(true);

        // create a paragraph to put stuff into if if needed
        if (li.currentBody() instanceof ElementPara &&
                !(nextElem instanceof ElementParaEnd) &&
                body.getCurrentBody() == null) {
            if (body.findTopElement() instanceof ElementPara) {
                // we have just the "beginning" of the para, not the char
                body.appendElement(body.findTopElement());
                body.setSkipNextPseudoEnd(false);
            } else if (!(body.findTopElement() instanceof ElementTable) && !li.inTable() && !(nextElem instanceof ElementPara)) {
                body.addElement(endPara.copy(3, 0));
                body.addElement(endChar.copy(3, 0));
                body.setSkipNextPseudoEnd(false);
            }
        }
    }

    /**
     * Points the vertical-merge entry for the template cell the iterator is on at its output copy,
     * so later rows of the merge can find their start. The source cell's reference id must already
     * have an entry.
     */
    private void recordVerticalMerge(ElementCell cell, DocIterator li) {
        assert (cell.isVertMergeStart()) : cell;
        int tableDepth = li.tableCount();
        assert (tableDepth > 0) : tableDepth;
        int tableIndex = li.tableLevel(tableDepth);
        int rowInd = li.rowIndexAt(tableIndex);
        int cellInd = li.cellIndexAt(tableIndex);
        ElementTable table = li.tableAt(tableIndex);
        assert (table != null) : tableIndex;
        ElementRow row = table.getRow(rowInd);
        assert (row != null) : rowInd;
        ElementCell srcCell = row.getCell(cellInd);
        assert (srcCell != null) : cellInd;
        int refId = srcCell.getReferenceId();
        // record the start cell for vertical merges in this table.
        CellMapHolder vmInfo = getIteratorStateAt(li, tableIndex);
        assert (vmInfo.firstCellsById.containsKey(refId));
        vmInfo.firstCellsById.put(refId, cell);
    }

    /**
     * Makes start hold as many nested tables as match. Extra tables are trimmed first. Missing
     * ones are reopened by continuing the last row of a matching table, and whatever is still
     * missing is copied from the iterator by padToDepth. The loop stops as soon as a continuation
     * is not possible.
     */
    private void alignTableDepth(DocBody start, DocBody match, DocIterator li) {
       
        // remove any extra tables
        trimToDepth(start, match.countTables());


        // while we have fewer tables then skip, see if we are at a start of a matching table row and if so recreate
        // the table (we seem to only need a table & row as long as we start at a row).
        while (start.countTables() < match.countTables()) {
            // if doc ends with a non deleted char, go on to see if a match is still possible
            Element elem = start.findTopElement();
            if (elem == null) {
                DebugException2.breakIfDebug();
                break;
            }

            if (elem instanceof ElementChar) {
                ListBody listBody = start.getListBodyAt(start.getDepth() - 2);   // go up a level to see if we are the final char of a table (just after 2ndLast is ElementTable)
                if (listBody.size() < 2)
                    break;

                if (!(listBody.getLast() instanceof ElementPara)) {
                    DebugException2.breakIfDebug();//should be para
                    break;
                }
                // From here on, elem is the element before the trailing para, and it must be a
                // table for the merge to go on.
                elem = (Element) listBody.get(listBody.size() - 2);
                if (!(elem instanceof ElementTable))
                    break;

                // the body ends with a table followed by an empty para.  merge it with whatever follows it
                // (the start of the table in this location).
                if (!((ElementPara) listBody.getLast()).isEmptyOrChar()) {
                    DebugException2.breakIf(start.hasAnyTable());
                    break;
                }

                start.mergeAdjacentTables();
                start.getLastElement();
            }

            if(elem.getType()!=15)
                break;
            ElementTable table = (ElementTable) elem;

            // if there is a table but no row, skip it - these sometimes happen in headers/footers
            if (!table.hasRows())
                break;

            // see if the top element is the same table we have the row from (if so, we can envision adding another row to the end - if not, end will be a cell which is not what we want)
            ElementRow row = table.getLastRow();
            int depth = match.countTables();
            int index = match.indexOfTable(depth);
            // Continue only when the skipped copy's innermost table ends with this same row;
            // otherwise a new row here would not line up.
            if (!match.getTableAt(index).hasRows() || !match.getRowAt(index).equals(row))
                break;

            // create a new table at this level.
            start.addTable(table);
            // add row (instance from head row document)
            ElementRow startRow = li.rowAt(li.tableCount());
            start.addElement(startRow.copyRow(3, 0));
            // add this cell's copy
            ElementCell cell=startRow.getCell(0);
            ElementCell newCell=copyCell(li, cell, true);
            start.addElement(newCell);
            // the top element should not be a table now.
            DebugException2.breakIf(start.findTopElement().getType() == 15);
        }

        // if we care about following tables, use them to fill in gaps. This helps in lists where conditional
        // statements change the number of table columns.
        padToDepth(start, match, li);
    }

    /**
     * Adds one table level per pass, copying table, row and cell from the iterator at the next
     * depth. It then copies the last para of that cell and that para's last char, so the cell ends
     * with content. A para without any char fails the assertion; a cell with no para adds nothing
     * more.
     */
    private void padToDepth(DocBody adjustee, DocBody desired, DocIterator li) {
        // if we care about following tables, use them to fill in gaps. This helps in lists where conditional
        // statements change the number of table columns.
        while (adjustee.countTables() < desired.countTables()) {
            if (adjustee.getCurrentBody() != null)
                adjustee.mergeAdjacentTables();

            // we have a new cell.  if the last element in the current cell is an empty paragraph,
            // and the start of the current paragraph is that paragraph, we can drop it - the ends will
            // be created when the new current cell is added.
            Element mostRecentElem = body.getCurrentListBody().getMostRecent();
            if (mostRecentElem != null && mostRecentElem instanceof ElementPara) {
                ElementPara para = (ElementPara) mostRecentElem;
                if (para.getParent() instanceof ElementCell && ((ElementCell)para.getParent()).getBody().size() == 1) {
                    ElementCell cell = (ElementCell) para.getParent();
                    if (cell.getBody().getFirst() instanceof ElementPara && para.isEmptyOrChar()) {
                        cell.getBody().clear();
                    }
                }
            }
            // Level of the next table adjustee is missing, one deeper than what it has now.
            int depth = li.tableLevel(adjustee.countTables() + 1);
            adjustee.addElement((Element) li.tableAt(depth).copy(3, 0));
            adjustee.addElement(li.rowAt(depth).copyRow(3, 0));
            ElementCell cell = li.cellAt(depth);
            adjustee.addElement(copyCell(li, cell, true));
            
            // we are at the end of a cell.  find the last para in the cell and inject a copy of it
            // (and its last char) back into the cell.
            ListIterator liCell = cell.getBody().listIterator((cell.getBody().size()));
            boolean addedPara = false;
            while ((liCell.hasPrevious()) && !addedPara) {
                Element elem = (Element) liCell.previous();
                switch (elem.getType()) {
                    case 6:
                        // just take that para
                        // and the last char we find on it and move on.
                        adjustee.addElement(elem.duplicate(3, 0));

                        ListIterator liBody = ((ElementPara) elem).getListBody().listIterator((((ElementPara) elem).getListBody().size()));
                        boolean foundChar = false;
                        while (liBody.hasPrevious()) {
                            Element elemBody = (Element) liBody.previous();
                            if (elemBody instanceof ElementChar) {
                                adjustee.addElement(elemBody.duplicate(3, 0));
                                foundChar = true;
                                break;
                            }
                        }
                        AssertException._assert(foundChar);
                        addedPara = true;
                        break;
                    default:
                        break;
                } // switch
            } // while
        } // while
    }

    /**
     * Removes nested tables until adjustee has desiredDepth of them. An empty last cell is
     * dropped, then an empty last row, and rows that remain get their trailing space and grid
     * columns recorded. A table left with no rows is removed from its list body. The loop ends
     * early when there is no current table.
     */
    private static void trimToDepth(DocBody adjustee, int desiredDepth) {
        if (adjustee.countTables() > desiredDepth && adjustee.getCurrentBody() != null)
            adjustee.mergeAdjacentTables();

        // remove any extra tables
        while (adjustee.countTables() > desiredDepth) {
            ElementTable table = adjustee.getCurrentTable();
            if (table == null) {
                DebugException2.breakIfDebug();
                break;
            }
            ElementRow row = table.getLastRow();

            // if last cell of the row in this table is empty it went over - remove it.
            if (row.getLastCell().isEmpty(true))
                row.removeCells(row.getCellCount() - 1, 1);

            // if the row is empty now, remove it as well
            if (row.getCellCount() == 0)
                table.removeRows(table.getRowCount() - 1, 1);
            else {
                // set the space after the row's cells and the number of grid columns it no longer covers.
                if (table.getRowCount() > 1) {
                    int cellWidth = 0;
                    int ind;
                    for (ind = 0; ind < row.getCellCount(); ind++)
                            cellWidth += row.getCell(ind).getProps().getWidthTwips();
                    // With a 9000-twip table whose cells add up to 6000, widthAfter is 3000. A
                    // negative result is stored as 0.
                    int twipsAfter = table.getProps().getWidthTwips() - cellWidth; // number of twips after the cells of this row.
                    row.getRowProps().setWidthAfter(Math.max(twipsAfter, 0));
                    int numCells = 0;
                    // Count the grid columns the cells still cover, a whole column at a time. With
                    // three 3000-twip columns and 6000 twips of cells, two columns are used up, so
                    // gridAfter is 3-2=1. A partly covered column counts as covered.
                    for (ind = 0; ind < table.getColumnWidthCount(); ind++) {
                        if (cellWidth <= 0)
                            break;
                        cellWidth -= table.getColumnWidth(ind).getTwips();
                        numCells++;
                    }
                    row.getRowProps().setGridAfter(table.getColumnWidthCount() - numCells);
                }
            }
            adjustee.mergeAdjacentTables();

            // if last elem of a table is an empty table - remove it.
            if (table.getRowCount() == 0) {
                ListBody body = adjustee.getCurrentListBody();
                if (body.getLast().getType() == 15 && ((ElementTable) body.getLast()).getRowCount() == 0) {
                    body.removeLast();
                    // if we are back at the specified depth - make the last element the top element again.
                    if (body.size() > 0 && adjustee.countTables() == desiredDepth) {
                        adjustee.appendElement(body.getLast());
                        adjustee.setSkipNextPseudoEnd(false);
                    }
                }
            }
        }
    }

    /**
     * Matched ignoring case and without a leading dot, so ".docx" does not match. Null or empty
     * never matches.
     */
    private static boolean isDocumentExtension(String ext){

        if(ext==null||ext.length()==0){
            return false;
        }
        for(String extDoc: docExtensions){
            if(ext.compareToIgnoreCase(extDoc)==0){
                return true;
            }
        }
        return false;
    }

    /**
     * Same matching rules as isDocumentExtension, against the image list.
     */
    private static boolean isImageExtension(String ext){

        if(ext==null||ext.length()==0){
            return false;
        }
        for(String extDoc: imageExtensions){
            if(ext.compareToIgnoreCase(extDoc)==0){
                return true;
            }
        }
        return false;
    }


    private DocIterator importDocument(DocIterator li,
            String filename, InputStream data, ImportTag.StripMode stripMode, String sectionWhere, String encoding,
                                       boolean useChildStyles, boolean useParentFormat, boolean fromTag,
                                       boolean inline, StyleMerger templateImportUtils, boolean overwriteParentHeaders)
            throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {

    	// Counted before the import runs, so a failed import is still counted.
    	++phoneHomeStats.numTemplateImports;
    	
    	DocumentImporter importer = new DocumentImporter(this);
        
		return importer.importTemplate(li, data, encoding,
				stripMode,sectionWhere, filename, useChildStyles, useParentFormat,fromTag, inline, templateImportUtils, overwriteParentHeaders);

    }

    /**
     * Replaces the current section in the document with this one (removes the old one, inserts this one in its
     * place).
     *
     * @param sectionToReplaceItWith - Section that replaces the old one in the document.
     * @return true if the current section was found and replaced.
     */
    private boolean replaceCurrentSection(ElementSection sectionToReplaceItWith) {
        ListBody lb = document.getSections();
        Element mostRecent = lb.getMostRecent();
        // find the current section
        for (int i = lb.size() - 1; i >= 0; i--) {
            Element currentEl = (Element) lb.get(i);
            // Matched by identity, searching from the end.
            if (this.currentSection == currentEl) {
                lb.removeAt(i);
                lb.insertAt(i, sectionToReplaceItWith);
                // The list's most recent element is put back as it was before the swap.
                lb.setMostRecent(mostRecent);
                if (this.currentSection == currentEl)
                    this.currentSection = sectionToReplaceItWith;
                return true;
            }
        }

        return false;
    }


    private void replaceSection(ElementSection pptxSectionToReplace, ElementSection pptxSectionToReplaceItWith) {
        ListBody lb = document.getSections();
        Element mostRecent = lb.getMostRecent();
        // find the last section with the same paper size
        for (int i = lb.size() - 1; i >= 0; i--) {
            Element currentEl = (Element) lb.get(i);
            // The last section whose paper size value equals the given one is replaced; at most
            // one section changes. If that section was current, currentSection follows the new
            // one.
            if (currentEl instanceof ElementSection &&
                    pptxSectionToReplace.getPaperSize().getValue().equals(((ElementSection) currentEl).getPaperSize().getValue())) {
                lb.removeAt(i);
                lb.insertAt(i, pptxSectionToReplaceItWith);
                lb.setMostRecent(mostRecent);
                if (this.currentSection == currentEl)
                    this.currentSection = pptxSectionToReplaceItWith;
                break;
            }
        }
    }

    /**
     * Chars in between are passed over. The first non-char predecessor decides, and no predecessor
     * gives false.
     */
    private boolean precededByForEach(IfTag tag){		
   	    Element prev=tag.getPrev();
   	    while(prev!=null){
		   if(prev instanceof ElementChar){
			   prev=prev.getPrev();
		   }
		   else {
			   return prev instanceof ForEachTag;
		   }
   	    }
   	    return false;
    }

    /**
     * Same walk as precededByForEach, looking for an EndIfTag.
     */
    private boolean precededByEndIf(EndForEachTag tag){
   	    Element prev=tag.getPrev();
   	    while(prev!=null){
		   if(prev instanceof ElementChar){
			   prev=prev.getPrev();
		   }
		   else {
   	            return prev instanceof EndIfTag;
		   }
   	    }
   	    return false;
    }
    

    /**
     * Gets the named data source, or the first one if the name is empty.
     *
     * @param name Name of the data source.
     * @return Data source with specified name or the first one for an empty name.
     * @throws DataSourceException if there is no data source with that name.
     */
    private DataSourceProvider getDataSourceProvider(String name) throws DataSourceException {
        DataSourceProvider provider = dataProviders.get(name);
        if (provider != null)
            return provider;

        // An empty name with no exact entry takes whichever provider the map iterates first; an
        // empty map throws NoSuchElementException here. name must not be null, since length() is
        // called on it when no entry matches.
        if (name.length() == 0) {
            //There is no name - return default data provider
            provider = dataProviders.values().iterator().next();
            return provider;
        }

        String message = String.format("Data source name '%s' does not exist.", name);
        DataSourceException exception = new DataSourceException(message, 0);
        exception.setProperties(getCurrentTag());
        throw exception;
    }

    public ReportProperties getReportProperties() {
        return properties;
    }

    /**
     * Get the body that is current right now.
     */
    @Override
    public DocBody getBody() {
        return body;
    }

    /**
     * Get the document with all the sections, headers and footers (which is being created).
     */
    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public DocHeader getHeader(){return docHeader;}


    @Override
    public ProcessReport getProcessReport2() {
        return getProcessReport();
    }
    /**
     * Get the locale used when processing the current tag.
     */
    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void onBeforeProcess() {
        // Must pair with onAfterProcess so counter tracks how deeply process calls are nested.
        counter++;
    }

    @Override
    public void onAfterProcess() {
        counter--;
    }


    @Override
    public DocumentPosition getPosition() {
        return position;
    }

    /**
     * Returns the tag being processed. It is used by DataSourceProviders
     * who need to know what tag they are trying to process.
     */
    @Override
    public BaseTag getCurrentTag() {
        return currentTag;
    }

    /**
     * Gets the file names of the imports, from the main import list or from the innermost secondary list.
     *
     * @param mainList   true if the main importInfos list is used or false if the secondary is used.
     * @return Array of the import file names.
     */
    @Override
    public String[] getListNames(boolean mainList) {
        // With mainList false, importInfos2 must hold at least one list; the last one is the
        // innermost import.
        List list = mainList ? importInfos : importInfos2.get(importInfos2.size() - 1);
        String[] list2 = new String[list.size()];
        for (int ind = 0; ind < list.size(); ind++)
            list2[ind] = ((ImportInfo) list.get(ind)).getFilename();

        return list2;
    }

    /**
     * Returns the depth related to rows and for loops.
     */
    @Override
    public int getRowDepth() {
        return currentLevel;
    }

    /**
     * Gets the document state which is used to process the data source.
     */
    @Override
    public TagStack getDocumentState() {
        return tagStack;
    }

    @Override
    public void acceptValue(ReportValue value) {
       removeMode=value;
    }
    
    /**
     * Clears pendingTag. When both skip indexes are set and the destination row is endOffset, the
     * empty cell at that row and ifEndIndex takes the current grid cell's properties and
     * inheritCfRules. Both indexes are then reset to -1, so later calls do nothing until they are
     * set again.
     */
    private void mergeSkippedCell(int currentRow,int currentColumn, int destCurrentRow,TableGrid tableData) {
        pendingTag=null;
		if (ifEndIndex>=0 && endOffset>=0 && destCurrentRow == endOffset) {
            ElementCell skippedStartCell = body.findTable().getRow(endOffset).getCell(ifEndIndex);
            if(skippedStartCell.isEmpty(true)){
                ElementCell currentCell=tableData.cells[currentRow][currentColumn].cell;
                skippedStartCell.getProps().copyFrom(currentCell.getProps());
                skippedStartCell.inheritCfRules(currentCell);
            }
        }
        ifEndIndex = -1;
        endOffset = -1;
    }
 
    private boolean matchesCase(CaseTag searchedTag,Object switchResult)
    	throws DataSourceException, TagException{
    	return matchesCase(searchedTag,switchResult,null);
    }
    
    private boolean matchesCase(CaseTag searchedTag,Object switchResult,SwitchTag switchTag)
    	throws DataSourceException, TagException{
        MacroState wms=null;

        // default case we match
        String isDefault=searchedTag.getAttribute("defaultCase");
        if (isDefault!=null && !isDefault.equals("") && (isDefault.toLowerCase().equals("true")
                || isDefault.toLowerCase().equals("on") || isDefault.toLowerCase().equals("yes"))) return true;

        Object caseResult=null;

        try{
            wms=acquireMacroState();
            caseResult=
                dataSources.findNode(switchTag!=null?switchTag.getDatasource():searchedTag.getDatasource()).getCase(searchedTag,dataSources.nodesArray(),locale,wms);
            releaseMacroState(wms);
        }
        catch(DataSourceException dse){
            log.warn("processSwitch",dse);
            throw dse;
        }

        catch(TagException te){
            log.warn("processSwitch",te);
            throw te;
        }
        // Equality is used only when both results have exactly the same class, so Integer 1
        // against Long 1 falls through to the truthiness test below.
        if (switchResult!=null && caseResult!=null && switchResult.getClass()==caseResult.getClass())
            return switchResult.equals(caseResult);
        // When the classes differ or either side is null, the case matches on its own truthiness:
        // Boolean true, a number whose intValue is non-zero, or any value whose text is not
        // "false" or "0", ignoring case. So 0.5 matches, because its text is "0.5", while Integer
        // 0 and Boolean false do not. A null case result never matches.
        if (caseResult!=null && ((caseResult instanceof Boolean && (Boolean)caseResult)
                            ||  (caseResult instanceof Number && ((Number)caseResult).intValue()!=0) ||
                        (!caseResult.toString().toLowerCase().equals("false") &&
                            !caseResult.toString().toLowerCase().equals("0")))){
                       return true;
                    }
        return false;
    }

    private static class VerticalMerge {
        ElementCell cell;
        int rowIndex;

        public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        /**
         * A merge start spanning fewer than 2 rows is cleared. The reference is dropped either
         * way, so hasCell then returns false.
         */
        public void release() {
            if (cell != null && cell.getVertMergeSpan() < 2)
                cell.clearVertMerge();

            cell = null;
        }
    }



}
