package net.evsavo.chart.datasource.standard;

import java.util.ArrayList;

import net.evsavo.chart.datasource.IChartCoordinateValue;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * A point to plot in 2D.
 * <p/>
 *
 */
public class StandardChartPlotPoint implements Comparable, IChartPlotPoint {
    private static Log LOG = Log.getLogger(StandardChartPlotPoint.class);

    ArrayList<IChartCoordinateValue> coordinates;

    public StandardChartPlotPoint(IChartCoordinateValue x, IChartCoordinateValue y) {
        // The checks fail only for null arguments, because the parameter types already guarantee
        // the interface.
        if (!(x instanceof IChartCoordinateValue) || !(y instanceof IChartCoordinateValue))
            failNonCoordinate();

        coordinates = new ArrayList<IChartCoordinateValue>();
        coordinates.add(x);
        coordinates.add(y);
    }

    public StandardChartPlotPoint(IChartCoordinateValue x, IChartCoordinateValue y, IChartCoordinateValue z) {
        if (!(x instanceof IChartCoordinateValue) || !(y instanceof IChartCoordinateValue) || !(z instanceof IChartCoordinateValue)) {
            failNonCoordinate();
        }

        coordinates = new ArrayList<IChartCoordinateValue>();
        coordinates.add(x);
        coordinates.add(y);
        coordinates.add(z);
    }

    private void failNonCoordinate() {
        String EM = "Only StandardChartCoordinateValue can be added to StandardChartPlotPoint.";
        RuntimeException ex = new RuntimeException(EM);
        LOG.fatal(EM, ex);
        throw ex;
    }

    public int getType(int ind) {
        return (coordinates.get(ind)).getType();
    }

    public Object getObject(int ind) {
        return (coordinates.get(ind)).getObject();
    }

    public String getString(int ind) throws IllegalOperationException {
        return (coordinates.get(ind)).getString();
    }

    public Number getNumber(int ind) throws IllegalOperationException {
        return (coordinates.get(ind)).getNumber();
    }

    public double getDouble(int ind) throws IllegalOperationException {
        return (coordinates.get(ind)).getDouble();
    }

    public long getLong(int ind) throws IllegalOperationException {
        return (coordinates.get(ind)).getLong();
    }

    public EvsavoDateTime getDate(int ind) throws IllegalOperationException {
        return (coordinates.get(ind)).getDate();
    }

    public boolean isNull(int ind) {
        // True only when the stored value object is null; the coordinate itself must be non-null,
        // which the constructors enforce.
        return getObject(ind) == null;
    }

    /**
     * Returns the number of values in the point.
     *
     * @return the number of values in the point.
     */
    public int getLength() {
        return coordinates.size();
    }

    /**
     * Returns the color of the point.
     *
     * @return the color of the point.
     */
    public Integer getColor() {
        return null;
    }

    /**
     * Returns the upper error bar.
     *
     * @return the upper error bar.
     */
    public Double getErrUp() {
        return null;
    }

    /**
     * Returns the lower error bar.
     *
     * @return the lower error bar.
     */
    public Double getErrDown() {
        return null;
    }

    /**
     * A simple method to convert a string to a number. The number must oonvert cleanly to a number. For a number
     * with a decimal point, return as a double. For an integer, return as a Long so full precision is
     * retained.
     *
     * @param number number as a string to turn into a number.
     * @return number (Long if it can be accurately, else Double)
     * @throws IllegalArgumentException
     *          if it could not be converted.
     */
    private static Number parseNumber(String number) {
        try {
            // Empty or null input yields Long 0 rather than an error.
            if (number == null || number.length() == 0)
                return 0L;

            // Long.decode also accepts hex ("0x1F" gives 31) and leading-zero octal ("010" gives
            // 8), so integer strings without a dot do not always parse as decimal.
            if (number.indexOf('.') == -1)
                return Long.decode(number);

            // Exponent forms without a dot, such as "1e3", go to Long.decode and fail instead of
            // reaching here.
            return Double.valueOf(number);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Could not convert " + number + " to a number", ex);
        }
    }

    /**
     * Compares the points.
     *
     * @return -1 if this point is less than o, 1 if greater, else 0.
     */
    public int compareTo(Object o) {
        // A non-point compares as equal, which keeps sorting from throwing on mixed lists.
        if (!(o instanceof StandardChartPlotPoint))
            return 0;

        StandardChartPlotPoint cmp = (StandardChartPlotPoint) o;
        int len = Math.min(coordinates.size(), cmp.coordinates.size());
        // Only the shared coordinates are compared, starting from the first.
        for (int ind = 0; ind < len; ind++) {
            // A coordinate whose stored value is not a Number makes the comparison return 0.
            if (!(getObject(ind) instanceof Number) ||!(cmp.getObject(ind) instanceof Number)) {
            
                DebugException2.breakIfDebug();
                return 0;
            
            }
            // Compares by difference sign, so NaN gives neither branch and counts as equal.
            double diff = ((Number) getObject(ind)).doubleValue() - ((Number) cmp.getObject(ind)).doubleValue();
            if (diff < 0)
                return -1;
            if (diff > 0)
                return 1;
        }
        return 0;
    }
}
