package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;

/**
 * Detailed information about the borders for a cell in a worksheet.
 */
public class CellBorders implements Serializable {
    private Border left;
    private Border top;
    private Border right;
    private Border bottom;
    private Border diagonal;

    /**
     * Creates a worksheet border with all the borders white/no style.
     */
    public CellBorders() {
        // Every side starts as a distinct Border with zero width, zero style and a white color
        // rather than null, so the getters return non-null after this constructor.
        left = new Border(0, 0, ColorProperty.whiteColor);
        top = new Border(0, 0, ColorProperty.whiteColor);
        right = new Border(0, 0, ColorProperty.whiteColor);
        bottom = new Border(0, 0, ColorProperty.whiteColor);
        diagonal = new Border(0, 0, ColorProperty.whiteColor);
    }

    /**
     * Creates a worksheet border with the specified values.
     *
     * @param left     left border.
     * @param top      top border.
     * @param right    right border.
     * @param bottom   bottom border.
     * @param diagonal diagonal border.
     */
    public CellBorders(Border left, Border top, Border right, Border bottom, Border diagonal) {
        // The constructor stores the borders as given, so any of them may be null. equals and
        // hashCode treat null sides as equal to each other.
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.diagonal = diagonal;
    }

    /**
     * Creates a copy of a cell border.
     *
     * @param src cell border to copy.
     */
    public CellBorders(CellBorders src) {
        // This is a shallow copy that shares the Border objects. That is fine as long as Border
        // values are not changed after they are shared.
        this.left = src.left;
        this.top = src.top;
        this.right = src.right;
        this.bottom = src.bottom;
        this.diagonal = src.diagonal;
    }

    /**
     * Creates a copy of this border but with any (non-null) changed passed in values.
     *
     * @param left     new value for left border (or null if no change).
     * @param top      new value for top border (or null if no change).
     * @param right    new value for right border (or null if no change).
     * @param bottom   new value for bottom border (or null if no change).
     * @param diagonal new value for diagonal border (or null if no change).
     * @return new border.
     */
    public CellBorders withBorders(Border left, Border top, Border right, Border bottom, Border diagonal) {
        // This works on a copy, so the original is never changed. A null argument keeps the
        // current side; to change a side, pass a new Border.
        CellBorders border = new CellBorders(this);
        if (left != null)
            border.left = left;
        if (top != null)
            border.top = top;
        if (right != null)
            border.right = right;
        if (bottom != null)
            border.bottom = bottom;
        if (diagonal != null)
            border.diagonal = diagonal;
        return border;
    }

    /**
     * Returns the left border.
     *
     * @return left border.
     */
    public Border getLeft() {
        return left;
    }

    /**
     * Returns the top border.
     *
     * @return top border.
     */
    public Border getTop() {
        return top;
    }

    /**
     * Returns the right border.
     *
     * @return right border.
     */
    public Border getRight() {
        return right;
    }

    /**
     * Returns the bottom border.
     *
     * @return bottom border.
     */
    public Border getBottom() {
        return bottom;
    }

    /**
     * Returns the diagonal border.
     *
     * @return diagonal border.
     */
    public Border getDiagonal() {
        return diagonal;
    }

    /**
     * Checks to see if two cell borders are equal.
     *
     * @param o cell border to test.
     * @return true if all border attributes match, else false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CellBorders xlsBorder = (CellBorders) o;

        // Each side is compared with a null-safe check, so two null sides match each other.
        if (left != null ? !left.equals(xlsBorder.left) : xlsBorder.left != null) return false;
        if (top != null ? !top.equals(xlsBorder.top) : xlsBorder.top != null) return false;
        if (right != null ? !right.equals(xlsBorder.right) : xlsBorder.right != null) return false;
        if (bottom != null ? !bottom.equals(xlsBorder.bottom) : xlsBorder.bottom != null) return false;
        return !(diagonal != null ? !diagonal.equals(xlsBorder.diagonal) : xlsBorder.diagonal != null);

    }

    /**
     * buils the hash code for this.
     */
    @Override
    public int hashCode() {
        int result;
        // This combines all five sides in the same way as equals, so objects that are equal give
        // the same hash.
        result = (left != null ? left.hashCode() : 0);
        result = 31 * result + (top != null ? top.hashCode() : 0);
        result = 31 * result + (right != null ? right.hashCode() : 0);
        result = 31 * result + (bottom != null ? bottom.hashCode() : 0);
        result = 31 * result + (diagonal != null ? diagonal.hashCode() : 0);
        return result;
    }
}
