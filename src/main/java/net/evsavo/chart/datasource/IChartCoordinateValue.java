package net.evsavo.chart.datasource;

import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * A value from a chart.
 * Types of values are defined in net.evsavo.chart.datasource.ColumnMetaData.TYPE_*
 * <p/>
 *
 */
public interface IChartCoordinateValue {

    /**
     * @return the type of data it is (e.g. number should be ColumnMetaData.TYPE_NUMBER).
     */
    public int getType();

    /**
     * @return this object as an object (e.g. as a long).
     */
    public Object getObject();

    /**
     * @return this object as a string.
     * @throws net.evsavo.util.IllegalOperationException
     *          wrong type or if can't convert.
     */
    public String getString() throws IllegalOperationException;

    /**
     * @return this object as a number.
     * @throws net.evsavo.util.IllegalOperationException
     *          wrong type or if can't convert.
     */
    public Number getNumber() throws IllegalOperationException;

    /**
     * @return this object as a double.
     * @throws net.evsavo.util.IllegalOperationException
     *          wrong type or if can't convert.
     */
    public double getDouble() throws IllegalOperationException;

    /**
     * @return this object as a long.
     * @throws net.evsavo.util.IllegalOperationException
     *          wrong type or if can't convert.
     */
    public long getLong() throws IllegalOperationException;

    /**
     * @return this object as a Date.
     * @throws net.evsavo.util.IllegalOperationException
     *          wrong type or if can't convert.
     */
    public EvsavoDateTime getDate() throws IllegalOperationException;
}
