package net.evsavo.report.data.foreach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Log;
import net.evsavo.report.data.BaseElementProcessor;
import net.evsavo.report.data.MergeTracker;
import net.evsavo.report.data.ReportContext;
import net.evsavo.report.data.TableExpander;
import net.evsavo.report.data.exception.ForeachTagException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.tree.Tree;
import net.evsavo.util.tree.TreeNode;
import net.evsavo.xmlreport.context.DataSourceStack;

/**
 * Manager responsible for both link the Foreach and EndForeach tags into groups and keeping track of the current group
 * during the data regeneration phase.
 * <p>
 * Grouping is a pre-processing step is performed on the Template content before any additional regeneration rules are
 * apply to the Template's data.
 */
@SuppressWarnings("rawtypes")
public class ForEachTableProcessor {

    // Static ----------------------------------------------------------------------------------------------------
    private static final Log log = Log.getLogger(ForEachTableProcessor.class);

    // Fields ----------------------------------------------------------------------------------------------------

    /**
     * Group tree (built off foreach and to contain processing data during/after regeneration
     * This tree is built during the preprocessing step after Tags resolve
     */
    private final Tree<ForeachGroup> groupTree;

    /**
     * Instance of the template ElementTable being processed by the editor
     */
    private final ElementTable table;

    /**
     * Reference to the ReportContext being managed by the current document editor which generates table body
     */
    private final ReportContext editor;

    /**
     * Reference to the TableExpander used to walk through the source
     */
    private final TableExpander cursor;

    /**
     * Default row/column space provider/manager
     */
    private final SectionBreaker defaults;

    // Constructors ----------------------------------------------------------------------------------------------

    /**
     * Creates a new ForEachTableProcessor
     *
     * @param table       table instance being transformed
     * @param nodeHandler handler supplying the report context, table expander and default row/column separator manager
     */
    public ForEachTableProcessor(ElementTable table, BaseElementProcessor nodeHandler) {
        this.table = table;
        this.editor = nodeHandler.getContext();
        this.cursor = nodeHandler.getCursor();
        this.defaults = nodeHandler.getExpander();
        this.groupTree = new Tree<>(new ForeachGroup());
    }

    public ForEachTableProcessor(ElementTable table) {
        this.table = table;
        this.editor = null;
        this.cursor = null;
        this.defaults = null;
        this.groupTree = new Tree<>(new ForeachGroup());
    }

    // Public Methods --------------------------------------------------------------------------------------------

    /**
     * Main entry point for linking FET and EFET tags into groups and validating the tags' nesting format is
     * valid.  This should be called before any data regeneration has started.  This method will also compute the
     * initial and working bounds for all groups which should remain static throughout this tables execution.
     */
    public void process() throws ForeachTagException {
        List<ForeachGroup> forEachGroups = findForEachTags();

        linkRootGroups(forEachGroups);

        validateNesting();

        validateBlockGroups();

        validateMerges();
    }

    /**
     * Identifies the associated ForeachGroup and advances the node iterator to the data item needed for this iteration
     * <p>
     * Also detects whether this tag will represent an empty result and instructs the ForeachGroup to select a new
     * DataSourceNode if additional data is found
     *
     * @param tag       ForEachTag instance to test for processing
     * @param currentIt contains the current ForEachTag
     * @param nodeStack holds ForeachTag associated DataSourceNodes
     */
    public boolean handleForEachTag(ForEachTag tag, DocIterator currentIt, DataSourceStack nodeStack)
            throws ForeachTagException, DataSourceException {
        ForeachGroup group = findGroupByStartTag(tag);
        if (group == null) {
            // The id attribute is read only for the message; a tag without one is reported as
            // UNKNOWN_ID.
            String id = tag.getAttribute("id") != null ? tag.getAttribute("id") : "UNKNOWN_ID";
            throw new ForeachTagException("ForEachGroup not found for tag id: " + id, 102, tag);
        }
        // The table flags are set before advancing so the output table knows which expansion mode
        // applies.
        if (group.getExpansionType() == ExpansionType.COLUMN){
            cursor.getCurrentTable().setColumnExpansion(true);
        }

        if (group.getExpansionType() == ExpansionType.ROW_BLOCK){
            cursor.getCurrentTable().setBlockExpansion(true);
        }

        // The group must be active before it advances; searches that skip inactive groups rely on
        // this.
        group.activate();
        // advance group to next data
        boolean containsData = group.advance(currentIt, nodeStack);
        // When there is no data, column groups collapse sideways and all other types skip their
        // template rows.
        if (!containsData) {
            switch (group.getExpansionType()){
                case COLUMN:
                    collapseColumnGroup(group, currentIt, tag);
                    break;
                case ROW_BLOCK:
                default:
                    group.setEmptyRows(true);
                    // The row already begun for the start tag goes at the end if it stays blank.
                    if (group.getExpansionType() != ExpansionType.LEGACY)
                        editor.addElement(cursor.getCurrentRow());
                    // The group is collapsed to its start and the iterator moved past its end tag
                    // so the empty body produces no output.
                    group.collapseToStart();
                    group.skipToEnd(currentIt);
                    break;
            }
        }
        return containsData;
    }

    public boolean isEndCellEmpty(DocIterator endIt) throws ForeachTagException {
        boolean isEndDestEmpty = false;

        // Looks past the end tag: if only a paragraph end and then a cell end follow, nothing
        // after the tag would be written in that cell.
        endIt.advance();
        if (endIt.peek() instanceof ElementParaEnd) {
            endIt.advance();
            isEndDestEmpty = endIt.peek() instanceof ElementCellEnd;
        }

        return isEndDestEmpty;
    }

    public void collapseColumnGroup(ForeachGroup group, DocIterator currentIt, ForEachTag tag) throws ForeachTagException {

        // Checked before the cursor moves, so it reflects the cell that held the foreach tag.
        boolean isDestEmpty = cursor.getCurrentCell().isEmpty(true);

        // Copies are taken so the caller's iterator stays on the start tag; the second copy keeps
        // the end-tag position for later.
        DocIterator endIt = currentIt.snapshot();
        group.skipToEnd(endIt);
        DocIterator endForEachContentIterator = endIt.snapshot();

        boolean isEndDestEmpty = isEndCellEmpty(endIt);

        group.collapseToRowRange();
        group.setFinished(false);
        cursor.advanceToEnd();
        group.setMarkedIterator(endForEachContentIterator);

        ExpansionBounds initialBounds = group.getTemplateBounds();
        // This is the negative template width, so the columns to the right move left. A group
        // spanning columns 2 to 4 gives -2.
        int colWidthChange = initialBounds.startCol - initialBounds.endCol;

        // Path for a cell being empty and a cell where there is a true empty case
        if (isEndDestEmpty && isDestEmpty) {
            //delete last created cell even though destination is empty. This will need to be cloned and reinserted
            cursor.getCurrentRow().removeLastCell();
            //update the dest iterator at index
            editor.getBody().selectCellInRow(cursor.getRowIndex(), -1);
            //must know if the group has no data but still column width
            group.setEmptyRows(true);
            //set ElementCell we need to evaluate
            editor.setMergeCell((ElementCell) tag.getParentOfType(Element.TYPE_CELL));
            //update col width for it not to be included
            colWidthChange--;
        }
        // Path when dealing with empty cell, but non true empty case
        else {
            // Otherwise the columns are kept and only their bodies are skipped, so the merge
            // target is the current destination cell.
            group.setEmptyColumns(true);
            //set destination cell to merge with appropriately if condition, shouldn't be here with empty destination
            editor.setMergeCell(cursor.getCurrentCell());
            editor.setEvaluating(true);
        }
        //get current index in group
        int currentColInd = cursor.getCellColumn();
        // Groups to the right of the current column are shifted by the width change.
        expandEmptyColumns(group, currentColInd + 1, colWidthChange);
    }

    /**
     * Identifies the associated ForeachGroup and advances the node iterator to the data item needed for this iteration
     * <p>
     * Also detects whether this tag will represent an empty result and instructs the ForeachGroup to select a new
     * DataSourceNode if additional data is found
     *
     * @param tag       EndForEachTag instance to test for processing
     * @param currentIt contains the current EndForEachTag
     * @param nodeStack holds ForeachTag associated DataSourceNodes
     */
    public boolean handleEndForEachTag(EndForEachTag tag, DocIterator currentIt, DataSourceStack nodeStack) throws ForeachTagException, DataSourceException {
        ForeachGroup group = findGroupByEndTag(tag);
        if (group == null) {
            String id = tag.getAttribute("id") != null ? tag.getAttribute("id") : "UNKNOWN_ID";
            throw new ForeachTagException("ForEachGroup not found for tag id: "+id, 102, tag);
        }

        // With no more data the end tag closes the group and no bounds change.
        boolean moreData = group.advanceWithBody(this.cursor, currentIt, nodeStack);
        // Handle data iterator completion.
        if (!moreData) {
            // Loop mode starts only after the last block or column group in the table finishes.
            if ((group.getExpansionType() == ExpansionType.ROW_BLOCK || group.getExpansionType() == ExpansionType.COLUMN)
                    && allGroupsFinished()){
                editor.setLoopMode(true, cursor.getRowIndex());
            }
            return false;
        }
        // Unbounded groups are not expanded
        if(!group.isUnbounded()) {
            //get current index of this group
            int currentRowInd = cursor.getRowIndex();
            int currentColInd = cursor.getCellColumn();
            //get the fixed sized of the group from the initial bounds
            ExpansionBounds initialBounds = group.getTemplateBounds();
            // These are the differences between the bounds, not counts: rows 3 to 5 give rowHeight
            // 2, and the new iteration covers rows current to current+2.
            int rowHeight = initialBounds.endRow - initialBounds.startRow;
            int colWidth = initialBounds.endCol - initialBounds.startCol;

            switch (group.getExpansionType()) {
                case COLUMN:
                    expandColumns(group, currentColInd + 1, colWidth);
                    // After a column group widens, the start cell, paragraph and preceding
                    // character are copied into the group's first row to begin the next iteration.
                    copyGroupRow(group);
                    break;
                case ROW:
                case LEGACY:
                    expandRows(group, currentRowInd, rowHeight, true);
                    break;
                case ROW_BLOCK:
                    // A row block pushes shared bounds down only when every adjacent block on its
                    // right is on its last item, so side-by-side blocks grow once rather than once
                    // each.
                    expandRows(group, currentRowInd, rowHeight, allAdjacentFinished(currentRowInd, currentColInd));
                    break;
            }
        }
        return true;
    }

    private void copyGroupRow(ForeachGroup forEachGroup) {
        int startRowIndex = forEachGroup.getExpansionBounds().startRow;
        cursor.advanceToEnd();
        ReportContext context = editor;
        DocBody body = context.getBody();

        body.selectCell(startRowIndex, -1);
        copyGroupContent(forEachGroup, body);
    }

    private void copyGroupContent(ForeachGroup forEachGroup, DocBody body) {
        int numCells = cursor.getCurrentRow().getColumnSpan();
        int currentDestRowIndex = cursor.getRowIndex();

        // Rows above are padded out to this row's width first, so the table stays rectangular
        // before the new cell is added.
        padRowsWithMerges(currentDestRowIndex, numCells);

        if(currentDestRowIndex > 0){
            ElementRow rowAbove = cursor.getCurrentTable().getRow(currentDestRowIndex - 1);
            // A vertical merge above that reaches into the new column would overlap the copied
            // cell, so that merge is cleared.
            if(rowAbove.getColumnSpan() > numCells){
                ElementCell cellAbove = cursor.getCurrentTable().getRow(currentDestRowIndex - 1).getCellForColumn(numCells);
                if(cellAbove != null && cellAbove.isMerged()){
                    ElementCell mergeParent = cellAbove.isVertMergeStart()? cellAbove : cellAbove.getVertMergeParent();
                    MergeTracker handler = editor.getMergeTracker();
                    handler.removeMergeTarget(mergeParent);
                }
            }
        }

        //use start tag cell for dup check
        ElementCell cell = (ElementCell)forEachGroup.getStartTag().getParentOfType(Element.TYPE_CELL);

        ElementCell dupCell = (ElementCell) Element.dup(cell);
        // The copy is placed at the next free column index, just past this row's existing span.
        dupCell.setColumnIndex(numCells);
        body.addElement(dupCell);

        ElementPara para = (ElementPara)forEachGroup.getStartTag().getParentOfType(Element.TYPE_PARA);
        body.addElement(Element.dup(para));

        ElementChar chr = cursor.findPrecedingChar(forEachGroup.getStartTag());
        body.addElement(Element.dup(chr));
    }

    public void setColumnEnd(boolean endCol) {
        editor.setRecording(endCol);
    }

    private boolean hasRoomToRight(ForeachGroup group) {
        return group.getTemplateBounds().endCol < this.table.getCellCount() -1;
    }

    private boolean allAdjacentFinished(int rowInd, int colInd) throws DataSourceException {
        List<ForeachGroup> adjacentGroups = findRightRowBlocks(rowInd, colInd, true);
        for (ForeachGroup adjacentGroup : adjacentGroups) {
            // An adjacent block counts as done only if it is active and on its last data item.
            if (adjacentGroup.isActive() && adjacentGroup.getDataIterator().isLast()) {
                continue;
            }
            return false;
        }
        return true;
    }

    public ForeachAddMode getRowAction(int rowInd) {
        ForeachGroup currentGroup = findGroupAt(rowInd, 0);
        //If we are at the end of the group then skip the row. We are not in a contenting state
        if(currentGroup != null && currentGroup.isFinished()) {
            return ForeachAddMode.SKIP;
        }
        return ForeachAddMode.ADD_ALL;
    }

    /**
     * During document construction, this method shifts the bounds of all active groups on the current row down by
     * one row.
     *
     * @return Returns the snapshot iterator to the current source element based on the current active foreach group
     */
    public DocIterator advanceGroups() {
        int rowIndex = cursor.getRowIndex();
        // The last column of the current output row; groups ending before it are moved down.
        int cellIndex = cursor.getCurrentRow().getColumnSpan()-1;
        List<ForeachGroup> groupsToUpdate = findRowGroupsAt(rowIndex, cellIndex);
        ForeachGroup currentGroup = findGroupForCell(rowIndex, cellIndex, false, null);
        // The group covering the current cell goes to the front, so it is the snapshot group when
        // the context has no current group.
        if(currentGroup != null && !groupsToUpdate.contains(currentGroup)) {
            groupsToUpdate.add(0, currentGroup);
        }
        ForeachGroup currentActiveRowGroup = editor.getCurrentGroup();
        // Throws IndexOutOfBoundsException when there is no current group and no group was found.
        ForeachGroup snapshotGroup = currentActiveRowGroup != null ? currentActiveRowGroup : groupsToUpdate.get(0);

        for (ForeachGroup group : groupsToUpdate) {
            ExpansionBounds currentBounds = group.getCurrentBounds();
            group.setCurrentBounds(
                    currentBounds.startRow + 1, currentBounds.startCol,
                    currentBounds.endRow + 1, currentBounds.endCol
            );
            // A column group moves its whole expansion area down; the other types only move their
            // end.
            if (group.getExpansionType() == ExpansionType.COLUMN) {
                ExpansionBounds fullExpansionBounds = group.getExpansionBounds();
                group.setExpansionBounds(
                        fullExpansionBounds.startRow + 1, fullExpansionBounds.startCol,
                        fullExpansionBounds.endRow + 1, fullExpansionBounds.endCol
                );
            } else {
                group.setExpansionEnd(currentBounds.endRow + 1, currentBounds.endCol);
            }
        }
        return snapshotGroup.getBodyIterator().snapshot();
    }

    /**
     * During document construction, this method is used decide what should happen with the supplied Source ElementCell.
     * Determines if we should include the cell in the output (based on the supplied group's associated data), if we
     * should ignore the entire contents of the cell till the next  ForeachTag is found, or if the content of the cell
     * should not be included in the open DocBody but the cell should be.
     *
     * @param rowInd offset to the destination row container for this Cell
     * @param cellInd offset to the destination cell container Cell
     * @param currentGroup group the cell belongs to, may be null
     * @return Returns the action to take for the cell
     */
    public ForeachAddMode getCellAction(int rowInd, int cellInd, ForeachGroup currentGroup, ElementCell srcCell, ElementCell destCell) {

        // After the loop phase starts, or when a row group holds block children, finished adjacent
        // groups also take part in the decision.
        boolean findFinishedGroups = editor.getLoopState().first || hasNestedBlockChild(currentGroup);
        List<ForeachGroup> adjacentRelevantGroups = findRowBlocksBothSides(rowInd, cellInd, !findFinishedGroups);

        if (currentGroup != null) {
            if (currentGroup.isFinished()
                    || (currentGroup.isEmptyRows() && cellInd == -1)) {
                editor.setMergeCell(srcCell);
                return ForeachAddMode.SKIP;
            }

            // An empty column group keeps the cell shape but none of its content.
            if (currentGroup.isEmptyColumns()) {
                return ForeachAddMode.ADD_NO_BODY;
            }

            for(ForeachGroup group : adjacentRelevantGroups){
                if(group.getParentGroup() == currentGroup && group.getExpansionType() == ExpansionType.ROW_BLOCK){
                    return decideAction(rowInd, cellInd, adjacentRelevantGroups);
                }
            }
        } else if (!adjacentRelevantGroups.isEmpty()) {
            return decideAction(rowInd, cellInd, adjacentRelevantGroups);
        }

        // This path applies only when a group exists, the cell is in a merged range and it is
        // horizontally merged.
        if (currentGroup != null && editor.isInMergedRange(rowInd, cellInd, destCell) && srcCell.isHorizMerged()) {

            boolean isAlreadyIterated = currentGroup.getIterationCount() > 0 || srcCell.getColumnIndex() < currentGroup.getTemplateBounds().startCol;

            if (isAlreadyIterated) {
                // The bounds are inclusive: columns 3 to 5 give a width of 3.
                int iterationWidth = currentGroup.getCurrentBounds().endCol - currentGroup.getCurrentBounds().startCol + 1;

                if (currentGroup.getIterationCount() == 0) {
                    ForeachGroup previousGroup = editor.peekGroup().findLeftColumnGroups
                            (destCell.getRow().getIndex(), currentGroup.getCurrentBounds().startCol, false)
                            .stream().max(Comparator.comparingInt(ForeachGroup::getTemplateEndCol)).orElse(null);
                    if (previousGroup != null && destCell != null) {
                        editor.setMergeCell(srcCell);
                        return ForeachAddMode.SKIP;
                    }
                } else {
                    boolean skipCell = skipMergedCell(currentGroup, srcCell, iterationWidth);
                    if (skipCell) {
                        editor.setMergeCell(srcCell);
                        return ForeachAddMode.SKIP;
                    }
                }
            }
        }

        // A nested group whose start is aligned with its parent skips ahead to its own foreach tag
        // rather than copying the parent's cell again.
        if (currentGroup != null && currentGroup.isCurrentCell(rowInd, cellInd) && currentGroup.isAlignedWithParent()) {
            return ForeachAddMode.SKIP_TILL_FOREACH;
        }

        return ForeachAddMode.ADD_ALL;
    }

    private boolean hasNestedBlockChild(ForeachGroup currentGroup) {
        return currentGroup != null && (currentGroup.getExpansionType() == ExpansionType.ROW
                || currentGroup.getExpansionType() == ExpansionType.LEGACY)
                && currentGroup.getChildGroups().stream()
                .anyMatch(g -> g.getExpansionType() == ExpansionType.ROW_BLOCK
                        || g.getExpansionType() == ExpansionType.COLUMN);
    }

    private ForeachAddMode decideAction(int rowInd, int cellInd, List<ForeachGroup> adjacentRelevantGroups) {
        // Finished groups are looked up by the template start row of the first adjacent group.
        List<ForeachGroup> finishedAdjacentGroups = groupsStartingAt(adjacentRelevantGroups.get(0).getTemplateBounds().startRow);
        boolean isFirstIteration = false;
        boolean isLastRow = false;
        boolean hasMoreData = false;
        boolean isToTheRight = false;
        boolean isToTheLeft = false;
        boolean alreadyIncrementedLastRow = false;
        for (ForeachGroup activeGroups : adjacentRelevantGroups) {
            isFirstIteration |= activeGroups.getIterationCount() == 0;
            isLastRow |= rowInd == activeGroups.getExpansionBounds().endRow;
            hasMoreData |= activeGroups.getDataIterator() != null && activeGroups.getDataIterator().hasNext();
            // This flag is overwritten on each pass, so only the last group in the list sets it.
            alreadyIncrementedLastRow = !activeGroups.isFinished() && activeGroups.getIterationCount() > 1 && activeGroups.getCurrentBounds().startRow == rowInd;
            isToTheRight |= cellInd > activeGroups.getExpansionBounds().endCol;
            isToTheLeft |= cellInd < activeGroups.getExpansionBounds().startCol;
        }

        // The body is written on a first iteration that is not the last row, in every row for a
        // cell left of the blocks only (the row's fixed part), or when no adjacent group still
        // needs space in this row; otherwise only an empty cell is written.
        if ((isFirstIteration && !isLastRow) || (isToTheLeft && !isToTheRight) || !(hasMoreData || (isToTheRight && !(isLastRow && !alreadyIncrementedLastRow)) || (isToTheLeft && !isLastRow))) {
            boolean allGroupsFinished = adjacentRelevantGroups.stream().allMatch(ForeachGroup::isFinished);
            boolean groupsContainColumnExpand = finishedAdjacentGroups.stream().anyMatch(g -> g.getExpansionType() == ExpansionType.COLUMN);

            if (allGroupsFinished && groupsContainColumnExpand) {
                int srcRow = cursor.getCurrentCell().getSourcePoint().getY();
                // Source X is shifted by one column before the template test.
                int srcCol = cursor.getCurrentCell().getSourcePoint().getX() + 1;
                for (ForeachGroup finishedGroup : finishedAdjacentGroups) {
                    if (finishedGroup.getTemplateBounds().containsInGroupDefault(finishedGroup, srcRow, srcCol)) {
                        return ForeachAddMode.ADD_NO_BODY;
                    }
                }
            } else {
                for (ForeachGroup finishedGroup : finishedAdjacentGroups) {
                    // A cell inside a finished group's columns keeps its shape but is left empty.
                    if (cellInd >= finishedGroup.getExpansionBounds().startCol && cellInd <= finishedGroup.getExpansionBounds().endCol) {
                        return ForeachAddMode.ADD_NO_BODY;
                    }
                }
            }

            return ForeachAddMode.ADD_ALL;
        } else {
            return ForeachAddMode.ADD_NO_BODY;
        }
    }

    private boolean skipMergedCell(ForeachGroup currentGroup, ElementCell srcCell, int itWidth) {
        ElementCell prevMergedCell = cursor.getCurrentRow().getLastCell();
        // A merged cell that reaches past the group widens the previous output cell by one
        // iteration width rather than adding a new cell.
        if (prevMergedCell.isHorizMerged() && !isCellInGroup(currentGroup, srcCell)) {
            if (itWidth > 0) {
                prevMergedCell.setColSpan(prevMergedCell.getColSpan() + itWidth);
            }
            return true;
        }
        return false;
    }

    private boolean isCellInGroup(ForeachGroup currentGroup, ElementCell srcCell) {
        return srcCell.getColumnIndex() >= currentGroup.getTemplateBounds().startCol
                && srcCell.getColumnIndex() <= currentGroup.getTemplateBounds().endCol
                && srcCell.getColumnIndex() + srcCell.getColSpan() - 1 <= currentGroup.getTemplateBounds().endCol;
    }

    /**
     * Pads every row above the supplied row index on the current table with copied ElementCell objects until each
     * row reaches the supplied column count, keeping vertical merges consistent.
     *
     * @param rowInd rows before this index are padded
     * @param colInd Cell index limit for placeholder cells
     */
    public void padRowsWithMerges(int rowInd, int colInd) {
        ElementTable destTable = cursor.getCurrentTable();
        Map<Integer, ElementCell> paddingMergeMap = new HashMap<>();

        for (int i = 0; i < rowInd; i++) {
            ElementRow destRow = destTable.getRow(i);
            ElementCell destCell = destRow.getLastCell();
            int trueCells = destRow.getColumnSpan();

            // The span is read again after each change, since either widening or adding a cell
            // moves the row forward by one.
            while (trueCells < colInd) {
                if (destCell.isHorizMerged()) {
                    destCell.setColSpan(destCell.getColSpan() + 1);
                } else {
                    ElementCell cell = destCell.copy(3, 0);
                    destRow.addCell(cell);

                    // Padded cells continue vertical merges down the rows; the map holds, per
                    // column, the top cell of the new merge.
                    if (cell.isVertMergeStart()) {
                        cell.setVertMergeSpan(1);
                        paddingMergeMap.put(trueCells, cell);
                    } else if (cell.hasVertMergeParent()) {
                        ElementCell parent = paddingMergeMap.get(trueCells);
                        // A continuation with no top in the padding becomes the top itself, so the
                        // merge is not linked to a cell outside the padding.
                        if (parent == null) {
                            cell.deleteCell();
                            cell.setVertMergeSpan(1);
                            paddingMergeMap.put(trueCells, cell);
                        } else {
                            cell.setVertMergeParent(parent);
                            parent.setVertMergeSpan(parent.getVertMergeSpan() + 1);
                        }
                    }
                }
                trueCells = destRow.getColumnSpan();
            }
        }
    }

    public DocIterator processCellIterator(DocIterator si) {
        ElementCell destCell = cursor.getCurrentCell();
        int currentDestRowIndex = cursor.getRowIndex();
        ForeachGroup currentGroup = findGroupForCell(currentDestRowIndex, cursor.getCellColumn(), editor.isRecording(), destCell);
        // While recording, the content of a column group is skipped and recording is switched off.
        if (currentGroup != null && editor.isRecording()) {
            si = skipColumnContent(currentGroup, si);
            editor.setRecording(false);
            return si;
        }
        if (currentGroup == null) {
            currentGroup = findGroupForCell(currentDestRowIndex, cursor.getCellColumn(), true, destCell);
            // A group that has not started is kept only if it collapsed, so its empty area can
            // still be handled.
            if (currentGroup != null && !currentGroup.isEmptyColumns() && !currentGroup.isEmptyRows()) {
                currentGroup = null;
            }
        }

        if (currentGroup == null || currentGroup.getExpansionType() != ExpansionType.COLUMN) {
            ForeachGroup newGroup = null;
            List<ForeachGroup> leftAdjacentGroups = findLeftColumnGroups(currentDestRowIndex, cursor.getCellColumn(), false);
            if (!leftAdjacentGroups.isEmpty()) {
                newGroup = leftAdjacentGroups.get(leftAdjacentGroups.size() - 1);
            }
            // A column group on the left replaces the current group unless it is already the
            // context's current group.
            if (newGroup != null && (currentGroup == null || editor.getCurrentGroup() != currentGroup)) {
                currentGroup = newGroup;
            }
        }

        if (currentGroup != null && currentGroup.getExpansionType() == ExpansionType.COLUMN) {
            return navigateColumnGroup(currentGroup, si, destCell);
        }

        return si;
    }

    private DocIterator navigateColumnGroup(ForeachGroup  currentGroup, DocIterator si, ElementCell destCell) {
        if (isCellAtGroupEdge(currentGroup, destCell) && !currentGroup.isFinished()) {
            // The collapse path runs only on the first iteration and when no output row follows.
            if (currentGroup.getIterationCount() < 1 && !cursor.isValidRow(cursor.getRowIndex()+1)) {
                if (cursor.getRowIndex() == currentGroup.getCurrentBounds().endRow && (currentGroup.isEmptyColumns() || currentGroup.isEmptyRows())) {
                    if(currentGroup.isEmptyColumns()) {
                        editor.setMergeCell((ElementCell)null);
                        collapseColumnGroupEnd(currentGroup);
                        shrinkMergedCell(destCell, currentGroup);
                        editor.setEvaluating(false);
                    } else {
                        cursor.advanceToEnd();
                    }
                    // Output resumes at the position saved after the group's end tag.
                    return currentGroup.getMarkedIterator();
                } else if (currentGroup.isEmptyColumns() && destCell.isHorizMerged()) {
                    shrinkMergedCell(destCell, currentGroup);
                }
                cursor.skipToRowEnd(si);
            } else {
                cursor.advanceToGroupEnd(si, currentGroup, destCell);
            }
        } else if (editor.isInMergedRange(cursor.getRowIndex(), cursor.getCellIndex(), destCell)) {
            return si;
        } else {
            // Cells outside the group's edge and merged ranges go through the row-end skip.
            return skipToRowEnd(si);
        }
        return si;
    }

    private void shrinkMergedCell(ElementCell destCell, ForeachGroup currentGroup) {
        if (destCell.isHorizMerged()) {
            int groupWidth = currentGroup.getTemplateBounds().endCol - currentGroup.getTemplateBounds().startCol;
            // Removes the template width difference from a merged cell that spanned the collapsed
            // group.
            destCell.setColSpan(destCell.getColSpan() - groupWidth);
        }
    }

    private boolean isCellAtGroupEdge(ForeachGroup currentGroup, ElementCell destCell) {
        // A missing destination cell counts as the edge.
        if (destCell == null) {
            return true;
        }
        if (destCell.getColumnIndex() == currentGroup.getCurrentBounds().endCol) {
            return true;
        }
        if(destCell != null && destCell.isHorizMerged() && spansPastGroupEnd(currentGroup, destCell)) {
            return true;
        }
        // For an empty-rows group, the column just before the end column also counts as the edge.
        if(currentGroup.isEmptyRows() && destCell.getColumnIndex() + 1 == currentGroup.getCurrentBounds().endCol) {
            return true;
        }
        return false;
    }

    private boolean spansPastGroupEnd(ForeachGroup currentGroup, ElementCell destCell) {
        int currDestIndex = destCell.getColumnIndex();
        // The span is inclusive: a cell at column 3 with span 2 ends at 4, so diff is at least 0
        // once column 4 reaches the group's end.
        int diff =  currDestIndex + destCell.getColSpan() - 1 - currentGroup.getCurrentBounds().endCol;
        if (diff >= 0){
            return true;
        }
        return false;
    }

    private DocIterator skipToRowEnd(DocIterator si) {
        // When the source is at a row end and a column foreach group lies to the left, moves the source past the
        // group's cells to the next row the group covers
        ForeachGroup previousGroup = findLeftColumnGroups(cursor.getRowIndex(), cursor.getCellColumn(), false)
                .stream().max(Comparator.comparingInt(ForeachGroup::getTemplateEndCol)).orElse(null);

        if(si.peek() instanceof ElementRowEnd && previousGroup != null && previousGroup.getExpansionType() == ExpansionType.COLUMN
                && cursor.getRowIndex() != previousGroup.getExpansionBounds().endRow) {
            editor.getBody().selectColumn(cursor.getRowIndex() + 1, -1);
            int numAdditionalHorzMerge = 0;
            int numAdditionalRowsPassed = 0;
            ExpansionBounds initBounds = previousGroup.getTemplateBounds();
            // Moves the source past every cell in the group's template columns, counting the row
            // ends crossed so the output selection follows; it stops at the end of the group's last row.
            while (si.hasNext() && (!(si.peek() instanceof ElementCell) || ((ElementCell) si.peek()).getColumnIndex() <= initBounds.endCol)
                    && !endsRow(si.peek(), initBounds.endRow)) {
                si.advance();
                if(si.hasNext() && si.peek() instanceof ElementRowEnd && !endsRow(si.peek(), initBounds.endRow)) {
                    numAdditionalRowsPassed++;
                }
            }
            editor.getBody().selectColumn(cursor.getRowIndex() + numAdditionalRowsPassed, -1);
        }
        return si;
    }

    /** True for the end of the template row. */
    private static boolean endsRow(Element elem, int rowIndex) {
        return elem instanceof ElementRowEnd && ((ElementRowEnd) elem).getRow().getIndex() == rowIndex;
    }

    private DocIterator skipColumnContent(ForeachGroup group, DocIterator si) {
        // Skipping only applies when the table has room to the right of the group.
        if(group.getExpansionType() == ExpansionType.COLUMN && hasRoomToRight(group)){
            si = group.getBodyIterator();
            ExpansionBounds initialBounds = group.getTemplateBounds();
            // Column content is skipped by moving from the group's body position to the first cell
            // right of its template end column; the output row follows the table's row ends passed.
            int rowsPassed = 0;
            while (si.hasNext() && (!(si.peek() instanceof ElementCell) || ((ElementCell) si.peek()).getColumnIndex() <= initialBounds.endCol)) {
                if (si.peek() instanceof ElementRowEnd && ((ElementRowEnd) si.peek()).getRow().getTable() == table)
                    rowsPassed++;
                si.advance();
            }
            cursor.advanceToEnd();
            editor.getBody().selectColumn(group.getCurrentBounds().startRow + rowsPassed, -1);
            return si;
        }
        return si;
    }

    /**
     * Finds a group based on the supplied row & cell indexes using the template bounds
     *
     * @param rowIndex the row number
     * @param colIndex the cell number
     * @return Returns the matching {@link ForeachGroup} object instance or NULL if no matching group was found
     */
    public ForeachGroup findGroup(int rowIndex, int colIndex,  boolean includeNonStartedGroups) {
        return searchGroupTree(groupTree.getRoot(), rowIndex, colIndex, includeNonStartedGroups, true, null);
    }


    /**
     * Finds a group based on the supplied row & cell indexes
     *
     * @param rowIndex the row number
     * @param colIndex the cell number
     * @return Returns the matching {@link ForeachGroup} object instance or NULL if no matching group was found
     */
    public ForeachGroup findGroupAt(int rowIndex, int colIndex) {
        return searchGroupTree(groupTree.getRoot(), rowIndex, colIndex, false, false, null);
    }

    /**
     * Finds a group based on the supplied row & cell indexes and using the current bounds instead the
     * template bounds
     *
     * @param rowIndex the row number
     * @param colIndex the cell number
     * @return Returns the matching {@link ForeachGroup} object instance or NULL if no matching group was found
     */
    public ForeachGroup findGroupForCell(int rowIndex, int colIndex, boolean includeNonStartedGroups, ElementCell destCell) {
        return searchGroupTree(groupTree.getRoot(), rowIndex, colIndex, includeNonStartedGroups, false, destCell);
    }

    private ForeachGroup searchGroupTree(TreeNode<ForeachGroup> node, int rowIndex, int colIndex, boolean includeNonStartedGroups, boolean useInitialBounds, ElementCell destCell) {
        ForeachGroup forEachGroup = node.getValue();

        if (!forEachGroup.isRoot()) {

            boolean isWithinBounds;

            if (useInitialBounds) {
                // Template bounds are the positions in the source table; the other branches use
                // current bounds, which move as output rows and columns are generated.
                isWithinBounds = forEachGroup.getTemplateBounds().containsInGroup(forEachGroup, rowIndex, colIndex, destCell);
            } else if (forEachGroup.isEmptyRows()) {
                // For a group that has collapsed with no rows, the column is shifted by one before
                // the test.
                isWithinBounds = forEachGroup.getCurrentBounds().containsInGroup(forEachGroup, rowIndex, colIndex + 1, null);
            } else {
                isWithinBounds = forEachGroup.getCurrentBounds().containsInGroup(forEachGroup, rowIndex, colIndex, destCell);
            }


            // A group outside the bounds is not searched further; children are assumed to lie
            // inside their parent.
            if (!isWithinBounds) {
                return null;
            }

            // Groups not yet started are passed over unless asked for; an empty-rows group still
            // matches so its collapsed area can be recognised.
            if (!includeNonStartedGroups && !forEachGroup.isActive() && !forEachGroup.isEmptyRows()) {
                return null;
            }
        }

        // Traverse child nodes
        for (TreeNode<ForeachGroup> children : node.getChildren()) {
            ForeachGroup childGroup = searchGroupTree(children, rowIndex, colIndex, includeNonStartedGroups, useInitialBounds, destCell);
            if (childGroup != null) {
                return childGroup;
            }
        }

        // Return the current group if it matches
        return !forEachGroup.isRoot() ? forEachGroup : null;
    }

    /**
     * Returns a list of all row block and column groups indicated as finished and starting on the supplied row or
     * empty list if none match
     *
     * @param startRowIndex row for the predominant predicate rule
     * @return Returns List
     */
    public List<ForeachGroup> groupsStartingAt(int startRowIndex) {
        List<ForeachGroup> groups = new ArrayList<>();
        collectGroupsStartingAt(groupTree.getRoot(), startRowIndex, groups);
        return groups;
    }

    private void collectGroupsStartingAt(TreeNode<ForeachGroup> node, int startRowIndex, List<ForeachGroup> groups) {
        ForeachGroup forEachGroup = node.getValue();
        if ((forEachGroup.getExpansionType() == ExpansionType.ROW_BLOCK || forEachGroup.getExpansionType() == ExpansionType.COLUMN) && forEachGroup.isFinished()) {
            ExpansionBounds bounds = forEachGroup.getTemplateBounds();
            if (bounds.startRow == startRowIndex) {
                groups.add(forEachGroup);
            }
        }

        for (TreeNode<ForeachGroup> children : node.getChildren()) {
            collectGroupsStartingAt(children, startRowIndex, groups);
        }
    }

    /**
     * Returns a list of <code>ExpansionType.ROW_BLOCK</code> groups containing the supplied row and lying to the
     * right of the supplied cell index. The list contains all matching groups in the order they ar ranked based on
     * min column metric (lowest to highest) regardless of hierarchical row structure that may be present.
     * <p>
     * If no matching groups are found, this will return an empty list.
     * <p>
     * Specifying a finished predicate of <code>true</code> will cause the method to only return groups not
     * marked finished
     *
     * @param rowIndex row for the predominant predicate rule
     * @param colIndex cell supplied for the column predicate rule
     * @return Returns List
     */
    public List<ForeachGroup> findRightRowBlocks(int rowIndex, int colIndex, boolean nonFinishedOnly) {
        // Sorted nearest first, by template start column.
        return queryGroups(ExpansionType.ROW_BLOCK, HorizontalSide.RIGHT, rowIndex, colIndex, nonFinishedOnly, false)
                .stream()
                .sorted(Comparator.comparingInt(ForeachGroup::getTemplateStartCol))
                .collect(Collectors.toList());
    }

    /**
     * Returns a list of <code>ExpansionType.ROW_BLOCK</code> groups adjacent to the supplied rowIndex/colIndex being
     * less than the cell index or empty list if none match
     * <p>
     * Specifying a finished predicate of <code>true</code> will cause the method to only return groups not
     * marked finished
     *
     * @param rowIndex row for the predominant predicate rule
     * @param colIndex cell supplied for the column predicate rule
     * @return Returns List
     */
    public List<ForeachGroup> findLeftRowBlocks(int rowIndex, int colIndex, boolean nonFinishedOnly) {
        // Sorted nearest first, by descending template end column.
        return queryGroups(ExpansionType.ROW_BLOCK, HorizontalSide.LEFT, rowIndex, colIndex, nonFinishedOnly, false)
                .stream()
                .sorted(Comparator.comparingInt(ForeachGroup::getTemplateEndCol).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Returns a list of both <code>ExpansionType.ROW_BLOCK</code> groups adjacent to the supplied rowIndex/colIndex
     * being less than the cell index or greater than the cellIndex or empty list if none match
     * <p>
     * Specifying a finished predicate of <code>true</code> will cause the method to only return groups not
     * marked finished
     *
     * @param rowIndex row for the predominant predicate rule
     * @param colIndex cell supplied for the column predicate rule
     * @return Returns List
     */
    public List<ForeachGroup> findRowBlocksBothSides(int rowIndex, int colIndex, boolean nonFinishedOnly){
        // Left results come before right results and neither side is sorted.
        List<ForeachGroup> groups = queryGroups(ExpansionType.ROW_BLOCK, HorizontalSide.LEFT, rowIndex, colIndex, nonFinishedOnly, false);
        groups.addAll(queryGroups(ExpansionType.ROW_BLOCK, HorizontalSide.RIGHT, rowIndex, colIndex, nonFinishedOnly, false));

        return groups;
    }

    /**
     * Returns a list of <code>ExpansionType.COLUMN</code> groups less than the supplied colIndex or empty list if none match
     * <p>
     * Specifying a finished predicate of <code>true</code> will cause the method to only return groups not
     * marked finished
     *
     * @param rowIndex row for the predominant predicate rule
     * @param colIndex cell supplied for the column predicate rule
     * @return Returns List
     */
    public List<ForeachGroup> findLeftColumnGroups(int rowIndex, int colIndex, boolean nonFinishedOnly) {
        return queryGroups(ExpansionType.COLUMN, HorizontalSide.LEFT, rowIndex, colIndex, nonFinishedOnly, false);
    }

    //Main internal function for finding groups
    private List<ForeachGroup> queryGroups(ExpansionType type, HorizontalSide direction, int rowIndex, int colIndex, boolean nonFinishedOnly, boolean nonStartOnly) {
        return queryGroupsByTypes(Collections.singletonList(type), direction, rowIndex, colIndex, nonFinishedOnly, nonStartOnly);
    }

    private List<ForeachGroup> queryGroupsByTypes(List<ExpansionType> types, HorizontalSide direction, int rowIndex, int colIndex, boolean nonFinishedOnly, boolean nonStartOnly) {
        List<ForeachGroup> currentGroups = new ArrayList<>();
        collectMatchingGroups(groupTree.getRoot(), types, direction, rowIndex, colIndex, nonFinishedOnly, nonStartOnly, currentGroups);
        return currentGroups;
    }

    private void collectMatchingGroups(TreeNode<ForeachGroup> node, List<ExpansionType> types, HorizontalSide direction,
                                       int rowIndex, int colIndex, boolean nonFinishedOnly, boolean nonStartedOnly,
                                       List<ForeachGroup> currentGroups) {
        ForeachGroup forEachGroup = node.getValue();
        boolean isGroupValid = false;

        // The root is a placeholder group with no bounds, so it is never collected.
        if (!forEachGroup.isRoot() && (types == null || types.contains(forEachGroup.getExpansionType()))) {
            boolean isGroupInRowBounds = forEachGroup.getCurrentBounds().startRow <= rowIndex && forEachGroup.getCurrentBounds().endRow >= rowIndex;
            boolean isGroupColumnBoundsDesired;
            if (direction == HorizontalSide.LEFT) {
                // An empty-rows group counts as left of the column even when it ends on the column
                // itself.
                if (!forEachGroup.isEmptyRows()) {
                    isGroupColumnBoundsDesired = forEachGroup.getCurrentBounds().endCol < colIndex;
                } else {
                    isGroupColumnBoundsDesired = forEachGroup.getCurrentBounds().endCol <= colIndex;
                }
            } else {
                isGroupColumnBoundsDesired = forEachGroup.getCurrentBounds().startCol > colIndex;
            }
            isGroupValid = isGroupInRowBounds && isGroupColumnBoundsDesired;
        }

        // Recurse on children
        for (TreeNode<ForeachGroup> child : node.getChildren()) {
            collectMatchingGroups(child, types, direction, rowIndex, colIndex, nonFinishedOnly, nonStartedOnly, currentGroups);
        }

        if (!isGroupValid) {
            return;
        }
        // Filter based on conditions after processing children
        if (nonStartedOnly && forEachGroup.isActive()) {
            return;
        }
        if (nonFinishedOnly && forEachGroup.isFinished()) {
            return;
        }

        // Add group to the results if it passes all checks
        currentGroups.add(forEachGroup);
    }

    public List<ForeachGroup> findRowGroupsAt(int rowIndex, int colIndex) {
        // Uses the LEFT rule, so only groups ending before the column are returned, leaving out
        // finished ones.
        return queryGroupsByTypes(Arrays.asList(ExpansionType.ROW, ExpansionType.ROW_BLOCK, ExpansionType.COLUMN), HorizontalSide.LEFT, rowIndex, colIndex, true, false);
    }

    /**
     * Tests all bound ForeachGroups are set to a <code>close</code> state else a <code>true</code> value when no
     * current ForeachGroup objects are active.
     * <p>
     * If no groups are set defined for this instance, this will return <code>true</code>
     *
     * @return Returns boolean value
     */
    public boolean allGroupsFinished() {
        TreeNode<ForeachGroup> root = groupTree.getRoot();
        return allNodesFinished(root);
    }

    /**
     * Attempts to match supplied foreach tag to a defined group
     *
     * @param tag a valid foreach tag
     * @return Returns a valid {@link ForeachGroup} object instance or {@code null} if no matching bound group is found
     */
    public ForeachGroup findGroupByStartTag(ForEachTag tag) {
        TreeNode<ForeachGroup> root = groupTree.getRoot();
        return findGroupByTag(tag, root);
    }

    /**
     * Attempts to match supplied ending foreach tag to a defined group
     *
     * @param tag a valid end foreach tag
     * @return Returns a valid {@link ForeachGroup} object instance or {@code null} if no matching bound group is found
     */
    public ForeachGroup findGroupByEndTag(EndForEachTag tag) {
        TreeNode<ForeachGroup> root = groupTree.getRoot();
        return findGroupByTag(tag, root);
    }

    public boolean hasGroup(ForeachGroup group) {
        return groupTree.find(group) != null;
    }

    public List<ForeachGroup> getColumnGroups() {
        List<ForeachGroup> columnGroups = new ArrayList<>();
        collectColumnGroups(groupTree.getRoot(), columnGroups);
        return columnGroups;
    }

    private void collectColumnGroups(TreeNode<ForeachGroup> node, List<ForeachGroup> columnGroups) {
        ForeachGroup group = node.getValue();
        if (group.getExpansionType() == ExpansionType.COLUMN) {
            columnGroups.add(group);
        }
        for (TreeNode<ForeachGroup> child : node.getChildren()) {
            collectColumnGroups(child, columnGroups);
        }
    }

    //  Private Methods -------------------------------------------------------------------------------------
    private List<ForeachGroup> findForEachTags() throws ForeachTagException {
        Set<EndForEachTag> takenEndFetTags = new HashSet<>();
        List<ForeachGroup> foreachGroups = new ArrayList<>();
        // The visited grid is sized from the estimated column count, so every column index reached
        // here, including horizontal-merge spans, must stay below that count.
        boolean[][] visited = new boolean[table.getRowCount()][table.getEstimatedColumnCount()];

        for (int i = 0; i < table.getRowCount(); i++) {
            ElementRow row = table.getRow(i);
            for (int j = 0; j < table.getEstimatedColumnCount(); j++) {
                // A row shorter than the table has no cell past its last one.
                if (row.getCellIndexForColumn(j) >= row.getCellCount())
                    break;
                if (!visited[i][j]) {
                    ElementCell cell = row.getCellForColumn(j);
                    if (cell.hasAnyTag(ForEachTag.FOREACH_TAG_TYPES)) {
                        processCellTags(cell, ForEachTag.FOREACH_TAG_TYPES, foreachGroups, i, j, visited, takenEndFetTags);
                    }
                    visited[i][j] = true;
                    j += cell.getColSpan() - 1;
                }
            }
        }
        return foreachGroups;
    }

    public void processCellTags(ElementCell cell, int[] tagType, List<ForeachGroup> foreachGroups, int i, int j, boolean[][] visited, Set<EndForEachTag> takenEndFetTags) throws ForeachTagException {
        int sizeBefore = foreachGroups.size();
        // Only the first foreach tag of the cell starts a group here; later tags in the same cell
        // are picked up as nested groups by the end-tag scan.
        ForeachGroup newGroup = buildGroup((ForEachTag) cell.findTag(tagType), i, j, null, visited, takenEndFetTags, foreachGroups);
        if (newGroup != null) {
            foreachGroups.add(newGroup);

            int sizeAfter = foreachGroups.size();
            // Nested groups are appended before their parent during the recursive build; reversing
            // the new slice puts the outermost group first.
            Collections.reverse(foreachGroups.subList(sizeBefore, sizeAfter));
        }
    }

    private ForeachGroup buildGroup(ForEachTag startTag, int startRow, int startCol, ForeachGroup parentGroup, boolean[][] visited, Set<EndForEachTag> takenEndFetTags, List<ForeachGroup> foreachGroups) throws ForeachTagException {
        ExpansionType type = groupTypeOf(startTag);
        // A non-block row group repeats whole rows, so its start tag has to be in column 0.
        if (type == ExpansionType.ROW && !startTag.isBlock() && startCol > 0) {
            throw new ForeachTagException("Foreach tag must be in first column for row tags that have block=false", 100, startTag);
        }

        if (type == ExpansionType.COLUMN && startTag.isBlock()) {
            throw new ForeachTagException("Using block=true with a column order foreach tag is not supported.", 101, startTag);
        }
        ForeachGroup group = new ForeachGroup(startTag, type, defaults);
        if (parentGroup != null) {
            ExpansionBounds parentBounds = parentGroup.getTemplateBounds();
            // A child that starts on the parent's first row but in another column sits beside a
            // column or row-block parent rather than inside it, so it is attached to the
            // grandparent instead. If there is no grandparent it is attached to nothing and
            // becomes a depth-0 group.
            if (startRow == parentBounds.startRow && startCol != parentBounds.startCol
                    && (parentGroup.getExpansionType() == ExpansionType.COLUMN || parentGroup.getExpansionType() == ExpansionType.ROW_BLOCK)) {
                ForeachGroup trueParent = parentGroup.getParentGroup();
                if (trueParent != null) {
                    group.setParentGroup(trueParent);
                    trueParent.addChild(group);
                }
            } else {
                group.setParentGroup(parentGroup);
                parentGroup.addChild(group);
            }
        }

        // End bounds are placeholders until the end tag is found; nested groups built during the
        // scan read these start bounds through their parent.
        group.setAllBounds(startRow, startCol, -1, -1); // Initialize endRow and endCol as -1
        EndTagPosition endTagPos = findEndTag(group, startTag, type, startRow, startCol, visited, takenEndFetTags, foreachGroups);
        group.setEndTag(endTagPos.endTag);
        group.setAllBounds(startRow, startCol, endTagPos.row, endTagPos.col); // Update with found end tag position
        return group;
    }

    private EndTagPosition findEndTag(ForeachGroup currentGroup, ForEachTag startTag, ExpansionType type, int rowInd, int colInd, boolean[][] visited, Set<EndForEachTag> takenEndFetTags, List<ForeachGroup> forEachGroups) throws ForeachTagException {
        int rowStart = rowInd;
        int rowEnd = this.table.getRowCount();
        int colStart = colInd;
        int colEnd = this.table.getEstimatedColumnCount();
        int startTagBodyIndex = this.table.getRow(rowInd).getCellForColumn(colInd).indexOfTag(startTag);

        for (int rowIdx = rowStart; rowIdx < rowEnd; rowIdx++) {
            // The column loop restarts at the start column on every row, so an end tag to the left
            // of the start tag is never found by this scan.
            for (int colIdx = colStart; colIdx < colEnd; colIdx++) {
                // A row shorter than the table has no cell past its last one.
                if (this.table.getRow(rowIdx).getCellIndexForColumn(colIdx) >= this.table.getRow(rowIdx).getCellCount())
                    break;
                // Cells already consumed by an outer or earlier group are skipped, so each tag is
                // claimed by exactly one group scan.
                if (visited[rowIdx][colIdx]) continue;

                ElementCell cell = this.table.getRow(rowIdx).getCellForColumn(colIdx);

                if (cell.hasAnyTag(EndForEachTag.END_FOREACH_TAG_TYPES)) {
                    EndTagPosition endTagPosition = matchEndTag(cell, currentGroup, startTag, rowIdx, colIdx, rowInd, colInd, takenEndFetTags);
                    if (endTagPosition != null) return endTagPosition;
                }

                if (cell.hasAnyTag(ForEachTag.FOREACH_TAG_TYPES)) {
                    ForeachGroup nestedGroup = findNestedGroup(cell, currentGroup, startTagBodyIndex, rowIdx, colIdx, rowInd, colInd, takenEndFetTags, visited, forEachGroups);
                    if (nestedGroup != null) {
                        forEachGroups.add(nestedGroup);
                    }
                }

                visited[rowIdx][colIdx] = true;

                if (cell.isHorizMerged()) {
                    int numHorzMerge = cell.getColSpan();
                    for (int i = 0; i < numHorzMerge; i++) {
                        int index = cell.getColumnIndex() + i;
                        // A horizontally merged cell covers several column slots; marking all of
                        // them visited stops the scan from treating the covered slots as new cells
                        // and rereading the same tags.
                        visited[rowIdx][index] = true;
                    }
                }
            }
        }

        // A legacy group whose end tag is not inside the table falls back to searching the
        // elements after the table, with unset row and column bounds.
        if (type == ExpansionType.LEGACY) {
            return new EndTagPosition(findEndTagElement(this.table.getNext(), startTag, forEachGroups), ExpansionBounds.UNSET, ExpansionBounds.UNSET);
        }

        // Reaching this point means no free end tag was found at or right of the start column and
        // below the start row.
        throw new ForeachTagException("EndForEachTag not found for tag id: " + startTag.getAttribute("id") + ". Make sure the End ForEach Tag is in a column greater or equal to the Foreach Tag", 100, startTag);
    }

    private ForeachGroup findNestedGroup(ElementCell cell, ForeachGroup currentGroup, int startTagBodyIndex, int currentRow, int currentColumn, int startRowInd, int startColInd, Set<EndForEachTag> takenEndFetTags, boolean[][] visited, List<ForeachGroup> foreachGroups) throws ForeachTagException {
        List<BaseTag> fetTags = cell.findTags(ForEachTag.FOREACH_TAG_TYPES);

        for (BaseTag tag : fetTags) {
            ForEachTag fetTag = (ForEachTag) tag;
            int fetTagBodyIndex = cell.indexOfTag(fetTag);

            // In the start cell only tags after the current start tag count as nested; earlier
            // ones are outer or preceding groups already being built.
            if (currentRow == startRowInd && currentColumn == startColInd) {
                if (startTagBodyIndex < fetTagBodyIndex) {
                    // Building the nested group recursively consumes its cells and end tag before
                    // the outer scan resumes, so the outer group then matches the next free end
                    // tag.
                    return buildGroup(fetTag, currentRow, currentColumn, currentGroup, visited, takenEndFetTags, foreachGroups);
                }
            } else {
                return buildGroup(fetTag, currentRow, currentColumn, currentGroup, visited, takenEndFetTags, foreachGroups);
            }
        }

        return null;
    }

    private EndTagPosition matchEndTag(ElementCell cell, ForeachGroup currentGroup, ForEachTag startTag, int currentRow, int currentColumn, int startRowInd, int startColInd, Set<EndForEachTag> takenEndFetTags) throws ForeachTagException {
        List<BaseTag> endFetTags = cell.findTags(EndForEachTag.END_FOREACH_TAG_TYPES);

        // When one cell holds several end tags, a deeper group takes one nearer the front: with
        // three end tags, depth 0 takes index 2 and depth 1 takes index 1. Depth beyond the count
        // clamps to index 0.
        int targetEndFetIndex = Math.max(endFetTags.size() - 1 - currentGroup.getDepth(), 0);
        EndForEachTag endTag = (EndForEachTag) endFetTags.get(targetEndFetIndex);

        boolean startFetBeforeEndFet = true;

        // In the start tag's own cell, an end tag that comes before the start tag in the cell body
        // belongs to an earlier group and must not close this one.
        if (currentRow == startRowInd && currentColumn == startColInd) {
            int fetIndex = cell.indexOfTag(startTag);
            int endFetIndex = cell.indexOfTag(endTag);
            startFetBeforeEndFet = fetIndex < endFetIndex;
        }

        // Each end tag may close only one group; marking it taken keeps a sibling or outer group
        // from claiming it again.
        if (startFetBeforeEndFet && !takenEndFetTags.contains(endTag)) {
            validateTagPlacement(startTag, startColInd, currentColumn);
            takenEndFetTags.add(endTag);
            return new EndTagPosition(endTag, currentRow, currentColumn);
        }

        return null;
    }

    private void validateTagPlacement(ForEachTag tag, int startCol, int endCol) throws ForeachTagException {
        if (!tag.isColumnOrder() && !tag.isBlock()) {
            return;
        }

        if (endCol < startCol) {
            throw new ForeachTagException("The End ForEach tag must be in a column greater or equal to the Foreach Tag for tag: " + tag.getAttribute("id"), 100, tag);
        }
    }

    private boolean allNodesFinished(TreeNode<ForeachGroup> node) {
        if (!node.getValue().isRoot()) {
            // The node was already dereferenced above, so this check never returns.
            if (node == null) {
                return true;
            }

            ForeachGroup group = node.getValue();

            if (!group.isFinished()) {
                return false;
            }
        }

        // Recursively check children nodes
        for (TreeNode<ForeachGroup> child : node.getChildren()) {
            boolean result = allNodesFinished(child);
            if (!result) {
                return false;
            }
        }

        return true;
    }

    private ForeachGroup findGroupByTag(BaseTag tag, TreeNode<ForeachGroup> node) {
        if (!node.getValue().isRoot()) {
            if (node == null) {
                return null;
            }

            ForeachGroup group = node.getValue();
            // A group matches on either its start or end tag.
            if (group.getStartTag().equals(tag) || group.getEndTag().equals(tag)) {
                return group;
            }
        }

        // Recursively search children nodes
        for (TreeNode<ForeachGroup> child : node.getChildren()) {
            ForeachGroup result = findGroupByTag(tag, child);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    private EndForEachTag findEndTagElement(Element startingElement, ForEachTag startTag, List<ForeachGroup> forEachGroups) throws ForeachTagException {
        Element nextElem = startingElement;
        int bodyDepth = 0;

        // The walk stops at the next table, so a legacy end tag placed inside another table is
        // never matched.
        while (nextElem != null && !(nextElem instanceof ElementTable)) {
            if (nextElem instanceof EndForEachTag && !isEndTagTaken((EndForEachTag) nextElem, forEachGroups)) {
                return (EndForEachTag) nextElem;
            }

            // Descends into element bodies depth-first; bodyDepth tracks how many levels must be
            // climbed back out.
            if (nextElem instanceof IElementBody) {
                nextElem = ((IElementBody) nextElem).getListBody().getFirst();
                bodyDepth++;
            } else if (bodyDepth > 0 && nextElem.getNext() == null) {
                bodyDepth--;
                nextElem = nextElem.getParent().getNext();
            } else {
                nextElem = nextElem.getNext();
            }
        }

        throw new ForeachTagException("End ForEachTag not found for tag id: " + startTag.getAttribute("id") + ". Ensure End ForEachTag is not in a different table", 103, startTag);
    }

    private boolean isEndTagTaken(EndForEachTag tag, List<ForeachGroup> forEachGroups) {
        for (ForeachGroup group : forEachGroups) {
            // Legacy groups being built may still have no end tag; this line assumes every listed
            // group has one.
            if (group.getEndTag().equals(tag)) {
                return true;
            }
        }
        return false;
    }

    private void linkRootGroups(List<ForeachGroup> foreachGroups) {
        TreeNode<ForeachGroup> rootNode = groupTree.getRoot();

        for (ForeachGroup group : foreachGroups) {
            // Only depth-0 groups are added directly; addGroupNode brings in each group's
            // children, so nested groups enter the tree once, under their parent.
            if (group.getDepth() == 0) {
                addGroupNode(rootNode, group);
            }
        }
    }

    private void validateNesting() throws ForeachTagException {
        TreeNode<ForeachGroup> rootNode = groupTree.getRoot();

        for(TreeNode<ForeachGroup> node : rootNode.getChildren()) {
            validateChildNesting(node);
        }
    }

    private void validateChildNesting(TreeNode<ForeachGroup> parentNode) throws ForeachTagException {
        ForeachGroup parentGroup = parentNode.getValue();
        ExpansionBounds parentBounds = parentGroup.getExpansionBounds();

        for (TreeNode<ForeachGroup> childNode : parentNode.getChildren()) {
            ForeachGroup childGroup = childNode.getValue();
            ExpansionBounds childBounds = childGroup.getExpansionBounds();

            if(!ExpansionBounds.childFitsParent(parentGroup.getExpansionType(), parentBounds, childBounds)) {
                throw new ForeachTagException("ForEachGroup invalid nesting. Cannot group child group " +
                    "foreach tag id: " + childGroup.getStartTag().getAttribute("id") + " type: " + childGroup.getExpansionType() +
                    " inside " + "parent group foreach tag [id: " + parentGroup.getStartTag().getAttribute("id") + ", type: "+
                    parentGroup.getExpansionType() + "]. This is unsupported behavior.", 106, childGroup.getStartTag());
            }

            if(!ExpansionBounds.childFits(childGroup.getExpansionType(), parentBounds, childBounds)) {
                throw new ForeachTagException("ForEachGroup not fully nested within parent group. " +
                    "Child group's foreach tag id: " + childGroup.getStartTag().getAttribute("id"),
                        104, childGroup.getStartTag());
            }
            validateChildNesting(childNode); // Recursively process all child nodes
        }
    }

    private void validateBlockGroups() throws ForeachTagException {
        List<ForeachGroup> blockGroups = groupsOfTypes(Arrays.asList(ExpansionType.ROW_BLOCK, ExpansionType.COLUMN));
        Set<ForeachGroup> validGroups = new HashSet<>();

        for (ForeachGroup group : blockGroups) {
            for (ForeachGroup checkGroup : blockGroups) {
                // validGroups keeps each unordered pair from being checked twice; the first group
                // of a pair has already been tested against every other group.
                if (group != checkGroup && !validGroups.contains(checkGroup)) {
                    checkBlockOverlap(group, checkGroup);
                }
            }
            validGroups.add(group);
        }
    }

    private void checkBlockOverlap(ForeachGroup group, ForeachGroup checkGroup) throws ForeachTagException {
        ExpansionBounds bounds = group.getTemplateBounds();
        ExpansionBounds checkBounds = checkGroup.getTemplateBounds();

        if (checkBounds.startRow > bounds.endRow) {
            return;
        }

        // Blocks that start on the same row must also end on the same row, so side-by-side blocks
        // expand in step.
        if (checkBounds.startRow == bounds.startRow) {
            if (checkBounds.endRow == bounds.endRow) {
                return;
            }
            throw new ForeachTagException("Row block foreach group cannot end on a different row than an adjacent row block foreach group", 100, checkGroup.getStartTag());
        }

        // Overlap is tested both ways because the pair order depends on the order of the list.
        if (checkBounds.startRow > bounds.startRow && checkBounds.startRow <= bounds.endRow) {
            throw new ForeachTagException("Row block / Column foreach group cannot start in the middle of another row block foreach group", 100, checkGroup.getStartTag());
        }

        if (bounds.startRow > checkBounds.startRow && bounds.startRow <= checkBounds.endRow) {
            throw new ForeachTagException("Row block / Column foreach group cannot start in the middle of another row block foreach group", 100, checkGroup.getStartTag());
        }
    }

    private void validateMerges() throws ForeachTagException {
        List<ForeachGroup> rowTypeGroups = groupsOfTypes(Arrays.asList(ExpansionType.ROW, ExpansionType.LEGACY));
        List<ForeachGroup> rowBlockGroups = groupsOfTypes(Collections.singletonList(ExpansionType.ROW_BLOCK));
        List<ForeachGroup> columnGroups = groupsOfTypes(Collections.singletonList(ExpansionType.COLUMN));
        List<ForeachGroup> blockTypeGroups =
                Stream.of(rowBlockGroups, columnGroups).flatMap(Collection::stream).collect(Collectors.toList());

        ListIterator<ElementRow> rowIt = this.table.rowListIterator();
        while (rowIt.hasNext()) {
            ElementRow row = rowIt.next();
            ListIterator<ElementCell> cellIt = row.cellListIterator();

            while (cellIt.hasNext()) {
                ElementCell cell = cellIt.next();

                // Horizontal merge rules only apply when there is at least one row-block or column
                // group to cross.
                if(!blockTypeGroups.isEmpty() && cell.isHorizMerged()){
                    checkHorizontalMerge(cell, blockTypeGroups);
                }

                if (cell.isMerged()) {
                    validateCellMerges(cell, rowTypeGroups, rowBlockGroups, columnGroups);
                }
            }
        }
    }

    private void validateCellMerges(ElementCell cell, List<ForeachGroup> rowTypeGroups, List<ForeachGroup> rowBlockGroups, List<ForeachGroup> columnGroups) throws ForeachTagException {
        int cellStartRow = cell.getRow().getIndex();
        // The merged range is inclusive: a cell on row 4 with vertical span 3 covers rows 4 to 6.
        int cellEndRow = cell.getRow().getIndex() + cell.getVertMergeSpan() - 1;
        int cellColumn = cell.getColumnIndex();

        for (ForeachGroup rowGroup : rowTypeGroups) {
            checkRowMerge(rowGroup, cellStartRow, cellEndRow);
        }

        for (ForeachGroup rowBlockGroup : rowBlockGroups) {
            checkRowBlockMerge(rowBlockGroup, cellStartRow, cellEndRow, cellColumn);
        }

        for (ForeachGroup columnGroup : columnGroups) {
            checkColumnMerge(columnGroup, cellStartRow, cellEndRow, cellColumn);
        }
    }

    private void checkRowMerge(ForeachGroup rowGroup, int cellStartRow, int cellEndRow) throws ForeachTagException {
        ExpansionBounds bounds = rowGroup.getTemplateBounds();

        // A vertical merge may enclose the whole group or sit inside it, but may not cross only
        // one of its edges, because repeating the rows would split the merge.
        if (cellStartRow < bounds.startRow && cellEndRow >= bounds.startRow && cellEndRow < bounds.endRow) {
            throw new ForeachTagException("Vertically merged cell that starts before the Row/Legacy Foreach group and ends before the end of the group", 108, rowGroup.getStartTag());
        }

        if (cellStartRow > bounds.startRow && cellStartRow <= bounds.endRow && cellEndRow > bounds.endRow) {
            throw new ForeachTagException("Vertically merged cell that starts in the Row/Legacy Foreach group and ends after the end of the group", 108, rowGroup.getStartTag());
        }
    }

    private void checkRowBlockMerge(ForeachGroup rowBlockGroup, int cellStartRow, int cellEndRow, int cellColumn) throws ForeachTagException {
        ExpansionBounds bounds = rowBlockGroup.getTemplateBounds();

        // A row-block group repeats only its own columns, so merges in other columns are not
        // affected.
        if (cellColumn < bounds.startCol || cellColumn > bounds.endCol) {
            return;
        }

        if (cellStartRow < bounds.startRow && cellEndRow >= bounds.startRow && cellEndRow < bounds.endRow) {
            throw new ForeachTagException("Vertically merged cell that starts before the Row-Block Foreach group and ends before the end of the group", 108, rowBlockGroup.getStartTag());
        }

        if (cellStartRow > bounds.startRow && cellStartRow <= bounds.endRow && cellEndRow > bounds.endRow) {
            throw new ForeachTagException("Vertically merged cell that starts in the Row-Block Foreach group and ends after the end of the group", 108, rowBlockGroup.getStartTag());
        }
    }

    private void checkColumnMerge(ForeachGroup columnGroup, int cellStartRow, int cellEndRow, int cellColumn) throws ForeachTagException {
        ExpansionBounds bounds = columnGroup.getTemplateBounds();
        boolean overRowBounds = (cellStartRow < bounds.startRow && cellEndRow > bounds.startRow) || (cellEndRow > bounds.endRow && cellStartRow < bounds.endRow);
        // The end column is excluded here, unlike in the row-block check.
        boolean withinColumnBounds = cellColumn >= bounds.startCol && cellColumn < bounds.endCol;
        if (overRowBounds && withinColumnBounds) {
            throw new ForeachTagException("Vertically merged cell that is not fully contained within the Column Foreach group", 108, columnGroup.getStartTag());
        }
    }

    private void checkHorizontalMerge(ElementCell cell, List<ForeachGroup> blockGroups) throws ForeachTagException {
        boolean isValidHorizMerge = isHorizontalMergeValid(cell, blockGroups);
        if (isValidHorizMerge) {
            return;
        }
        // The exception is attached to a foreach tag in the merged cell, if it has one.
        throw new ForeachTagException("Horizontally merged cell that spans into multiple Column Foreach groups must start at the same index of the first group and end at the same index of the second group.", 107, cell.findTag(ForEachTag.FOREACH_TAG_TYPES));
    }

    private boolean isHorizontalMergeValid(ElementCell cell, List<ForeachGroup> columnGroups) {
        int cellStartCol = cell.getColumnIndex();
        int numGroups = columnGroups.size();
        for (int i = 0; i < numGroups; i++) {
            ExpansionBounds bounds = columnGroups.get(i).getTemplateBounds();
            int horizSpanColInd = cellStartCol + cell.getColSpan() - 1;
            if (cell.getRow().getIndex() >= bounds.startRow && cell.getRow().getIndex() <= bounds.endRow) {
                // A merge may not start strictly inside a group and run past its end, nor start
                // before a group and end inside it.
                if (cell.getColumnIndex() < bounds.endCol && cell.getColumnIndex() > bounds.startCol && horizSpanColInd > bounds.endCol) {
                    return false;
                } else if (cell.getColumnIndex() < bounds.startCol && horizSpanColInd >= bounds.startCol && horizSpanColInd < bounds.endCol) {
                    return false;
                }
            }
        }
        return true;
    }

    private void addGroupNode(TreeNode<ForeachGroup> rootNode, ForeachGroup group) {
        TreeNode<ForeachGroup> node = new TreeNode<>(group);
        rootNode.addChild(node);

        for (ForeachGroup childGroup : group.getChildGroups()) {
            addGroupNode(node, childGroup);
        }
    }

    /**
     * Re-applies new ending row index for the specified <code>ForeachGroup</code> and all child groups affected by the move.
     *
     * @param group          active foreach group
     * @param currentRowInd  currentRow of active segment group
     * @param rowDiff        number of rows the group spans after its starting row
     * @param allAdjFinished `true` if all adjacent row block groups will finish with this iteration
     */
    private void expandRows(ForeachGroup group, int currentRowInd, int rowDiff, boolean allAdjFinished) {
        Tree<ForeachGroup> root = getGroupTree();

        expandChildRows(root.getRoot(), group, currentRowInd, rowDiff, allAdjFinished);
    }

    /**
     * Re-applies new ending row index for the specified <code>ForeachGroup</code> and all child groups affected by the move.
     *
     * @param node           TreeNode whose children are updated
     * @param targetGroup    active foreach group
     * @param currentRowInd  currentRow of active segment group
     * @param rowDiff        number of rows the group spans after its starting row
     * @param allAdjFinished `true` if all adjacent row block groups will finish with this iteration
     */
    private void expandChildRows(TreeNode<ForeachGroup> node, ForeachGroup targetGroup, int currentRowInd, int rowDiff, boolean allAdjFinished) {
        List<TreeNode<ForeachGroup>> children = node.getChildren();
        ExpansionBounds targetGroupInitialBounds = targetGroup.getTemplateBounds();

        for (TreeNode<ForeachGroup> childGroupNode : children) {
            ForeachGroup childGroup = childGroupNode.getValue();
            ExpansionBounds childGroupCurrentBounds = childGroup.getCurrentBounds();
            ExpansionBounds childGroupInitialBounds = childGroup.getTemplateBounds();

            if (childGroup == targetGroup) {
                // The target's current bounds move to the new iteration rows; its expansion end
                // grows with them.
                childGroup.setCurrentBounds(currentRowInd, childGroupCurrentBounds.startCol,
                        currentRowInd + rowDiff, childGroupCurrentBounds.endCol);

                childGroup.setExpansionEnd(currentRowInd + rowDiff, childGroupCurrentBounds.endCol);

                expandChildRows(childGroupNode, targetGroup, currentRowInd, rowDiff, allAdjFinished);
            } else if (childGroup.getAncestors().contains(targetGroup)) {
                int childGroupInitHeight = childGroupInitialBounds.endRow - childGroupInitialBounds.startRow;
                int childGroupInitOffset = childGroupInitialBounds.startRow - targetGroupInitialBounds.startRow;
                int rowOffset = childGroup.isAlignedWithParent() ? 0 : 1;
                int childGroupStartRow = targetGroup.getCurrentBounds().startRow + childGroupInitOffset + rowOffset;
                int childGroupEndRow = childGroupStartRow + childGroupInitHeight;

                childGroup.setCurrentBounds(childGroupStartRow,
                        childGroupInitialBounds.startCol,
                        childGroupEndRow,
                        childGroupInitialBounds.endCol);

                childGroup.setExpansionBounds(childGroupStartRow,
                        childGroupInitialBounds.startCol,
                        childGroupEndRow,
                        childGroupInitialBounds.endCol);

                // Descendants are reset so they iterate again inside the new copy of the parent.
                childGroup.reset();
                expandChildRows(childGroupNode, targetGroup, currentRowInd, rowDiff, allAdjFinished);
            } else if ((targetGroup.getExpansionType() != ExpansionType.ROW_BLOCK || targetGroup.getAncestors().contains(childGroup)) && (childGroupInitialBounds.startRow <= targetGroupInitialBounds.startRow) && (childGroupInitialBounds.endRow >= targetGroupInitialBounds.startRow) && !childGroup.getAncestors().contains(targetGroup)) {
                if (targetGroup.getExpansionType() != ExpansionType.ROW_BLOCK || allAdjFinished) {
                    // The end becomes the later of the grown end and the new iteration end.
                    int endRowBounds = Math.max((childGroupCurrentBounds.endRow + rowDiff), currentRowInd + rowDiff);
                    childGroup.setCurrentBounds(childGroupCurrentBounds.startRow, childGroupCurrentBounds.startCol,
                            endRowBounds, childGroupCurrentBounds.endCol);

                    childGroup.setExpansionEnd(endRowBounds, childGroupCurrentBounds.endCol);
                }

                expandChildRows(childGroupNode, targetGroup, currentRowInd, rowDiff, allAdjFinished);
            } else if (childGroupInitialBounds.startRow > targetGroupInitialBounds.startRow) {
                ExpansionBounds childFullBounds = childGroup.getExpansionBounds();
                childGroup.setCurrentBounds(childGroupCurrentBounds.startRow + rowDiff + 1,
                        childGroupCurrentBounds.startCol,
                        childGroupCurrentBounds.endRow + rowDiff + 1,
                        childGroupCurrentBounds.endCol);

                childGroup.setExpansionBounds(childFullBounds.startRow + rowDiff + 1,
                        childFullBounds.startCol,
                        childFullBounds.endRow + rowDiff + 1,
                        childFullBounds.endCol);

                expandChildRows(childGroupNode, targetGroup, currentRowInd, rowDiff, allAdjFinished);
            }
        }
    }

    private void expandColumns(ForeachGroup group, int currentCellInd, int colDiff) {
        Tree<ForeachGroup> root = getGroupTree();

        expandChildColumns(root.getRoot(), group, currentCellInd, colDiff);
    }

    private void expandChildColumns(TreeNode<ForeachGroup> node, ForeachGroup targetGroup, int currentCellInd, int colDiff) {
        List<TreeNode<ForeachGroup>> children = node.getChildren();
        ExpansionBounds targetGroupInitialBounds = targetGroup.getTemplateBounds();

        for (TreeNode<ForeachGroup> childGroupNode : children) {
            ForeachGroup childGroup = childGroupNode.getValue();
            boolean isBlock = childGroup.getExpansionType() == ExpansionType.ROW_BLOCK || childGroup.getExpansionType() == ExpansionType.COLUMN;
            ExpansionBounds childGroupCurrentBounds = childGroup.getCurrentBounds();
            ExpansionBounds childGroupInitialBounds = childGroup.getTemplateBounds();

            if (childGroup == targetGroup) {
                // The target moves to the next column span; colDiff is the width minus one, so the
                // span is currentCellInd to currentCellInd+colDiff.
                childGroup.setCurrentBounds(childGroupCurrentBounds.startRow, currentCellInd,
                        childGroupCurrentBounds.endRow, currentCellInd + colDiff);

                childGroup.setExpansionEnd(childGroupCurrentBounds.endRow, currentCellInd + colDiff);

                continue;
            } else if (isBlock &&
                    childGroupInitialBounds.startRow == targetGroupInitialBounds.startRow &&
                    childGroupInitialBounds.endRow == targetGroupInitialBounds.endRow &&
                    childGroupInitialBounds.startCol >= targetGroupInitialBounds.startCol) {

                ExpansionBounds childFullBounds = childGroup.getExpansionBounds();
                childGroup.setCurrentBounds(childGroupCurrentBounds.startRow,
                        childGroupCurrentBounds.startCol + colDiff + 1,
                        childGroupCurrentBounds.endRow,
                        childGroupCurrentBounds.endCol + colDiff + 1);

                childGroup.setExpansionBounds(childFullBounds.startRow,
                        childFullBounds.startCol + colDiff + 1,
                        childFullBounds.endRow,
                        childFullBounds.endCol + colDiff + 1);
                continue;
            } else if (childGroupInitialBounds.startRow <= targetGroupInitialBounds.startRow && childGroupInitialBounds.endRow >= targetGroupInitialBounds.startRow) {
                expandChildColumns(childGroupNode, targetGroup, currentCellInd, colDiff);
            }
        }
    }

    private void expandEmptyColumns(ForeachGroup emptyGroup, int currentCellInd, int colDiff){
        Tree<ForeachGroup> root = getGroupTree();

        expandEmptyChildColumns(root.getRoot(), emptyGroup, currentCellInd, colDiff);
    }

    private void expandEmptyChildColumns(TreeNode<ForeachGroup> node, ForeachGroup targetGroup, int currentCellInd, int colDiff) {
        List<TreeNode<ForeachGroup>> children = node.getChildren();
        ExpansionBounds targetGroupInitialBounds = targetGroup.getTemplateBounds();

        for (TreeNode<ForeachGroup> childGroupNode : children) {
            ForeachGroup childGroup = childGroupNode.getValue();
            ExpansionBounds childGroupCurrentBounds = childGroup.getCurrentBounds();
            ExpansionBounds childGroupInitialBounds = childGroup.getTemplateBounds();

            // In empty collapse colDiff is negative or zero, so same-row groups to the right move
            // left.
            if (childGroup != targetGroup &&
                    childGroupInitialBounds.startRow == targetGroupInitialBounds.startRow &&
                    childGroupInitialBounds.endRow == targetGroupInitialBounds.endRow &&
                    childGroupInitialBounds.startCol >= targetGroupInitialBounds.startCol) {

                ExpansionBounds childFullBounds = childGroup.getExpansionBounds();
                childGroup.setCurrentBounds(childGroupCurrentBounds.startRow,
                        childGroupCurrentBounds.startCol + colDiff,
                        childGroupCurrentBounds.endRow,
                        childGroupCurrentBounds.endCol + colDiff);

                childGroup.setExpansionBounds(childFullBounds.startRow,
                        childFullBounds.startCol + colDiff,
                        childFullBounds.endRow,
                        childFullBounds.endCol + colDiff);
                continue;
            } else if (childGroupInitialBounds.startRow < targetGroupInitialBounds.startRow && childGroupInitialBounds.endRow > targetGroupInitialBounds.startRow) {
                expandEmptyChildColumns(childGroupNode, targetGroup, currentCellInd, colDiff);
            }
        }
    }

    private List<ForeachGroup> groupsOfTypes(List<ExpansionType> types) {
        List<ForeachGroup> groups = new ArrayList<>();
        collectGroupsOfTypes(types, groupTree.getRoot(), groups);
        return groups;
    }

    private void collectGroupsOfTypes(List<ExpansionType> types, TreeNode<ForeachGroup> node, List<ForeachGroup> groups) {
        ForeachGroup group = node.getValue();
        if (types.contains(group.getExpansionType())) {
            groups.add(group);
        }

        for (TreeNode<ForeachGroup> child : node.getChildren()) {
            collectGroupsOfTypes(types, child, groups);
        }
    }

    /**
     * The checks run in order, so legacy wins over column order, and column order over block.
     */
    private ExpansionType groupTypeOf(ForEachTag tag) {
        if (tag.isLegacy()) {
            return ExpansionType.LEGACY;
        }

        if (tag.isColumnOrder()){
            return ExpansionType.COLUMN;
        }

        if (tag.isBlock()) {
            return ExpansionType.ROW_BLOCK;
        }

        return ExpansionType.ROW;
    }

    private void closeDataSourceNode(ForEachTag startTag, DataSourceStack nodeStack) throws DataSourceException {
        DataSourceNode node = nodeStack.popNodeFor(startTag);
        node.close();
    }

    //  Getters & Setters -----------------------------------------------------------------------------------
    public ElementTable getTable() {
        return table;
    }

    public Tree<ForeachGroup> getGroupTree() {
        return groupTree;
    }

    public void printTree(){
        System.out.println("TREE START");
        TreeNode<ForeachGroup> root = groupTree.getRoot();
        printNode(root);
        System.out.println("TREE END");
    }

    public void printNode(TreeNode<ForeachGroup> node){
        ForeachGroup group = node.getValue();
        if(!group.isRoot()) {
            System.out.println("GROUP : " + group.getStartTag().getReferenceId());
            System.out.println("startRow: "+ group.getCurrentBounds().startRow);
            System.out.println("endRow: "+ group.getCurrentBounds().endRow);
            System.out.println("startCol: "+ group.getCurrentBounds().startCol);
            System.out.println("endCol: "+ group.getCurrentBounds().endCol);
            System.out.println();
        }
        for(TreeNode<ForeachGroup> childNode : node.getChildren()) {
            printNode(childNode);
        }
    }

    public boolean isInsideColumnGroup(ForeachGroup currGroup) {
        if(currGroup.getExpansionType() == ExpansionType.COLUMN) {
            return true;
        }
        if(currGroup.getParentGroup() != null) {
            return isInsideColumnGroup(currGroup.getParentGroup());
        }
        return false;
    }

    private void collapseColumnGroupEnd(ForeachGroup group) {
        DocIterator endFeContentIt = group.getMarkedIterator().snapshot();
        endFeContentIt.advance();

        EndForEachTag tag = group.getEndTag();
        ElementPara para = (ElementPara)tag.getParentOfType(Element.TYPE_PARA);
        editor.getBody().addElement(para.copy(3, 0));

        ElementChar paraChar = cursor.findPrecedingChar(tag);
        editor.getBody().addElement(paraChar.copy(3, 0));
    }
}
