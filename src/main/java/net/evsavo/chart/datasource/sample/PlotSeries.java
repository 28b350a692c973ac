package net.evsavo.chart.datasource.sample;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.datasource.IChartPlotPoint;

/**
 * Holds some sample data in a series for testing.
 */
class PlotSeries implements IChartSeries
{
    private String ohlvc;
    private String seriesName;
    private IChartPlotPoint[] plotPoints;
    private int order;


    /**
     * Set up series.
     *
     * @param ohlvc     open/high/low/volume/close code, egk "ohlc".
     * @param seriesName the name of this series.
     * @param plotPoints the points in this series.
     * @param order the order in the graph.
     */
    public PlotSeries(String ohlvc, String seriesName, int order, IChartPlotPoint[] plotPoints)
    {
        // Null for every series except stock, where it is the subtype letters that fix the column
        // order of each point.
        this.ohlvc = ohlvc;
        this.seriesName = seriesName;
        this.order = order;
        // The array is shared, not copied; the sample data source passes static arrays shared by
        // every instance.
        this.plotPoints = plotPoints;
    }


    /**
     * Get the axis of this series - "left" or "right"
     * @return        the axis of this series - "left" or "right"
     */
    @Override
    public String getAxisSide()
    {
        // Every sample series sits on the left axis, matching the data set's left Y axis.
        return "left";
    }


    /**
     * Name of this series.
     * @return   the name of this series.
     */
    @Override
    public String getTitle()
    {
        return seriesName;
    }


    /**
     * Set fill colour of this series.
     *
     * @param fillColor fill colour of this series.
     */
    @Override
    public void setFillColor(String fillColor)
    {
        // ignored
    }


    /**
     * Get fill colour of this series. null for none (or theme selects color).
     *
     * @return fill colour of this series. null for none (or theme selects color).
     */
    @Override
    public String getFillColor()
    {
        return null;
    }


    /**
     * Set color of line of this series.
     *
     * @param borderColor colour of this series.
     */
    @Override
    public void setBorderColor(String borderColor)
    {
        // ignored
    }


    /**
     * Get color of line of this series null for none (or theme selects color).
     *
     * @return colour of this series null for none (or theme selects color).
     */
    @Override
    public String getBorderColor()
    {
        return null;
    }


    /**
     * Get dash type of this series - solid, dash dot, etc. null for none (or
     * theme selects dash).
     *
     * @return dash type of this series - solid, dash dot, etc. null for none (or
     * theme selects dash).
     */
    @Override
    public String getDash()
    {
        return null;
    }


    /**
     * Return the width of the line, or null for theme.
     *
     * @return the width of the line, or null for theme.
     */
    @Override
    public String getLineWeight()
    {
        return null;
    }

    /**
     * Say if line is smooth - "true", "false" or null for theme's definition..
     *
     * @return if line is smooth - "true", "false" or null for theme's definition..
     */
    @Override
    public String getSmoothProp()
    {
        return null;
    }

    /**
     * Returns the data in this series as bytes. Not supported here.
     * @return   always null.
     */
    public byte[] toBytes()
    {
        return null;
    }


    /**
     * Get the plot points of this series.
     * @return   the plot points of this series.
     */
    @Override
    public IChartPlotPoint[] getPlotPoints()
    {
        // Returns the backing array, so edits by the caller change the shared static sample data.
        return plotPoints;
    }


    /**
     * Append all the rows in points to these points.
     * @param points the points to append.
     * @param shouldSumRows whether rows should be summed.
     */
    @Override
    public void addPlotPoint(IChartPlotPoint[] points, boolean shouldSumRows)
    {
        // we don't support
    }


    /**
     * Sort points by first column.
     */
    @Override
    public void sortPlotPoints()
    {
        // TODO: support
    }


    /**
     * Return unique ID for this series.
     * @return unique ID for this series.
     */
    @Override
    public String getUID()
    {
        return null;
    }


    /**
     * Get the OHLVC subtype for this series.
     * @return the OHLVC subtype for this series.
     */
    @Override
    public String getOHLCV()
    {
        // Holds the letters such as "ohlc" given at construction; column i + 1 of each point holds
        // the value for letter i.
        return ohlvc;
    }


    /**
     * Get the XY column type (string, number, date) for a column.
     * @param col the column index.
     * @return the XY column type (string, number, date) for a column.
     */
    @Override
    public int getColType(int col)
    {
        // -1 is returned for every column; callers should take types from the data set's
        // ColumnMetaData instead.
        return -1;
    }

    /**
     * Set "order" - used to sort in order series should be drawn on graph.
     * @param order   "order" - used to sort in order series should be drawn on graph.
     */
    @Override
    public void setOrder(int order)
    {
        // Only this setter changes state; the other setters ignore their input.
        this.order = order;
    }

    /**
     * Get "order" - used to sort in order series should be drawn on graph.
     *
     * @return "order" - used to sort in order series should be drawn on graph.
     */
    @Override
    public int getOrder()
    {
        return order;
    }


    /**
     * Returns true if this series defines a line (default depends on graph type).
     * @return true if this series defines a line (default depends on graph type).
     */
    @Override
    public boolean isLineOn()
    {
        // Always false, so any line display comes from the graph type default.
        return false;
    }

    /**
     * Markers are never requested for sample series.
     */
    public boolean hasMarkers() {
        return false;
    }
}
