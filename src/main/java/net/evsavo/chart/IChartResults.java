package net.evsavo.chart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.document.Theme;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.TemplateParseException;

/**
 * Results of a rendering setup: data is set first, then axis values are read by chart id and
 * charts rendered to streams.
 */
public interface IChartResults {

    void setData(IChartDataSet data) throws IOException, DataSourceException;
    /**
     * Axis values are returned as Object, so callers must check the runtime type.
     */
    Object getAxisMaximum(int chartId);

    Object getAxisMinimum(int chartId);

    Object getAxisMajorUnits(int chartId);

    Object getAxisMinorUnits(int chartId);

    InputStream renderChart(ChartModel chartSource, int maxX, int maxY, Locale locale, Theme theme,
                                         int antiAlias, int docVersion) throws IOException, DataSourceException, TemplateParseException;

    InputStream renderChart(ChartModel chartSource, int maxX, int maxY, Locale locale, Theme theme,
                                         int docVersion) throws IOException, DataSourceException, TemplateParseException;
    
    /**
     * Releases what the results hold; call it once rendering is finished.
     */
    void close();
}
