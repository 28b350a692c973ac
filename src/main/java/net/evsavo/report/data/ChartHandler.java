/*
 * Builds the chart data set for a chart tag. The tag's data source node supplies the data in the
 * chosen parse locale, and chart titles are attached before the set is returned through
 * TagHandler.run.
 */
package net.evsavo.report.data;

import java.util.Locale;

import net.evsavo.chart.chartml.chartparts.ChartTitles;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleHelper;
import net.evsavo.xmlreport.context.DataSourceStack;

class ChartHandler extends TagHandler {
    ChartHandler(ChartTag tag, DataSourceStack ns, ReportContext ctx) {
        super(tag, ns, ctx);
    }

    IChartDataSet evaluate() throws DataSourceException, TagException {
        return (IChartDataSet) super.run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        Locale loc = LocaleHelper.chooseParseLocale(context.getReport(), context.getLocale());
        ChartTag chartTag = (ChartTag) tag;
        IChartDataSet data = dataSource.getData(chartTag, dataSources, loc);
        // Titles are built from the same node, node array, tag and locale, so they resolve against
        // the same data as the chart values.
        data.setTitles(new ChartTitles(dataSource, dataSources, chartTag, loc));
        return data;
    }
}
