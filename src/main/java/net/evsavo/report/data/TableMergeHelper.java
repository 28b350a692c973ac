package net.evsavo.report.data;

import java.util.List;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.report.data.foreach.ForeachGroup;

/**
 * Helper for table merging operations.
 *
 */
public class TableMergeHelper {

    private final ReportContext context;

    TableMergeHelper(ReportContext context) {
        this.context = context;
    }

    /**
     * Mark a cell as a vertical merge range.
     *
     * @param srcCell a source (template) copy of the cell to be written to destRow
     * @param dstCell the equavalent cell in the destination document being added to
     * @param forEachGroup The innermost for-each group the cell is a part of
     */
    void mergeCells(ElementCell srcCell, ElementCell dstCell, ForeachGroup forEachGroup) {

        MergeTracker cellMerger = context.getMergeTracker();
        // An unset group has no range, so the group range is not updated for it.
        if (!forEachGroup.isUnbounded()) {
            cellMerger.addGroupCell(forEachGroup, srcCell.isVertMergeStart() ? srcCell : null);
        }
        cellMerger.pushLevel();

        boolean isMergeStart = srcCell.isVertMergeStart();
        // Merge starts are not added as merged cells; only continuations are registered against
        // their destination cell.
        if (!isMergeStart) {
            cellMerger.mergeCell(srcCell, dstCell);
        }
    }

    /**
     * This represents an iteration of a for-each group along the group's dimension being finished.
     *
     *  Determine if there is already a merge range associated with a group row that has
     * just been read in its entirety, and expand that range as needed.
     *
     * @param completedGroup The completed group to merge
     * @param destRowIndex The index of the newly written row within the table
     */
    void mergeGroupRows(final ForeachGroup completedGroup, final int destRowIndex) {

        if (completedGroup.isUnbounded()) {
            return;
        }
        MergeTracker cellMerger = context.getMergeTracker();
        List<ForeachGroup> groups = completedGroup.getAllDescendants();
        // The completed group is added after its descendants, so its own merges are handled last.
        groups.add(completedGroup);

        for (ForeachGroup group : groups) {
            List<ElementCell> cells = cellMerger.getGroupCells(group);

            boolean isVertMergeAcrossIterations = group.getStartTag().isRowOrder()
                    && group.getStartTag().getAttribute("vertical-merge-across-iterations").equals("true");

            for (ElementCell cell : cells) {

                int startRow = cell.getRow().getIndex();
                int endRow = startRow + cell.getVertMergeSpan() - 1;
                boolean extendsWholeGroup = (startRow == group.getTemplateBounds().startRow) &&
                        (endRow == group.getTemplateBounds().endRow);

                // If this cell spans the whole group, and we are merging across iterations,
                // only close the group when it has no child groups.
                if (extendsWholeGroup && isVertMergeAcrossIterations) {
                    if (group.getChildGroups().isEmpty()) {
                        cellMerger.startGroup(group);
                    }
                    continue;
                }

                if (extendsWholeGroup) {
                    // A merge spanning the whole group is closed at the newly written output row,
                    // so it covers every row of the iteration.
                    cellMerger.addRowCell(cell, destRowIndex);
                } else {
                    cellMerger.removeMergeCell(cell);
                }

                cellMerger.startGroup(group);
            }

        }
    }

    public void mergeParentCell(ElementCell destParentCell, ElementTable srcTable) {
        MergeTracker cellMerger = context.getMergeTracker();
        cellMerger.removeMergeTarget(destParentCell);
    }
}
