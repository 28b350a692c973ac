package net.evsavo.report.data;

import java.util.Locale;

import net.evsavo.chart.chartml.chartparts.ChartTitles;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleResolver;
import net.evsavo.xmlreport.context.DataSourceStack;

/**
 * Creates an IChartDataSet using the datasource.
 */
class ChartDataSetBuilder extends TagHandler {
    ChartDataSetBuilder(ChartTag tag, DataSourceStack ns, ReportContext ctx) {
        super(tag, ns, ctx);
    }

    /**
     * @return the IChartDataSet which should be used in the ChartData.
     * @throws DataSourceException if the data source fails.
     * @throws TagException if the tag is not valid.
     */
    IChartDataSet evaluate() throws DataSourceException, TagException {
        // The cast relies on invoke below, which always returns an IChartDataSet.
        return (IChartDataSet) run();
    }

    /**
     * Builds the chart data set for the tag.
     */
    @Override
    protected Object execute() throws DataSourceException {
        // The locale comes from the running report together with the context's default locale.
        Locale loc = LocaleResolver.resolveLocale(context.getReport(), context.getLocale());
        ChartTag chartTag = (ChartTag) tag;
        IChartDataSet data = dataSource.getData(chartTag, dataSources, loc);
        // The titles are built from the same nodes and locale as the data, so they match the data
        // set.
        data.setTitles(new ChartTitles(dataSource, dataSources, chartTag, loc));
        return data;
    }
}
