package net.evsavo.report.data.logic;

/**
 * Row and column bounds of a range.
 *
 */
public class CellSpan {
    /**
     * The initial value for an out of bounds range value.
     */
    public static int UNSET = -1;

    /**
     * Index of top-most row in the range.
     */
    public int top;
    /**
     * Index of left-most column in the range.
     */
    public int left;
    /**
     * Index of bottom-most row in the range.
     */
    public int bottom;
    /**
     * Index of right-most column in the range.
     */
    public int right;

    /**
     * Default constructor; Allows all values for the range to be set.
     *
     * @param startRow Index of top-most row.
     * @param startCol Index of left-most column.
     * @param endRow Index of bottom-most row.
     * @param endCol Index of right-most column.
     */
    public CellSpan(int startRow, int startCol, int endRow, int endCol) {
        this.top = startRow;
        left = startCol;
        bottom = endRow;
        right = endCol;
    }

    /**
     * Returns true if the range occupies one cell only.
     *
     * @return True if the top equals the bottom and the left equals the right.
     */
    public boolean isSingleCell() {
        // Only a full match of top with bottom and left with right counts as a single cell.
        return top == bottom && left == right;
    }
}
