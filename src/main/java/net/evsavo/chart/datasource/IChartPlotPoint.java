package net.evsavo.chart.datasource;

import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * A point to plot in 2D.
 * <p/>
 *
 */
public interface IChartPlotPoint {

    /**
     * @return the type of data it is (e.g. number should be ColumnMetaData.TYPE_NUMBER).
     */
    public int getType(int dimension);

    /**
     * @return this object as an object (e.g. as a long).
     */
    public Object getObject(int dimension);

    /**
     * @return this object as a string.
     * @throws net.evsavo.util.IllegalOperationException
     *          dimension wrong or if can't convert.
     */
    public String getString(int dimension) throws IllegalOperationException;

    /**
     * @return this object as a number.
     * @throws net.evsavo.util.IllegalOperationException
     *          dimension wrong or if can't convert.
     */
    public Number getNumber(int dimension) throws IllegalOperationException;

    /**
     * @return this object as a double.
     * @throws net.evsavo.util.IllegalOperationException
     *          dimension wrong or if can't convert.
     */
    public double getDouble(int dimension) throws IllegalOperationException;

    /**
     * @return this object as a long.
     * @throws net.evsavo.util.IllegalOperationException
     *          dimension wrong or if can't convert.
     */
    public long getLong(int dimension) throws IllegalOperationException;

    /**
     * @return this object as a Date.
     * @throws net.evsavo.util.IllegalOperationException
     *          dimension wrong or if can't convert.
     */
    public EvsavoDateTime getDate(int dimension) throws IllegalOperationException;

    /**
     * @return true if the value in this dimension is null.
     */
    public boolean isNull(int dimension);

    /**
     * @return the number of values in the point.
     */
    public int getLength();

    /**
     * @return the point color.
     */
    public Integer getColor();

    /**
     * @return the upper error bar.
     */
    public Double getErrUp();

    /**
     * @return the lower error bar.
     */
    public Double getErrDown();

}
