package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.LocaleParser;
import net.evsavo.util.Pair;
import net.evsavo.util.whitespace.WhitespaceMode;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.MergeTracker;
import net.evsavo.xmlreport.context.TableExpansion;
import net.evsavo.xmlreport.context.TagState;
import net.evsavo.xmlreport.context.TagStack;

/**
 * Walks the template document and applies the data sources and tags to fill in the report.
 */
public class ReportProcessor implements ProcessorContext {
    /**
     * the log associated with this class.
     */
    private static final Log log = Log.getLogger(ReportProcessor.class);

    /** Set true if we found a match and want to delete this row. */
    private boolean deleteRowPending;

    private boolean flagX = false;
    private boolean flagY = false;
    /* state kept between a start tag and its end tag. */
    private BaseTag pendingTag;
    /**
     * Set to -1 whenever an end tag clears the pending tag.
     */
    private int ifEndIndex;
    private int endOffset;
    /** How line breaks and tabs in inserted text are handled. */
    private WhitespaceMode expandMode;

    /* Tracks vertically merged cells as table rows are expanded. */
    private final MergeTracker columnExpansionState = new MergeTracker();

    /** The data sources used to evaluate tag expressions. */
    public DataSourceStack dataSources;

    /**
     * a counter set before looping to pass to functions withn the loop to trace execution (ie. set break on counter==5).
     */
    public int counter = 0;

    /**
     * the currently known headers for all things we're looking for.
     */
    private DocHeader docHeader;

    /**
     * our current working body, ie. what we are currently appending results to.
     */
    private DocBody body;

    /**
     * the current tag nesting level.
     */
    public int currentLevel = 0;

    UdtUpdate[] udtUpdates;

    /**
     * If RemoveHeaderMode.REMOVE_YES then ignore (and remove) all elements up until a BaseTag.
     * If anything else, do nothing.
     */
    public RemoveMode removeMode;

    /** isWorksheet != null if the target document is a worksheet. */
    private ElementWorksheet worksheet;

    /**
     * a list of jpeg, gif, emf' to add to the final document.
     */
    public List<List<ImportInfo>> importInfos2 = new ArrayList<List<ImportInfo>>();
    /**
     * the state of the tags being processed.
     */
    public TagStack tagStack = new TagStack();
    /**
     * Our processor properties.
     */
    private final ReportProperties properties;

    /**
     * This is the data we have to remember for a table cell to correctly merge verticle cells in the table.
     * This is the first cell of the vertical merge for each column
     */
    private static class VerticalMerge {
        /** the first cell. */
        ElementCell cell;
        /** this is the row number the cell is on. */
        int rowIndex;

        public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        public void release() {
            // if a cell only merges with this next row, output it flat then
            if (cell != null && cell.getVertMergeSpan() < 2)
                cell.clearVertMerge();
            cell = null;
        }
    }

    private static class TableRange {
        /**
         * Both stay -1 when the body has no table.
         */
        private int startIndex = -1;
        private int endIndex = -1;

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

    /**
     * When a tag ends and we are supposed to delete the row this cached the characters and paragraphs we had to
     * preserve and restore same.
     */
    private static class ParaCharPair {
        /** the para. */
        ElementPara para = null;
        /** the char. */
        ElementChar character = null;
    }

    public enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY
    }

    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES
    }

    /**
     * figure out if we have two seperate table objects.
     *
     * @param table1 first table.
     * @param table2 second table.
     * @return true if they are two seperate, non-null tables.
     */
    private boolean areDistinctTables(ElementTable table1, ElementTable table2) {
        // Compares identity, so two equal but separate table objects count as distinct.
        return table1 != null && table2 != null && table1 != table2;
    }

    /**
     * Insert the given row into the end of the given table.
     *
     * @param srcTabl table to insert row into.
     * @param srcRow  row in the table to copy.
     */
    private void addRowFrom(ElementTable srcTabl, int srcRow) {
        ElementRow row = new ElementRow(srcTabl.getRow(srcRow), 3, 0);
        // Adjacent tables are merged before appending, unless the current body flag is set, so the
        // row joins the existing table.
        if (!body.isCurrentBodyFlag())
            body.mergeAdjacentTables();
        body.addElement(row);
    }

    /**
     * make some interior cells in a table with a for each loop correct.
     *
     * @param cellData      cell info (cell and body), indexed by row and then by column.
     * @param srcRow        the row from where we are copying.
     * @param srcCol        the column/indentation from where we are copying.
     * @param destRow       the row in the table where we are copying to.
     * @param destCellIndex the cell column index in the table.
     * @param inBlock       true if we have been in block, false if between blocks.
     * @param isRow         true if this is the td/tr building (vs correcting an extended cell)
     * @param isCorrection  true if the cells before or above have been deleted.
     * @param useDestColumn if we should output a cell against destination col even if src col > dest col
     */
    private void expandCellRow(TableExpansion.CellTarget[][] cellData, int srcRow, int srcCol, int destRow, int destCellIndex, boolean inBlock, boolean isRow, boolean isCorrection, boolean useDestColumn)
            throws TableForEachExpansionHandlerException, IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, InvalidImportException {

        // The current tag state is reset so each generated cell starts clean.
        tagStack.currentState().reset();

        // any cells in the row above this cell must have already been produced or we need to do it right now
        if (destRow != 0 && body.findTable() != null) {
            int checkBlankRow = destRow - 1;
            int checkBlankColumn = destCellIndex;
            ElementRow row = body.findTable().getRow(checkBlankRow);
            // The row above does not reach this column yet, so its missing cells are built first.
            // The recursion always moves to a smaller row and stops at row 0.
            if (checkBlankColumn >= row.getColumnSpan()) {
                // go up to the top of the table, even if that is incorrect for the indentation shifts.
                if (isRow)
                    expandCellRow(cellData, srcRow, srcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, false, false);
                else if (!docHeader.isExcelFormat() || isCorrection)
                    expandCellRow(cellData, srcRow > 0 ? srcRow - 1 : 0, srcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, true, false);
            }
        }

        // if the cell before the current one in this row does not exist, build it
        if (destCellIndex != 0 && body.findTable() != null) {
            int checkBlankRow = destRow;
            int checkBlankColumn = destCellIndex - 1;
            ElementRow row = body.findTable().getRow(checkBlankRow);
            // The cell to the left is missing in this row, so it is built first. The recursion
            // moves one column left each time and stops at column 0.
            if (checkBlankColumn >= row.getColumnSpan()) {
                // the cell we want content from is either in the previous column or, if requested, the destination's previous column
                int innerSrcCol = srcCol > 0 ? srcCol - 1
                        : srcCol;
                if (useDestColumn && destCellIndex > 0)
                    innerSrcCol = destCellIndex - 1;
                expandCellRow(cellData, srcRow, innerSrcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, false, useDestColumn);
                // clean up
                if (inBlock) {
                    // Marked visited before replaying, so the correction pass below does not
                    // process these contents a second time.
                    cellData[srcRow][innerSrcCol].visited = true;
                    // Saved before replaying the cell because dispatching its elements can change
                    // pendingTag.
                    BaseTag skipIfBefore = pendingTag;
                    DocIterator cellContentsIter = new DocIterator(cellData[srcRow][innerSrcCol].body);
                    while (cellContentsIter.hasNext()) {
                        Element elem = cellContentsIter.advance();
                        // While a tag is pending, only EndIf and Else elements are dispatched and
                        // everything else in the cell is skipped, so a false condition hides the
                        // cell's content until its else or end.
                        if (pendingTag != null && !(elem instanceof EndIfTag) && !(elem instanceof ElseTag))
                            continue;
                        cellContentsIter = elem.accept(this, cellContentsIter, 0);
                    }
                    // For a correction, the pending tag is put back to what it was before
                    // replaying the neighbour cell, so a tag opened or closed inside that cell
                    // does not leak into the current one.
                    if(isCorrection)
                        pendingTag = skipIfBefore;
                } else {
                    // Outside a block, the filler cell gets a copy of the current para and char so
                    // it is not left empty.
                    body.addElement(tagStack.currentState().getPara().copy(1, 0));
                    body.addElement(tagStack.currentState().getChar().copy(1, 0));
                }
            }
        }
        if (!body.isCurrentBodyFlag())
            body.mergeAdjacentTables();

        // a pending if tag that deletes its row removes this row
        if (pendingTag != null && ((IfTag) pendingTag).isDeleteRow()) {
            markRowForRemoval(body.getCurrentTable().getRow(destRow));
            return;
        }

        if (!isRow && isCorrection) {
            ElementRow row = body.getCurrentTable().getRow(destRow);
            if (row.getCellCount() > 0) {
                ElementCell cell = row.getLastCell();
                int colSpan = cell.getColSpan();
                if (colSpan > 1) {
                    // When correcting, a last cell that already spans columns is widened by one
                    // instead of adding a new cell, and nothing else is emitted for this position.
                    cell.setColSpan(colSpan + 1);
                    return;
                }
            }
        }

        body.selectCellInRow(destRow, -1);
        ElementCell cell;
        ElementCell srcCell;
        // A source row with fewer cells than srcCol gets an empty cell, and srcCell is null when
        // it is passed to the vertical merge tracking.
        if (cellData[srcRow].length > srcCol) {
            cell = new ElementCell(cellData[srcRow][srcCol].cell, false, true);
            srcCell = cellData[srcRow][srcCol].cell;
        } else {
            cell = new ElementCell();
            srcCell = null;
        }
        if (cell.isMerged()) {
            columnExpansionState.mergeVertical(srcCell, cell, body.getCurrentTable(), destRow, destCellIndex, isRow);
        }
        body.addElement(cell);
        // they may use no loop, just tags
        if (isCorrection && !cellData[srcRow][srcCol].visited) {
            cellData[srcRow][srcCol].visited = true;
            DocIterator cellContentsIter = new DocIterator(cellData[srcRow][srcCol].body);
            while (cellContentsIter.hasNext()) {
                Element elem = cellContentsIter.advance();
                cellContentsIter = elem.accept(this, cellContentsIter, 0);
            }
        }
    }

    /**
     * Does the given ForEach enclose a nested ForEach.
     *
     * @param tag      the outer loop to check
     * @param tagPairs map of tags.
     * @return true if we have a nested table inside.
     */
    private boolean containsForEachTag(ForEachTag tag, List<Pair<TableExpansion.TagPosition, TableExpansion.TagPosition>> tagPairs) {
        for (Pair<TableExpansion.TagPosition, TableExpansion.TagPosition> pair : tagPairs) {
            // Matches only the start position of each pair, and uses equals and not identity.
            if (pair.first.tag.equals(tag))
                return true;
        }
        return false;
    }

    /**
     * We duplicate the origial cell, but we need to update the vert merge information as we
     * are potentially shifting the cells.
     *
     * @param docIterator Current document iterator.
     * @param elem the original cell
     * @param forceNewProps force the inheritance chain to be rebuilt
     * @return the new cell to use
     */
    private ElementCell copyCell(DocIterator docIterator, Element elem, boolean forceNewProps) {
        ElementCell destCell = new ElementCell((ElementCell) elem, false, forceNewProps);
        CellMapHolder vmInfo = getIteratorState(docIterator);
        if (destCell.isVertMergeStart()) {
            // Merge-start copies are indexed by the template cell's reference id, so continuation
            // cells copied later can point at the copy and not at the template cell. A start cell
            // must be copied before its continuations.
            vmInfo.firstCellsById.put(elem.getReferenceId(), destCell);
        }
        if (destCell.hasVertMergeParent()) {
            ElementCell parent = (ElementCell) vmInfo.firstCellsById.get(((ElementCell) elem).getVertMergeParent().getReferenceId());
            destCell.setVertMergeParent(parent);
        }
        return destCell;
    }

    /**
     * Process the display property of a tag.  Defaults supported are: "always", "notNull", "notEmpty".
     * Anything else is evaluated as an expression against the data source.
     *
     * @param display string representing the display tag.
     * @param val       the current displayed value.
     * @param li iterator over elements (we have just advanced past the tag).
     * @param dataName the data source to evaluate the expression against.
     * @return null to keep going, else li to skip the tag.
     */
    private DocIterator evaluateDisplay(String display, String val, DocIterator li, String dataName) throws DataSourceException {
        // An empty display is treated like "always". The return convention is null to keep the tag
        // and li to skip it.
        if (display.equals("always") || display.length() == 0) {
            removeMode = RemoveMode.REMOVE_NO;
            return null;
        }

        if (display.equals("notNull")) {
            if (val != null) {
                removeMode = RemoveMode.REMOVE_NO;
                return null;
            }
            // Once any tag in the section has been displayed (REMOVE_NO), a later hidden tag does
            // not switch the section to removal.
            if (removeMode != RemoveMode.REMOVE_NO)
                removeMode = RemoveMode.REMOVE_YES;
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notNull");
            return li;
        }

        if (display.equals("notEmpty")) {
            if ((val != null) && (val.length() > 0)) {
                removeMode = RemoveMode.REMOVE_NO;
                return null;
            }
            if (removeMode != RemoveMode.REMOVE_NO)
                removeMode = RemoveMode.REMOVE_YES;
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notEmpty");
            return li;
        }

        // The macro state is released on both the true and false paths of the expression.
        MacroState wms = acquireMacroState();
        if (dataSources.findNode(dataName).evaluate(display, dataSources.nodesArray(), wms)) {
            releaseMacroState(wms);
            removeMode = RemoveMode.REMOVE_NO;
            return null;
        }
        releaseMacroState(wms);

        if (removeMode != RemoveMode.REMOVE_NO)
            removeMode = RemoveMode.REMOVE_YES;
        if (log.isDebugEnabled())
            log.debug("tag ignored - display=false()");
        return li;
    }

    /**
     * Is the given char a Rtl language char.
     *
     * @param ch the char to test.
     * @return true if it is a rtl char.
     */
    private boolean isRtlChar(char ch) {
        if (Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.ARABIC
                || Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.HEBREW
                || Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.DEVANAGARI)
            return true;
        return false;
    }

    /**
     * Check if the para has multiple chars in a single para.
     */
    private boolean hasMultipleChars(ElementPara para) {
        int charCt = 0;
        for (Iterator iterator = para.getListBody().iterator(); iterator.hasNext();) {
            Element element = (Element) iterator.next();
            if (element instanceof ElementChar)
                charCt++;
            // Stops at the second char run instead of counting them all.
            if (charCt > 1)
                return true;
        }
        return false;
    }

    /**
     * Insert Text into the Body, splitting it into char runs by text direction and handling tabs and line breaks
     * as set by the expand mode.
     *
     * @param li the document iterator.
     * @param buf the text to insert.
     * @return li.
     */
    private DocIterator insertText(DocIterator li,  String buf) throws TableForEachExpansionHandlerException, DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        if (buf.length() == 0)
            return li;

        // Trimming happens after the empty check, so whitespace-only text in TRIM mode still
        // writes an empty text element.
        if (expandMode == WhitespaceMode.TRIM)
            buf = buf.trim();
        ElementChar chrStartOfInsert = null;
        try {
            ElementChar charOn = tagStack.currentState().getChar();
            boolean foundStartChar = charOn != null;
            // Without a current char, a fresh one is built from the header. foundStartChar stays
            // false, so no original char is restored afterwards.
            if (charOn == null) {
                DebugException2.breakIfDebug();
                charOn = new ElementChar(getHeader());
            }

            // we split the string into seperate char runs by region (text direction).
            // This also takes care of tabs and line breaks.
            int start = 0;
            int region = charOn.getCharset();
            // region 1 is treated as the default region 0
            if (region == 1)
                region = 0;

            for (int ind = 0; ind < buf.length(); ind++) {
                char ch = buf.charAt(ind);
                if (charOn.isBold() && isRtlChar(ch)) {
                    charOn.setBoldCs(new ToggleProp(true));
                }
                if (charOn.isItalic() && isRtlChar(ch)) {
                    charOn.setItalicCs(new ToggleProp(true));
                }

                // inside an rtl region only a non-space char following a space is treated as ltr.
                boolean ltr = region != 2;
                // Inside a right-to-left region, a non-space char directly after a space is
                // classified as left-to-right.
                if (ch != ' ' && ind > 0 && buf.charAt(ind - 1) == ' ')
                    ltr = true;
                int regionChar = LocaleParser.getCharRegion(ch, charOn.getChainedFont().getName(), ltr, charOn.resolveLang().getLocale());
                // region 1 is treated as the default region 0
                if (regionChar == 1)
                    regionChar = 0;

                byte directionality = Character.getDirectionality(ch);
                // the first char is in another region: start a new char run for it
                if (regionChar != region && ind == 0 && ind == start
                        && directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS
                        && directionality != Character.DIRECTIONALITY_WHITESPACE
                        && directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR) {
                    charOn = new ElementChar(charOn);
                    charOn.setCharset(regionChar);
                    // Region 2 is the one run as right-to-left.
                    charOn.ltr = regionChar != 2;
                    li = processElement(li, charOn, false);
                    li = processElement(li, new ElementText(buf.substring(start, ind + 1)), true);
                    start++;
                    region = regionChar;
                }

                // if we hit a tab or line break, or a char in another region, we output the text up to here.
                boolean breakForControlChars = expandMode != WhitespaceMode.IGNORE && expandMode != WhitespaceMode.TRIM && ((ch == '\n') || (ch == '\t')) && (worksheet == null);
                if (ind > start && (breakForControlChars
                        || region != regionChar
                        && directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS
                        && directionality != Character.DIRECTIONALITY_WHITESPACE
                        && directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR)) {
                    // A new char run is started only when the pending text's region differs from
                    // the current run. The first template char replaced this way is remembered so
                    // it can be restored in the finally block.
                    if (region != charOn.getCharset()) {
                        if (foundStartChar && chrStartOfInsert == null)
                            chrStartOfInsert = charOn;
                        charOn = new ElementChar(charOn);
                        charOn.setCharset(region);
                        charOn.ltr = region != 2;
                        li = processElement(li, charOn, false);
                    }

                    // now output the text up to here
                    li = processElement(li, new ElementText(buf.substring(start, ind)), true);
                    // The char that ended the run starts the next one. For a control char, start
                    // is moved past it below.
                    start = ind;
                    region = regionChar;
                }

                // now add the tab/para/break - be careful to add after para/char or else table para/chr pairs break
                if (breakForControlChars) {
                    if (ch == '\t')
                        li = processElement(li, new ElementTab(), true);
                    else if (expandMode == WhitespaceMode.LINEBREAK)
                        li = processElement(li, new ElementEoln(1), true);
                    else {
                        li = processElement(li, new ElementParaEnd(tagStack.currentState().getPara()), true);
                        li = processElement(li, tagStack.currentState().getPara().copy(1, 0), true);
                        li = processElement(li, tagStack.currentState().getChar().copy(1, 0), true);
                    }
                    // Skips the tab or newline itself so it is not also written as text.
                    start = ind + 1;
                }
            }

            // if the remaining text is in another region we add a new char segment for it.
            if (region != charOn.getCharset()) {
                // add and output a new char
                if (foundStartChar && chrStartOfInsert == null)
                    chrStartOfInsert = charOn;
                charOn = new ElementChar(charOn);
                charOn.setCharset(region);
                charOn.ltr = region != 2;
                li = processElement(li, charOn, false);
            }

            // finally output text
            li = processElement(li, new ElementText(buf.substring(start)), true);
            return li;
        }
        finally {
            if (chrStartOfInsert != null) {
                // Runs in finally so the template's original char run is restored after the
                // inserted text, even when processing throws, and later template text keeps its
                // formatting. The iterator this returns is discarded.
                processElement(li, chrStartOfInsert, false);
            }
        }
    }

    private WhitespaceMode createWorkArea() {
        // Any value other than these three selects PARAGRAPH. A null property value throws
        // NullPointerException from the string switch.
        switch (properties.getString("expand.out.text")) {
            case "newline":
                return WhitespaceMode.LINEBREAK;
            case "ignore":
                return WhitespaceMode.IGNORE;
            case "trim":
                return WhitespaceMode.TRIM;
        }
        return WhitespaceMode.PARAGRAPH;
    }

    /**
     * Copies the elements following a tag into a skip body until the tag at the same level that ends or
     * continues it is reached.
     *
     * @param elem starting tag to process.
     * @param li iterator over infomration.
     * @param removed true if this tag is in a section we do not process.
     * @return li.
     */
    private DocIterator expandTagBody(BaseTag elem, DocIterator li, boolean removed) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException, TableForEachExpansionHandlerException {

        if (elem.getXmlType() == 8)
            pendingTag = elem;
        int levelIf = elem.getLevel();

        ElementPara endPara = tagStack.currentState().getPara();
        ElementChar endChar = tagStack.currentState().getChar();
        // At body level with no open list body, a para and char are added first so the skipped
        // range is attached to a paragraph.
        if (body.isCurrentBodyFlag() && body.getCurrentListBody() == null) {
            body.mergeAdjacentTables();
            if (body.getCurrentBody() == null) {
                body.addElement(endPara.copy(1, 0));
                body.addElement(endChar.copy(1, 0));
            }
        }

        // Elements between the start and end tag are copied here and not into the output. The copy
        // is reset in finally.
        DocBody skipDoc = body.copyBody();
        try {
            ElementSection pptxSectionToReplace = null;
            ElementSection sectionToReplaceItWith = null;
            boolean isEndOfSlide = false;
            // A PowerPoint If tag that ends its paragraph, inside a textbox followed by a section,
            // is at the end of a slide. Section handling below is then skipped.
            if (docHeader.isPowerPointFormat() && elem instanceof IfTag && elem.getNext() == null) {
                ElementPara para = (ElementPara) elem.getParent();
                if (para.getParent() instanceof ElementTextbox)
                    isEndOfSlide = para.getParent().getNext() instanceof ElementSection;
            }
            /*
             * Using the parsed tags look for the end tag (using level).
             */
            while (li.hasNext()) {
                Element tst = li.advance();
                BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();

                if (xmlTag == null) {
                    // we need to keep the current chr and pr
                    switch (tst.getType()) {
                        case 3:
                            endChar = (ElementChar) tst;
                            break;
                        case 6:
                            endPara = (ElementPara) tst;
                            break;
                    }

                    handleElementType(tst, li);

                    if (tst instanceof ElementCell) {
                        ElementCell cellDelete = (ElementCell) tst;
                        // Cells go through copyCell with new props so vertical merge links point
                        // at the copies. The iterator state is flagged as changed.
                        skipDoc.addElement(copyCell(li, tst, true));
                        if (cellDelete.isMerged()) {
                            getIteratorState(li).visitCell(cellDelete);
                        }
                        getIteratorState(li).changed = true;
                    } else if (docHeader.isPowerPointFormat() && tst instanceof ElementSectionEnd
                            && ((ElementSectionEnd) tst).getSection().getPageBreak() == 1
                            && pptxSectionToReplace == null && !isEndOfSlide) {
                        // Only the first page-break section end is recorded for replacement.
                        pptxSectionToReplace = ((ElementSectionEnd) tst).getSection();
                        skipDoc.addElement(pptxSectionToReplace.copy(1, 0));
                    } else if (tst instanceof ElementSection && ((ElementSection) tst).getPageBreak() == 1 && !isEndOfSlide) {
                        if (docHeader.isWordFormat())
                            skipDoc.addElement(tst.duplicate(1, 0));
                        else if (docHeader.isPowerPointFormat() && sectionToReplaceItWith != null)
                            skipDoc.addElement(sectionToReplaceItWith.copy(1, 0));
                        // The latest page-break section is remembered. Word writes each one into
                        // the skip body, while PowerPoint writes the previously remembered one.
                        sectionToReplaceItWith = (ElementSection) tst;
                    } else {
                        if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1) {
                            // a paragraph end at the top level of a removed section is dropped
                        } else
                            skipDoc.addElement(tst.duplicate(1, 0));
                    }
                } else {
                    // Section replacement is attempted on every tag met in the skipped range, not
                    // only on the matching end tag.
                    if (docHeader.isPowerPointFormat() && pptxSectionToReplace != null && sectionToReplaceItWith != null)
                        replaceSection(pptxSectionToReplace, sectionToReplaceItWith);
                    else if (docHeader.isWordFormat() && sectionToReplaceItWith != null) {
                        // is this a start section and is there no text before so should be replaced?
                        Element prev = elem.getPrev();
                        // The parent is taken before prev is walked backwards.
                        Element parent = prev.getParent();
                        // first check from the point we are at up to the previous paragraph in the one we are on - if any
                        boolean doReplace = true;
                        // The section is replaced only if everything before the start tag in its
                        // paragraph is a control tag or a char run.
                        while ((prev != null) && doReplace) {
                            if (!isControlTag(prev)) {
                                doReplace = false;
                                break;
                            }
                            prev = prev.getPrev();
                        }
                        // now following any empty paragraphs, can we get back to a section start point?
                        prev = parent.getPrev();
                        while (prev != null) {
                            if ((prev instanceof ElementPara) && ((ElementPara) prev).isEmptyOrChar()) {
                                prev = prev.getPrev();
                                continue;
                            }
                            if (!(prev instanceof ElementSection))
                                doReplace = false;
                            break;
                        }

                        if (doReplace) {
                            boolean result = replaceCurrentSection(sectionToReplaceItWith);
                            // Cleared only on success, so a later tag can try the replacement
                            // again.
                            if (result)
                                sectionToReplaceItWith = null;
                        }
                    }

                    // only a tag on the same level as the starting tag ends the processing of this tag.
                    switch (xmlTag.getXmlType()) {

                        case 1:
                            // Only an end tag at the same nesting level as the start tag closes
                            // it. Deeper end tags are skipped over.
                            if (xmlTag.getLevel() != levelIf)
                                continue;
                            pendingTag = null;
                            ifEndIndex = -1;
                            endOffset = -1;
                            tagStack.closeTag(xmlTag, false);
                            repairSkipped(skipDoc, li, endPara, endChar, removed);

                            if (body.getCurrentBody() != null && body.getCurrentBody() instanceof ElementPara && endPara != null) {
                                ElementPara destPara = (ElementPara) body.getCurrentBody();
                                // An empty destination paragraph takes the paragraph properties of
                                // the last paragraph in the skipped range.
                                if (destPara.isEmptyOrChar() && !endPara.getParaProps().equals(destPara.getParaProps()))
                                    destPara.getParaProps().copyFrom(endPara.getParaProps());
                            }

                            return li;

                        case 2:
                        case 3:
                        case 28:
                        case 30:
                        case 32:
                            if (xmlTag.getLevel() != levelIf)
                                continue;
                            // Only this tag type clears the pending state and pops the tag stack,
                            // and the pop happens only if the top tag is at the start tag's level.
                            if (xmlTag.getXmlType() == 3) {
                                pendingTag = null;
                                ifEndIndex = -1;
                                endOffset = -1;
                                TagState ts = getTagStack().topTag();
                                if (ts != null && ts.getTag().getLevel() == levelIf)
                                    getTagStack().removeTag();
                            }
                            repairSkipped(skipDoc, li, endPara, endChar, removed);
                            markDeleteRow(elem);
                            // After the end tag, the nesting level drops to one below the end
                            // tag's level.
                            currentLevel = xmlTag.getLevel() - 1;
                            // If content was consumed and no body is open, either the following
                            // paragraph end absorbs the next pseudo end, or a para and char are
                            // reopened so later text has a container.
                            if (li.peekPrevious() != null && body.getCurrentBody() == null) {
                                if (li.peek() instanceof ElementParaEnd)
                                    body.setSkipNextPseudoEnd(true);
                                else {
                                    body.addElement(endPara.copy(1, 0));
                                    body.addElement(endChar.copy(1, 0));
                                }
                            }
                            // When the iterator is deeper than the output body, the coming pseudo
                            // end has no matching open body and is skipped.
                            if (li.depth() > body.getDepth() && li.peek() instanceof ElementPsuedoEnd)
                                body.setSkipNextPseudoEnd(true);
                            return li;

                        default:
                            continue;
                    }
                }
            }
        } finally {
            skipDoc.resetBodies();
            if (body.hasAnyTable()) {
                int depth = body.indexOfTable(body.countTables());
                // A table opened in the skipped range that has no cell yet is marked unchanged at
                // its depth.
                if (body.getColumnAt(depth) <= 0 && li.depth() > depth) // mark a newly table (depth>0) with no cell for updating
                    getIteratorStateAt(li, depth).changed = false;
            }
        }
        // Reaching the end of the document without a matching tag breaks the rule that every start
        // tag has an end tag.
        AssertException._assert(false);
        return li;
    }

    private boolean isControlTag(Element elem) {
        if (elem instanceof IfTag || elem instanceof EndIfTag || elem instanceof ElseTag || elem instanceof ElementChar)
            return true;
        return false;
    }

    private void handleElementType(Element element, DocIterator li) {
        switch (element.getType()) {
            case 15:
                // Installs a fresh per-iterator cell map, so merge ids from an earlier table do
                // not resolve in this one.
                li.setData(new CellMapHolder());
                break;
            case 18:
                getIteratorState(li).changed = false;
                break;
            default:
                break;
        }
    }

    /**
     * Do we want to delete out this row (for this iterator row/state).
     *
     * @param tag the tag to check.
     * @return true if it is a 'end row' for a table.
     */
    private boolean isDeleteRowScope(BaseTag tag) {
        if (!EndForEachTag.isEndForEachTag(tag.getXmlType()))
            return false;
        EndForEachTag endForEachTag = (EndForEachTag) tag;
        // check the tag scope for a non-legacy ForEach
        if (endForEachTag.isDeleteRow() && body.hasAnyTable()) {
            for (DocumentPosition.TagEntry tagPosition : getPosition().getTagStack()) {
                BaseTag tagInScope = tagPosition.getTag();
                if (ForEachTag.isForEachTag(tagInScope.getXmlType())) {
                    ForEachTag forEachTagInScope = (ForEachTag) tagInScope;
                    if (!forEachTagInScope.isLegacy())
                        return true;
                }
            }
        }
        return deleteRowPending;
    }

    /**
     * check if we want to delete this row (for this iterator row/state).
     */
    private void markDeleteRow(BaseTag startTag) {
        // This only ever sets the flag to true. It never clears it.
        if ((startTag instanceof IfTag) && ((IfTag) startTag).isDeleteRow() && body.hasAnyTable())
            deleteRowPending = true;
    }
}
