package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.TableBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.ArrayChecks;
import net.evsavo.util.Pair;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.MergeTracker;
import net.evsavo.xmlreport.context.ParseState;
import net.evsavo.xmlreport.context.TagStack;
import net.evsavo.xmlreport.context.TagState;
import net.evsavo.xmlreport.xsnv.cellgrid.CellGridIterator;
import net.evsavo.xmlreport.xsnv.cellgrid.CellGridRowIterator;
import net.evsavo.xmlreport.xsnv.cellgrid.CellTarget;
import net.evsavo.xmlreport.xsnv.cellgrid.DestinationCursor;
import net.evsavo.xmlreport.xsnv.cellgrid.TableGrid;
import net.evsavo.xmlreport.xsnv.cellgrid.TagPosition;

/**
 * The heart of a report.
 */
public class ReportProcessor implements ProcessorContext {

    /**
     * Set when the last row of the destination table is to be removed before a new one is added.
     */
    private boolean deleteRowPending;

    /**
     * Set while an end foreach may decide the row removal.
     */
    private boolean endForEachPending;

    private boolean completed = false;

    /**
     * The tag whose matching end tag is still searched for in the following cells.
     */
    private BaseTag pendingTag;

    /**
     * Destination column and row where the pending tag was met. A column above -1 makes every
     * element of the last foreach cell go through the pending-tag branch.
     */
    private int pendingIfColumn;

    private int pendingIfRow;

    public DataSourceStack dataSources;

    /**
     * The resultant document.
     */
    private Document document;
    /**
     * The document header.
     */
    private DocHeader docHeader;
    /**
     * The document body.
     */
    private DocBody body;

    /**
     * Lists of data imports.
     */
    public List<List<ImportInfo>> importInfos2 = new ArrayList<List<ImportInfo>>();

    /**
     * The currently nested tags.
     */
    public TagStack tagStack = new TagStack();

    /**
     * Any column order tag among these changes how cells are added.
     */
    private List<DataSourceIterator> activeIterators = new ArrayList<DataSourceIterator>();

    public int counter = 0;

    /**
     * Tracks the source and destination cells of column order expansions.
     */
    private final MergeTracker columnExpansionState = new MergeTracker();

    /**
     * Expands one table <foreach> whose start tag sits at the current cell, writing one copy of
     * the source cells per data record into the destination table. The returned cursor holds the
     * source cell and the element iterator right after the matching end tag, plus the destination
     * row and column reached. startOnExistingCell keeps the destination column from being reset to
     * the source column when the source moves to a new row.
     */
    private DestinationCursor expandTableForEach(DocIterator li, CellGridIterator tableIter,
                                                 DocIterator startOfForEachIter, TableGrid tableData,
                                                 boolean startOnExistingCell)
            throws TagException, DataSourceException, IOException, TemplateParseException,
            OutputLimitationException, InvalidImportException,
            TableForEachExpansionHandlerException {

        if (ArrayChecks.anyNull(li, tableData.cells
                , tableIter
                , startOfForEachIter
                , tableData.forEachPairs)) {
            String msg = "Something terrible has happened and the attempt to process this <foreach> has failed." +
                    " Apologies.";
            throw new DataSourceException(msg, 0);
        }

        if (!(startOfForEachIter.peek() instanceof ForEachTag)) {
            BaseTag unexpected = startOfForEachIter.peek() instanceof BaseTag ? (BaseTag) startOfForEachIter.peek() : null;
            throw new TagException(
                    13,
                    "Expected <foreach> for table expansion not found.",
                    unexpected);
        }
        ForEachTag tag = (ForEachTag) startOfForEachIter.advance();
        DocIterator endOfForEachDocIterator = null;
        CellGridIterator endOfForEachCellDataIterator = null;
        ElementTable srcTable = li.innermostTable();
        ElementTable destTable = body.findTable();
        if (tag.isColumnOrder())
            destTable.setColumnExpansion(true);

        final boolean isRowOrder = tag.isRowOrder();
        final boolean isBlock = tag.isBlock();

        // Counts nesting of block foreach expansions. Every path that returns must decrement it
        // again, and the padding near the end only runs when it is exactly 1, for the outermost
        // block.
        if (isBlock)
            tableData.columnCount++;

        TagPosition endTagIterPos = null;
        TagPosition startTagIterPos = null;
        // Match by identity, so two equal-looking <foreach> tags are never confused.
        for (int i = 0; i < tableData.forEachPairs.size(); i++) {
            Pair<TagPosition, TagPosition> pair = tableData.forEachPairs.get(i);
            if (pair.first.tag == tag) {    // find the unique <foreach> index (identity)
                endTagIterPos = pair.second;
                startTagIterPos = pair.first;
                break;
            }
        }
        // Every foreach handled here must have its end tag recorded in the same table.
        if (endTagIterPos == null) {
            throw new TagException(19, 1,
                    "The table contains at least one [ForEach] tag with order other than 'legacy'. In this case, ensure that each [ForEach] tag defined within the Word table has its ending tag ([EndForEach]) inside the same table.", tag, null);
        }

        // Captured before the tag is pushed; copies of them reopen the paragraph and character run
        // in every repeated foreach cell.
        ElementPara forEachBeginPara = tagStack.currentState().getPrevPara();
        ElementChar forEachBeginChar = tagStack.currentState().getPrevChar();

        int srcForEachRow = tableIter.currentCell().row;
        int srcForEachColumn = tableIter.currentCell().column;
        // The <foreach> cell is the last cell written so far in the destination row at the current
        // table depth.
        int destForEachRow = body.getRowNumAt(body.countTables());
        int destForEachColumn = destTable.getRow(destForEachRow).getCellCount() - 1;

        int destCurrentRow = destForEachRow;
        int destCurrentColumn = destForEachColumn;

        DataSourceIterator itNode;
        // The tag is pushed once for the whole loop and removed after it, or in the no-record
        // path.
        itNode = openIterator(tag, dataSources.findNode(tag.getDataSourceName()), dataSources);
        tagStack.pushTag(tag, false);

        // No records. Close the iterator, drop the empty destination cell (column order, multi-row
        // foreach only), then skip the source up to the end tag and write what follows it in that
        // cell.
        if (!itNode.hasNext()) {   // no nodes to process - ignore it
            closeIterator(itNode);

            if (destForEachRow != endTagIterPos.row && !isRowOrder) {
                ElementCell currentCell = destTable.getRow(destForEachRow).getCell(destCurrentColumn);
                if (currentCell.isEmpty(true)) {
                    destTable.getRow(destForEachRow).removeCells(destCurrentColumn, 1);
                    TableBody tb = body.getTableBody(body.getTableLevel());
                    // Pull the table body's column index back one when it now points past the
                    // shortened row. It never goes below zero.
                    if (tb.getColumnIndex() >= destTable.getRow(destForEachRow).getCellCount()
                            && tb.getColumnIndex() > 0) {
                        tb.setColumnIndex(tb.getColumnIndex() - 1);
                    }
                }
            }

            // For a non-block foreach the caller resumes at the end tag's cell. A block overwrites
            // this below with the position after the block.
            CellGridIterator endForEachCellDataIterator = tableIter.copy();
            endForEachCellDataIterator.rowIndex = endTagIterPos.row;
            endForEachCellDataIterator.columnIndex = endTagIterPos.column;

            //if <foreach> isn't processed (no data) then skip this <foreach>, and write the rest of the <foreach> cell
            //until we hit <endforeach>
            DocIterator cellDocIterator = new DocIterator(tableData.cells[endTagIterPos.row]
                    [endTagIterPos.column].body);

            //find </foreach>
            while (cellDocIterator.hasNext()) {
                Element next = cellDocIterator.advance();

                if (next instanceof EndForEachTag) {
                    // Balances the pushTag done before the record loop.
                    tagStack.removeTag();
                    break;
                }
            }

            boolean forEachToTheRight = false;
            if (isBlock) {
                //in ignored cells only </if> is processed

                tableIter.rowIndex = endTagIterPos.row;
                tableIter.columnIndex = endTagIterPos.column;

                while (cellDocIterator.hasNext()) {
                    Element elem = cellDocIterator.advance();
                    if (elem instanceof ElementPara && body.isInPara()) {
                        body.mergeAdjacentTables();
                    }
                    // </if> is processed even in ignored cells so <if> and </if> stay paired on
                    // the tag stack; every other element is dropped there.
                    if (elem instanceof EndIfTag || !tableData.isRowOrCellIgnored(tableIter.rowIndex,
                            tableIter.columnIndex)) {
                        cellDocIterator = elem.accept(this, cellDocIterator, 0);
                    }
                }
                int srcPostBlockStartRow = srcForEachRow;
                // Cells right of the block span from the column after the end tag to the last
                // column of the end tag's row, over the foreach's source rows.
                int srcPostBlockStartColumn = endTagIterPos.column + 1;
                int srcPostBlockEndRow = endTagIterPos.row;
                int srcPostBlockEndColumn = tableData.cells[endTagIterPos.row].length - 1;

                //write the cells to the right of the block, if any
                if (srcPostBlockStartColumn < tableData.cells[srcForEachRow].length) {
                    int destPostBlockCurrentRow = destForEachRow;

                    CellGridIterator postBlockCellDataIterator =
                            new CellGridRowIterator(tableData.cells, srcPostBlockStartRow, srcPostBlockStartColumn,
                                    srcPostBlockEndRow, srcPostBlockEndColumn);

                    // if there is at least one more cell to process - do it here - else for the rest
                    if (postBlockCellDataIterator.hasNext()) {
                        CellTarget postBlockCellData = postBlockCellDataIterator.nextCell();

                        expandCellRow(tableData.cells, postBlockCellDataIterator.rowIndex,
                                postBlockCellDataIterator.columnIndex
                                , destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount()
                                , isBlock, isRowOrder, false, true);

                        DocIterator liSub =
                                new DocIterator(tableData.cells[postBlockCellDataIterator.rowIndex]
                                        [postBlockCellDataIterator.columnIndex].body);
                        while (liSub.hasNext()) {
                            Element nextElem = liSub.peek();
                            // A nested foreach in a trailing cell expands itself. If it reached a
                            // lower destination row, continue from there and remember that it did.
                            if (nextElem instanceof ForEachTag) {
                                DestinationCursor continueData
                                        = expandTableForEach(li, postBlockCellDataIterator, liSub, tableData, true);
                                if (continueData.destRow > destCurrentRow) {
                                    destCurrentRow = continueData.destRow;
                                    destCurrentColumn = continueData.destColumn;
                                    forEachToTheRight = true;
                                }
                                break;
                            }
                            liSub.advance();
                            if (!tableData.isRowOrCellIgnored(postBlockCellDataIterator.rowIndex,
                                    postBlockCellDataIterator.columnIndex)) {
                                liSub = nextElem.accept(this, liSub, 0);
                            }

                        }
                        postBlockCellData.visited = true;
                    }

                    while (postBlockCellDataIterator.hasNext()) {
                        int oldRow = postBlockCellDataIterator.currentCell().row;
                        CellTarget postBlockCellData = postBlockCellDataIterator.nextCell();
                        int currentRow = postBlockCellData.row;

                        if (oldRow != currentRow) {

                            // Source row changes step to the next destination row, but no rows are
                            // added here. The walk stops at the table's last row.
                            if (destPostBlockCurrentRow >= destTable.getRowCount() - 1) {
                                break;
                            }

                            destPostBlockCurrentRow++;
                        }
                        if (!postBlockCellData.visited ||
                                srcPostBlockStartRow != destPostBlockCurrentRow) {

                            expandCellRow(tableData.cells, postBlockCellDataIterator.rowIndex,
                                    postBlockCellDataIterator.columnIndex, destPostBlockCurrentRow,
                                    destTable.getRow(destPostBlockCurrentRow).getCellCount(), true, isRowOrder,
                                    false, false);

                            DocIterator liSub =
                                    new DocIterator(tableData.cells[postBlockCellDataIterator.rowIndex]
                                            [postBlockCellDataIterator.columnIndex].body);
                            while (liSub.hasNext()) {
                                Element nextElem = liSub.peek();
                                if (nextElem instanceof ForEachTag) {
                                    DestinationCursor continueData
                                            = expandTableForEach(li, postBlockCellDataIterator, liSub, tableData,
                                            true);
                                    if (continueData.destRow > destCurrentRow) {
                                        destCurrentRow = continueData.destRow;
                                        destCurrentColumn = continueData.destColumn;
                                        forEachToTheRight = true;
                                    }
                                    break;
                                }
                                liSub.advance();
                                if (!tableData.isRowOrCellIgnored(postBlockCellDataIterator.rowIndex,
                                        postBlockCellDataIterator.columnIndex)
                                        && (!(tag instanceof ForEachTag) || !(nextElem instanceof EndForEachTag))) {
                                    liSub = nextElem.accept(this, liSub, 0);
                                }
                            }
                        }
                        postBlockCellData.visited = true;
                    }

                    //--------Expand the rest  of the rows--------
                    int maxRowLength = destTable.getRow(0).getCellCount();
                    for (int numRow = 1; numRow < destTable.getRowCount(); numRow++) {

                        while (destTable.getRow(numRow).getColumnSpan() < maxRowLength) {

                            if (!postBlockCellDataIterator.hasNext()) {
                                postBlockCellDataIterator.reset();
                            }

                            postBlockCellDataIterator.nextCell();
                            expandCellRow(tableData.cells, postBlockCellDataIterator.rowIndex,
                                    postBlockCellDataIterator.columnIndex,
                                    numRow, destTable.getRow(numRow).getCellCount(),
                                    false, isRowOrder, false, false);
                        }

                    }
                }

                // Skipped when row order applies or a trailing foreach already moved the
                // destination further down.
                if (!isRowOrder && !forEachToTheRight) {

                    int destStartRow = destCurrentRow;
                    int startRow = srcForEachRow;
                    int endRow = endTagIterPos.row;

                    boolean endForEachIsIgnored = tableData.isRowOrCellIgnored(endRow, endTagIterPos.column);
                    int rowHeight = endRow - startRow;
                    if (endForEachIsIgnored) rowHeight--;

                    // Make the destination as tall as the block's source rows. Example: foreach at
                    // source row 2 and end tag at row 4 give a height of 2, or 1 if the end cell
                    // is ignored. Starting at destination row 5 the block ends at row 7, so a
                    // table with 6 rows (last index 5) gets 2 rows copied from source row 2.
                    int destEndRow = destStartRow + rowHeight;
                    int rowsBehind = destEndRow - (destTable.getRowCount() - 1);

                    for (int i = 0; i < rowsBehind; i++) {
                        addRowFrom(srcTable, startRow);
                    }

                    // make sure the last row holds the cells left of the <foreach>
                    int lastRowIdx = destTable.getRowCount() - 1;
                    // Make sure the last row holds cells up to the one left of the <foreach>
                    // column.
                    if (destTable.getRow(lastRowIdx).getCellCount() < startTagIterPos.column) {
                        expandCellRow(tableData.cells, endTagIterPos.row,
                                startTagIterPos.column - 1,
                                destTable.getRowCount() - 1,
                                startTagIterPos.column - 1,
                                isBlock, isRowOrder, true, false);
                    }

                    // if rows were added, continue at the start of the last row
                    if (lastRowIdx > destCurrentRow) {
                        destCurrentColumn = 0;
                    }
                    destCurrentRow = lastRowIdx;
                }

                // The caller resumes at the last cell of the end tag's row, after the whole block.
                tableIter.rowIndex = srcPostBlockEndRow;
                tableIter.columnIndex = srcPostBlockEndColumn;
                endForEachCellDataIterator = tableIter;

                tableData.columnCount--;
            }
            return new DestinationCursor(endForEachCellDataIterator, cellDocIterator, destCurrentRow,
                    destCurrentColumn);
        }
        // Column order registers source/destination pairs for the cells left of the foreach so
        // merges there are kept. Example: foreach in column 3 with 2 destination cells registers
        // columns 0 and 1.
        if (tag.isColumnOrder()) {
            //to save possible merged cells to the left
            int numIterations = Math.min(srcForEachColumn, destTable.getRow(destCurrentRow).getCellCount());
            columnExpansionState.pushScope();
            for (int i = 0; i < numIterations; i++) {
                columnExpansionState.registerCell(tableData.cells[srcForEachRow][i].cell,
                        destTable.getRow(destCurrentRow).getCell(i));
            }

        }

        boolean isFirstPass = true;

        int nodeCount = 0;

        ElementChar forEachPrevChar = null;
        ElementPara forEachPrevPara = null;

        ElementRow rowAbove = null;
        DestinationCursor previousTCD = null;
        // Each record is added to the data source stack for the duration of its pass and popped
        // and closed afterwards.
        while (itNode.hasNext()) {
            DataSourceNode node = (DataSourceNode) itNode.next();
            nodeCount++;
            dataSources.addNode(node, tag.getDatasource());
            columnExpansionState.pushCell(tableData.cells[srcForEachRow][srcForEachColumn].cell,
                    destTable.getRow(destCurrentRow).getCell(destCurrentColumn), isFirstPass);
            if (!isRowOrder) {
                columnExpansionState.captureFallback();
            }

            // On later records in non row order, restore the text position recorded on the first
            // record, so each repetition continues from the same paragraph and character state.
            if (!isFirstPass && !isRowOrder && forEachPrevChar != null && forEachPrevPara != null) {
                tagStack.currentState().setPrevChar(forEachPrevChar);
                tagStack.currentState().setPrevPara(forEachPrevPara);
            }
            //if tag <foreach>...</foreach> is in a single cell
            if (srcForEachRow == endTagIterPos.row && srcForEachColumn == endTagIterPos.column) {
                DocIterator firstCellIter = startOfForEachIter.snapshot();
                while (firstCellIter.hasNext()) {

                    Element elem = firstCellIter.peek();
                    if (elem instanceof ForEachTag) {
                        //a <foreach> of an inner table is expanded on its own
                        if (areDistinctTables(li.innermostTable(), firstCellIter.innermostTable())) {
                            TableGrid innerTableData = new TableGrid(firstCellIter.innermostTable());
                            firstCellIter =
                                    expandForEach((ForEachTag) elem, firstCellIter, innerTableData, true).detachTop();
                        } else {
                            DestinationCursor tcd = expandTableForEach(li, tableIter, firstCellIter, tableData, false);
                            firstCellIter = tcd.cellIterator;
                        }
                    } else if (elem instanceof EndForEachTag) {
                        firstCellIter.advance();
                        endOfForEachDocIterator = firstCellIter.snapshot();
                        endOfForEachCellDataIterator = tableIter;
                        break;
                    } else {
                        firstCellIter.advance();
                        if (!tableData.isRowOrCellIgnored(tableIter.rowIndex, tableIter.columnIndex)) {
                            firstCellIter = elem.accept(this, firstCellIter, 0);
                        }
                    }
                }
                dataSources.popNode();
                node.close();
                if (isRowOrder)
                    columnExpansionState.popMerge();
            } else {
                // Flushes pending text before a new cell is started for this record.
                flushPendingText();

                // The first record writes into the existing destination cell. Later records create
                // new cells.
                if (isFirstPass) {
                    isFirstPass = false;
                    rowAbove = destCurrentRow > 0 ? destTable.getRow(destCurrentRow - 1) : null;

                    if (!isRowOrder) {
                        forEachPrevChar = tagStack.currentState().getPrevChar();
                        forEachPrevPara = tagStack.currentState().getPrevPara();
                    }
                } else {
                    if (isRowOrder) {
                        // Non-block row order first fills the rest of the current row from the
                        // source row's remaining cells. A horizontally merged previous cell stops
                        // this.
                        if (!isBlock) {
                            boolean inHorzMerge = destCurrentColumn > 0
                                    ? destTable.getRow(destCurrentRow).getCell(destCurrentColumn - 1).isHorizMerged()
                                    : false;

                            int numCellsInRow = tableData.rowWidths[tableIter.rowEnd] - 1;
                            int numCellsInRowOld = tableIter.columnEnd;
                            while (!inHorzMerge && ++destCurrentColumn <= numCellsInRow) {
                                expandCellRow(tableData.cells, tableIter.rowEnd, destCurrentColumn,
                                        destCurrentRow, destCurrentColumn,
                                        false, true, false, false);
                            }
                        }

                        // Row order puts the next record one row below the last row the previous
                        // record's nested expansion reached. Without a nested expansion it goes
                        // one row below the current row. The column always returns to the foreach
                        // column.
                        if (previousTCD != null) {
                            destCurrentRow = previousTCD.destRow;
                            destCurrentRow++;
                        } else
                            destCurrentRow++;
                        destCurrentColumn = destForEachColumn;

                        if (destCurrentRow >= destTable.getRowCount() && !tableData.isRowDeleted(tableIter.rowIndex)) {
                            // A scheduled removal marks the table's current last row before a new
                            // row is copied in, so the row added here is never the one removed.
                            if (deleteRowPending) {
                                markRowForRemoval(body.findTable().getLastRow());
                                deleteRowPending = false;
                            }
                            addRowFrom(srcTable, srcForEachRow);
                        }
                    } else {
                        // Column order keeps the foreach row and appends each record's cell at its
                        // end.
                        destCurrentRow = destForEachRow;
                        destCurrentColumn = destTable.getRow(destCurrentRow).getCellCount();
                    }

                    // The new foreach cell is opened with copies of the paragraph and character
                    // run that began the foreach.
                    if (!tableData.isRowOrCellIgnored(tableIter.rowIndex, tableIter.columnIndex)) {
                        expandCellRow(tableData.cells, srcForEachRow, srcForEachColumn, destCurrentRow,
                                destCurrentColumn, isBlock, isRowOrder, false, false);

                        body.addElement(forEachBeginPara.copy(1, 0));
                        body.addElement(forEachBeginChar.copy(3, 0));
                    }
                }

                boolean endIteration = false;
                DestinationCursor tcd = null;
                DocIterator firstCellIter = startOfForEachIter.snapshot();
                while (firstCellIter.hasNext()) {

                    Element elem = firstCellIter.peek();
                    if (elem instanceof ForEachTag) {
                        if (areDistinctTables(li.innermostTable(), firstCellIter.innermostTable())) {
                            TableGrid innerTableData = new TableGrid(firstCellIter.innermostTable());
                            firstCellIter = expandForEach((ForEachTag) elem, firstCellIter, innerTableData,
                                    true).detachTop();

                        } else {
                            tcd = expandTableForEach(li, tableIter.copy(), firstCellIter.snapshot(), tableData, false);
                            firstCellIter = tcd.cellIterator;
                        }
                    } else if (elem instanceof EndForEachTag) {
                        firstCellIter.advance();
                        endOfForEachCellDataIterator = tcd.endIterator;
                        endOfForEachDocIterator = firstCellIter.snapshot();
                        endIteration = true;
                        break;
                    } else {
                        firstCellIter.advance();

                        // Once a nested expansion ran, ignoring is decided at the cell where it
                        // ended.
                        int endForEachRowIndex = tcd != null ? tcd.endIterator.rowIndex : tableIter.rowIndex;
                        int endForEachCellIndex = tcd != null ? tcd.endIterator.columnIndex : tableIter.columnIndex;

                        if (!tableData.isRowOrCellIgnored(endForEachRowIndex, endForEachCellIndex)
                                && pendingTag == null) {
                            firstCellIter = elem.accept(this, firstCellIter, 0);
                        }
                    }
                }

                tableData.cells[srcForEachRow][srcForEachColumn].visited = true;

                CellGridIterator cellIter = tableIter.copy();
                // A block only walks the rectangle from the foreach cell to the end tag cell. The
                // indices are reset so the walk starts at the foreach cell.
                if (isBlock) {   // copy just the foreach cells
                    cellIter = new CellGridRowIterator(tableIter.cells, tableIter.rowIndex, tableIter.columnIndex,
                            endTagIterPos.row, endTagIterPos.column);
                    cellIter.rowIndex = tableIter.rowIndex;
                    cellIter.columnIndex = tableIter.columnIndex;
                }

                while (cellIter.hasNext() && !endIteration) {
                    int oldRow = cellIter.currentCell().row;
                    int oldColumn = cellIter.currentCell().column;

                    // go to the next avail cell
                    CellTarget currentCellData = cellIter.nextCell();
                    int currentRow = currentCellData.row;
                    int currentColumn = currentCellData.column;

                    // Block in non row order: skip the cells left of the foreach column while the
                    // destination has that row. This assumes the row contains that column.
                    if (isBlock && !isRowOrder) {
                        //skip the cells to the left of <foreach> for column ordered report
                        if (destTable.getRowCount() > currentRow && currentColumn < tableIter.columnIndex) {
                            //find column which is equal to the foreach's one
                            while (cellIter.currentCell().column != tableIter.columnIndex) {
                                currentCellData = cellIter.nextCell();
                            }
                            currentRow = currentCellData.row;
                            currentColumn = currentCellData.column;
                        }
                    }

                    // look for the </if> of the pending tag in the cells to the left
                    if (isBlock && pendingTag != null) {
                        for (int i = 0; i < currentColumn; i++) {
                            CellTarget tempTCD = tableData.cells[currentRow][i];
                            DocIterator cellContentsIter = new DocIterator(tempTCD.body);
                            while (cellContentsIter.hasNext()) {

                                Element elem = cellContentsIter.advance();

                                if (elem instanceof EndIfTag && ((EndIfTag) elem).getLevel() == pendingTag.getLevel
                                        ()) {

                                    pendingTag = null;
                                    i = currentColumn; // get out of the loop

                                    break;
                                }
                            }
                        }
                    }
                    
                    currentCellData.visited = true;
                    boolean inColumnForeach = false;
                    
                    for (int i = 0; i < activeIterators.size(); i++) {
                        if (activeIterators.get(i).getTag().isColumnOrder()) {
                            inColumnForeach = true;
                            break;
                        }
                    }

                    boolean inForeachRow = currentRow >= startTagIterPos.row && currentRow <= endTagIterPos.row;
                    // Cells are skipped only in Excel output inside a column foreach, within the
                    // foreach rows, at or past the row's recorded width.
                    boolean alreadyProcessedLastRelevantCellInRow = tableData.rowWidths != null
                            && tableData.rowWidths[currentRow] <= currentColumn;
                    boolean canSkipAddingCells = inColumnForeach && inForeachRow && alreadyProcessedLastRelevantCellInRow
                            && docHeader.isExcelFormat();
                    // Move the destination cursor by the same offset the source cursor moved.
                    // Example: source moves from (2,3) to (3,1), giving offsets +1 and -2, so
                    // destination (5,7) becomes (6,5). Because a new row began, the column is then
                    // reset to 1, unless this expansion started on an existing cell. Ignored
                    // cells, a pending tag or a skippable Excel cell leave the cursor where it is.
                    if (!tableData.isRowOrCellIgnored(cellIter.rowIndex, cellIter.columnIndex) && pendingTag == null && !canSkipAddingCells) {
                        //move the destination position by the same offset as the source position
                        int rowOffset = currentRow - oldRow;
                        destCurrentRow += rowOffset;
                        int columnOffset = currentColumn - oldColumn;
                        destCurrentColumn += columnOffset;
                        if (rowOffset > 0 && !startOnExistingCell) {
                            //have to reset the column on a new row
                            destCurrentColumn = currentColumn;
                        }
                    }

                    //for column order, do not go past the end of the destination row
                    if (!isRowOrder
                            && destTable.getRowCount() > destCurrentRow && destTable.getRow(destCurrentRow).getCellCount() <= destCurrentColumn) {
                        if(pendingTag == null)
                            destCurrentColumn = destTable.getRow(destCurrentRow).getCellCount();
                    }
                    
                    boolean containEndForEach = currentRow == endTagIterPos.row && currentColumn == endTagIterPos
                            .column;
                    // After the first record, a column foreach does not rewrite cells left of the
                    // foreach column.
                    boolean beforeStartForeachColumn = inColumnForeach && currentColumn < srcForEachColumn && !itNode.isFirst();
                    
                    if (!tableData.isRowDeleted(cellIter.rowIndex) && pendingTag == null && !canSkipAddingCells) {

                        // Grow the destination by copying the source row when the cursor runs past
                        // its end.
                        if (destCurrentRow >= destTable.getRowCount()) {
                            addRowFrom(srcTable, currentRow);
                        }

                        if (!tableData.isCellIgnored(cellIter.rowIndex, cellIter.columnIndex) && !beforeStartForeachColumn) {
                            expandCellRow(tableData.cells, currentRow, currentColumn, destCurrentRow,
                                    destCurrentColumn, isBlock, isRowOrder, false, true);
                        }
                    }

                    // end if this cell has the foreach end (can be same or different from begin)
                    if (containEndForEach) {
                        DocIterator lastCellIter = new DocIterator(tableData.cells[currentCellData.row][currentCellData
                                .column].body);
                        // look for </if> of a pending if in this last foreach cell.
                        while (lastCellIter.hasNext()) {

                            Element elem = lastCellIter.advance();
                            // While a tag is pending, elements are skipped. Only an </if> of the
                            // same level acts, merging the cells skipped since the tag was met.
                            if (pendingTag != null && (pendingIfColumn > -1 || elem.getType() != 6
                                    && elem.getType() != 3)) {

                                // process only the </if> of the pending tag
                                if (elem instanceof EndIfTag) {
                                    EndIfTag endIf = (EndIfTag) elem;
                                    if (pendingTag.getLevel() == endIf.getLevel()) {
                                        mergeSkippedCell(currentRow, currentColumn, destCurrentRow, tableData);
                                    }
                                }
                            } else if (elem instanceof EndForEachTag) {
                                endOfForEachDocIterator = lastCellIter.snapshot();
                                endOfForEachCellDataIterator = cellIter.copy();
                                endIteration = true;

                                if (tag.isRowOrder() && destTable.getRow(destCurrentRow).getCellCount() >
                                        srcForEachColumn &&
                                        destTable.getRow(destCurrentRow).getCell(srcForEachColumn)
                                                .isMerged()) {
                                    mergeVerticalCells(destTable, srcForEachRow, srcForEachColumn,
                                            destCurrentRow, currentCellData);
                                }
                                
                                // Row removal is scheduled only when an end foreach was awaited
                                // and precededByEndIf holds for this tag. The awaiting flag is
                                // cleared in either case.
                                if (endForEachPending && precededByEndIf((EndForEachTag) elem)) {
                                    deleteRowPending = isDeleteRowScope((EndForEachTag) elem);
                                }
                                endForEachPending = false;
                                break;
                            } else {
                                boolean ignore = tableData.isRowOrCellIgnored(cellIter.rowIndex,
                                        cellIter.columnIndex);

                                // the </if> of the open <if> is always processed
                                if (elem instanceof EndIfTag && tagStack.currentState().peek().getTag() instanceof IfTag) {
                                    IfTag ifTag = (IfTag) tagStack.currentState().peek().getTag();
                                    EndIfTag endIfTag = (EndIfTag) elem;
                                    if (ifTag.getLevel() == endIfTag.getLevel()) {
                                        ignore = false;
                                    }
                                }

                                if (!ignore)
                                    lastCellIter = elem.accept(this, lastCellIter, 0);
                            }
                        }
                    } else {
                        // Without a nested foreach this cursor has no element iterator, so the end
                        // tag search below is skipped.
                        DestinationCursor continueData = new DestinationCursor(tableIter, null, -1, -1);

                        DocIterator liSub =
                                new DocIterator(tableData.cells[currentRow][currentColumn].body);
                        while (liSub.hasNext()) {
                            Element nextElem = liSub.peek();
                            //ignore elements, if there is pending /if - we need to find it
                            if (pendingTag != null) {
                                liSub.advance();

                                if (nextElem instanceof EndIfTag) {
                                    EndIfTag endIf = (EndIfTag) nextElem;
                                    if (pendingTag.getLevel() == endIf.getLevel()) {
                                        mergeSkippedCell(currentRow, currentColumn, destCurrentRow, tableData);
                                    }
                                }

                                continue;
                            }
                            if (nextElem instanceof ForEachTag) {
                                ForEachTag innerFet = (ForEachTag) nextElem;
                                // The end is unknown (-1), and nextCell marks this cell as the
                                // start.
                                CellGridIterator itr =
                                        new CellGridIterator(tableData.cells, currentRow, currentColumn,
                                                -1, -1);
                                // mark this as a start since it's the start
                                itr.nextCell();
                                continueData = expandTableForEach(li, itr, liSub, tableData, false);
                                // Only a nested foreach with an irregular step moves this walk to
                                // the cell where it ended.
                                if (innerFet.containsIrregularStep()) {
                                    cellIter = continueData.endIterator;
                                }
                                break;
                            } else {
                                nextElem = liSub.advance();
                                if (!tableData.isRowOrCellIgnored(cellIter.rowIndex,
                                        cellIter.columnIndex)) {
                                    liSub = nextElem.accept(this, liSub, 0);
                                }

                                // Remember the destination cell where the pending tag was met.
                                if (pendingTag != null) {
                                    pendingIfColumn = body.getColumnAt(body.countTables());
                                    pendingIfRow = body.getRowNumAt(body.countTables());
                                }
                            }
                        }

                        CellGridIterator newEndOfForEachCellDataIterator = continueData.endIterator;
                        DocIterator endForEachIter = continueData.cellIterator;

                        //If the End tag of the current foreach and the End tag of the child foreach
                        //are located in the same cell then allow to expand the End tag of the parent
                        // and don't jump into another cell
                        boolean expansionInSameCell = newEndOfForEachCellDataIterator.rowStart ==
                                newEndOfForEachCellDataIterator.rowIndex &&
                                newEndOfForEachCellDataIterator.startKey == newEndOfForEachCellDataIterator
                                .columnIndex &&
                                newEndOfForEachCellDataIterator.startKey == newEndOfForEachCellDataIterator
                                        .endKey;
                        if (endForEachIter != null) {
                            if (!expansionInSameCell) {
                                cellIter = newEndOfForEachCellDataIterator;
                                destCurrentRow = continueData.destRow;
                                destCurrentColumn = continueData.destColumn;
                            }

                            // Process the rest of the nested end cell until this foreach's own end
                            // tag.
                            DocIterator lastCellIter = endForEachIter.snapshot();
                            while (lastCellIter.hasNext()) {

                                Element elem = lastCellIter.advance();
                                if (elem instanceof EndForEachTag) {
                                    endOfForEachDocIterator = lastCellIter.snapshot();
                                    endOfForEachCellDataIterator = cellIter.copy();
                                    endIteration = true;
                                    break;
                                } else {
                                    if (!tableData.isRowOrCellIgnored(cellIter.rowIndex,
                                            cellIter.columnIndex)) {
                                        lastCellIter = elem.accept(this, lastCellIter, 0);
                                    }
                                }
                            }
                        }
                    }
                }
                dataSources.popNode();
                node.close(); // close the data source node
                if (isRowOrder)
                    columnExpansionState.popScope();

                // After the last record, inside a column order parent, the spanning cell above is
                // limited to the record count. Example: span 5 with 3 records becomes 3. This also
                // applies when the span equals the foreach's column width.
                if (!itNode.hasNext() && !isRowOrder && rowAbove != null) {
                    ElementCell cellAbove = rowAbove.getLastCell();
                    ParseState parseState = tagStack.currentState();
                    boolean parentColumnExpand = false;
                    if (parseState.getTags().size() >= 2) {
                        // The parent is the second entry from the top of the tag states.
                        TagState parentTagState = (TagState) parseState.getTags().get(parseState.getTags().size() - 2);

                        Tag parentTag = parentTagState.getTag();
                        if (parentTag != null && parentTag instanceof ForEachTag) {
                            ForEachTag parentForeach = (ForEachTag) parentTag;
                            parentColumnExpand = parentForeach.isColumnOrder();
                        }
                    }
                    //inside a column order parent, limit the span of the cell above to the number of records
                    if (parentColumnExpand &&
                            (cellAbove.getColSpan() > nodeCount ||
                                    ((endTagIterPos.actualColumn -
                                            startTagIterPos.actualColumn == cellAbove.getColSpan() - 1)))) {
                        cellAbove.setColSpan(nodeCount);
                    }
                }

                // Row order uses this to place the next record below the nested expansion.
                previousTCD = tcd;
            }
        }

        if (tag.isColumnOrder()) {
            // Column order keeps its per-record entries on the tracker until here and pops
            // nodeCount + 1 times, for example 4 pops after 3 records. Row order pops inside the
            // loop instead.
            for(int i =0; i <= nodeCount; i++) {
                columnExpansionState.popScope();
            }
        }

        tagStack.removeTag();

        closeIterator(itNode);

        // Both end positions must have been found. Otherwise a missing </foreach> is reported.
        if (endOfForEachDocIterator != null && endOfForEachCellDataIterator != null) {
            // fill the rows up to the length of the foreach row
            if (isBlock && tableData.columnCount == 1) {
                CellGridIterator cellIter =
                        new CellGridRowIterator(tableIter.cells, tableIter.rowIndex, tableIter.columnIndex,
                                endTagIterPos.row, endTagIterPos.column);
                int startRowLength = destTable.getRow(destForEachRow).getCellCount();
                for (int numRow = destForEachRow; numRow < destTable.getRowCount(); numRow++) {
                    while (destTable.getRow(numRow).getCellCount() < startRowLength) {
                        if (!cellIter.hasNext()) {
                            cellIter.reset();
                        }
                        cellIter.nextCell();
                        expandCellRow(tableData.cells, cellIter.rowIndex, cellIter.columnIndex, numRow,
                                destForEachColumn + (cellIter.columnIndex - cellIter.columnStart), false, isRowOrder,
                                false, false);
                    }
                }
            }

            if (isBlock) {
                // A paragraph body after the end tag, while the destination is outside a
                // paragraph, re-appends the top paragraph and keeps the next pseudo end. Otherwise
                // that pseudo end is skipped.
                if (endOfForEachDocIterator.currentBody() instanceof ElementPara &&
                        !(body.getCurrentBody() instanceof ElementPara)
                        && body.findTopElement() instanceof ElementPara) {
                    body.appendElement(body.findTopElement());
                    body.setSkipNextPseudoEnd(false);
                } else {

                    body.setSkipNextPseudoEnd(true);
                }

                //in ignored cells only </if> is processed
                while (endOfForEachDocIterator.hasNext()) {

                    Element elem = endOfForEachDocIterator.advance();
                    if (elem instanceof ElementPara && body.isInPara()) {
                        body.mergeAdjacentTables();
                    }
                    if (elem instanceof EndIfTag || !tableData.isRowOrCellIgnored(tableIter.rowIndex,
                            tableIter.columnIndex)) {
                        endOfForEachDocIterator = elem.accept(this, endOfForEachDocIterator, 0);
                    }
                }
                int srcPostBlockStartRow = srcForEachRow;
                int srcPostBlockStartColumn = endTagIterPos.column + 1;
                int srcPostBlockEndRow = endTagIterPos.row;
                int srcPostBlockEndColumn = tableData.cells[endTagIterPos.row].length - 1;

                if (srcPostBlockStartColumn < tableData.cells[srcForEachRow].length) {
                    int destPostBlockCurrentRow = destForEachRow;

                    CellGridIterator postBlockCellDataIterator =
                            new CellGridRowIterator(tableData.cells, srcPostBlockStartRow, srcPostBlockStartColumn,
                                    srcPostBlockEndRow, srcPostBlockEndColumn);

                    if (postBlockCellDataIterator.hasNext()) {
                        CellTarget postBlockCellData = postBlockCellDataIterator.nextCell();
                        expandCellRow(tableData.cells, postBlockCellDataIterator.rowIndex,
                                postBlockCellDataIterator.columnIndex,
                                destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(),
                                isBlock, isRowOrder, false, false);
                        DocIterator liSub =
                                new DocIterator(tableData.cells[postBlockCellDataIterator.rowIndex]
                                        [postBlockCellDataIterator.columnIndex].body);
                        while (liSub.hasNext()) {
                            Element nextElem = liSub.peek();
                            if (nextElem instanceof ForEachTag) {
                                DestinationCursor continueData
                                        = expandTableForEach(li, postBlockCellDataIterator, liSub, tableData,
                                        false);
                                if (continueData.destRow > destCurrentRow) {
                                    destCurrentRow = continueData.destRow;
                                    destCurrentColumn = continueData.destColumn;
                                }
                                break;
                            }
                            liSub.advance();
                            if (!tableData.isRowOrCellIgnored(postBlockCellDataIterator.rowIndex,
                                    postBlockCellDataIterator.columnIndex)) {
                                liSub = nextElem.accept(this, liSub, 0);
                            }

                        }
                        postBlockCellData.visited = true;
                    }

                    while (postBlockCellDataIterator.hasNext()) {
                        int oldRow = postBlockCellDataIterator.currentCell().row;
                        CellTarget postBlockCellData = postBlockCellDataIterator.nextCell();
                        int currentRow = postBlockCellData.row;

                        if (oldRow != currentRow) {

                            if (destPostBlockCurrentRow >= destTable.getRowCount() - 1) {
                                break;
                            }

                            destPostBlockCurrentRow++;
                        }

                        if (!postBlockCellData.visited ||
                                srcPostBlockStartRow != destPostBlockCurrentRow) {

                            expandCellRow(tableData.cells, postBlockCellDataIterator.rowIndex,
                                    postBlockCellDataIterator.columnIndex, destPostBlockCurrentRow,
                                    destTable.getRow(destPostBlockCurrentRow).getCellCount(), true, isRowOrder,
                                    false, false);

                            DocIterator liSub =
                                    new DocIterator(tableData.cells[postBlockCellDataIterator.rowIndex]
                                            [postBlockCellDataIterator.columnIndex].body);
                            while (liSub.hasNext()) {
                                Element nextElem = liSub.peek();
                                if (nextElem instanceof ForEachTag) {
                                    DestinationCursor continueData
                                            = expandTableForEach(li, postBlockCellDataIterator, liSub, tableData,
                                            false);
                                    if (continueData.destRow > destCurrentRow) {
                                        destCurrentRow = continueData.destRow;
                                        destCurrentColumn = continueData.destColumn;
                                    }
                                    break;
                                }
                                liSub.advance();
                                if (!tableData.isRowOrCellIgnored(postBlockCellDataIterator.rowIndex,
                                        postBlockCellDataIterator.columnIndex)
                                        && (!(tag instanceof ForEachTag) || !(nextElem instanceof EndForEachTag))) {
                                    liSub = nextElem.accept(this, liSub, 0);
                                }
                            }
                        }
                        postBlockCellData.visited = true;
                    }

                    //--------Expand the rest  of the rows--------
                    if (!document.getHeader().isExcelFormat()) {

                        int maxRowLength = destTable.getRow(0).getCellCount();

                        for (int numRow = 1; numRow < destTable.getRowCount(); numRow++) {

                            while (destTable.getRow(numRow).getColumnSpan() < maxRowLength) {

                                if (!postBlockCellDataIterator.hasNext()) {
                                    postBlockCellDataIterator.reset();
                                }

                                postBlockCellDataIterator.nextCell();
                                expandCellRow(tableData.cells, postBlockCellDataIterator.rowIndex,
                                        postBlockCellDataIterator.columnIndex, numRow,
                                        destTable.getRow(numRow).getCellCount(), false, isRowOrder,
                                        false, false);
                            }
                        }
                    }
                }
                tableIter.rowIndex = srcPostBlockEndRow;
                tableIter.columnIndex = srcPostBlockEndColumn;
                endOfForEachCellDataIterator = tableIter;
            }

            if (isBlock)
                tableData.columnCount--;

            // The returned row is where the last nested expansion ended, if any ran.
            if (previousTCD != null) {
                destCurrentRow = previousTCD.destRow;
            }

            return new DestinationCursor(endOfForEachCellDataIterator, endOfForEachDocIterator, destCurrentRow,
                    destCurrentColumn);
        }

        // Reached when the loop ended without finding the end tag.
        throw new TagException(13,
                "Expected </wr:foreach> iterator for table expansion not found.", tag);
    }

    /**
     * Destination row and column at the innermost table's nesting level, or -1 for both when the
     * body is not in a table.
     */
    private static class TableRange {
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
     * Status of resolved links.
     */
    public enum LinkStatus {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;

        /**
         * A copy of the constants in declaration order. Changing it does not affect the enum.
         */
        public static LinkStatus[] copyValues() {
            return values().clone();
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static LinkStatus fromName(String name) {
            return Enum.valueOf(LinkStatus.class, name);
        }
    }

    /**
     * Whether a node is removed.
     */
    public enum ReportValue {
        REMOVE_NADA,

        REMOVE_NO,

        REMOVE_YES;

        public static ReportValue[] copyValues() {
            return values().clone();
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static ReportValue fromName(String name) {
            return Enum.valueOf(ReportValue.class, name);
        }
    }
}
