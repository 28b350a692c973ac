/*
 * Keeps four Boolean flags for first and last column and row, fixed at construction and exposed
 * unchanged by getters. Subclasses must implement eight boolean style queries and applyStyle,
 * which turns two banding flags and two column flags into a Boolean result.
 */
package net.evsavo.document;

/**
 * Functional Word document hierarchy.
 */
public abstract class BaseStyleProps {
    /**
     * The flags are boxed Booleans, so any of them can be null when the constructor is given null,
     * and callers reading them must allow for that.
     */
    protected final Boolean firstCol;
    protected final Boolean firstRow;
    protected final Boolean lastCol;
    protected final Boolean lastRow;

    /**
     * Stores the arguments as given, with no check or defaulting.
     */
    public BaseStyleProps(Boolean firstCol, Boolean firstRow, Boolean lastCol, Boolean lastRow) {
        this.firstCol = firstCol;
        this.firstRow = firstRow;
        this.lastCol = lastCol;
        this.lastRow = lastRow;
    }

    public Boolean getFirstCol() {
        return firstCol;
    }

    public Boolean getFirstRow() {
        return firstRow;
    }

    public Boolean getLastCol() {
        return lastCol;
    }

    public Boolean getLastRow() {
        return lastRow;
    }

    public abstract boolean isBandedRows();

    public abstract boolean isBandedColumns();

    public abstract boolean isFirstColumnStyle();

    public abstract boolean isFirstRowStyle();

    public abstract boolean isLastColumnStyle();

    public abstract boolean isLastRowStyle();

    public abstract boolean isHeaderRowStyle();

    public abstract boolean isTotalRowStyle();

    /**
     * Returns what this style should be for the given location in a table.
     */
    public abstract Boolean applyStyle(boolean bandedColumns, boolean bandedRows, boolean firstColumnStyle,
                                       boolean lastColumnStyle);
}
