package net.evsavo.report.data;

import java.util.List;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.report.data.foreach.ForEachGroup;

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
    void mergeCells(ElementCell srcCell, ElementCell dstCell, ForEachGroup forEachGroup) {

        CellMerger cellMerger = context.getCellMerger(srcCell.getParentRow().getParentTable());
        // An unset group has no range, so the group range is not updated for it.
        if (!forEachGroup.isUnset()) {
            cellMerger.updateGroupRange(forEachGroup, srcCell.isMergeStart() ? srcCell : null);
        }
        cellMerger.reset();

        boolean isMergeStart = srcCell.isMergeStart();
        // Merge starts are not added as merged cells; only continuations are registered against
        // their destination cell.
        if (!isMergeStart) {
            cellMerger.addMergedCell(srcCell, dstCell);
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
    void mergeGroupRows(final ForEachGroup completedGroup, final int destRowIndex) {

        if (completedGroup.isUnset()) {
            return;
        }
        ElementTable table = (ElementTable) completedGroup.getStartTag().getParentOfType(15);
        CellMerger cellMerger = context.getCellMerger(table);
        List<ForEachGroup> groups = completedGroup.getAllDescendants();
        // The completed group is added after its descendants, so its own merges are handled last.
        groups.add(completedGroup);

        for (ForEachGroup group : groups) {
            List<ElementCell> cells = cellMerger.getMergeCells(group);

            boolean isVertMergeAcrossIterations = group.getStartTag().isRowOrder()
                    && group.getStartTag().getAttribute("vertical-merge-across-iterations").equals("true");

            for (ElementCell cell : cells) {

                int startRow = cell.getParentRow().getRowIndex();
                int endRow = startRow + cell.getMergeRowCount() - 1;
                boolean extendsWholeGroup = (startRow == group.getBaseRange().startRow) &&
                        (endRow == group.getBaseRange().endRow);

                // If this cell spans the whole group, and we are merging across iterations,
                // only close the group when it has no child groups.
                if (extendsWholeGroup && isVertMergeAcrossIterations) {
                    if (group.getChildGroups().isEmpty()) {
                        cellMerger.closeGroup(group);
                    }
                    continue;
                }

                if (extendsWholeGroup) {
                    // A merge spanning the whole group is closed at the newly written output row,
                    // so it covers every row of the iteration.
                    cellMerger.closeMergeAt(cell, destRowIndex);
                } else {
                    cellMerger.closeMerge(cell);
                }

                cellMerger.closeGroup(group);
            }

        }
    }

    public void mergeParentCell(ElementCell destParentCell, ElementTable srcTable) {
        CellMerger cellMerger = context.getCellMerger(srcTable);
        cellMerger.addParentCell(destParentCell);
    }
}
