/*
 * Holds the width settings of one column or cell used for auto-fitting: minimum and maximum
 * content widths, a fixed width, a percent width and a one-letter width type, plus a map of child
 * entries ordered by integer key. Values are filled in through the setters, which use an assertion
 * to reject negative minimum, maximum and fixed widths, and scale resizes the absolute widths in
 * place. Equality, hashing and the string form cover only the five scalar fields, so two entries
 * with different children still compare equal.
 */
package net.evsavo.document.element.table;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import net.evsavo.document.element.Element;
import net.evsavo.util.AssertException;

/**
 * <p>
 *   This is used to hold just the auto-width characteristics of a cell
 * or a column; it is not used by style elements themselves.
 * </p>
 */
public class ColumnAutoWidth  implements Serializable
{
    /**
     * A specified width.
     * @see #setWidthType(char)
     */
	private int columnWidth;

    /**
     * A specified percent width.
     * @see #setWidthType(char)
     */
    private int percentWidth;

    /**
     * The minimum size to "avoid" hyphenation before autofitting.
     * @see #getMinWidth()
     */
    private int minWidth;
    
    /**
     * The maximum size to fit the text before autofitting.
     * @see #getMaxWidth()
     */
    private int maxWidth;

    /**
     * The type of width for this column.
     * @see #setWidthType(char)
     */
    private char widthType;

    /**
     * Child entries ordered by their integer key; the copy constructor gives the copy its own map,
     * but that map refers to the same child objects as the source.
     */
    public TreeMap<Integer, ColumnAutoWidth> children;

    public ColumnAutoWidth() {
        // The width type starts as 'n'; all the widths keep their default of zero.
        setWidthType('n');
        children = new TreeMap<Integer, ColumnAutoWidth>();
    }

    public ColumnAutoWidth(ColumnAutoWidth src) {
        minWidth = src.minWidth;
        maxWidth = src.maxWidth;
        widthType = src.widthType;
        columnWidth = src.columnWidth;
        percentWidth = src.percentWidth;
        children = new TreeMap<Integer, ColumnAutoWidth>();
        for(Map.Entry<Integer, ColumnAutoWidth> entry : src.children.entrySet()) {
            children.put(entry.getKey(), entry.getValue());
        }
    }
    /**
     * Leaves columnWidth and percentWidth at zero and does not run the setters' non-negative
     * assertions.
     */
    ColumnAutoWidth(int minWidth, int maxWidth, char widthType) {
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;
        this.widthType = widthType;
        children = new TreeMap<Integer, ColumnAutoWidth>();
    }

    public char getWidthType() {
        return widthType;
    }

    public void setWidthType(char widthType) {
        this.widthType = widthType;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(int minWidth) {
        AssertException._assert(minWidth >= 0);
        this.minWidth = minWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        AssertException._assert(maxWidth >= 0);
        this.maxWidth = maxWidth;
    }

    public void setColumnWidth(int columnWidth) {
        AssertException._assert(columnWidth >= 0);
        this.columnWidth = columnWidth;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public int getPercentWidth() {
        return percentWidth;
    }

    public void setPercentWidth(int percentWidth) {
        this.percentWidth = percentWidth;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ColumnAutoWidth that = (ColumnAutoWidth) o;

        if (columnWidth != that.columnWidth) return false;
        if (percentWidth != that.percentWidth) return false;
        if (maxWidth != that.maxWidth) return false;
        if (minWidth != that.minWidth) return false;
        if (widthType != that.widthType) return false;

        return true;
    }


    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, so equal objects hash alike; for min
        // 1, max 2, type 'n' (110) and zero column and percent widths, the steps give 1, 33, 1133,
        // 35123 and finally 1088813.
        int result = minWidth;
        result = 31 * result + maxWidth;
        result = 31 * result + (int) widthType;
        result = 31 * result + columnWidth;
        result = 31 * result + percentWidth;
        return result;
    }


    @Override
    public String toString() {
        return "ColumnAutoWidth{" +
                "minWidth=" + minWidth +
                ", maxWidth=" + maxWidth +
                ", widthType=" + widthType +
                ", columnWidth=" + columnWidth +
                ", percentWidth=" + percentWidth +
                '}';
    }

    /**
     * Scales the fixed, maximum and minimum widths by the same factor through Element.scaleWidth;
     * percentWidth, widthType and the children are left unchanged.
     */
    public void scale(double pct) {
        this.columnWidth = Element.scaleWidth(columnWidth, pct);
        this.maxWidth  = Element.scaleWidth(maxWidth, pct);
        this.minWidth = Element.scaleWidth(minWidth, pct);
    }
}
