package net.evsavo.chart.chartdirector;

import java.util.Locale;

import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.IChartResults;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Theme;
import net.evsavo.env.CachedChartResults;
import net.evsavo.env.Log;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.ChartTag;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Renders a chart using the ChartDirector library.
 */
public class ChartDirectorProvider implements ChartProvider {
    public static Log logger = Log.getLogger(ChartDirectorProvider.class);

    /**
     * The default dpi level to use if one is not provided.
     */
    private int defaultDpi;

    /**
     * Create the provider.
     *
     * @param config  for this chart type.
     */
    public ChartDirectorProvider(ReportProperties config) {
        // Used as the dpi for the overload that takes no dpi.
        defaultDpi = config.getInt("default.chart.dpi");
    }

    /**
     * Validate a chart tag. Does nothing.
     *
     * @param tag the content to validate.
     */
    @Override
    public void validateTag(ChartTag tag) {
    }

    @Override
    public void close() {
        // not needed
    }

    /**
     * Create a chart from the data source. Not implemented.
     *
     * @param data        is the data to use to render the chart.
     * @param width       is the width.
     * @param height      is the height.
     * @param locale      is the locale to use to render the chart.
     * @param theme       is the theme the chart will be rendered on.
     * @param dpi         to render at.
     * @param imageFormat the format of file to store the image as.
     * @return the rendered chart.
     */
    @Override
    public ChartSource buildChart(IChartDataSet data, int width, int height, Locale locale, Theme theme,
                                  int dpi, int imageFormat) {
        // Charts need a chart definition; this overload without one always throws.
        throw new RuntimeException("Not Implemented.");
    }

    @Override
    public ChartSource buildChart(ChartModel chartml, IChartDataSet data, int curWidth, int curHeight, Locale locale,
                                  Theme theme, int imageFormat, DocHeader docHdr) throws TemplateParseException {
        // Uses the configured default dpi.
        return buildChart(chartml, data, curWidth, curHeight, locale, theme, this.defaultDpi, imageFormat, docHdr);
    }

    @Override
    public ChartSource buildChart(ChartModel chartml, IChartDataSet data,
                                  Locale locale, ChartProvider.RenderSettings renderOptions, int imageFormat, DocHeader docHdr) throws TemplateParseException {
        ChartDirectorRenderer driver = new ChartDirectorRenderer(chartml, data, renderOptions, docHdr, locale);
        // The renderer is kept with its output so later steps can reach its state.
        return new ChartSource(driver, driver.render(imageFormat));
    }

    @Override
    public ChartSource buildChart(ChartModel chartml, IChartDataSet data, int curWidth, int curHeight, Locale locale,
                                  Theme theme, int defaultDpi, int imageFormat, DocHeader docHdr) throws TemplateParseException {
        ChartDirectorRenderer driver = new ChartDirectorRenderer(chartml, data, curWidth, curHeight, defaultDpi, docHdr, locale);
        return new ChartSource(driver, driver.render(imageFormat));
    }

    /**
     * An object used to track state needed when rendering all the charts in a document.
     *
     * @return the chart results.
     */
    @Override
    public IChartResults setupChartRendering() {
        // A new cache for each document rendering, tied to this provider.
        return new CachedChartResults(this);
    }

}
