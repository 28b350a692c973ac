package net.evsavo.xmlreport;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.layout.PageBreakSplitter;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.TableChecks;
import net.evsavo.xmlreport.context.TagStack;
import net.evsavo.xmlreport.context.TagState;
import net.evsavo.xmlreport.xsnv.cellgrid.CellGridIterator;
import net.evsavo.xmlreport.xsnv.cellgrid.CellTarget;
import net.evsavo.xmlreport.xsnv.cellgrid.DestinationCursor;
import net.evsavo.xmlreport.xsnv.cellgrid.TableGrid;

/**
 * Expands a template's tags into the output body. Tags, results and data sources are kept on
 * stacks, and cell content is placed into destination tables through a row and column cursor.
 */
public class ReportProcessor extends Object implements ProcessorContext {

    /**
     * Object to log various events to.
     */
    private final static Log log = Log.getLogger(ReportProcessor.class);

    /**
     * When true at the last column of a grid row, that destination row is marked for removal; the
     * flag is reset at every row end.
     */
    private boolean deleteRowPending;
    private boolean keepValue = false; //true while skipping the contents of an if that evaluated false
    /**
     * Level of the false if being skipped. Only an else or end if at exactly this level ends the
     * skip; 0 when not skipping.
     */
    private int depth =0; //to check what level you're deleting from
    private boolean flagX = false; //so if you have multiple switch sub-clauses you only copy the given one
    private boolean flagY = false; //true while a switch result waits for its matching case
    private int levelCount = 0; 
    /**
     * A stack of the DataSources we are currently processing.
     */
    public DataSourceStack dataSources;

    public int counter = 0;

    /**
     * Overall report doing.
     */
    private ProcessReport processReport;

    /**
     * Locale to use for any formatting done.
     */
    private Locale locale;

    /**
     * Document Header - the parts before the body.
     */
    private DocHeader docHeader;

    /**
     * Body of document.
     */
    private DocBody body;

    /** UDT updates. */
    UdtUpdate[] udtUpdates;

    /**
     * Current (top-most) Section breaker we have copied or created.
     */
    public ElementSection currentSection;

    /**
     * Used for formatting dates.
     */

    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    public List<ImportInfo> importInfos;
    public List<List<ImportInfo>> importInfos2 = new ArrayList<List<ImportInfo>>();

    /**
     * Tag stack.
     */
    public TagStack tagStack = new TagStack();

    /**
     * Results stack.
     */
    private Stack<Object> results = new Stack<Object>();

    private static class VerticalMerge
    {
        ElementCell cell;
        int rowIndex;

        public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex)
        {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        public boolean hasCell()
        {
            return (cell != null);
        }

        /**
         * A span below 2 covers only the cell itself, so the merge marker is cleared.
         */
        public void release()
        {
            if (cell != null && cell.getVertMergeSpan() < 2)
            {
                cell.clearVertMerge();
            }
            cell = null;
        }
    }

    /**
     * Both indexes stay -1 when the body has no table.
     */
    private static class TableRange
    {
        private int startIndex = -1;
        private int endIndex = -1;

        public TableRange(DocBody body)
        {
            ElementTable table = body.findTable();
            if (table != null)
            {
                int level = table.getNestLevel();
                startIndex = body.getRowNumAt(level);
                endIndex = body.getColumnAt(level);
            }
        }

        public int getStartIndex()
        {
            return startIndex;
        }

        public int getEndIndex()
        {
            return endIndex;
        }
    }

    private static class ParaCharPair
    {
        ElementPara para = null;
        ElementChar character = null;
    }

    /**
     * Link type.
     */
    public enum LinkStatus {
        LINK_NONE, LINK_GOOD, LINK_EMPTY;

        public static LinkStatus[] copyValues()
        {
            // Returns a fresh array, so changes by the caller do not reach other callers.
            return LinkStatus.class.getEnumConstants().clone();
        }

        public static LinkStatus fromName(String name)
        {
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null.
            return java.lang.Enum.valueOf(LinkStatus.class, name);
        }
    }

    /**
     * Rows 0 to rowIndTableSB - 1 are copied as header rows, together with every cell and its
     * content; 0 copies none. The body row, cell and paragraph follow, so the elements are added
     * in the order they occur in the template.
     */
    private void copyTableWithHeader(DocIterator li, ElementTable tableOn, ElementRow rowOn, ElementCell cellOn, ElementPara paraOn, int rowIndTableSB) {

        //create new table element
        ElementTable newTable = tableOn.copy(1,0);
        newTable.setStartIndex(levelCount);
        body.addElement((Element) newTable);

        for (int rsb = 0; rsb < rowIndTableSB;rsb++){
            ElementRow hdrRowOn = tableOn.getRow(rsb);
            ElementRow newHdrRow = hdrRowOn.copy(1,0);
            body.addElement(newHdrRow);
            for (int ci = 0; ci < hdrRowOn.getCellCount(); ci++) {
                ElementCell hdrCellOn = hdrRowOn.getCell(ci);
                ElementCell newHdrCell = copyCell(li, hdrCellOn, false);
                body.addElement(newHdrCell);

                // copy the contents of the header cell
                DocIterator hdrCellBody = new DocIterator(hdrCellOn.getBody());
                while(hdrCellBody.hasNext()) {
                    Element element = hdrCellBody.advance();
                    body.addElement(element.duplicate(1, 0));
                }
            }
        }

        //create new row element for body
        ElementRow newRow = rowOn.copy(1, 0);
        body.addElement(newRow);

        //copy in new cell elements for the body cells
        ElementCell newCell = copyCell(li, cellOn, false);
        body.addElement(newCell);

        //copy in new para element
        ElementPara newTablePara = paraOn.copy(1, 0);
        body.addElement(newTablePara);
    }

    /**
     * Acts only when the current state holds a legacy for each. Tags are then popped from the top
     * until a for each is reached, or a tag whose parent table is not li's innermost table.
     */
    private void unwindLegacyForEach(DocIterator li){
        // Inside a legacy for each, pop the tags above the nearest for each
        // that belong to the table the iterator is in.
        ArrayList<TagState> tsList = tagStack.currentState().getTagStates();
        boolean betweenForEach = false;
        for (TagState ts : tsList) {
            BaseTag tag = ts.getTag();
            if( ForEachTag.isForEachTag(tag.getXmlType()) && ((ForEachTag) tag).isLegacy()){
                betweenForEach = true;
                break;
            }
        }
        if(betweenForEach){
            TagState ts;
            while( (ts = tagStack.topTag()) != null){
                BaseTag tag = ts.getTag();
                if( ForEachTag.isForEachTag(tag.getXmlType()) ){
                    break;
                }
                ElementTable table = (ElementTable)tag.getParentOfType(15);
                if( table != null && table == li.innermostTable() ){
                    tagStack.removeTag();
                }
                else{
                    break;
                }
            }
        }
    }

    private ElementWorksheet.CellRange worksheetCellRange(ElementWorksheet wks, DocBody dest){
        if(wks != null){
            // dest must hold a table, because the result of findTable is dereferenced. Returns
            // null when wks is null.
            int level = dest.findTable().getNestLevel();
            int rowIndex = dest.getCellIndexAt(level) - 1;
            int cellIndex = dest.getColumnAt(level);
            ElementWorksheet.CellRange area = new ElementWorksheet.CellRange(rowIndex, cellIndex);
            return area;
        }
        return null;
    }

    public static void applyExplicitDiff(Element existingElem, DocBody destBody, Theme masterTheme, Theme childTheme) {
        // Pseudo ends are skipped. The diff applies only when the top element has exactly the same
        // class, and the theme diff only when the two theme objects differ.
        if(!(existingElem instanceof ElementPsuedoEnd)) {
            Element insertedElement = destBody.findTopElement();
            if (insertedElement != null && existingElem.getClass() == insertedElement.getClass()) {
                insertedElement.setDiffAsExplicit(existingElem);
                if (masterTheme != childTheme) {
                    insertedElement.setThemeDiffAsExplicit(childTheme, masterTheme);
                }
            }
        }
    }

    /**
     * The table is taken before expansion so its spans can be fixed once the body has left every
     * table.
     */
    private DocIterator processTagWithData(DataSourceIterator itNode, BaseTag tag, DocIterator it, boolean removed) throws DataSourceException, TagException, OutputLimitationException, IOException,
                                                                            TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        if (itNode != null) {
            closeIterator(itNode);
        }
        ElementTable table = body.findTable();

        expandTagBody(tag, it, removed);

        // fix cell spans
        if (!body.hasAnyTable() && table != null && table.dirty) {
            table.fixCellSpans();
        }

        if (body.getCurrentBody() == null && it.peek().getType() == 35) {
            body.setSkipNextPseudoEnd(true);
        }
        return it;
    }

    /**
     * Run any dynamic select statements, such as editUrl="+concat(../abc/@Name, '.html')+".
     * @param select the Select string
     * @param datasource the data source tag to use
     * @param isSelect tells if we are processing OutTag Select data. Otherwise we are processing OutTag Value data.
     * @return resulting string
     * @throws DataSourceException data source error.
     */
    private String evaluateSelect(String select, String datasource, boolean isSelect) throws DataSourceException {
        // An empty select returns "" without reaching any data source.
        if (select.length() == 0)
            return "";

        Map<String, String> map = new HashMap<String, String>();
        // isSelect decides whether the expression goes in as the select or the value attribute.
        // The datasource attribute is set only when it is non-empty.
        if (isSelect)
            map.put("select", select);
        else
            map.put("value", select);
        if (datasource.length() > 0)
            map.put("datasource", datasource);

        try {
            OutTag tag = new OutTag(map, true, false);
            final MacroState wms = acquireMacroState();
            Object value = dataSources.findNode(datasource).getOut(tag, dataSources.nodesArray(), locale, wms);
            releaseMacroState(wms);
            String val;
            // Dates always use the fixed pattern yyyy-MM-dd'T'HH:mm:ss.SSS, whatever the locale.
            // Other values go through toString and then the tag's text formatting.
            if (value instanceof Date)
                val = dateFormat.format((Date) value);
            else
                val = value.toString();

            if (val != null)
                val = tag.formatText(val, null, locale, false, false).getText();

            return val;
        } catch (TagException te) {
            // A TagException reaches callers as a DataSourceException with code 0.
            log.warn("psuedoOut", te);
            throw new DataSourceException(te.getMessage(), te, 0);
        }
    }

    private DocIterator expandForEach(ForEachTag startTag, DocIterator li, TableGrid tableData, boolean wholeTable) throws TableForEachExpansionHandlerException, TagException, DataSourceException,
            IOException, TemplateParseException, OutputLimitationException, InvalidImportException {
        ElementTable destTable;
        CellGridIterator tableIter;
        DestinationCursor continueData;
        if (wholeTable) {
            // A whole-table expansion empties the table and starts the cursor at -1, so the first
            // cell lands at row 0, column 0.
            destTable = body.findTable();
            destTable.removeRows(0, destTable.getRowCount());
            tableIter = new CellGridIterator(tableData.cells);
            continueData = new DestinationCursor(tableIter, null, -1, -1);
        } else { // just expand this cell. remove last row from the copy.
            // Break by sheet removes only the scope cell of the last row and refills that row from
            // the scope column. Otherwise the last row is dropped and output appends after the
            // rest; for example, 4 rows leave 3 and destRow 3.
            destTable = body.findTable();
            int destRow = 0;
            int start = 0;
            // removes the last row of table, or only the scope cell when the enclosing for each breaks by sheet
            BaseTag tagAbove = tagStack.topTag() != null ? tagStack.topTag().getTag() : null;
            if(tagAbove != null && tagAbove instanceof ForEachTag && "sheet".equals(tagAbove.getAttribute("break"))){
                ElementRow currentRow = destTable.getRow(destTable.getRowCount()-1);
                currentRow.removeCells(tableData.scopeColumn, 1);
                destRow = destTable.getRowCount() -1;
                start = tableData.scopeColumn;
            } else {
                destTable.removeRows(destTable.getRowCount() - 1, 1);
                destRow = destTable.getRowCount();
            }
            tableIter = new CellGridIterator(tableData.cells, tableData.scopeRow, start, tableData.cells.length - 1, tableData.cells[tableData.cells.length - 1].length - 1);
            continueData = new DestinationCursor(tableIter, null, destRow, -1);
        }

        // Set the table's column order property
        if (startTag.isColumnOrder()) {
            destTable.setColumnExpansion(true);
        }
        while (tableIter.hasNext()) {
            continueData = expandCellRow(li, continueData, tableData, startTag.getLevel());
            tableIter = continueData.endIterator;

            // Rows are only marked here and removed after the loop, so rows are not shifted under
            // the cursor while it is still expanding.
            if (tableIter.isLastColumn()) {
                if (deleteRowPending) {
                    ElementRow row = body.findTable().getLastRow();
                    markRowForRemoval(row);
                }
                deleteRowPending = false;
            }
        }
        removeMarkedRows(destTable);

        // padShortRows reads row 0, so it needs at least one row. Excel output is left unpadded.
        if (!docHeader.isExcelFormat() && destTable.getRowCount() > 0){
            padShortRows(destTable);
        }

        if (docHeader.isPowerPointFormat())
            splitIntoSlides(startTag, destTable);

        if (body.getCurrentBody() instanceof ElementPara)
            body.appendElement(new ElementParaEnd((ElementPara) body.getCurrentBody()));

        if (body.hasAnyTable()) {
            body.addElement(new ElementTableEnd(destTable));
        }

        // remove empty table here if needed
        if (TableChecks.isEmptyTable(destTable)) {
            body.removeLastElement();
        }
        while (!li.isTopFirst()) {
            li.advance();
        }

        int dstTableDepth = body.countTables();                                              // remove nested tables from stack.
        // Keeps at most one more table level on li than the destination holds. For example, with 1
        // destination table li keeps 2.
        while ((li.tableCount() > (dstTableDepth + 1))) {
            li.popIterator();
        }
        return li.detachTop();
    }

    // pads rows that are shorter than the first row out to its width
    private void padShortRows(ElementTable table)
    {
        boolean inCellPara = false;

        if (body.hasAnyTable() && body.getCurrentTable() == null && body.getCurrentBody() instanceof ElementPara)
        {
            inCellPara = true;
            body.mergeAdjacentTables();
        }

        // Row 0's column span is the target width. Each shorter row gets cells appended one at a
        // time until it reaches that width.
        int colsPerRow0 = table.getRow(0).getColumnSpan();
        for (int i = 1; i < table.getRowCount(); i++)
        {
            int colsPerRow;
            while ((colsPerRow = table.getRow(i).getColumnSpan()) < colsPerRow0)
            {
                // Row i is selected and the state refreshed before each add, so the default para
                // and char come from the current state.
                body.selectCellInRow(i, -1);

                tagStack.currentState().refresh();

                // last column of previous row ;
                int lastColIdx = colsPerRow - 1;
                // The new cell takes the column span of the previous row's cell at this row's
                // current last column. For example, with row 0 spanning 5 and row i spanning 3, it
                // copies the span of row i-1's cell at column 2.
                int numHorzMerge = table.getRow(i-1).getCellAtColumn(lastColIdx).getColSpan();

                // last column of current row
                int currentIdx = table.getRow(i).getCellCount() - 1;

                ElementCell srcCell = table.getRow(i).getCell(currentIdx);
                ElementCell cell = new ElementCell(srcCell, false, true);

                // A vertically merged cell is linked to the cell one to the right of its parent,
                // matching the column the new cell fills.
                if (srcCell.isMerged())
                {
                    ElementCell mergeParent = srcCell.getVertMergeParent();
                    ElementRow parentRow = mergeParent.getRow();
                    ElementCell newParent = parentRow.getCell(currentIdx + 1);
                    cell.setVertMergeParent(newParent);
                }

                cell.setColSpan(numHorzMerge);

                ElementPara para = null;
                // Every added cell holds a paragraph with a char mark. They are copied from the
                // source cell when present, else from the state's defaults.
                if (srcCell.getBody().size() > 0 && srcCell.getBody().first() instanceof ElementPara)
                {
                    para = ((ElementPara) srcCell.getBody().first()).copy(1, 0);
                }

                if (para == null)
                {
                    para = tagStack.currentState().getDefaultPara().copy(1, 0);  // always copies the paragraph since there is no para in this cell
                }

                // Make sure the para has a char mark.
                ElementChar chr = null;
                if (para.getListBody().size() > 0  &&  para.getListBody().first() instanceof ElementChar)
                {
                    chr =  (ElementChar)para.getListBody().first();
                    chr = chr.copy(1, 0);
                }
                if (chr == null)
                    chr = tagStack.currentState().getDefaultChar().copy(1, 0);
                para.getListBody().append(chr);

                cell.getBody().append(para);
                body.addElement(cell);
            }
        }

        // The last paragraph of the last cell becomes current again, because the body was in a
        // cell paragraph when padding started.
        if (inCellPara) {
            ElementRow lastRow = table.getRow(table.getRowCount() - 1);
            ElementPara lastPara = (ElementPara) lastRow.getLastCell().getBody().last();
            body.appendElement(lastPara);
        }
    }

    private void splitIntoSlides(ForEachTag startTag, ElementTable destTable) {
        Integer slideBreakEveryRow = getSlideBreak(startTag);
        // Only runs when break parses as an integer, so break="sheet" never splits slides.
        if (slideBreakEveryRow != null && body.isBodyFlagAt(1)) {

            // add a section break and continue with next slide
            int slideBreakCount = 0;
            body.getTableAt(1).setStartIndex(0);

            // add the header rows
            int headerRowCount = destTable.getRowCount() - body.getRowNumAt(1);
            for (int i1 = 0; i1 < headerRowCount; i1++) {
                ElementRow headerRow = destTable.getRow(i1);
                headerRow.getRowProps().setHeader(true);
            }
            destTable.countHeaderRows();

            // The break count is of body rows. For example, break 10 with 2 header rows splits
            // once a table exceeds 12 rows; the tail moves to a new table that gets the header
            // rows copied.
            slideBreakEveryRow += headerRowCount;

            while (destTable.getRowCount() > slideBreakEveryRow) {
                slideBreakCount += 1;

                currentSection.setSectionIndex(slideBreakCount);

                // copy everything after slideBreakEveryRow into a new table and add it
                body.mergeAdjacentTables();

                ElementTable newTable = PageBreakSplitter.cloneTailTable(destTable, slideBreakEveryRow,
                        processReport.isReportTypeOpenXml());
                PageBreakSplitter.copyHeaderRows(newTable);

                // unlink the two tables
                destTable.setAfter((Element) null);
                newTable.setBefore((Element) null);

                // number the new table by its slide
                newTable.setStartIndex(slideBreakCount);

                // add section break
                currentSection = new ElementSection(currentSection, true);
                currentSection.setPageBreak(1);
                body.addElement(currentSection);

                // add an empty para and char for the section to flush into
                body.addElement(new ElementPara());
                body.addElement(new ElementChar());

                // add the next table for this slide
                body.mergeAdjacentTables();
                body.addElement((Element) newTable);
                destTable = newTable;
            }
        }
    }

    /**
     * Returns null when break is missing, empty or not an integer. Any other integer, including
     * negative ones, is returned as is.
     */
    public Integer getSlideBreak(ForEachTag tag) {
        String breakProp = tag.getAttribute("break");
        Integer slideBreak = null;
        if(breakProp != null && breakProp.length() != 0) {
            try {
                slideBreak = new Integer(breakProp);
            } catch(NumberFormatException ex) {
                // if not an integer ignore this and return null
                return null;
            }
        }
        return slideBreak;
    }

    private DestinationCursor expandCellRow(DocIterator li, DestinationCursor continueData, TableGrid tableData, int level) throws TableForEachExpansionHandlerException,
            TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
        CellGridIterator tableIter = continueData.endIterator;
        // oldRow stays -1 until the iterator has visited a cell, so the first cell moves the
        // cursor neither by row nor by column.
        int oldRow = -1;
        if (tableIter.rowIndex != -1)
            oldRow = tableIter.currentCell().row;
        CellTarget currentCellData = tableIter.nextCell();
        int row = currentCellData.row;
        int column = currentCellData.column;
        ElementTable srcTable = li.innermostTable();
        ElementTable destTable = body.findTable();
        // assuming we are just expanding nested for eachs, we start wherever we left off.

        if (continueData.destRow == -1) {
            // A cursor at -1 restarts at the first cell. This happens for a whole-table expansion,
            // or after expandNestedForEach emptied the table.
            continueData.destColumn = 0;
            continueData.destRow = 0;
        } else if (!keepValue && !flagY && !flagX) {
            if (oldRow != -1) { // if -1 just continue from prior location.
                // Reached only while keepValue, flagX and flagY are all false, so cells skipped by
                // a false if or an unmatched case leave no gap in the destination. A grid row
                // change starts a new destination row at column 0; otherwise the next column is
                // used.
                if (oldRow != row) {
                    continueData.destRow++; // new cell and we are on a row change
                    continueData.destColumn = 0;
                } else {
                    continueData.destColumn++; // if not last on row, increment the column
                }
            }
        }
        // if not skipped, copy into current cell (select cell & set value)
        if (!tableData.isRowDeleted(row) && !keepValue && !flagX && !flagY) {
            // check if the table contains this row
            if (continueData.destRow >= destTable.getRowCount()) {
                // The destination grows by one row, taken from the source table's row, once the
                // cursor has passed its last row.
                addRowFrom(srcTable, row);
            }
            // select cell and set text
            if (!tableData.isCellIgnored(row, column)) {
                copySourceCell(tableData.cells, row, column, continueData.destRow, continueData.destColumn, false, false, false, false);
            }
        }

        DocIterator cellDocIter = new DocIterator(tableData.cells[row][column].body);
        while(cellDocIter.hasNext()) {
            Element elem = cellDocIter.peek();
            if((elem instanceof ForEachTag) && !keepValue && !flagX && !flagY){
                // A nested for each takes over the rest of this cell. Scanning stops after
                // stepping past its tag.
                continueData = expandNestedForEach(li, tableIter, cellDocIter, tableData, ((ForEachTag)elem).isRowOrder());

                // Move the cell iterator passed the ForEachTag we have just processed above
                if(cellDocIter.hasNext()) {
                    cellDocIter.advance();
                }
                break;
            }
            else if( elem instanceof IfTag && !keepValue && ((IfTag)elem).getLevel() <= level) {
                boolean process = false;
                final MacroState wms = acquireMacroState();
                // Only ifs at or above this for each's level are evaluated here. A false result
                // marks the row for deletion, pushes the if with its flag true, and skips
                // everything until an else or end if at the same level (depth).
                boolean result = dataSources.findNode(((IfTag)elem).getDatasource()).isIf((IfTag)elem, dataSources.nodesArray(), wms);
                if (!result) {
                    keepValue = true;
                    depth = ((IfTag)elem).getLevel();

                    BaseTag tag =(IfTag)elem;
                    markDeleteRow(tag);
                    tagStack.pushTag((IfTag)elem, true);

                    cellDocIter.advance();
                    continue;
                }

                // look for the end if in this cell before any for each
                DocIterator check = new DocIterator(tableData.cells[row][column].body);
                // If the end if sits in this cell before any for each, accept handles the whole
                // if. Otherwise the if stays open on the tag stack, and it is pushed only once: it
                // is compared by equals against the current state.
                while(check.hasNext()){
                    Element checkElem = check.peek();
                    if(checkElem instanceof ForEachTag){
                        break;
                    }
                    else if(checkElem instanceof EndIfTag){
                        process = true;
                        break;
                    }
                    check.advance();
                }

                cellDocIter.advance();
                if(process){
                    if (!tableData.isRowDeleted(row)) {
                        cellDocIter = elem.accept(this, cellDocIter, 0);
                    }
                    continue;
                } else {
                    ArrayList<TagState> tsList = tagStack.currentState().getTagStates();
                    boolean stillInScope = false;
                    for (TagState ts : tsList) {
                        BaseTag tag = ts.getTag();
                        if(tag.equals(elem)) {
                            stillInScope = true;
                            break;
                        }
                    }
                    if(!stillInScope) {
                        tagStack.pushTag((IfTag) elem, false);
                    }
                    continue;
                }
            }
            else if (elem instanceof CaseTag) {
                // A case with no pending switch result is skipped. On a match the result is popped
                // and all switch flags are cleared. A mismatch sets flagX, so the clause's content
                // is not copied.
                if (!continueData.flagged) {
                    flagX = true;
                    cellDocIter.advance();
                    continue;
                }
                boolean equals = matchesCase((CaseTag)elem, results.peek());
                if (!equals) {
                    flagX = true;
                }
                else {
                    flagX = false;
                    continueData.flagged = false;
                    flagY = false;
                    results.pop();
                }
                cellDocIter.advance();
                continue;
            }
            else if (((elem instanceof EndIfTag) ||
                      (elem instanceof ElseTag)) &&
                     keepValue &&
                     ((BaseTag)elem).getLevel() == depth &&
                     ((BaseTag)elem).getLevel() <= level) {
                // Only the else or end if at the recorded depth ends the skip, so nested ifs
                // inside the skipped part are passed over. An else ends it too, so content after
                // it is kept. Only an end if is handed to accept.
                if (keepValue) {
                    BaseTag tag = tagStack.topTag().getTag();
                    markDeleteRow(tag);
                }
                keepValue = false;
                depth = 0;
                tagStack.topTag().setNoData(false);
                if(elem instanceof EndIfTag)
                    cellDocIter = elem.accept(this, cellDocIter, 0);
                cellDocIter.advance();
                continue;
            }
            else if (elem instanceof EndSwitchTag && flagX) {
                flagX = false;
                flagY = false;
               // This does not advance the iterator. The next pass peeks the same end switch with
               // flagX cleared, so it falls through to the general branch below and is accepted
               // there.
               continue;
            }
            else if (elem instanceof SwitchTag) {
                cellDocIter.advance();
                // The iterator moves past the switch before accept. If accept pushed a new result,
                // flagY and the cursor's flag make the following content wait for its matching
                // case.
                int currentSwitchResults = results.size();

                if (!flagX && !keepValue && !tableData.isRowOrCellIgnored(row, column) && !flagY) {
                    cellDocIter = elem.accept(this, cellDocIter, 0);
                }
                //if there are new results then flag true
                if (results.size() > currentSwitchResults) {
                    continueData.flagged = true;
                    flagY = true;
                }
                continue;
            }

            cellDocIter.advance();
            if (!flagX && !keepValue && !tableData.isRowOrCellIgnored(row, column ) && !flagY) {
                cellDocIter = elem.accept(this, cellDocIter, 0);
            }
        }

        currentCellData.visited = true;

        return continueData;
    }

    private DestinationCursor expandNestedForEach(DocIterator li, CellGridIterator tableIter, DocIterator startOfForEachIter, TableGrid tableData, boolean isRowOrder) throws TagException, DataSourceException,
    IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {

        // The start position is kept so that a row left untouched and blank by the nested for each
        // can be recognised.
        ElementCell currentCell = body.findCell();
        int startDestCell = currentCell.getColumnIndex();
        int startDestRow = currentCell.getRow().getIndex();

        DestinationCursor continueData = expandTableForEach(li, tableIter, startOfForEachIter, tableData, false);
        tableIter = continueData.endIterator;

        // scan the rest of this cell for more nested for eachs
        DocIterator endOfForEachIter = continueData.cellIterator;
        // A snapshot is used to scan the rest of the cell, so further for eachs expand too. Other
        // elements are accepted only if the grid cell is not ignored.
        DocIterator remainderOfCellIter = endOfForEachIter.snapshot();
        while( remainderOfCellIter.hasNext()) {
            Element cellElem = remainderOfCellIter.peek();
            if((cellElem instanceof ForEachTag)){
                continueData = expandNestedForEach(li, tableIter, remainderOfCellIter, tableData, ((ForEachTag)cellElem).isRowOrder());
                break;
            }
            remainderOfCellIter.advance();
            if(!tableData.isRowOrCellIgnored(tableIter.rowIndex, tableIter.columnIndex))
                remainderOfCellIter = cellElem.accept(this, remainderOfCellIter, 0);
        }

        // remove the row if the nested for each left it blank
        ElementRow currentRow = body.findRow();
        if (currentRow != null  &&  currentRow.getCellCount() > 0) {
            // Only row-order for eachs remove their blank row.
            if( isRowOrder ){
                // If all the cells are blank AND the current cell hasn't changed since we start this row
                currentCell = body.findCell(); //Keep checking against the last cell
                int endDestCell = currentCell.getColumnIndex();
                int endDestRow = currentCell.getRow().getIndex();
                ElementTable destTable = this.getBody().findTable();
                if( startDestCell==endDestCell && startDestRow==endDestRow
                    && destTable != null && destTable.getRow(endDestRow).allCellsBlank(true))
                {
                    destTable.removeRows(startDestRow, 1);

                    // set destCursor to point to the last element
                    if( destTable.getRowCount() > 0 ) {
                        continueData.destRow = Math.max(0, continueData.destRow-1);
                        continueData.destColumn = Math.max(0, destTable.getRow(continueData.destRow).getCellCount()-1);
                    }
                    else {
                        // With the table empty, -1 makes the next cell restart at row 0, column 0.
                        continueData.destRow = -1;
                        continueData.destColumn = -1;
                    }
                }
            }
        }
        return continueData;
    }

    /**
     * Check if the given cell is blank: every element is a paragraph holding nothing but chars and
     * end for each tags that delete their row.
     */
    private boolean isCellBlank(CellTarget cellData)
    {
        for (int i = 0; i < cellData.body.size(); i++)
        {
            Element elem = (Element)cellData.body.get(i);
            if (!(elem instanceof ElementPara))
                return false;

            ElementPara para = (ElementPara)elem;
            if (para.isEmptyOrChar())
                continue;

            int ct = 0;
            for (int j = 0; j < para.getListBody().size(); j++) {
                if (!(para.getListBody().get(j) instanceof ElementChar) && !((para.getListBody().get(j) instanceof EndForEachTag) && ((EndForEachTag)(para.getListBody().get(j))).isDeleteRow()))
                    ct++;
            }
            if (ct > 0)
                return false;
        }
        return true;
    }

    /**
     * Merge the blank cells at the bottom of a column, up to endRow, into one vertical merge.
     * @param destTable table to merge in
     * @param startRow first row that may be merged
     * @param column column to merge
     * @param endRow last row that may be merged
     * @param cellData source cell; if it is blank endRow is merged too
     */
    private void mergeVerticalCells(ElementTable destTable, int startRow, int column, int endRow, CellTarget cellData)
    {
        // The source cell's own row joins the merge only when that cell is blank. Otherwise the
        // merge stops one row above endRow.
        int startMerge = 0;
        int endMerge = isCellBlank(cellData) ? endRow : endRow - 1;

        // Scans up from endRow for the first non-empty cell, or for a cell that already ends a
        // merge; in that case the merge starts below it. If no such cell is found, startMerge
        // stays 0.
        for (int i = endRow; i >= startRow; i--)
        {
            if (destTable.getRow(i).getCell(column).isVertMergeLast()) {
                startMerge = i + 1;
                break;
            }
            if (!destTable.getRow(i).getCell(column).isEmpty(true))
            {
                startMerge = i;
                break;
            }
        }

        // Nothing lies below startMerge to merge.
        if (startMerge >= endMerge)
            return;

        ElementCell vertMergeParent = destTable.getRow(startMerge).getCell(column);
        vertMergeParent.resetVertMerge();
        // For example, startMerge 2 and endMerge 4 give span 2. Rows 3 and 4 point at row 2's cell
        // and are emptied, and row 4 is marked last.
        vertMergeParent.setVertMergeSpan(endMerge - startMerge);

        for (int i = startMerge + 1; i <= endMerge; i++)
        {
            ElementCell cell = destTable.getRow(i).getCell(column);
            cell.setVertMergeParent(vertMergeParent);
            cell.setVertMergeSpan(0);
            cell.getBody().clear();
        }
        destTable.getRow(endMerge).getCell(column).setVertMerge(true);
    }

}
