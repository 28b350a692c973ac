/*
 * Bundles a table cell with its body, grid row and column, a span value and visited/skipped flags
 * used while navigating cells.
 */
package net.evsavo.xmlreport.xsnv.cellgrid;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.table.ElementCell;

/**
 *      All the needed information for navigating cells.
 */

public class CellTarget {
    public ElementCell cell;
    public ListBody body;
    public int row, column;
    public int span;
    public boolean visited;
    public boolean skipped;

    public CellTarget(ElementCell cell, ListBody body, int r, int c) {
        this.cell = cell;
        this.body = body;
        this.row = r;
        this.column = c;
        // Span takes the cell's column index when a cell exists; with a null cell it falls back to
        // the given column.
        if(cell != null)
            this.span = cell.getColumnIndex();
        else
            this.span = column;
        this.visited = false;
    }
}
