package net.evsavo.report.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.ParaList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.Log;
import net.evsavo.env.DataSourceException;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.report.data.foreach.ForEachGroupType;
import net.evsavo.report.data.foreach.ForEachManager;
import net.evsavo.report.data.foreach.ForeachAddMode;
import net.evsavo.report.data.logic.IterationResult;
import net.evsavo.report.data.logic.LogicBlock;
import net.evsavo.report.data.logic.LogicTagProcessor;
import net.evsavo.report.data.exception.ForeachTagException;
import net.evsavo.report.data.exception.LogicTagException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.Pair;

/**
 * Copies the non-tag elements of the template into the output document.
 */
class ElementExpansionHandler extends BaseElementExpander {

    /**
     * our logger.
     */
    private static final Log log = Log.getLogger(ElementExpansionHandler.class);

    /**
     * Constructor.
     * @param ctx the processContext to use
     */
    ElementExpansionHandler(final DataProcessor ctx) {
        super(ctx);
    }

    /**
     * Copy this character and push the duplicated element into the parent body element
     *
     * @param chr the element.
     * @param si  the iterator.
     * @return next element.
     */
    private DocIterator visitChar(final ElementChar chr, final DocIterator si) {
        // A paragraph the logic handler or the skip state rejects drops its characters too, and
        // the iterator is returned unchanged.
        if (shouldSkipPara(chr.getElementPara())) {
            return si;
        }

        // Drop any characters sitting at the end of the output body
        removeLeadingChars(context.getBody());

        // The output gets a duplicate so the template element is never moved out of the source
        // tree.
        context.getBody().addElement(Element.dup(chr));

        return si;
    }

    /**
     * Copy this row and push the duplicated element into the parent document body element.
     *
     * @param elem the element.
     * @param si   the iterator.
     * @return next element.
     */
    private DocIterator visitRow(final ElementRow elem, final DocIterator si) {
        if (context.isSkipped(elem)) {
            return si;
        }

        // The row about to start is one past the last row recorded in the body state, so group
        // actions are asked about the coming row.
        int rowIndex = bodyState.getRowIndex() + 1;

        IterationResult logicAction = IterationResult.CONTINUE;
        if (context.peekTable() != null) {
            logicAction = context.peekTable().onRowStart(elem);
        }

        ForeachAddMode action = (context.peekExpansion() != null) ? context.peekExpansion().getRowAction(rowIndex) : ForeachAddMode.ADD_ALL;

        // The skip check is repeated after the logic handler runs, because onRowStart can change
        // the skip state.
        if (logicAction == IterationResult.SKIP || action == ForeachAddMode.SKIP || context.isSkipped(elem)) {
            // A skipped row is marked for later deletion rather than dropped here, and the
            // row-skipped flag tells later cell and row-end handling about it.
            context.addElement(elem);
            context.setInForEach(true);
            return si;
        }

        context.setInForEach(false);
        return copyElement(elem, si);
    }

    /**
     * Copy this row end and push the duplicated element into the parent body element.
     * Check for the end of a vertically-merged group.
     *
     * @param elem the element.
     * @param si  the iterator.
     * @return next element.
     */
    private DocIterator visitRowEnd(final ElementRowEnd elem, final DocIterator si)  {

        // With no for-each or logic handling on this table the row end is copied with no group
        // bookkeeping.
        if (context.peekExpansion() == null && context.peekTable() == null) {
            return copyElement(elem, si);
        }

        IterationResult action = IterationResult.CONTINUE;
        //Indicates whether the current row was skipped empty
        boolean isSkippedRowEmpty = false;

        if (context.peekTable() != null) {
            action = context.peekTable().onRowEnd(elem);
            if (action == IterationResult.SKIP) {
                // This records whether the skipped row produced no output, which decides whether
                // the row index advances below.
                isSkippedRowEmpty = bodyState.getCurrentRow().allCellsBlank(true);
            }
        }


        // Groups restart only when another row follows; after the last row nothing can restart.
        if (si.peek() instanceof ElementRow) {
            //  If we skipped an empty row earlier the current row should not be incremented to.  This means that the
            // rowIndex will be for the last non-skipped row, rather than the current.
            //
            int adjustment = isSkippedRowEmpty ? 0 : 1;
            // For example, with output row index 4 and a non-empty row, groups restart at 5; after
            // an empty skipped row they restart at 4.
            context.restartGroups(si.currentRowIndex(), bodyState.getRowIndex() + adjustment);
        }

        if (action == IterationResult.SKIP) {
            return si;
        }

        CellMerger cellMerger = context.getMerger(elem.getRow().getTable());
        // Vertical merge tracking must see the end of every kept row before any group is popped or
        // advanced.
        cellMerger.endRow(bodyState.getRowIndex());

        Pair<Boolean, Integer> delayedPop = context.getLoopState();
        boolean isDelayed = delayedPop.first.booleanValue();
        int rowIndex = delayedPop.second.intValue();
        // A delayed pop takes effect only at the exact row it was scheduled for; the flag is
        // cleared first so it fires once.
        if (isDelayed && rowIndex == bodyState.getRowIndex()) {
            // We are exiting a delayed for-each.
            context.setLoopMode(false, -1);
            context.popExpansion();
            return copyElement(elem, si);
        }

        // The row end is written before advanceGroups, because advancing can send the iterator
        // back to the group start and the next row must start after this one closes.
        if (context.getEndRowGroup() != null) {
            DocIterator ret;
            // end the current row, then end the group

            // write the end of the row
            copyElement(elem, si);

            ret = context.peekExpansion().advanceGroups();
            context.setEndRowGroup(null);
            return ret;
        }

        return copyElement(elem, si);
    }

    /**
     * Copy this cell and push the duplicated element into the parent body element.
     *
     * @param srcCell the element.
     * @return next iterator
     */
    private DocIterator visitCell(final ElementCell srcCell, final DocIterator si) {
        if (context.isSkipped((Element) srcCell)) {
            return si;
        }

        ForeachAddMode action = ForeachAddMode.ADD_ALL;;
        IterationResult logicAction = IterationResult.CONTINUE;
        ForEachGroup currentGroup = null;

        // The template row index
        int rowIndex = bodyState.getRowIndex();
        // The current output characters might be in the middle of a previous row,
        // so we can't use the output row index
        int columnIndex = computeColumnIndex(srcCell, rowIndex);

         // Gap cells are filled before the logic and for-each checks so the output row reaches
         // this cell's column even if this cell is skipped.
         fillSkippedCells(srcCell, rowIndex, columnIndex, si);


        if (context.peekTable() != null) {
            logicAction = context.peekTable().onCellStart(srcCell);
        }

        if (context.peekExpansion() != null) {

            // If our current row has already started, we'll base our calculations on whether the current group was
            // entered.  Otherwise (such as when the first row is being started) we can just use the group
            // for the current column index.
            //
            ElementCell destCell = (columnIndex > 0) ? bodyState.getCurrentCell() : null;

            currentGroup = context.peekExpansion().findGroupForCell(srcCell);
            if (currentGroup == null) {
                currentGroup =
                        context.peekExpansion().findGroupWithCheck(rowIndex, columnIndex, context.isRecording(),
                                destCell == null, destCell);
            }
            action = context.peekExpansion().getCellAction(rowIndex, columnIndex, currentGroup, srcCell, destCell);
        }

        if (logicAction == IterationResult.SKIP || action == ForeachAddMode.SKIP || context.isSkipped((Element) srcCell)) {
            // A skipped merge start is reported to the merger so the continuation cells below do
            // not attach to a parent that was never written.
            if (srcCell.isMerged() && srcCell.isVertMergeStart()) {
                context.getMerger(srcCell.getRow().getTable()).skipMergeStart(srcCell);
            }

            return si;
        }

        if (action == ForeachAddMode.ADD_NO_BODY) {
            context.setMergeCell(srcCell);
        } else if (action == ForeachAddMode.SKIP_TILL_FOREACH) {
            // Here currentGroup is assumed non-null, since this action comes from the for-each
            // manager's cell action for that group.
            context.setForEachTag(currentGroup.getStartTag());
        }

        return copyCell(srcCell, currentGroup, si);
    }

    /**
     * Fill in template cells that lie between column iterations.  When a row block group has already
     * moved past the number of cells in the current output row, the cells in between are copied in
     * from the first iteration's row of the group.
     *
     * @param srcCell the current cell being copied
     * @param rowIndex row index of current cell
     * @param columnIndex column index of current cell.
     * @param si the source iterator
     */
    private void fillSkippedCells(ElementCell srcCell, int rowIndex, int columnIndex, final DocIterator si) {

        // Gaps arise only from row-block for-each groups, so there is nothing to fill without a
        // for-each manager.
        if (context.peekExpansion() == null) {
            return;
        }

        //Do we need to fill in any cells?
        boolean fillCells = false;
        int currentDestRowNumColumns = bodyState.getCurrentRow().getCellCount();
        ForEachGroup group = context.peekExpansion().findGroup(srcCell.getRow().getIndex(), srcCell.getColumnIndex(), false);
        if (group != null && group.getGroupType() == ForEachGroupType.ROW_BLOCK) {
            int currentIterationColIndex = group.getInnerRange().left;
            // Filling is needed only when this iteration starts beyond the cells already written
            // in the output row.
            if (currentIterationColIndex > currentDestRowNumColumns) {
                fillCells = true;
            }
        }

        if (!fillCells) {
            return;
        }

        // Copying the skipped cells can change the skip cell setting, so remember it and restore it afterwards.
        //
        ElementCell skipCellCurrentlySet = context.getMergeCell();

        //Copy in the skipped cells
        int groupStartRow = group.getBaseRange().top;
        int groupEndRow = group.getBaseRange().bottom;
        int groupHeight = groupEndRow - groupStartRow + 1;
        // Ignore iterations for rows, use row in first iteration
        int rowIndexFromFirstIteration = groupStartRow + (rowIndex - groupStartRow) % groupHeight;
        for (int i = currentDestRowNumColumns; i < columnIndex; i++) {
            ElementCell cellToUse = bodyState.getCurrentTable().getRow(rowIndexFromFirstIteration).getCell(i);
            copyCell(cellToUse, group, si);
            // If we copied a horizontally merged cell, skip ahead appropriately.
            // - 1 because the loop also increments i
            //
            i += cellToUse.getColSpan() - 1;
        }

        // copyCell can change the skip cell, so the saved value is put back for the cell that
        // triggered the fill.
        context.setMergeCell(skipCellCurrentlySet);

    }

    // Find the column index along the row that the current (dest) cell should be moved into.
    // This might not be the same as the column index of the current row, if columns are
    // being expanded, or cells are being deleted after / during expansion.
    //
    private int computeColumnIndex(ElementCell srcCell, final int rowIndex) {
        // With no active groups the next cell simply goes after the cells already in the output
        // row.
        int currentDestRowNumColumns = bodyState.getCurrentRow().getCellCount();
        if (context.getExpansionStack().empty()) {
            return currentDestRowNumColumns;
        }
        ForEachGroup group = context.peekExpansion().findGroup(srcCell.getRow().getIndex(), srcCell.getColumnIndex(), context.isRecording());
        if (group != null && group.getGroupType() == ForEachGroupType.COLUMN) {
            int groupStartRowIndex = group.getInnerRange().top;
            int groupRowStartNumColumns = bodyState.getCurrentTable().getRow(groupStartRowIndex).getCellCount();

            // In a column group every iteration restarts at the width the group's start row had,
            // capped by the current row width.
            return Math.min(groupRowStartNumColumns, currentDestRowNumColumns);
        }

        if (group != null && group.getGroupType() == ForEachGroupType.ROW_BLOCK) {
            int currentIterationColIndex = group.getInnerRange().left;
            if (currentIterationColIndex > currentDestRowNumColumns) {
                // A row-block iteration starting further right pushes the column out to that
                // start, leaving a gap for fillSkippedCells.
                currentDestRowNumColumns = currentIterationColIndex;
            }
        }
        return currentDestRowNumColumns;
    }

    /**
     * Process and copy a cell to the detination table row.  Does what needs to be done to fully
     * build the output cell, then copies to the output.
     * @param srcCell the cell from the source (template) document
     * @param group the for-each sourcegroup that applies to the cell, or null
     * @param si the source iterator
     * @return result iterator
     */
    private DocIterator copyCell(ElementCell srcCell, ForEachGroup group, final DocIterator si) {

        ElementCell dstCell = (ElementCell) Element.dup(srcCell);
        // Place the cell after the cells already in the current output row
        dstCell.setColumnIndex(context.getBody().getCurrentRow().getCellCount());

        boolean expandMerge = needsMergeExpansion(srcCell);
        if (expandMerge) {
            CellMerger cellMerger = context.getMerger(srcCell.getRow().getTable());
            cellMerger.processMerge(srcCell, dstCell, group, context);
        } else {
            // Merge state copied from the template is cleared so an unexpanded cell does not claim
            // rows it will not span in the output.
            dstCell.setVertMergeSpan(0);
            dstCell.setVertMergeParent(null);
            dstCell.setVertMerge(false);
        }

        context.getBody().addElement(dstCell);

        // We can't use the actual cell parent row number when doing column expansion or merging is involved,
        // as some of the cells also live in other template/dest rows.
        //
        context.getBody().selectCellInRow(bodyState.getRowIndex(), dstCell.getColumnIndex());
        return si;
    }


    /**
     * Determine if this cell is part of a vertical merge which needs to be expanded when copied
     * to the destination table.  If any pending for-each groups lie to the left or right of this
     * cell, then the cell should be treated as a normal cell.  Otherwise we are treating this as a
     * user-defined merge cell that should be expanded.
     *
     * @param srcCell the element to test.
     * @return true if it is to be copied with all its rows.
     */
    private boolean needsMergeExpansion(final ElementCell srcCell) {

        // If cell is not part of a merge, then no it doesn't need expansion.
        if (!srcCell.isMerged()) {
            // Only merged cells need this decision; everything else is copied as a plain cell.
            return false;
        }
        // The template row index
        int rowIndex = bodyState.getRowIndex();
        // The output column index
        int columnIndex = computeColumnIndex(srcCell, rowIndex);

        // If we aren't in a foreach at all, just check to see if this is a user-defined merge
        if (context.peekExpansion() == null) {
            if (srcCell.isMerged() && srcCell.getVertMergeParent() != null) {
                return true;
            }
            return false;
        }

        List<ForEachGroup> adjacentRelevantGroups =
                context.peekExpansion().getRowBlocksAdjacent(rowIndex, columnIndex, true);

        boolean isToTheRight = false;
        boolean isToTheLeft = false;

        // Only pending adjacent row-block groups can keep a merge from being expanded as a
        // user-defined merge.
        for (ForEachGroup activeGroups : adjacentRelevantGroups) {

            if (!activeGroups.isPending()) {
                continue;
            }

            // If the merge covers the whole row range of the group, it can't apply to this group; skip it.
            //
            if (srcCell.isMerged()) {
                // Get first cell in the user-defined merge; all other cells are part of this merge too
                // and should have the same row interval.
                //
                ElementCell firstMerge = srcCell.isVertMergeStart() ? srcCell : srcCell.getVertMergeParent();
                int startRow = firstMerge.getRow().getIndex();
                // For example, a merge starting at row 3 with a row count of 2 ends at row 4.
                int endRow = startRow + firstMerge.getVertMergeSpan() - 1;
                if (startRow <= activeGroups.getBaseRange().top
                        && endRow >= activeGroups.getBaseRange().bottom) {

                    // A merge covering the group's whole row range encloses the group instead of
                    // sitting beside it, so it does not block expansion.
                    continue;
                }
            }

            // Is this group in a position that prevents us from treating this cell as a user-defined merge?
            isToTheRight |= (columnIndex > activeGroups.getOuterRange().right);
            isToTheLeft |= (columnIndex < activeGroups.getOuterRange().left);

        }

        if (isToTheRight || isToTheLeft) {
            return false;
        }

        return true;
    }

    /**
     * Copy this cell end and push the duplicated element into the parent body element.
     *
     * @param elem the element.
     * @return next element.
     */
    private DocIterator visitCellEnd(final ElementCellEnd elem, DocIterator si) {

        IterationResult action;
        LogicBlock currentLogicBlock = null;
        if (context.peekTable() != null) {
            action = context.peekTable().onCellEnd(elem);
            // A skipped cell end also keeps the skip cell setting, which stays until a cell end
            // that is not skipped.
            if (action == IterationResult.SKIP) {
                return si;
            }
            if (action == IterationResult.SKIP_TENTATIVE) {
                currentLogicBlock = context.peekTable().findActiveBlockFor(elem);
            }
        }

        // For a tentatively skipped logic block the iterator is moved by the block's start column
        // minus the current column; otherwise the offset is 0.
        int columnAdjustment = (currentLogicBlock != null) ? (currentLogicBlock.getCurrentBounds().left - bodyState.getCellIndex()) :
                0;
        if (context.peekExpansion() != null) {
            // The for-each manager may swap the iterator here to jump to the next column
            // iteration.
            si = context.peekExpansion().getIteratorForColumn(si, columnAdjustment);
        }
        ElementCell skipCell = context.getMergeCell();
        // turn off any skip cell setting
        if (skipCell != null) {
            // The skip cell lasts only for the cell it was set for, so it is cleared at that
            // cell's end.
            context.setMergeCell(null);
        }

        if (context.isSkipped(elem)) {
            return si;
        }

        return copyElement(elem, si);
    }

    /**
     * Table start.
     *
     * @param elem the element.
     * @return next iterator.
     */
    private DocIterator visitTable(final ElementTable elem, final DocIterator si) throws
            ForeachTagException, LogicTagException {
        if (context.isSkipped((Element) elem)) {
            return si;
        }

        // Initialize group hierarchy and logic blocks if this is the first time we've seen
        // this table
        if (!elem.isExpansionInitialized()) {
            // Foreach first, as the logic tag handler is built from the foreach group tree
            ForEachManager newExpansionHandler = new ForEachManager(elem, this);
            newExpansionHandler.expand();

            context.pushExpansion(newExpansionHandler);

            LogicTagProcessor newLogicHandler = new LogicTagProcessor(elem, this);
            newLogicHandler.processExpansionTree(newExpansionHandler.getGroupTree());
            context.pushTable(newLogicHandler);
        }

        // Groups are restarted at the first row each time the table is entered, including when a
        // table is re-entered during an outer iteration.
        if ((context.peekExpansion() != null) && si.peek() instanceof ElementRow) {
            // Restart all groups that overlap this row
            context.restartGroups(si.currentRowIndex(), 0);
        }

        // Marking after the restart means a later visit to this table skips rebuilding the
        // managers but still restarts the groups.
        elem.markExpansionInitialized();

        // Each visit gets a fresh merger, so merge state never carries from one copy of the table
        // to the next.
        CellMerger cellMerger = context.createMerger(elem);
        cellMerger.reset();

        return copyElement(elem, si);
    }

    /**
     * Push the table end into the parent body.
     *
     * @param elem the element.
     * @return next element.
     */
    private DocIterator visitTableEnd(final ElementTableEnd elem, final DocIterator si)  {
        if (context.isSkipped(elem)) {
            return si;
        }

        boolean tableExpHandlerDoneExpanding = (context.peekExpansion() != null) && context.peekExpansion().allGroupsFinished();

        if ((tableExpHandlerDoneExpanding)) {
            // Table merges are closed only once every for-each group is finished; otherwise the
            // table may be visited again.
            context.finishTable(elem.getTable());
        }

        //Logic tag, this is last table
        if (context.peekTable() != null) {
            if (context.peekTable().isAllComplete() && tableExpHandlerDoneExpanding) {
                context.popTable();
            }
        }

        // Add empty cells to any rows that are too short.
        // This is only required for Word.
        if (!context.getReport().isReportTypeExcel()) {
            // Rows are padded before the row indexes are cleared so the current output table is
            // still the one being finished.
            padShortRows(context.getBody().getCurrentTable());
        }


        // Will be finishing this element; let child parsers know it.
        context.clearRowIndexes();

        return copyElement(elem, si);
    }

    /**
     * Pad the rows in the specified table with any needed cells.
     *
     * @param table the output table
     */
    private void padShortRows(ElementTable table) {

        // Keep track of the merge cells associated with cells in the previous row, keyed by column index.
        Map<Integer, ElementCell> paddingMergeMap = new HashMap<>();

        // We need to get the cell count before we start doing any processing as we add new cells.
        int numColumns = table.getColumnCount();

        for (int i = 0; i < table.getRowCount(); i++) {

            ElementRow row = table.getRow(i);
            int numCellsForceDeleteInRow = row.getForceDeleteCellCount();

            // Don't add cells to extended rows.
            if (context.getRowIndexes().contains(row.getIndex())) {
                continue;
            }

            // Don't add cells to row if all the cells are empty and will be force deleted (row should then be force deleted
            // too).
            //
            if ((!row.hasCells()) || ((row.getCellCount() - numCellsForceDeleteInRow) == 0)) {
                context.addElement(row);
                continue;
            }

            if (table.getMergeExtendedRows().containsKey(row.getIndex())) {
                // A row whose merge is extending the group's height is not adjusted, except a
                // pending merge row that is not the last row of the group.
                //
                if (!row.isMergeExtended() || row.isLastRowOfGroup()) {
                    continue;
                }
            }

            int numCellsInRow = row.getCellCount();
            // Force-deleted cells are added back into the deficit, since they will be removed
            // later; for example 5 columns, 4 cells, 1 force deleted gives 2 cells to add.
            int numCellsToAdd = numColumns - numCellsInRow + numCellsForceDeleteInRow;

            // Add a new cell
            //
            for (int j = 0; j < numCellsToAdd; j++) {

                // Check the previous cell to see if we can extend it
                int cellIndexBefore = row.getCellCount() - 1;
                // This assumes the row already has a cell; rows with no cells were sent to
                // deletion above.
                if (row.getCell(cellIndexBefore).isHorizMerged()) {
                    // An extendable last cell is widened by one column instead of adding a new
                    // cell.
                    row.getCell(cellIndexBefore).setColSpan(row.getCell(cellIndexBefore).getColSpan() + 1);
                } else {
                    // Just copy its paragraph to get the formatting
                    ElementCell existingCell = row.getCell(cellIndexBefore);
                    ElementCell cellToAdd = existingCell.copy(3, 0 );
                    cellToAdd.setColumnIndex(row.getCellCount());

                    if (existingCell.getFirstPara() != null) {
                        ElementPara paraToAdd = existingCell.getFirstPara().copy(3, 0);
                        // Only the first paragraph and its first character are copied, which keeps
                        // the formatting without the content.
                        ElementChar charToAdd = existingCell.getFirstPara().getFirstChar().copy(3, 0);
                        paraToAdd.getListBody().append(charToAdd);
                        cellToAdd.addElement(paraToAdd);
                    }
                    row.addCell(cellToAdd);

                    // Padding cells copy the merge flags of their neighbour, so these flags must
                    // be adjusted to form valid merges.
                    handlePaddingMerge(cellToAdd, paddingMergeMap);

                }
            }
        }
    }

    /**
     * Process a cell being added to a row by the {@link #padShortRows(ElementTable)} method.
     *
     * @param cellToAdd the cell being added
     * @param mergeCellMap the merge start cells added so far, keyed by column index
     */
    private void handlePaddingMerge(ElementCell cellToAdd, Map<Integer, ElementCell> mergeCellMap) {
        if (cellToAdd.isVertMergeStart()) {
            // A padding merge start spans only its own row until continuations below extend it.
            cellToAdd.setVertMergeSpan(1);
            // Insert into merges map
            mergeCellMap.put(cellToAdd.getColumnIndex(), cellToAdd);
        } else if (cellToAdd.hasVertMergeParent()) {
            // Look for parent merge cell
            ElementCell parent = mergeCellMap.get(cellToAdd.getColumnIndex());
            if (parent != null) {
                // Parent merge cell is ahead of this one, extend it
                cellToAdd.setVertMergeParent(parent);
                // Each continuation found below the parent in the same column adds one row to the
                // parent's span.
                parent.setVertMergeSpan(parent.getVertMergeSpan() + 1);
            } else {
                // No parent cell; treat as empty
                cellToAdd.clearVertMerge();
            }
        }
    }


    /**
     * Copy the worksheet element and push the duplicate into the parent body element.
     *
     * @param elem the element
     * @return next iterator
     */
    private DocIterator visitWorksheet(final ElementWorksheet elem, final DocIterator si) {
        if (context.isSkipped((Element) elem)) {
            return si;
        }

        context.setSection(elem);

        return copyElement(elem, si);
    }

    /**
     * Copy the section element and push the duplicate into the parent body element.
     * This also replaces the section which will be used for the rest of the document.
     *
     * @param elem the element
     * @return next iterator
     */
    private DocIterator visitSection(final ElementSection elem, DocIterator si) {
        if (context.isSkipped((Element) elem)) {
            return si;
        }

        si = copyElement(elem, si);

        ElementSection freshSection = (ElementSection) context.getDocument().getFirstElement();
        // The section written by copyElement is taken from the output document so later content
        // uses the output copy, not the template's.
        context.setSection(freshSection);

        return si;
    }

    /**
     * Section ends are consumed here without being copied to the output.
     */
    private DocIterator visitSectionEnd(final ElementSectionEnd elem, final DocIterator si) {
        return si;
    }

    /**
     * Copy the paragraph element and push the duplicate into the parent body element.
     *
     * @param elem the element.
     * @return next iterator
     */
    private DocIterator visitPara(final ElementPara elem, final DocIterator si) throws DataSourceException {
        if (shouldSkipPara(elem)) {
            return si;
        }

        ElementPara newPara = (ElementPara) Element.dup(elem);


        // Lists are renumbered on the duplicate so the template paragraph keeps its original list
        // index.
        restartLists(newPara);

        context.getBody().addElement(newPara);

        return si;
    }

    private void restartLists(ElementPara para) {

        // Only list paragraphs with a list format and a restartable list are renumbered, and only
        // inside a group whose start tag asks for restarting lists.
        if (!para.getParaProps().hasListIndex() ||  para.getParaProps().getListFormat() == null) {
            return;
        }

        ParaList list = context.getHeader().getParaListForIndex(para.getParaProps().getListIndex().getIndex());
        if (list == null || !list.isNumbered()) {
            return;
        }

        ExpansionState scope = context.currentScope();
        boolean isRestart = scope.group != null && scope.group.getStartTag().isRestartLists();
        if (!isRestart) {
            return;
        }

        int currentListIndex = para.getParaProps().getListIndex().getIndex();
        //Key the list by the current span (scope.getSpan() * 1000) plus the current list index
        int iterationFilter = scope.getSpan() * 1000;
            int newListIndex = iterationFilter + currentListIndex;

        //Have we seen this listIndex before
        int mappedIndex = scope.indexMap.getOrDefault(newListIndex, -1);

        // With a key not seen yet the mapped index is -1; the code relies on getList(-1) returning
        // null so a duplicate list is made.
        boolean currentListExists = context.getHeader().getParaListForIndex(mappedIndex) != null;
        if (!currentListExists) {
            // Insert a duplicate of the list into the document numbering so that
            // we can renumber.
            //
            int dupIndex = context.getHeader().duplicateParaList(currentListIndex);

            scope.indexMap.put(newListIndex, dupIndex);
        } else if (!scope.indexMap.containsKey(newListIndex)) {
            scope.indexMap.put(newListIndex, currentListIndex);
        }

        // Point the paragraph at the mapped list.
        //
        int newIndex = scope.indexMap.get(newListIndex);
        // The paragraph gets a new list property that points at the mapped list.
        ListIndexProperty newList = new ListIndexProperty(newIndex);
        para.getParaProps().setListIndex(newList);
    }

    /**
     * @param paraToCheck the paragraph to check
     * @return True if this paragraph should be skipped.
     */
    private boolean shouldSkipPara(ElementPara paraToCheck) {
        if (context.peekTable() != null) {
            if (context.peekTable().onParagraphStart(paraToCheck) == IterationResult.SKIP) {
                return true;
            }
        }

        // Skipping is overridden while a target element is set; then only the paragraph that holds
        // the target is kept.
        if (context.isSkipped(paraToCheck) && !context.isSkipping()) {
            return true;
        }

        // Element type 6 is the paragraph type, matching the type switch in expand.
        if (context.isSkipping() && context.getForEachTag().getParentOfType(Element.TYPE_PARA) != paraToCheck) {
            return true;
        }

        return false;
    }

    /**
     * Push the paragraph end into the parent body.
     *
     * @param elem the element.
     * @return next element.
     */
    private DocIterator visitParaEnd(final ElementParaEnd elem, final DocIterator si) throws
            DataSourceException {
        IterationResult action;
        if (context.peekTable() != null) {
            action = context.peekTable().onParagraphEnd(elem);

            if (action == IterationResult.SKIP) {
                return si;
            }
        }

        // A mark still open at the end of a paragraph is closed here so the mark does not run past
        // the paragraph.
        if (context.getMark() != null) {
            copyElement(new ElementMarkEnd(context.getMark()), si);
            context.setMark(null);
        }

        return copyElement(elem, si);
    }

    /**
     * Start of a header or footer.
     *
     * @param elem the element.
     * @return next element.
     */
    private DocIterator visitHeader(final ElementHeader elem, final DocIterator si) {
        if (context.isSkipped(elem)) {
            return si;
        }

        context.getDocumentState().push(false);

        // We need to make an entry in the parent so we can find the header/footer for given section/page
        context.getSection().getHeader(elem.getHeaderIndex()).copySettingsFrom(elem.getHeader());

        return copyElement(elem, si);
    }

    /**
     * End of a header or footer.
     *
     * @param elem the element.
     * @return next element.
     */
    private DocIterator visitHeaderEnd(final ElementHeaderEnd elem,  DocIterator si) throws TagException {

        if (context.isSkipped(elem)) {
            return si;
        }

        context.getDocumentState().pop();

        return copyElement(elem, si);

    }

    /**
     * Remove any text elements from the end of the passed document body.
     *
     * @param docBody The current destination document body, which may contain leading characters
     */
    private void removeLeadingChars(DocBody docBody) {

        Element nextElement = docBody.getElementAt(docBody.getDepth() - 1);
        // Trailing characters are removed one at a time until the body ends with something other
        // than a character, or is empty.
        while (nextElement instanceof ElementChar) {
            docBody.getLastElement();
            nextElement = docBody.getElementAt(docBody.getDepth() - 1);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    DocIterator expand(final Element elem, DocIterator si)
            throws TagException, DataSourceException, TableForEachExpansionHandlerException {
        // Tags are handled by other processors; this handler only gets plain template elements.
        assert !(elem instanceof BaseTag);

        // Type codes not listed here are copied as they are, with no extra handling.
        switch (elem.getType()) {
            case Element.TYPE_CELL:
                si = visitCell((ElementCell) elem, si);
                break;
            case Element.TYPE_CHAR:
                si = visitChar((ElementChar) elem, si);
                break;
            case Element.TYPE_PARA:
                si = visitPara((ElementPara) elem, si);
                break;
            case Element.TYPE_TABLE:
                si = visitTable((ElementTable) elem, si);
                break;
            case Element.TYPE_ROW:
                si = visitRow((ElementRow) elem, si);
                break;
            case Element.TYPE_TABLE_END:
                si = visitTableEnd((ElementTableEnd) elem, si);
                break;
            case Element.TYPE_ROW_END:
                si = visitRowEnd((ElementRowEnd) elem, si);
                break;
            case Element.TYPE_CELL_END:
                si = visitCellEnd((ElementCellEnd) elem, si);
                break;
            case Element.TYPE_SECTION:
                si = visitSection((ElementSection) elem, si);
                break;
            case Element.TYPE_HEADER:
                si = visitHeader((ElementHeader) elem, si);
                break;
            case Element.TYPE_HEADER_END:
                si = visitHeaderEnd((ElementHeaderEnd) elem, si);
                break;
            case Element.TYPE_WORKSHEET:
                si = visitWorksheet((ElementWorksheet) elem, si);
                break;
            case Element.TYPE_PARA_END:
                si = visitParaEnd((ElementParaEnd) elem, si);
                break;
            case Element.TYPE_SECTION_END:
                si = visitSectionEnd((ElementSectionEnd) elem, si);
                break;
            default:
                si = copyElement(elem, si);
        }

        return si;
    }

}
