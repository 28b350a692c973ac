package net.evsavo.env;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.chart.IChartResults;
import net.evsavo.chart.chartdirector.ChartSource;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.document.Theme;
import net.evsavo.format.TemplateParseException;

/**
 * Class to keep cached info for a chart.
 */
public class CachedChartResults implements IChartResults {
    /** Log. */
    public static net.evsavo.env.Log log = net.evsavo.env.Log.getLogger(net.evsavo.env.CachedChartResults.class);

    /**
     * The provider is fixed at construction; data and chart are set later by setData and
     * renderChart.
     */
    private net.evsavo.chart.chartdirector.ChartDirectorProvider provider;
    private IChartDataSet data;
    private ChartSource chart;

    public CachedChartResults(net.evsavo.chart.chartdirector.ChartDirectorProvider provider) {
        this.provider = provider;
    }

    /**
     * Set the data source for the chart. Data that will be used for multiple charts should
     * call this method first, then renderChart.
     *
     * @param data the data to use to build the chart.
     */
    @Override
    public void setData(IChartDataSet data) throws IOException, DataSourceException {
        this.data = data;
    }

    @Override
    public Object getAxisMaximum(int axis) {
        // Each axis getter reads the last chart built, so renderChart must run first or this
        // throws NullPointerException.
        return this.chart.getAxisMax(axis);
    }

    @Override
    public Object getAxisMinimum(int axis) {
        return this.chart.getAxisMin(axis);
    }

    @Override
    public Object getAxisMajorUnits(int axis) {
        return this.chart.getAxisStep(axis);
    }

    @Override
    public Object getAxisMinorUnits(int axis) {
        return this.chart.getDriver().getLayoutInfo().get(axis).getMinorUnit();
    }
    /**
     * Render the chart as it would currently exist to an image stream. Must call setData()
     * before this method.
     *
     * @param chartml the chartml definition of the chart.
     * @param width   the width of the chart.
     * @param height  the height of the chart.
     * @param locale  the locale of the chart.
     * @param theme   the theme of the chart.
     * @param dpi     the dpi of the chart.
     * @return the stream with the bytes for the chart.
     */
    @Override
    public InputStream renderChart(ChartModel chartml, int width, int height, Locale locale, Theme theme, int dpi, int imageOutputType) throws IOException, DataSourceException, TemplateParseException {
        // setData must have been called with non-null data first; otherwise this is logged as
        // fatal and thrown.
        if (data == null) {
            String msg = "Internal error: null data in cached chart results.";
            java.lang.RuntimeException ex = new RuntimeException(msg);
            log.fatal(msg, ex);
            throw ex;
        }

        // Each render replaces the cached chart, so the axis getters always reflect the most
        // recent render.
        chart = provider.buildChart(chartml, data, width, height, locale, theme, dpi, imageOutputType, null);
        return chart.getStream();
    }


    /**
     * Render the chart as it would currently exist to an image stream. Must call setData()
     * before this method.
     *
     * @param chartml the chartml definition of the chart.
     * @param width   the width of the chart.
     * @param height  the height of the chart.
     * @param locale  the locale of the chart.
     * @param theme   the theme of the chart.
     * @return the stream with the bytes for the chart.
     */
    @Override
    public InputStream renderChart(ChartModel chartml, int width, int height, Locale locale, Theme theme, int imageOutputType) throws IOException, DataSourceException, TemplateParseException {
        if (data == null) {
            String msg = "Internal error: null data in cached chart results.";
            java.lang.RuntimeException ex = new RuntimeException(msg);
            log.fatal(msg, ex);
            throw ex;
        }

        chart = provider.buildChart(chartml, data, width, height, locale, theme, imageOutputType, null);

        return chart.getStream();
    }


    /**
     * Clean up anything when we're done with it.
     */
    @Override
    public void close() {
        // Throws NullPointerException if setData was never called.
        data.close();
    }
}
