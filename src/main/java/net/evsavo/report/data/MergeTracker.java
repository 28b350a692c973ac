/*
 * Tracks vertical cell merges while template table cells are copied into the output table. A stack
 * of levels maps each source cell's reference id to the destination cell acting as merge parent.
 * Later copies of that source cell are linked below the parent, which grows its span, and each
 * parent keeps a chain of its linked children. For-each groups record the source parents seen in
 * them, so a later iteration joins or restarts the existing merge instead of opening a second
 * parent. A level must be pushed before any merge call, since those calls read the top level
 * directly.
 */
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
import net.evsavo.report.data.foreach.ForeachGroup;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

public class MergeTracker {

    /**
     * Maps source cell ids to destination elems;
     * if src cell previously processed, linked destination is returned
     */
    private final Deque<Map<Integer, ElementCell>> mergeLevels; //Group order --> src => dst
    /**
     * The head of each chain is the most recently pushed child, the only one pushMergeChain leaves
     * with its vert-merge flag set.
     */
    private final Map<Integer, Deque<ElementCell>> mergeChains; //mergeParent --> merge chain
    private final Map<ForeachGroup, List<ElementCell>> groupMergeCells; //Uses to unlink cells at the end of a group
    /**
     * Row index to the source parent cells recorded for it, so removeRowCells can undo every merge
     * opened from one row.
     */
    private final Map<Integer, List<ElementCell>> rowMergeCells;

    MergeTracker() {
        mergeLevels = new LinkedList<>();
        mergeChains = new HashMap<>();
        groupMergeCells = new HashMap<>();
        rowMergeCells = new HashMap<>();
    }

    /**
     * The group's list is created even for a null cell, so a group can be registered without
     * adding a cell.
     */
    void addGroupCell(ForeachGroup group, ElementCell srcParentCell) {
        if (!groupMergeCells.containsKey(group))
            groupMergeCells.put(group, new ArrayList<>());
        if (srcParentCell == null)
            return;
        groupMergeCells.get(group).add(srcParentCell);
    }

    /**
     * Replaces any list already kept for the group, forgetting its recorded cells.
     */
    void startGroup(ForeachGroup forEachGroup) {
        groupMergeCells.put(forEachGroup, new ArrayList<>());
    }

    /**
     * For a null or unknown group a fresh list is returned and not stored, so adding to it records
     * nothing.
     */
    List<ElementCell> getGroupCells(ForeachGroup group) {
        if (group == null)
            return new ArrayList<>();
        if (!groupMergeCells.containsKey(group))
            return new ArrayList<>();
        return groupMergeCells.get(group);
    }

    void pushLevel() {
        mergeLevels.push(new HashMap<>());
    }

    /**
     * Drops the merge chain of the destination cell in the first entry the popped map yields, then
     * discards the level.
     */
    void popLevel() {
        Optional<Map.Entry<Integer, ElementCell>> parentCellOptional = mergeLevels.pop().entrySet().stream().findFirst();
        parentCellOptional.map(Map.Entry::getValue).ifPresent(parentCell -> {
            Deque chain = mergeChains.remove(parentCell.getReferenceId());
        });
    }

    void mergeCell(ElementCell src, ElementCell dst) {
        mergeCellInGroup(src, dst, null, null);
    }

    /**
     * A source cell already mapped in the current level makes its destination a child of that
     * parent; otherwise a merge start opens a new parent and, given a context, a merge child is
     * linked by its source parent.
     */
    void mergeCellInGroup(ElementCell src, ElementCell dst, ForeachGroup forEachGroup, ReportContext ctx) {
        ElementCell mergeParent = mergeLevels.peek().get(src.getReferenceId()); //GrpMap
        if (mergeParent != null) {  //Previously processed; this is a child cell
            linkMergeParent(dst, mergeParent);
            if (ctx != null && mergeLevels.peek().containsKey(src.getReferenceId()))
                ctx.setMergeCell(src);
            return;
        }
        if (src.isVertMergeStart()) { //Parent cell
            // A parent cell given without a group but holding a for-each tag is tied to the group
            // that tag starts. This lookup needs ctx, since it goes through ctx.peekGroup().
            if (forEachGroup == null && src.hasTagType(6)) {
                ForEachTag foreachTag = (ForEachTag) src.findTag(new int[]{BaseTag.FOREACH});
                forEachGroup = ctx.peekGroup().findGroupByStartTag(foreachTag);
            }
            mergeIntoGroup(src, dst, forEachGroup, ctx);
        } else if (src.hasVertMergeParent() && ctx != null)
            mergeAsChild(src, dst, forEachGroup, false, ctx);
    }

    /**
     * Makes destCell a new merge parent of span 1 in the current level; resetSingleMerges clears
     * it later if no child is ever linked.
     */
    private void markMerged(ElementCell srcCell, ElementCell destCell) {
        destCell.setVertMergeSpan(1);
        mergeLevels.peek().put(srcCell.getReferenceId(), destCell);
    }

    /**
     * A source parent already recorded for the group means a repeat iteration, which joins the
     * existing merge through mergeAsChild. Otherwise a new parent is opened and recorded for the
     * group.
     */
    private void mergeIntoGroup(ElementCell srcCell, ElementCell destCell, ForeachGroup forEachGroup, ReportContext context) {
        if (forEachGroup == null) {
            markMerged(srcCell, destCell);
            return;
        }
        List<ElementCell> groupMergeCells = getGroupCells(forEachGroup);
        for (ElementCell cell : groupMergeCells)
            if (cell == srcCell) {
                mergeAsChild(srcCell, destCell, forEachGroup, true, context);
                return;
            }
        markMerged(srcCell, destCell);
        // Example: a source cell on row 3 with span 4 ends on row 6. A group whose template ends
        // at row 5 does not record it, while one ending at row 6 or later does.
        boolean extendsPast = forEachGroup.getTemplateBounds().endRow < Math.max(0, srcCell.getRow().getIndex() + srcCell.getVertMergeSpan() - 1);
        if (!extendsPast) {
            addGroupCell(forEachGroup, srcCell);
        }
    }

    private void mergeAsChild(ElementCell srcCell, ElementCell destCell, ForeachGroup group, boolean srcIsParent, ReportContext ctx) {
        // The destination parent is searched across all levels, newest first, and then compared
        // with the merge of the cell directly above in the same column of the current output
        // table.
        ElementCell targetParentCell = srcIsParent ? srcCell : srcCell.getVertMergeParent();
        ElementCell mergeParent = findMergeCell(targetParentCell.getReferenceId()); //GrpMap
        ElementTable destTable = ctx.getBody().getCurrentTable();
        int columnIndex = destCell.getColumnIndex();
        int rowIndex = ctx.getBody().getCurrentRowNum();
        // On row 0 the current row is read in place of a row above; only the branch for an
        // unmapped parent checks rowIndex > 0.
        int rowAboveIndex = rowIndex > 0 ? rowIndex - 1 : 0;
        ElementRow rowAbove = destTable.getRow(rowAboveIndex);
        ElementCell cellAbove = rowAbove.getCellIndexForColumn(columnIndex) < rowAbove.getCellCount() ? rowAbove.getCellForColumn(columnIndex) : null;
        ElementCell cellAboveParent = null;
        if (cellAbove != null && cellAbove.isMerged())
            cellAboveParent = cellAbove.isVertMergeStart() ? cellAbove : cellAbove.getVertMergeParent();
        if (mergeParent == null) {
            // With no mapped parent, a merged cell above with the same column span is continued;
            // anything else restarts as a new parent.
            if (rowIndex > 0 && cellAbove != null && cellAbove.isMerged() && cellAbove.getColSpan() == destCell.getColSpan()) {
                ElementCell vertMergeParent = cellAbove.isVertMergeStart() ? cellAbove : cellAbove.getVertMergeParent();
                linkMergeParent(destCell, vertMergeParent);
            } else {
                destCell.clearVertMerge();
                destCell.setVertMergeSpan(1);
                // When srcIsParent is true, null is passed as the group, so mergeIntoGroup opens
                // the parent directly instead of finding srcCell in the group again and recursing
                // back here.
                mergeIntoGroup(srcCell, destCell, srcIsParent ? null : group, ctx);
            }
        } else if (cellAboveParent != mergeParent) {
            destCell.clearVertMerge();
            destCell.setVertMergeSpan(1);
            mergeIntoGroup(srcCell, destCell, srcIsParent ? null : group, ctx);
        } else
            linkMergeParent(destCell, mergeParent);
    }

    /**
     * Searches levels newest first for the source parent and does nothing unless it is found and
     * its destination already has a chain. The child goes to the chain's tail and raises the
     * parent's span, without the span-0 and flag changes that linkMergeParent makes.
     */
    void addMergedChild(ElementCell parentSrcCell, ElementCell dstCellToAdd) {
        Map<Integer, ElementCell> targetMergeGroup = null;
        for (Map<Integer, ElementCell> srcParentMap : mergeLevels) {
            HashMap<Integer, ElementCell> mergeGroup = (HashMap<Integer, ElementCell>) srcParentMap;
            if (!mergeGroup.isEmpty() && mergeGroup.containsKey(parentSrcCell.getReferenceId())) {
                targetMergeGroup = mergeGroup;
                break;
            }
        }
        if (targetMergeGroup == null)
            return;
        ElementCell destMergeParent = targetMergeGroup.get(parentSrcCell.getReferenceId()); //GrpMap
        if (mergeChains.containsKey(destMergeParent.getReferenceId())) {
            mergeChains.get(destMergeParent.getReferenceId()).add(dstCellToAdd); //MergeChain[k]
            dstCellToAdd.setVertMergeParent(destMergeParent);
            destMergeParent.setVertMergeSpan(destMergeParent.getVertMergeSpan() + 1);
        }
    }

    /**
     * Clear all of the outstanding merges.
     */
    void finishAll() {
        //1. For the accumulated mergeLevels, we wish to clean up all merges of size 1
        for (Map<Integer, ElementCell> mergeLevel : mergeLevels) {
            resetSingleMerges(mergeLevel);
        }
        //2. Remove all of the merge levels
        mergeLevels.clear();
        // Group and row records are kept; only levels and chains are cleared.
        mergeChains.clear();
    }

    /**
     * Removes the source cell from the first level that maps it, then drops the chain stored under
     * that cell's own reference id.
     */
    void removeMergeCell(ElementCell srcParentMergeCell) {
        for (Map<Integer, ElementCell> mergeMap : mergeLevels) {
            if (mergeMap.containsKey(srcParentMergeCell.getReferenceId())) {
                mergeMap.remove(srcParentMergeCell.getReferenceId());
                break;
            }
        }
        mergeChains.remove(srcParentMergeCell.getReferenceId());
    }

    public void removeMergeTarget(ElementCell destParentCell) {
        for (Map<Integer, ElementCell> mergeMap : mergeLevels) {
            // Keys are collected first, because removing from a HashMap while iterating its entry
            // set throws ConcurrentModificationException. Every level is scanned, not only the
            // first match.
            List<Integer> keysToRemove = new ArrayList<>();
            for (Map.Entry<Integer, ElementCell> e : mergeMap.entrySet()) {
                if (e.getValue() == destParentCell)
                    keysToRemove.add(e.getKey());
            }
            for (Integer key : keysToRemove) {
                mergeMap.remove(key);
            }
        }
        mergeChains.remove(destParentCell.getReferenceId());
    }

    void addRowCell(ElementCell cell, int rowIndex) {
        if (rowMergeCells.containsKey(rowIndex))
            rowMergeCells.get(rowIndex).add(cell);
        else {
            List<ElementCell> cells = new ArrayList<>();
            cells.add(cell);
            rowMergeCells.put(rowIndex, cells);
        }
    }

    /**
     * Undoes each merge recorded for the row through removeMergeCell, then forgets the row.
     */
    void removeRowCells(int rowIndex) {
        if (!rowMergeCells.containsKey(rowIndex))
            return;
        List<ElementCell> cellsToRemove = rowMergeCells.get(rowIndex);
        for (ElementCell cell : cellsToRemove) {
            removeMergeCell(cell);
        }
        rowMergeCells.remove(rowIndex);
    }

    /**
     * Remove all standalone merged cells and turn them into unmerged cells
     */
    private void resetSingleMerges(Map<Integer, ElementCell> mergeLevel) {
        // A span of 1 means no child was linked after markMerged, so the cell is turned back into
        // a plain cell.
        for (ElementCell cell : mergeLevel.values()) {
            if (cell.getVertMergeSpan() == 1)
                cell.clearVertMerge();
        }
    }

    void resetCurrentLevel() {
        resetSingleMerges(mergeLevels.peek());
    }

    /**
     * Levels are scanned newest first, since push adds at the deque's front, so an inner level's
     * mapping wins.
     */
    private ElementCell findMergeCell(int referenceId) {
        for (Map<Integer, ElementCell> mergeMap : mergeLevels)
            if (mergeMap.containsKey(referenceId))
                return mergeMap.get(referenceId);
        return null;
    }

    /**
     * Makes dstCell a child of dstParent and appends to the merge chain
     */
    private void linkMergeParent(ElementCell dstCell, ElementCell dstParent) {
        dstCell.setVertMergeParent(dstParent);
        dstCell.setVertMergeSpan(0);
        // Example: a parent opened by markMerged at span 1 reaches span 3 after two children are
        // linked, each child holding span 0.
        dstParent.setVertMergeSpan(dstParent.getVertMergeSpan() + 1);
        pushMergeChain(dstCell, dstParent.getReferenceId());
    }

    /**
     * Sets the child's vert-merge flag and puts it at the front of the parent's chain, creating
     * the chain on first use.
     */
    private void pushMergeChain(ElementCell dstCell, int parentRef) {
        dstCell.setVertMerge(true);
        if (mergeChains.containsKey(parentRef)) {
            //We only care about the last cell in the merge set; mark the previously-topmost cell to be unchained
            ElementCell last = mergeChains.get(parentRef).peek();
            last.setVertMerge(false);
            //Push as the new last cell
            mergeChains.get(parentRef).push(dstCell);
        } else {
            LinkedList<ElementCell> mergeList = new LinkedList<>();
            mergeList.push(dstCell);
            mergeChains.put(parentRef, mergeList);
        }
    }
}
