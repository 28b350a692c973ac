package net.evsavo.chart.datasource;

import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.chartml.chartparts.ChartTitles;
import net.evsavo.document.DocHeader;
import net.evsavo.env.DataSourceException;

/**
 * A chat in this datasource.
 * <p/>
 *
 */
public interface IChartDataSet {

    /**
     * Returns the graphs in the chart.
     *
     * @return list of graphs in the chart.
     */
    public List<IGraphDataSet> graphs();

    /**
     * Free any resources and close the spreadsheet (if there is one).
     */
    public void close();

    /**
     * Fill in the title(s) as defined in the ChartML.
     *
     * @param title titles.
     */
    public void setTitles(ChartTitles title);

    /**
     * @return the main chart title (as overridden by the ChartML).
     */
    public String getChartTitle();

    /**
     * @return the X axis (as overridden by the ChartML).
     */
    public String getXAxisTitle();

    /**
     * @return the Y axis (as overridden by the ChartML).
     */
    public String getYAxisTitle();

    /**
     * @return the second Y axis (as overridden by the ChartML).
     */
    public String getZAxisTitle();

    /**
     * Apply ChartML that overrides aspects of the data or style.
     *
     * @param chartml ChartML to apply, or null if none.
     * @param docHdr for logging.
     */
    public void applyChartML(final ChartModel chartml, final DocHeader docHdr) throws DataSourceException;

    /**
     * Return a list of titles for all the series in the graph.
     *
     * @return titles.
     */
    public String[] getLegendTitles();

    /**
     * Return a list of all series in the graph.
     *
     * @return series.
     */
    public List<IChartSeries> getAllSeriesData();
}
