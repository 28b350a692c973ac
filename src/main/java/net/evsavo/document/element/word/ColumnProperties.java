package net.evsavo.document.element.word;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * the column settings: equal widths, count, separator, spacing and the columns themselves.
 */
public final class ColumnProperties implements Serializable {

    /**
     * Immutable: every field is final and the column list is wrapped unmodifiable.
     */
    private final Boolean equalWidths;
    private final Integer count;
    private final Boolean separator;
    private final Integer spacing;
    private final List< Column> columns;
    /** true if the columns were calculated rather than set. */
    private final boolean calculated;

    public ColumnProperties() {
        separator = null;
        equalWidths = null;
        spacing = null;
        count = null;
        this.calculated = false;
        columns = Collections.unmodifiableList(new ArrayList< Column>());
    }

    /**
     * A list of exactly one column is stored as no columns, so getColumnCount still reports 1 and
     * hasColumns reports false. The list is copied, so later changes to the caller's list do not
     * show here.
     */
    public ColumnProperties(Boolean equalWidths, Integer count, Boolean separator, Integer spacing, List< Column> columns) {
        this.equalWidths = equalWidths;
        this.count = count;
        this.separator = separator;
        this.spacing = spacing;
        this.calculated = false;
        if ((columns != null) && (columns.size() == 1))
            columns = null;
        List< Column> cols = columns != null ? new ArrayList< Column>(columns) : new ArrayList< Column>();
        this.columns = Collections.unmodifiableList(cols);
    }

    /**
     * create a new ColumnProperty with from this one with the given values changed (null values are copied).
     *
     * @return a new (immutable but still cloned) ColumnProperties.
     */
    public ColumnProperties withValues(Boolean equalWidths, Integer count, Boolean separator, Integer spacing, List< Column> columns) {
        // Null arguments keep this object's values. A one-column list counts as null, so it keeps
        // the current columns rather than replacing them. The result always has calculated false.
        if ((columns != null) && (columns.size() == 1))
            columns = null;
        return new ColumnProperties(equalWidths != null ? equalWidths : this.equalWidths,
                count != null ? count : this.count,
                separator != null ? separator : this.separator,
                spacing != null ? spacing : this.spacing,
                columns != null ? Collections.unmodifiableList(columns) : this.columns);
    }

    /**
     * return a clone of this class which has calculated all of the columns from width and spacing.
     *
     * @param totalWidth the total width.
     */
    public ColumnProperties withCalculatedColumns(int totalWidth) {
        // Nothing is computed when no count is set or the explicit columns already reach it. A
        // count of 0 or less also returns here, which keeps calculateColumns from dividing by
        // zero.
        if ((count == null) || (count.intValue() <= columns.size()))
            return this;
        // A count of 1 yields one calculated column, which the private constructor drops, leaving
        // no columns but calculated true.
        return new ColumnProperties(equalWidths, count, separator, spacing, true, calculateColumns(totalWidth));
    }

    /**
     * create a new ColumnProperties with the given values.
     */
    private ColumnProperties(Boolean equalWidths, Integer count, Boolean separator, Integer spacing, boolean calculatedColumns, List< Column> columns) {
        this.equalWidths = equalWidths;
        this.count = count;
        this.separator = separator;
        this.spacing = spacing;
        this.calculated = calculatedColumns;
        // Same single-column rule as the public constructor. columns must not be null, since
        // unmodifiableList rejects null.
        if ((columns != null) && (columns.size() == 1))
            columns = new ArrayList< Column>();
        this.columns = Collections.unmodifiableList(columns);
    }

    private List< Column> calculateColumns(int totalWidth) {
        // Equal widths come from the total minus the gaps between columns, with the remainder
        // truncated. For example, total 10000, count 3 and spacing 500 give (10000 - 2*500) / 3 =
        // 3000 per column, each with space 500. With no spacing set, Word's default gap of 720 is used.
        int space = (spacing != null) ? spacing.intValue() : 720;
        int width = (totalWidth - ((count.intValue() - 1) * space)) / count.intValue();
        List< Column> cols = new ArrayList< Column>();
        for (int ind = 0; ind < count.intValue(); ind++)
            cols.add(new Column(width, space));
        return cols;
    }

    public Boolean getEqualWidths() {
        return equalWidths;
    }


    public Integer getCount() {
        return count;
    }


    public Boolean getSeparator() {
        return separator;
    }

    /**
     * return true if this has a "separator" true and not false or null.
     */
    public boolean isSeparator() {
        return ((separator != null) && (separator.booleanValue()));
    }


    public Integer getSpacing() {
        return spacing;
    }


    public Iterator columnIterator() {
        return columns.iterator();
    }

    public boolean hasAnySettings() {
        return ((equalWidths != null) || (count != null) || (separator != null) || (spacing != null) || (columns.size() > 0));
    }

    /**
     * return the number of columns.  If none are specified, there is still one column.
     */
    public int getColumnCount() {
        if (columns.size() == 0)
            return 1;
        return columns.size();
    }

    /**
     * return true if we have any columns of our own.
     */
    public boolean hasColumns() {
        return (columns.size() > 0);
    }

    /**
     * return true if there is more than one column, listed or (before they are calculated) counted.
     */
    public boolean isMultiColumn() {
        return (getColumnCount() > 1) || ((count != null) && (count.intValue() > 1));
    }

    /**
     * return true if the columns were calculated (from the properties).
     */
    public boolean isCalculated() {
        return calculated;
    }

    /**
     * return true if the column (if any) have the same width.
     */
    public boolean hasUniformWidths() {
        // Only widths are compared; spacing may differ.
        if (columns.size() <= 1)
            return true;
        for (int ind = 1; ind < columns.size(); ind++) {
            if (getColumn(0).width != getColumn(ind).width)
                return false;
        }
        return true;
    }

    /**
     * return the column with the given index.
     */
    public Column getColumn(int index) {
        return columns.get(index);
    }

    /**
     * return the left edge of the column at the 0 based index.
     */
    public int getColumnLeftEdge(int col) {
        // Sum of width plus space for every column before col. With three 3000-wide columns spaced
        // 500, column 2 starts at 7000. Column 0 is always at 0, even with no columns.
        int leftEdge = 0;
        for (int ind = 0; ind < col; ind++)
            leftEdge += getColumn(ind).getWidth() + getColumn(ind).getSpace();
        return leftEdge;
    }

    /**
     * Columns and the calculated flag are not compared, so properties that differ only in their
     * columns are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        ColumnProperties that = (ColumnProperties) o;

        if (!Objects.equals(equalWidths, that.equalWidths)) return false;
        if (!Objects.equals(count, that.count)) return false;
        if (!Objects.equals(separator, that.separator)) return false;
        if (!Objects.equals(spacing, that.spacing)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals.
        int result = Objects.hashCode(equalWidths);
        result = 31 * result + Objects.hashCode(count);
        result = 31 * result + Objects.hashCode(separator);
        result = 31 * result + Objects.hashCode(spacing);
        return result;
    }

    /**
     * Immutable width and following space of one column.
     */
    public static final class Column implements Serializable {
        private final int width;
        private final int space;

        public Column(int width, int space) {
            this.width = width;
            this.space = space;
        }


        public int getWidth() {
            return width;
        }


        public int getSpace() {
            return space;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if ((o == null) || (getClass() != o.getClass())) return false;

            Column column = (Column) o;

            if (space != column.space) return false;
            if (width != column.width) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = width;
            result = 31 * result + space;
            return result;
        }
    }
}
