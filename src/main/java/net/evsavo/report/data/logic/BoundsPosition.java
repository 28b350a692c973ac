/*
 * Compares a group's CellRange with one current row and column, computing eight boolean flags once
 * in the constructor so callers can read them as plain fields.
 */
package net.evsavo.report.data.logic;

import net.evsavo.report.data.foreach.CellRange;

/**
 * Position of a group's bounds relative to the current row and column.
 */
public class BoundsPosition {
    public boolean startsOnRow;
    public boolean startsAfterRow;
    public boolean endsOnRow;
    public boolean endsBeforeRow;
    public boolean spansRow;
    public boolean coversColumn;
    public boolean startsAfterColumn;
    public boolean endsBeforeColumn;

    public BoundsPosition(CellRange groupBounds, int currentRow, int currentCol) {
        this.startsOnRow = groupBounds.top == currentRow;
        this.endsOnRow = groupBounds.bottom == currentRow;
        this.endsBeforeRow = groupBounds.bottom < currentRow;
        // Only rows strictly between top and bottom count, so a one-row range at row 4 tested at
        // row 4 has startsOnRow and endsOnRow true but spansRow false.
        this.spansRow = groupBounds.top < currentRow && groupBounds.bottom > currentRow;
        this.coversColumn = groupBounds.left <= currentCol && groupBounds.right >= currentCol;
        this.startsAfterColumn = groupBounds.left > currentCol;
        // An unset right edge of -1 makes this true for any column of 0 or more.
        this.endsBeforeColumn = groupBounds.right < currentCol;
        this.startsAfterRow = groupBounds.top > currentRow;
    }
}
