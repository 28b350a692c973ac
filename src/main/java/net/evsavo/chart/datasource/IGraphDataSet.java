package net.evsavo.chart.datasource;

import java.util.List;

import net.evsavo.chart.IChartSeries;

/**
 * A chart graph in this datasource.  There could be just one graph in a plot chart,
 * or a number of graphs in a 2D chart.
 * <p/>
 *
 */
public interface IGraphDataSet {

    /**
     * @return list of series.
     */
    public List<IChartSeries> getSeries();

    /**
     * @return number of series.
     */
    public int getNumSeries();

    /**
     * Returns the number of columns.
     *
     * @return the number of columns.
     */
    public int getNumColumns();

    /**
     * Returns the meta data for all the columns.
     *
     * @return the meta data for all the columns.
     */
    public ColumnMetaData[] getColumnMetaData();

    /**
     * Free any resources.
     */
    public void close();

    /**
     * Returns the full type, e.g. "bar:3D clustered".
     *
     * @return the full type.
     */
    public String getGraphFullType();

    /**
     * Returns the base type, e.g. "bar".
     *
     * @return the base type.
     */
    public String getGraphBaseType();

    /**
     * Returns the subtype, e.g. "3D clustered".
     *
     * @return the subtype.
     */
    public String getGraphSubtype();

    /**
     * @return "primary" or "secondary" to describe the Y axis side.
     */
    public String getGraphYAxSide();

    /**
     * @return "primary" or "secondary" to describe the X axis side.
     */
    public String getGraphXAxSide();

    /**
     * The graph is responsible for determining the total range of date values for all
     * the series in the graph. For non-date axes this method should return null.
     * E.g. a series might have the values "1/1/08", "2/2/09", "3/3/08", yielding a range
     * "1/2008 to 3/2008" (if using the standard HTML date range display).
     */
    public String getDateRange();

    /**
     * Gets whether the legend shows the series titles rather than the point values.
     *
     * @return true to use the series titles in the legend.
     */
    default boolean useSeriesTitle()
    {
        // Throws NullPointerException if the subtype is null. A single unstacked, unclustered
        // series lists point values in the legend instead; two or more series always use series
        // titles.
        return (getGraphSubtype().endsWith("stacked") || getGraphSubtype().endsWith("clustered") || getNumSeries() > 1);

    }
}
