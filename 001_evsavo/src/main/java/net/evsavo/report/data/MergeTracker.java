package net.evsavo.report.data;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.tags.ForEachTag;

/**
 * Handles groups with vertical merges.  Tracks a set of state variables needed
 * to correctly process vertical and row merges.
 */
class MergeTracker {
    /**
     * Tracks cells that should be merged in the current scope.
     */
    private final Deque<Map<Integer, ElementCell>> mergeStack = new LinkedList<Map<Integer, ElementCell>>();

    /**
     * Tracks the order of cells that should be merged in the current scope.
     */
    private final Map<Integer, Deque<ElementCell>> mergeChains = new HashMap<Integer, Deque<ElementCell>>();

    /**
     * Tracks which parent cells were skipped in this scope.
     */
    private final Map<ElementCell, ElementCell> skippedParents = new HashMap<ElementCell, ElementCell>();

    /**
     * Tracks which item groups have cells in this block.
     */
    private final Map<ForEachGroup, List<ElementCell>> forEachGroupCells = new HashMap<ForEachGroup, List<ElementCell>>();

    /**
     * Tracks the row merges within a foreach block.
     */
    private final Map<Integer, List<ElementCell>> rowMergeCells = new HashMap<Integer, List<ElementCell>>();

    /**
     * Tracks the cells involved in a foreach group.
     * 
     * @param group Group the cell is in.
     * @param srcParentCell Cell to track.
     */
    void addGroupCell(ForEachGroup group, ElementCell srcParentCell) {
        // The empty list is created before the null check, so even a call with a null cell
        // registers the group and later lookups get the stored list.
        if (!forEachGroupCells.containsKey(group))
            forEachGroupCells.put(group, new ArrayList<ElementCell>());

        // A null cell only registers the group; nothing is added to its list.
        if (srcParentCell == null)
            return;

        forEachGroupCells.get(group).add(srcParentCell);
    }

    void initGroup(ForEachGroup forEachGroup) {
        // Replaces any existing list, so cells recorded earlier for this group are discarded.
        forEachGroupCells.put(forEachGroup, new ArrayList<ElementCell>());
    }

    List<ElementCell> getGroupCells(ForEachGroup group) {
        // For a null or unknown group a fresh list is returned; adding to it registers nothing.
        // For a known group the stored list itself is returned, so changes by the caller affect
        // tracking.
        if (group == null)
            return new ArrayList<ElementCell>();

        if (!forEachGroupCells.containsKey(group)) {
            return new ArrayList<ElementCell>();
        }

        return forEachGroupCells.get(group);
    }

    void pushMergeLevel() {
        // Each level maps a source cell reference id to the destination cell acting as merge
        // parent for it.
        mergeStack.push(new HashMap<Integer, ElementCell>());
    }

    void popMergeLevel() {
        // Popping an empty stack throws NoSuchElementException. Only the entry the stream yields
        // first, in HashMap iteration order, has its chain removed; chains for the level's other
        // entries stay in mergeChains until finish.
        Optional<Map.Entry<Integer, ElementCell>> firstEntry = mergeStack.pop().entrySet().stream()
                .findFirst();
        Optional<ElementCell> parentCellOptional = firstEntry.map(x -> x.getValue());
        parentCellOptional.ifPresent(cell -> {
            // mergeChains is keyed by the destination parent's reference id, which is why the
            // destination cell's id is used here.
            Deque<ElementCell> mergeChain = mergeChains.remove(cell.getReferenceId());
        });
    }

    /**
     * Evaluates a cell to determine the proper merge behavior.
     * 
     * @param src Source cell to check.
     * @param dst Corresponding destination cell.
     */
    void processCell(ElementCell src, ElementCell dst) {
        // Runs with no group and no context.
        processCellInGroup(src, dst, null, null);
    }

    /**
     * Evaluates a cell to determine the proper merge behavior.
     * 
     * @param src Source cell to check.
     * @param dst Corresponding destination cell.
     */
    void processCellInGroup(ElementCell src, ElementCell dst, ForEachGroup forEachGroup, ReportContext ctx) {
        // Only merge members reach this branch; merge parents are handled further down.
        if (src.isMerged() && !src.isMergeParent()) {
            // if: first cell of a vertical merge.  Moves cell if it no longer belongs to another cell.
            // else: second or additional cell of a vertical merge. makes sure the merge functions
            // even if the first cell of the merge has moved, updates the merge and the cell.
            if (hasSkippedParent(src)) {
                // Do not move cell if it's vertical merge parent was not skipped and one was not assigned previously.
                // Only reassign if first cell in a vertical merge with its parent out of position.
                if (!hasReplacement(src)) {
                    // The first member seen for a skipped parent becomes its replacement; later
                    // members of that parent take the branch below and link to it.
                    reassignVerticalMerge(src, dst);
                } else {
                    applyReplacementParent(src, dst);
                }
            }
        }

        // Check for needed merge based on source structure.
        ElementCell mergeParent = mergeStack.peek().get(src.getReferenceId());

        // A non-null value means this source id was recorded in the innermost level by
        // recordMerge. The peek above needs pushMergeLevel to have been called, or it yields null.
        if (mergeParent != null) {
            // Adjust merges around foreach groups. With no context the row above is not checked.
            if (ctx == null || isAboveCellMerged(dst, ctx)) {
                // Joins the destination cell to the merge that already extends down from the row
                // above.
                mergeInto(dst, mergeParent);

                // Manage moved merge cell.  Pointer to cell changed.  Cell may have already been added
                // after processor step.
                if (ctx != null && mergeStack.peek().containsKey(src.getReferenceId())) {
                    ctx.setCell(src);
                }
                // Returning here skips the parent and vertical handling below, so the cell stays a
                // plain member.
                return;
            } else {
                // Remove cell from merge if there is no base to merge with.
                mergeStack.peek().remove(src.getReferenceId());
            }
        }

        // If the merge was not recorded or was dropped above, a parent cell starts or continues
        // tracking here.
        if (src.isMergeParent()) {
            // If there is no current group (outside foreach), see if the merge is in a group.
            if (forEachGroup == null && src.hasTag(6)) {
                ForEachTag foreachTag = (ForEachTag) src.findTag(new int[]{6});
                // The group is looked up through the context, so ctx must be non-null when the
                // cell carries this tag outside a group.
                forEachGroup = ctx.getGroupState().findGroupByStartTag(foreachTag);
            }
            processForEachCell(src, dst, forEachGroup, ctx);
        } else if (src.isVerticalMerge() && ctx != null) {
            // Handle vertical merging; it reads the destination table from the context.
            processVerticalMerge(src, dst, forEachGroup, false, ctx);
        }
    }

    /**
     * Determines if the cell in the row above this is also merged.
     * 
     * @param destCell Cell to check.
     * @param ctx Current report state.
     * @return Is the cell on the last row merged.
     */
    private boolean isAboveCellMerged(ElementCell destCell, ReportContext ctx) {
        // First row of group.  Uses groups top row cursor to name the row.
        int rowIndex = ctx.getGroupState().getDestCursor().getSpan();
        // The span of the group's destination cursor is used as the row index. A value of 0 means
        // the group starts at the first row, so there is no row above.
        if (rowIndex == 0)
            return false;

        // Reads the row directly above in the table currently being written.
        ElementRow aboveRow = ctx.getBody().getCurrentTable().getRow(rowIndex - 1);

        // Strange case of merged cells on groups that are not in tables.
        if (aboveRow.getCellCount() <= destCell.getColumnIndex())
            return false;

        // Existence of merged flag is adequate, as foreach-inserted cells do not have
        // vertical merges.
        ElementCell aboveCell = aboveRow.getCell(destCell.getColumnIndex());
        if (aboveCell.isMerged())
            return true;

        return false;
    }

    /**
     * Records the existence of a horizontal merge.
     * 
     * @param srcCell Cell being processed.
     * @param destCell Cell being copied to.
     */
    private void recordMerge(ElementCell srcCell, ElementCell destCell) {
        // Start the merge count at one.
        destCell.setMergeCount(1);

        // Add the referenced merge cell.
        mergeStack.peek().put(srcCell.getReferenceId(), destCell);
    }

    /**
     * Tracks or merges the given horizontal merge cell according to its group merge status.
     * 
     * @param srcCell Cell to process.
     * @param destCell Cell being acted upon.
     * @param forEachGroup Group the cell is being processed in.
     */
    private void processForEachCell(ElementCell srcCell, ElementCell destCell,
            ForEachGroup forEachGroup, ReportContext context) {
        // outside of any foreach groups.
        if (forEachGroup == null) {
            // Outside any group, every parent cell is recorded as a new merge.
            recordMerge(srcCell, destCell);
            return;
        }

        List<ElementCell> groupMergeCells = getGroupCells(forEachGroup);

        // Group contains the cell. (It's a row merge).
        for (ElementCell cell : groupMergeCells) {
            // Identity comparison: only the same source cell object counts as already being in the
            // group.
            if (cell == srcCell) {
                // A repeat of a parent already seen in this group is a row merge. It is merged
                // like a vertical merge, with the source treated as the parent.
                processVerticalMerge(srcCell, destCell, forEachGroup, true, context);
                return;
            }
        }

        // First instance of horizontal merge in group.  Add as cell to watch.
        recordMerge(srcCell, destCell);

        // If the merge does not extend past the group's end, add it to the group.
        boolean extendsPast = forEachGroup.getBaseRange().bottom < Math.max(
                0,
                srcCell.getRow().getRowIndex() + srcCell.getMergeCount() - 1);
        // The right side is the last row the merge covers. For example, row index 3 with merge
        // count 2 gives 4. The max keeps it at 0 or above.
        if (!extendsPast) {
            addGroupCell(forEachGroup, srcCell);
        }
    }

    /**
     * Manages vertical/complete cell merges within a group.  Where appropriate, merges the cell instead of inserting it.
     * 
     * @param srcCell Manages the given vertical/complete merged cell according to its group merge status.
     * @param destCell Cell being processed.
     * @param group Group the merge cell is processed in.
     * @param srcIsParent When called from row merge handling where the parent cell is the source.
     */
    private void processVerticalMerge(ElementCell srcCell, ElementCell destCell, ForEachGroup group,
            boolean srcIsParent, ReportContext ctx) {
        // Get the parent reference to use instead of the source.
        // Child vertical and complete merges have the parent as the parentCell.
        ElementCell targetParentCell = srcIsParent ? srcCell : srcCell.getMergeParent();
        // The search runs from the innermost level outward, so a parent recorded at an inner level
        // takes precedence.
        ElementCell mergeParent = findMergeParent(targetParentCell.getReferenceId());

        ElementTable destTable = ctx.getBody().getCurrentTable();
        int columnIndex = destCell.getColumnIndex();
        int rowIndex = ctx.getBody().getCurrentRowIndex();
        // On row 0 the index stays 0, so rowAbove is row 0 itself. The expand branch below checks
        // rowIndex > 0 separately.
        int rowAboveIndex = rowIndex > 0 ? rowIndex - 1 : 0;
        ElementRow rowAbove = destTable.getRow(rowAboveIndex);

        ElementCell cellAbove = (rowAbove.getCellCount() > columnIndex) ? rowAbove.getCell(columnIndex) : null;

        // Get the parent above.  If it exists and isn't the start of a v/c merge, ignore it.
        ElementCell cellAboveParent = null;

        if (cellAbove != null && cellAbove.isMerged()) {
            // Normalized to the parent so it can be compared with the tracked merge parent by
            // identity.
            cellAboveParent = cellAbove.isMergeParent() ? cellAbove : cellAbove.getMergeParent();
        }

        if (mergeParent == null) {
            // Expand the cell backward to match up vertically for foreach groups mainly.
            if (rowIndex > 0 && cellAbove != null && cellAbove.isMerged()
                    && cellAbove.getColumnSpan() == destCell.getColumnSpan()) {

                // Joins the merge above only when column spans are equal, so merged blocks stay
                // rectangular.
                ElementCell vertMergeParent = cellAbove.isMergeParent() ? cellAbove : cellAbove.getMergeParent();
                mergeInto(destCell, vertMergeParent);
            } else {
                // The parent cell should no longer be a merge point as no merge has expanded backward to it.
                destCell.clearMerge();
                // Resets the cell to a single-cell merge, then lets processForEachCell decide
                // whether to record it as a new parent.
                destCell.setMergeCount(1);
                processForEachCell(srcCell, destCell, srcIsParent ? null : group, ctx);
            }
        } else if (cellAboveParent != mergeParent) {
            // There is not a perfect match for the vertical merge.  Treat it like a new vertical merge.
            destCell.clearMerge();
            destCell.setMergeCount(1);
            processForEachCell(srcCell, destCell, srcIsParent ? null : group, ctx);
        } else {
            // The merge above belongs to the same parent, so the cell extends it.
            mergeInto(destCell, mergeParent);
        }
    }

    /**
     * Adds a cell as a merge chain member to redirect chains pointing to a previously removed cell.
     * 
     * @param parentSrcCell Cell that needs to be redirected.
     * @param dstCellToAdd New cell to add to the chain.
     */
    void addToMergeParent(ElementCell parentSrcCell, ElementCell dstCellToAdd) {
        // Go through each level until parentSrcCell is found.
        Map<Integer, ElementCell> targetMergeGroup = null;

        // Levels are visited from innermost to outermost; the first level holding the id wins.
        for (Map<Integer, ElementCell> srcParentMap : mergeStack) {
            // The cast holds because pushMergeLevel is the only place levels are added, and it
            // always adds a HashMap.
            HashMap<Integer, ElementCell> mergeGroup = (HashMap<Integer, ElementCell>) srcParentMap;
            if (mergeGroup.isEmpty())
                continue;

            if (mergeGroup.containsKey(parentSrcCell.getReferenceId())) {
                targetMergeGroup = mergeGroup;
                break;
            }
        }

        if (targetMergeGroup == null)
            return;

        ElementCell destMergeParent = targetMergeGroup.get(parentSrcCell.getReferenceId());
        // Nothing changes unless a chain already exists for that parent. add appends at the tail,
        // whereas pushMergeChain pushes at the head that peek reads as the chain end. No mergeEnd
        // flags are touched here.
        if (mergeChains.containsKey(destMergeParent.getReferenceId())) {
            mergeChains.get(destMergeParent.getReferenceId()).add(dstCellToAdd);
            dstCellToAdd.setMergeParent(destMergeParent);
            destMergeParent.setMergeCount(destMergeParent.getMergeCount() + 1);
        }
    }

    /**
     * Normalizes all merge levels to remove single-level merges.
     */
    void finish() {
        // All levels are normalized before clearing. forEachGroupCells and rowMergeCells are not
        // cleared here and survive finish.
        for (Map<Integer, ElementCell> mergeLevel : mergeStack) {
            normalizeMergeLevel(mergeLevel);
        }

        mergeStack.clear();
        skippedParents.clear();
        mergeChains.clear();
    }

    /**
     * Removes a single-cell merge.
     * 
     * @param srcParentMergeCell Source cell whose merge will be removed.
     */
    void removeMergeCell(ElementCell srcParentMergeCell) {
        for (Map<Integer, ElementCell> mergeMap : mergeStack) {
            // Removes the entry only from the innermost level that holds it.
            if (mergeMap.containsKey(srcParentMergeCell.getReferenceId())) {
                mergeMap.remove(srcParentMergeCell.getReferenceId());
                break;
            }
        }

        mergeChains.remove(srcParentMergeCell.getReferenceId());
    }

    /**
     * Removes all merges that have a parent cell.
     * 
     * @param destParentCell Previously tracked parent of a merge set.
     */
    void removeMergeParent(ElementCell destParentCell) {
        // Remove any map entries with destParentCell as the cell value.
        for (Map<Integer, ElementCell> mergeMap : mergeStack) {
            // Keys are collected first because removing from a HashMap while iterating its entry
            // set throws ConcurrentModificationException.
            List<Integer> keysToRemove = new ArrayList<Integer>();
            for (Map.Entry<Integer, ElementCell> e1 : mergeMap.entrySet()) {
                // Identity comparison: only entries that point at this exact cell object are
                // removed.
                if (e1.getValue() == destParentCell) {
                    keysToRemove.add(e1.getKey());
                }
            }

            for (Integer key : keysToRemove)
                mergeMap.remove(key);
        }

        mergeChains.remove(destParentCell.getReferenceId());
    }

    /**
     * Adds a row merge cell for removal from the merge list after row output.
     * 
     * @param cell Cell to add.
     * @param rowIndex Index of the row to associate with this cell.
     */
    void addRowMergeCell(ElementCell cell, int rowIndex) {
        // Cells are grouped by row so removeRowMergeCells can drop a whole row's entries at once.
        if (rowMergeCells.containsKey(rowIndex)) {
            rowMergeCells.get(rowIndex).add(cell);
        } else {
            List<ElementCell> cells = new ArrayList<ElementCell>();
            cells.add(cell);
            rowMergeCells.put(rowIndex, cells);
        }
    }

    /**
     * Allows single-cell row merge definitions to be removed after each foreach row is processed.
     * 
     * @param rowIndex Index of the row to remove cell merges from.
     */
    void removeRowMergeCells(int rowIndex) {
        if (!rowMergeCells.containsKey(rowIndex))
            return;

        List<ElementCell> cellsToRemove = rowMergeCells.get(rowIndex);
        for (ElementCell cell : cellsToRemove) {
            removeMergeCell(cell);
        }

        rowMergeCells.remove(rowIndex);
    }

    /**
     * Remove all single cell merges from a tracking map.
     * 
     * @param mergeLevel The merge level to normalize.
     */
    private void normalizeMergeLevel(Map<Integer, ElementCell> mergeLevel) {
        for (ElementCell cell : mergeLevel.values()) {
            // A count of 1 means no other cell was merged in: recordMerge starts at 1 and each
            // mergeInto adds 1.
            if (cell.getMergeCount() == 1) {
                cell.clearMerge();
            }
        }
    }

    /**
     * Removes all single-cell merges at the current skip level.
     */
    void normalizeCurrentLevel() {
        // Needs at least one pushed level; on an empty stack peek gives null and normalizing
        // fails.
        normalizeMergeLevel(mergeStack.peek());
    }

    /**
     * Looks up the destination merge parent recorded for a source cell reference.
     * 
     * @param referenceId Source cell reference.
     * @return Destination merge parent, or null if none is tracked.
     */
    private ElementCell findMergeParent(int referenceId) {
        // Returns null when no level tracks the id.
        for (Map<Integer, ElementCell> mergeMap : mergeStack) {
            if (mergeMap.containsKey(referenceId)) {
                return mergeMap.get(referenceId);
            }
        }

        return null;
    }

    /**
     * Merges a destination cell to a destination parent cell.
     * 
     * @param dstCell Cell to merge.
     * @param dstParent Target of the merge.
     */
    private void mergeInto(ElementCell dstCell, ElementCell dstParent) {
        dstCell.setMergeParent(dstParent);
        // Members carry count 0. The parent counts itself plus its members, so a parent with two
        // members ends at 3.
        dstCell.setMergeCount(0);
        dstParent.setMergeCount(dstParent.getMergeCount() + 1);
        pushMergeChain(dstCell, dstParent.getReferenceId());
    }

    /**
     * Appends a member cell to a destination cell's merge.
     * 
     * @param dstCell Cell to append; becomes the end of the chain.
     * @param parentRef Reference id of the merge parent owning the chain.
     */
    private void pushMergeChain(ElementCell dstCell, int parentRef) {
        // The newest member is always the chain end; the previous end, at the head, loses the
        // flag.
        dstCell.setMergeEnd(true);
        if (mergeChains.containsKey(parentRef)) {
            ElementCell last = mergeChains.get(parentRef).peek();
            last.setMergeEnd(false);
            mergeChains.get(parentRef).push(dstCell);
        } else {
            LinkedList<ElementCell> mergeList = new LinkedList<ElementCell>();
            mergeList.push(dstCell);
            mergeChains.put(parentRef, mergeList);
        }
    }

    /**
     * Removes the current whole level of merges.
     */
    public void removeCurrentLevel() {
        // On an empty stack peek gives null, and removing null from a LinkedList with no null
        // elements changes nothing.
        mergeStack.remove(mergeStack.peek());
    }

    /**
     * Designates a vertical merge parent as not needed and not added to the cell.
     * 
     * @param srcCell Parent cell of the vertical merge actually being processed.
     */
    public void markSkipped(ElementCell srcCell) {
        // A null value means skipped with no replacement yet. hasSkippedParent uses containsKey
        // and hasReplacement uses get to tell these two states apart.
        skippedParents.put(srcCell, null);
    }

    /**
     * Determines if the current source vertical merge cell's parent was previously skipped.
     * 
     * @param srcCell Cell being proccessed.
     * @return Was the parent skipped in the current scope.
     */
    public boolean hasSkippedParent(ElementCell srcCell) {
        // HashMap accepts a null key, so a cell with no merge parent yields false unless null
        // itself was marked.
        return skippedParents.containsKey(srcCell.getMergeParent());
    }

    /**
     * Determines if an equivalent destination vertical merge source cell has been added.
     * 
     * @param srcCell Cell being processed.
     * @return Has a replacement cell been designated for the skipped parent.
     */
    public boolean hasReplacement(ElementCell srcCell) {
        return skippedParents.get(srcCell.getMergeParent()) != null;
    }

    /**
     * Creates a vertical merge between the current and last cell, substituting
     * the last cell as the parent.
     * 
     * @param srcCell Cell being processed.
     * @param dstCell Cell corresponding to the source cell.
     */
    public void reassignVerticalMerge(ElementCell srcCell, ElementCell dstCell) {
        ElementCell skippedParent = srcCell.getMergeParent();
        srcCell.setMergeParent(null);
        // The source stops being a member and takes over the skipped parent's count, so the copied
        // merge keeps the same size.
        srcCell.setMergeCount(skippedParent.getMergeCount());
        dstCell.copyMergeFrom(srcCell, false, true);

        // Records the destination cell as the replacement for the skipped parent.
        skippedParents.put(skippedParent, dstCell);
    }

    /**
     * Assigns a vertical merge parent to the source cell linking it to the corresponding
     * group destination cell.
     * 
     * @param srcCell Cell being processed.
     * @param dstCell Cell corresponding to the source cell.
     */
    public void applyReplacementParent(ElementCell srcCell, ElementCell dstCell) {
        ElementCell newParent = skippedParents.get(srcCell.getMergeParent());
        // Reached only when a skipped parent has no replacement yet, that is, before
        // reassignVerticalMerge has run for it.
        if (newParent == null)
            throw new IllegalStateException("No replacement vert merge parent assigned");

        // Points the source at the replacement destination cell before its merge settings are
        // copied to dst.
        srcCell.setMergeParent(newParent);
        dstCell.copyMergeFrom(srcCell, false, true);
    }
}
