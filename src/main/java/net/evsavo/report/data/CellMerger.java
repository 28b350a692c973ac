package net.evsavo.report.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.report.data.foreach.ForEachGroup;

/**
 * Keeps the vertical merges of one template table while its cells are copied into the output
 * table. Each output cell of a template merge joins the output copy of that merge's start, found
 * by the reference id of the template start cell.
 */
class CellMerger {

    /**
     * Open output merge starts, keyed by the reference id of their template merge start.
     */
    private final Map<Integer, ElementCell> mergeStarts = new HashMap<>();

    /**
     * Reference ids of the template merge starts carried on in the row being written.
     */
    private final Set<Integer> rowMerges = new HashSet<>();

    /**
     * Every output merge start.
     */
    private final List<ElementCell> startCells = new ArrayList<>();

    /**
     * Every output cell joined to an output merge start.
     */
    private final List<ElementCell> joinedCells = new ArrayList<>();

    /**
     * The output tables the merged cells were written to.
     */
    private final Set<ElementTable> destTables = new LinkedHashSet<>();

    /**
     * Start over with no merges.
     */
    void reset() {
        mergeStarts.clear();
        rowMerges.clear();
        startCells.clear();
        joinedCells.clear();
        destTables.clear();
    }

    /**
     * Merge an output cell as its template cell is merged: a merge start opens an output merge of
     * one row, and a continuation adds a row to the output merge its template start opened. A
     * continuation whose start was skipped or closed opens the output merge itself.
     *
     * @param srcCell the template cell
     * @param dstCell the output copy of the cell, about to be added to the current output row
     * @param group the for-each group that applies to the cell, or null
     * @param ctx the report context, whose body is in the output table
     */
    void processMerge(ElementCell srcCell, ElementCell dstCell, ForEachGroup group, DataProcessor ctx) {
        // Recorded before the merge checks, so commit links every table a copied cell went to,
        // merged or not.
        destTables.add(ctx.getBody().getCurrentTable());

        if (srcCell.isVertMergeStart()) {
            mapCell(srcCell, dstCell);
            return;
        }
        if (!srcCell.hasVertMergeParent()) {
            return;
        }

        // Looked up by the template start's id, the same key mapCell stores under.
        int startId = srcCell.getVertMergeParent().getReferenceId();
        ElementCell start = mergeStarts.get(startId);
        if (start == null) {
            // The copy still points at the template start; it becomes the start of its own merge.
            dstCell.resetVertMerge();
            // Later continuations of the same template start join this cell.
            mergeStarts.put(startId, dstCell);
            startCells.add(dstCell);
        } else {
            dstCell.setVertMergeParent(start);
            // A joined cell spans nothing itself, and its start counts the rows. A start at 1 with
            // two continuations joined ends at 3.
            dstCell.setVertMergeSpan(0);
            start.setVertMergeSpan(start.getVertMergeSpan() + 1);
            joinedCells.add(dstCell);
        }
        // Marks the merge as carried on in this row, so endRow keeps it open.
        rowMerges.add(startId);
    }

    /**
     * Map a template cell to the output cell that stands for it. For a template merge start the
     * output cell opens the merge, so the continuations copied after it join that cell.
     *
     * @param srcCell the template cell
     * @param dstCell the output cell
     */
    void mapCell(ElementCell srcCell, ElementCell dstCell) {
        if (!srcCell.isVertMergeStart()) {
            return;
        }

        // The span counts the rows joined so far; continuations add to it.
        dstCell.setVertMergeParent(null);
        dstCell.setVertMergeSpan(1);
        // Replaces any earlier output start for this template start, so later continuations join
        // this copy.
        mergeStarts.put(srcCell.getReferenceId(), dstCell);
        startCells.add(dstCell);
        rowMerges.add(srcCell.getReferenceId());
    }

    /**
     * A template merge start that was skipped has no output copy, so its continuations must not
     * join an earlier copy of it.
     *
     * @param srcCell the skipped template merge start
     */
    void skipMergeStart(ElementCell srcCell) {
        // The next continuation then finds no start and opens its own merge.
        mergeStarts.remove(srcCell.getReferenceId());
    }

    /**
     * End a kept output row. A merge that no cell of the row carried on is closed, so a later
     * continuation of it opens a new merge.
     *
     * @param rowIndex index of the output row that ends
     */
    void endRow(int rowIndex) {
        // Only the map entry goes; the output start keeps its span. With starts 5, 7 and 9 open
        // and a row carrying only 5 and 7, merge 9 is closed.
        mergeStarts.keySet().retainAll(rowMerges);
        // Cleared so the next row starts with no merges carried on.
        rowMerges.clear();
    }

    /**
     * Close the open merges, so cells copied from here on open new ones. A start that no
     * continuation joined is left a plain cell.
     */
    void mergeCells() {
        for (ElementCell start : mergeStarts.values()) {
            // A span under 2 means no continuation joined this start.
            if (start.getVertMergeSpan() < 2) {
                start.clearVertMerge();
            }
        }
        // startCells is kept, so mergeVertical still visits these starts.
        mergeStarts.clear();
        rowMerges.clear();
    }

    /**
     * Finish the vertical merges: every merge is closed, and an output start that spans fewer than
     * two rows is left a plain cell.
     */
    void mergeVertical() {
        mergeStarts.clear();
        rowMerges.clear();
        // Walks every output start, including those whose merge endRow or mergeCells already
        // closed.
        for (ElementCell start : startCells) {
            if (start.getVertMergeSpan() < 2) {
                start.clearVertMerge();
            }
        }
    }

    /**
     * Give every cell joined to a vertical merge the column span of its start, so the merged cells
     * cover the same columns in every row.
     */
    void mergeHorizontal() {
        for (ElementCell cell : joinedCells) {
            // A joined cell without a parent keeps its own column span.
            if (cell.hasVertMergeParent()) {
                cell.setColSpan(cell.getVertMergeParent().getColSpan());
            }
        }
    }

    /**
     * Write the merges into the output tables: each table links its merged cells, counting the
     * spans again and marking the last cell of each merge.
     */
    void commit() {
        for (ElementTable table : destTables) {
            table.linkMergedCells();
        }
        // Cleared only after linking, so the merger holds no output cells or tables for the next
        // use.
        reset();
    }
}
