package net.evsavo.xmlreport.context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

/**
 * Tracks vertical cell merges while rows are copied into a destination table, keyed by the source
 * cell's reference id and scoped with a stack of maps.
 */
public class MergeTracker {
    /**
     * A list of scoped merge maps.
     */
    private final Deque<Map<Integer, ElementCell>> mergeStack = new ArrayDeque<>();

    /**
     * The id of the last cell that was merged.
     */
    private int lastMergeRefId;

    /**
     * A fallback map for when the mergeStack hasn't been primed with at least one scope.
     */
    private Map<Integer, ElementCell> fallbackMap;

    /**
     * Create a new scoped merge region based on the current active scope.
     * <p>
     * If the source cell is registered, the {@link #lastMergeRefId} is first removed from the current scope.
     *
     * @param srcCell  the source cell
     * @param dstCell  the destination cell
     * @param pushFlag <code>true</code> if a merged source cell should be registered in the new scope
     */
    public void pushCell(ElementCell srcCell, ElementCell dstCell, boolean pushFlag) {
        Map<Integer, ElementCell> map = new HashMap<>();
        Map<Integer, ElementCell> top = mergeStack.peek();
        if (top != null) {
            // The previous merge is dropped from the outer scope before copying so that only the
            // new scope carries it forward.
            if (pushFlag && srcCell.isMerged()) {
                top.remove(lastMergeRefId);
            }
            // The new scope starts as a copy of the current one, so lookups inside it still find
            // merges started outside it.
            map.putAll(top);
        }
        if (pushFlag && srcCell.isMerged()) {
            assert srcCell.isVertMergeStart();
            // A newly registered merge start always begins with a span of one row.
            dstCell.setVertMergeSpan(1);
            dstCell.setVertMerge(true);
            map.put(srcCell.getReferenceId(), dstCell);
        }
        mergeStack.push(map);
    }

    /**
     * Create a new merge scope.
     */
    public void pushScope() {
        mergeStack.push(new HashMap<>());
    }

    /**
     * Register the given merge cell in the current scope if need be.
     *
     * @param srcCell the source cell
     * @param dstCell the destination cell
     */
    public void registerCell(ElementCell srcCell, ElementCell dstCell) {
        // Throws a NullPointerException if no scope has been pushed and the cell is a merge start.
        Map<Integer, ElementCell> top = mergeStack.peek();
        // Cells that already continue a merge are left alone so a start is never registered twice.
        if (srcCell.isMerged() && !dstCell.hasVertMergeParent()) {
            assert srcCell.isVertMergeStart();

            dstCell.setVertMergeSpan(1);
            dstCell.setVertMerge(true);
            top.put(srcCell.getReferenceId(), dstCell);
        }
    }

    /**
     * Remove the current top-most merge scope.
     */
    public void popScope() {
        // Throws NoSuchElementException when no scope is open.
        mergeStack.pop();
    }

    /**
     * Pop and merge the current scope.
     */
    public void popMerge() {
        // Remove the current scope and carry the last merged cell over into the previous scope.
        Map<Integer, ElementCell> map = mergeStack.pop();
        // Only the most recent merge survives the pop, and only when the popped scope holds it. If
        // no scope remains underneath, the put fails with a NullPointerException.
        ElementCell cell = map.get(lastMergeRefId);
        if (cell != null) {
            mergeStack.peek().put(lastMergeRefId, cell);
        }
    }

    /**
     * Remembers the current top scope so that merges can still be resolved after the stack is
     * emptied.
     */
    public void captureFallback() {
        fallbackMap = mergeStack.peek();
    }

    /**
     * Called once for each copied cell of a vertical merge. The first cell records the parent, and
     * each later cell extends the parent's span by one.
     */
    public void mergeVertical(ElementCell srcCell, ElementCell cell, ElementTable destTable, int destRow, int destCellIndex, boolean isRowOrder) {
        // If there is no merge map, check to see if we have a fallback.
        Map<Integer, ElementCell> map = mergeStack.peek() == null ? fallbackMap : mergeStack.peek();
        if (map == null) {
            return;
        }

        // A vertical merge is going on.  There two paths to take here.  A) this is the first time in, so create the
        // merge record, or B) this is the second or higher time in, so make sure everything is as it ought to be.
        //
        // Options A is handled by the contains() check.  B requires additional work.  The first is that the parent
        // cell may have moved, so the merge tracker needs to know where to find it.  The second piece is that
        // the above cell needs to have vmerge= unset.
        if (cell.isVertMergeStart() && !map.containsKey(srcCell.getReferenceId())) {
            cell.setVertMergeSpan(1);
            map.put(srcCell.getReferenceId(), cell);
            lastMergeRefId = srcCell.getReferenceId();
        } else {
            // If we are processing by cells, we should only process cells that are part of the merged region.  However
            // if we are processing by columns, it's a different story.  We need to process everything that just
            // happens to land in this column to put it in the proper place.
            ElementCell vMergeParent = map.get(srcCell.getReferenceId());
            // True when the source cell is itself the merge start already recorded on an earlier
            // pass.
            boolean isSrcCellParent = vMergeParent != null;
            if (!isSrcCellParent) {
                vMergeParent = map.get(srcCell.getVertMergeParent().getReferenceId());
            }
            // If no scope knows the parent, the fallback is tried. If it fails too, vMergeParent
            // stays null and line 134 throws.
            if (vMergeParent == null && fallbackMap != null) {
                vMergeParent = fallbackMap.get(srcCell.getVertMergeParent().getReferenceId());
            }

            // In column order a repeated start cell is not counted again, so its span is not grown
            // twice.
            if (isRowOrder || !isSrcCellParent) {
                // Example: a parent with span 2 becomes span 3 and now continues. The new cell
                // takes span 0 and points to that parent.
                vMergeParent.setVertMergeSpan(vMergeParent.getVertMergeSpan() + 1);
                vMergeParent.setVertMerge(false);
                cell.setVertMergeParent(vMergeParent);
                cell.setVertMerge(true);
                cell.setVertMergeSpan(0);
            }

            // Correct the cell above the one we just created.  Normally it's marked as vMerged=start, but now it's only
            // vMerged=continue.
            if (destRow > 0) {
                // We have to match by column rather than index, because rows can have different cell counts.
                int destColumn = destTable.getRow(destRow).getCellOffset(destCellIndex);

                ElementRow rowAbove = destTable.getRow(destRow - 1);
                // If the row above has no cell at this column, the lookup result decides what
                // getCell does.
                int destCellIndexAbove = rowAbove.getCellIndexForColumn(destColumn);
                ElementCell cellAbove = rowAbove.getCell(destCellIndexAbove);
                cellAbove.setVertMerge(false);
            }
        }
    }
}
