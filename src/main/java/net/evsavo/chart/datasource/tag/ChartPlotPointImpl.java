package net.evsavo.chart.datasource.tag;

import java.util.Date;
import java.util.List;

import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.env.DebugException2;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * <p>
 * Object to hold a plot point.
 * </p>
 */
class ChartPlotPointImpl implements Comparable, IChartPlotPoint {
    /**
     * Values in column order: index 0 is the X value, the rest are Y values. Populated in the
     * constructor and edited in place by ChartSeriesImpl and SeriesBuilder when rows are summed.
     */
    Object[] data;

    // color of this plot point.
    Integer color;

    /**
     * Upper error bar value.
     */
    private Double errUp;

    /**
     * Lower error bar value.
     */
    private Double errDown;

    /**
     * <p>
     * Creates a <code>ChartPlotPointImpl</code> object
     * .
     * </p>
     */
    public ChartPlotPointImpl(List coords, Double errUp, Double errDown) {
        // The array has the list's length, so getLength() equals coords.size(); an empty list
        // gives a zero-length point.
        data = coords.toArray(new Object[coords.size()]);
        // Strings are trimmed once, here, so equality checks and number parsing later see no
        // leading or trailing spaces.
        trimStrings();

        this.errUp = errUp;
        this.errDown = errDown;
    }

    /**
     * <p>
     * Return type of data for series data value <code>ind</code>: 2 for a string, 1 for a number
     * and 3 for a date or any other value.
     * </p>
     *
     * @return int
     * @param ind
     *            int index to a data value
     */
    public int getType(int ind) {
        // Index past the end gives null, which matches none of the checks and reports 3, as does a
        // null value.
        Object val = getObject(ind);
        if (val instanceof String)
            return 2;
        if (val instanceof Number)
            return 1;
        if (val instanceof Date)
            return 3;
        return 3;
    }

    /**
     * <p>
     * Return the data value at <code>ind</code> for the current selection. A return value of null
     * indicates the field doesn't have data or <code>ind</code> is past the end of the values.
     * </p>
     *
     * @return Object
     * @param ind
     *            int index to a data value
     */
    public Object getObject(int ind) {
        // Only the upper bound is checked; a negative index still throws
        // ArrayIndexOutOfBoundsException.
        if (ind >= data.length)
            return null;
        return data[ind];
    }

    /**
     * <p>
     * Return the data value at <code>ind</code> for the current selection as a string.
     * </p>
     *
     * @return <code>String</code> the data value
     * @param ind
     *            int index to a data value
     */
    public String getString(int ind) {
        // Unlike getObject, this has no bounds check, so an index past the end throws.
        if (data[ind] == null)
            return "";
        return data[ind].toString();
    }

    /**
     * <p>
     * Returns true if the data at <code>ind</code> is null.
     * </p>
     *
     * @return boolean
     * @param ind
     *            int index to a data value
     */
    public boolean isNull(int ind) {
        return data[ind] == null;
    }

    /**
     * <p>
     * Return the data value at <code>ind</code> for the current selection as a number. If the data value is a non-number,
     * an attempt will be made to convert it to a number.
     * </p>
     *
     * @return number the converted data value
     * @param ind
     *            int index to a data value
     */
    public Number getNumber(int ind) {
        Object rtn = getObject(ind);
        if (rtn != null && !(rtn instanceof Number)) {
            // Non-number values are parsed from their string form; the result may be null if
            // parsing fails.
            return (ChartDataImpl.parseNumber(rtn.toString()));
        }
        // A null value passes through, so getDouble and getLong throw NullPointerException on a
        // null or past-the-end field.
        return (Number) rtn;
    }

    /**
     * <p>
     * Return the data value at <code>ind</code> for the current selection as a number. If the data value is a non-number,
     * an attempt will be made to convert it to a number.
     * </p>
     *
     * @return double the converted data value
     * @param ind
     *            int index to a data value
     */
    public double getDouble(int ind) {
        return (getNumber(ind).doubleValue());
    }

    /**
     * <p>
     * Return the data value at <code>ind</code> for the current selection as a long. If the data value is a non-number,
     * an attempt will be made to convert it to a long.
     * </p>
     *
     * @return long the converted data value
     * @param ind
     *            int index to a data value
     */
    public long getLong(int ind) {
        return (getNumber(ind).longValue());
    }

    /**
     * <p>
     * Return the date value at <code>ind</code> for the current selection. If the data value is of another type, it will be converted
     * to a date if possible.
     * </p>
     *
     * @return <code>EvsavoDateTime</code>
     */
    public EvsavoDateTime getDate(int ind) {
        // Dates are parsed from whatever object is stored, including null for a past-the-end
        // index.
        return EvsavoDateTime.parse(getObject(ind));
    }

    /**
     * <p>
     * Return the number of plot point values (X and all Y values).
     * </p>
     *
     * @return int
     */
    public int getLength() {
        return data.length;
    }

    /**
     * <p>
     * Returns the primary color of this plot point.
     * </p>
     *
     * @return Integer
     */
    public Integer getColor() {
        return color;
    }


    /**
     * <p>
     *  Return the upper error value for this plot point.
     * </p>
     *
     * @return Double
     */
    public Double getErrUp() {
        return errUp;
    }


    /**
     * <p>
     *  Return the down error value for this plot point.
     * </p>
     *
     * @return Double
     */
    public Double getErrDown() {
        return errDown;
    }


    /**
     * <p>
     * This function is used when sorting the points. Comparable.compareTo()
     * </p>
     *
     * @param o
     *            Object to be compared.
     *
     * @return -1,0,1 depending on being <,=,> 
     */
    public int compareTo(Object o) {
        // Any other type compares as equal, so mixed arrays keep their relative order under a
        // stable sort.
        if (!(o instanceof ChartPlotPointImpl))
            return (0);

        ChartPlotPointImpl cmp = (ChartPlotPointImpl) o;
        // Comparison starts at index 1 and skips the X value, so points are ordered by Y values,
        // left to right. Only the shorter length is compared, so points that differ only in length
        // compare equal.
        int len = Math.min(data.length, cmp.data.length);
        for (int ind = 1; ind < len; ind++) {
            if (!(data[ind] instanceof Number)
                || !(cmp.data[ind] instanceof Number)) {
                // if the comparisson field isn't number, assume it is equals
                DebugException2.breakIfDebug();
                // The first non-numeric column stops the comparison with "equal", even if later
                // columns differ.
                return 0;
            }

            // Comparing by sign of the difference rather than casting it avoids truncation; NaN in
            // either value gives 0 for that column and moves on.
            double diff = ((Number) data[ind]).doubleValue()
                - ((Number) cmp.data[ind]).doubleValue();
            if (diff < 0)
                return -1;
            if (diff > 0)
                return 1;
        }

        return (0);
    }

    private void trimStrings() {
        for (int ind = 0; ind < data.length; ind++) {
            if (data[ind] instanceof String)
                data[ind] = ((String) data[ind]).trim();
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<data.length; i++) {
        	sb.append(i + ":" + data[i] + ",");
        }
        // Drops the trailing comma. With an empty data array this throws
        // StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
