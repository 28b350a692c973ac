package net.evsavo.chart.datasource;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.chartparts.ChartTitles;
import net.evsavo.util.IllegalOperationException;

/**
 * A chat in this datasource.
 * <p/>
 *
 */
public abstract class AbstractChartDataSet implements IChartDataSet {

    /**
     * Chart titles.
     */
    private ChartTitles titles;

    public AbstractChartDataSet() {
        titles = new ChartTitles();
    }

    /**
     * Fill in the title(s) as defined in the ChartML.
     *
     * @param title titles.
     */
    public void setTitles(ChartTitles title) {
        titles = title;
    }

    /**
     * @return the main chart title (as overridden by the ChartML).
     */
    public String getChartTitle() {
        return titles.getFirstTitle();
    }

    /**
     * @return the X axis (as overridden by the ChartML).
     */
    public String getXAxisTitle() {
        return titles.getSecondTitle();
    }

    /**
     * @return the Y axis (as overridden by the ChartML).
     */
    public String getYAxisTitle() {
        return titles.getThirdTitle();
    }

    /**
     * @return the second Y axis (as overridden by the ChartML).
     */
    public String getZAxisTitle() {
        return titles.getFourthTitle();
    }

    public String[] getLegendTitles() {
        List<String> titles = new ArrayList<String>();

        for (IGraphDataSet graph : graphs()) {
            ColumnMetaData[] metaData = graph.getColumnMetaData();

            // Only graphs with exactly three metadata columns add legend entries; with
            // StandardGraphDataSet that means points of two coordinates, since the column count is
            // the point length plus one.
            if (metaData.length != 3)
                continue;

            for (IChartSeries series : graph.getSeries()) {
                // Checked per series although it depends only on the graph, so every series of one
                // graph takes the same branch.
                if (graph.useSeriesTitle()) {
                    titles.add(series.getTitle());
                } else {
                    titles.addAll(pointStrings(series));
                }
            }
        }

        return titles.toArray(new String[0]);
    }

    private List<String> pointStrings(IChartSeries series) {
        List<String> titles = new ArrayList<String>();

        for (IChartPlotPoint point : series.getPlotPoints()) {
            try {
                // Column 0 of each point becomes a legend entry, one per point, in point order.
                titles.add(point.getString(0));
            } catch (IllegalOperationException ex) {
                // A conversion failure is rethrown unchecked, so one bad point aborts the whole
                // legend list.
                throw new RuntimeException("Unexpected non-string value.", ex);
            }
        }

        return titles;
    }
}
