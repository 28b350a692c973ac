package net.evsavo.xmlreport.xsnv;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.xmlreport.context.MergeTracker;

/**
 * Keeps the vertical merges of the cells a table forEach copies into the destination table. This
 * is {@link MergeTracker} under the names the template processor calls: one merge scope per copied
 * record, keyed by the source cell.
 */
public class CellCopier extends MergeTracker {

    /**
     * Starts a new, empty merge scope (column order, before the columns left of the forEach are
     * copied).
     */
    public void reset() {
        pushScope();
    }

    /**
     * Registers a merge started by a cell left of the forEach in the current scope.
     */
    public void copyColumn(ElementCell srcCell, ElementCell dstCell) {
        registerCell(srcCell, dstCell);
    }

    /**
     * Opens the scope of one record; on the first pass a merge started by the source cell is
     * registered in it.
     */
    public void copyCell(ElementCell srcCell, ElementCell dstCell, boolean firstPass) {
        pushCell(srcCell, dstCell, firstPass);
    }

    /**
     * Keeps the current scope so merges can still be resolved once the scopes are popped.
     */
    public void setDetailStyle() {
        captureFallback();
    }

    /**
     * Ends a record's scope, carrying its last merge over into the scope below.
     */
    public void finishCopy() {
        popMerge();
    }

    /**
     * Drops the current scope.
     */
    public void popCopy() {
        popScope();
    }

    /**
     * Sets the vertical merge of a copied cell against the merge started by its source cell.
     */
    public void copyCell(ElementCell srcCell, ElementCell cell, ElementTable destTable, int destRow, int destCellIndex, boolean isRowOrder) {
        mergeVertical(srcCell, cell, destTable, destRow, destCellIndex, isRowOrder);
    }
}
