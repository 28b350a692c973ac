package net.evsavo.chart.datasource.sample;

import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * This is a class instance representing a plot point, eg all the points in a single row.
 */
class ObjectPlotPoint implements IChartPlotPoint
{
    /**
     * The actual values of the plot point.
     */
    private Object[] values;


    /**
     * Create a plot point holding the given values.
     *
     * @param data the values for this plot point.
     */
    public ObjectPlotPoint(Object[] data)
    {
        // The array is kept as given, not copied, so later changes by the caller show through this
        // point.
        values = data;
    }


    @Override
    public int getLength() {
        return values.length;
    }

    @Override
    public boolean isNull(int ind) {
        return (values[ind] == null);
    }

    @Override
    public int getType(int ind) {
        return -1;
    }

    @Override
    public Object getObject(int ind) {
        return values[ind];
    }

    @Override
    public String getString(int ind) {
        // TODO: if Number, format?
        return values[ind].toString();
    }

    @Override
    public Number getNumber(int ind) {
        // Throws ClassCastException when the value is not a Number, for example a category string
        // in column 0.
        return (Number)getObject(ind);
    }

    @Override
    public EvsavoDateTime getDate(int ind) {
        // Only valid for columns holding a EvsavoDateTime; stock rows hold a java.util.Date in
        // column 0, which fails this cast.
        return (EvsavoDateTime)getObject(ind);
    }

    @Override
    public double getDouble(int ind) {
        // A null value throws NullPointerException here; check isNull first.
        return ((Number)getObject(ind)).doubleValue();
    }

    @Override
    public long getLong(int ind) {
        return ((Number)getObject(ind)).longValue();
    }


    /**
     * Get color for this plot point. Null for no color.
     *
     * @return color for this plot point. Null for no color.
     */
    @Override
    public Integer getColor()
    {
        return null;
    }

    @Override
    public Double getErrUp() {
        return null;
    }

    @Override
    public Double getErrDown() {
        return null;
    }
}
