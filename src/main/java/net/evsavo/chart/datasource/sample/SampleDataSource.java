/*
 * Builds in-memory sample graphs for chart type commands, so a chart can be drawn without a real
 * data source. Each constructor turns one or more commands into GraphDataSet objects through
 * buildGraph. buildGraph splits a command into base type and subtype with ChartTag.effectiveType
 * and picks one of the static series and metadata sets, or, for stock charts, generates a series
 * from the subtype letters. The resulting graph list is fixed at construction and is read by
 * graphs, getAllSeriesData and close. Static points and series are shared by every instance, so
 * anything that mutates a series, such as setOrder, affects every graph that uses it.
 */
package net.evsavo.chart.datasource.sample;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.chart.datasource.AbstractChartDataSet;
import net.evsavo.chart.datasource.ColumnMetaData;
import net.evsavo.document.DocHeader;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * A datasource that builds a simple sample set of data for each graph type.
 */
public class SampleDataSource extends AbstractChartDataSet
{
    /**
     * Category rows hold a label and an Integer value; series N uses catSeriesNPt1 and
     * catSeriesNPt2, so all six category series have the same two labels in the same order.
     */
    private static IChartPlotPoint catSeries1Pt1 = new ObjectPlotPoint(new Object[]{"category 1", 74});
    private static IChartPlotPoint catSeries1Pt2 = new ObjectPlotPoint(new Object[]{"category 2", 44});
    private static IChartPlotPoint catSeries2Pt1 = new ObjectPlotPoint(new Object[]{"category 1", 42});
    private static IChartPlotPoint catSeries2Pt2 = new ObjectPlotPoint(new Object[]{"category 2", 74});
    private static IChartPlotPoint catSeries3Pt1 = new ObjectPlotPoint(new Object[]{"category 1", 34});
    private static IChartPlotPoint catSeries3Pt2 = new ObjectPlotPoint(new Object[]{"category 2", 32});
    private static IChartPlotPoint catSeries4Pt1 = new ObjectPlotPoint(new Object[]{"category 1", 75});
    private static IChartPlotPoint catSeries4Pt2 = new ObjectPlotPoint(new Object[]{"category 2", 45});
    private static IChartPlotPoint catSeries5Pt1 = new ObjectPlotPoint(new Object[]{"category 1", 43});
    private static IChartPlotPoint catSeries5Pt2 = new ObjectPlotPoint(new Object[]{"category 2", 75});
    private static IChartPlotPoint catSeries6Pt1 = new ObjectPlotPoint(new Object[]{"category 1", 35});
    private static IChartPlotPoint catSeries6Pt2 = new ObjectPlotPoint(new Object[]{"category 2", 33});
    /**
     * Date rows repeat the category values with the label replaced by an EvsavoDateTime for the
     * first or second day, so date and category charts show matching values.
     */
    private static IChartPlotPoint dateSeries1Pt1 = new ObjectPlotPoint(new Object[]{new EvsavoDateTime(1970, 1, 1), 74});
    private static IChartPlotPoint dateSeries1Pt2 = new ObjectPlotPoint(new Object[]{new EvsavoDateTime(1970, 1, 2), 44});
    private static IChartPlotPoint dateSeries2Pt1 = new ObjectPlotPoint(new Object[]{new EvsavoDateTime(1970, 1, 1), 42});
    private static IChartPlotPoint dateSeries2Pt2 = new ObjectPlotPoint(new Object[]{new EvsavoDateTime(1970, 1, 2), 74});
    private static IChartPlotPoint dateSeries3Pt1 = new ObjectPlotPoint(new Object[]{new EvsavoDateTime(1970, 1, 1), 34});
    private static IChartPlotPoint dateSeries3Pt2 = new ObjectPlotPoint(new Object[]{new EvsavoDateTime(1970, 1, 2), 32});
    private static IChartPlotPoint dateSeries4Pt1 = new ObjectPlotPoint(new Object[]{new EvsavoDateTime(1970, 1, 1), 75});
    private static IChartPlotPoint dateSeries4Pt2 = new ObjectPlotPoint(new Object[]{new EvsavoDateTime(1970, 1, 2), 45});
    private static IChartPlotPoint dateSeries5Pt1 = new ObjectPlotPoint(new Object[]{new EvsavoDateTime(1970, 1, 1), 43});
    private static IChartPlotPoint dateSeries5Pt2 = new ObjectPlotPoint(new Object[]{new EvsavoDateTime(1970, 1, 2), 75});
    private static IChartPlotPoint dateSeries6Pt1 = new ObjectPlotPoint(new Object[]{new EvsavoDateTime(1970, 1, 1), 35});
    private static IChartPlotPoint dateSeries6Pt2 = new ObjectPlotPoint(new Object[]{new EvsavoDateTime(1970, 1, 2), 33});
    /**
     * Numeric rows are Integer X against Double Y, four points per series at X 1 to 4.
     */
    private static IChartPlotPoint numSeries1Pt1 = new ObjectPlotPoint(new Object[]{1, 40d});
    private static IChartPlotPoint numSeries1Pt2 = new ObjectPlotPoint(new Object[]{2, 26d});
    private static IChartPlotPoint numSeries1Pt3 = new ObjectPlotPoint(new Object[]{3, 34d});
    private static IChartPlotPoint numSeries1Pt4 = new ObjectPlotPoint(new Object[]{4, 42d});
    private static IChartPlotPoint numSeries2Pt1 = new ObjectPlotPoint(new Object[]{1, 25d});
    private static IChartPlotPoint numSeries2Pt2 = new ObjectPlotPoint(new Object[]{2, 41d});
    private static IChartPlotPoint numSeries2Pt3 = new ObjectPlotPoint(new Object[]{3, 20d});
    private static IChartPlotPoint numSeries2Pt4 = new ObjectPlotPoint(new Object[]{4, 28d});
    /**
     * Pie rows are four labelled values in a single series.
     */
    private static IChartPlotPoint catSingle1 = new ObjectPlotPoint(new Object[]{"category 1", 60});
    private static IChartPlotPoint catSingle2 = new ObjectPlotPoint(new Object[]{"category 2", 23});
    private static IChartPlotPoint catSingle3 = new ObjectPlotPoint(new Object[]{"category 3", 10});
    private static IChartPlotPoint catSingle4 = new ObjectPlotPoint(new Object[]{"category 4", 7});
    /**
     * Bubble rows carry three numbers, matching bubbleMeta's X, Y and Z after its series column;
     * the X values are listed out of order as 1, 4, 2, 3.
     */
    private static IChartPlotPoint rangePt1 = new ObjectPlotPoint(new Object[]{1, 14d, 13.1});
    private static IChartPlotPoint rangePt2 = new ObjectPlotPoint(new Object[]{4, 40d, 4.9});
    private static IChartPlotPoint rangePt3 = new ObjectPlotPoint(new Object[]{2, 25.5, 9.5});
    private static IChartPlotPoint rangePt4 = new ObjectPlotPoint(new Object[]{3, 32.1, 8.9});
    /**
     * Category and date series take order values 0 to 5 in list order; the OHLCV code is null
     * because only the generated stock series sets one.
     */
    private static IChartSeries categorySeries1 = new PlotSeries(null, "Series 1", 0, new IChartPlotPoint[]{catSeries1Pt1, catSeries1Pt2});
    private static IChartSeries categorySeries2 = new PlotSeries(null, "Series 2", 1, new IChartPlotPoint[]{catSeries2Pt1, catSeries2Pt2});
    private static IChartSeries categorySeries3 = new PlotSeries(null, "Series 3", 2, new IChartPlotPoint[]{catSeries3Pt1, catSeries3Pt2});
    private static IChartSeries categorySeries4 = new PlotSeries(null, "Series 4", 3, new IChartPlotPoint[]{catSeries4Pt1, catSeries4Pt2});
    private static IChartSeries categorySeries5 = new PlotSeries(null, "Series 5", 4, new IChartPlotPoint[]{catSeries5Pt1, catSeries5Pt2});
    private static IChartSeries categorySeries6 = new PlotSeries(null, "Series 6", 5, new IChartPlotPoint[]{catSeries6Pt1, catSeries6Pt2});
    private static IChartSeries numericSeries1 = new PlotSeries(null, "Series 1", 0, new IChartPlotPoint[]{numSeries1Pt1, numSeries1Pt2, numSeries1Pt3, numSeries1Pt4});
    private static IChartSeries numericSeries2 = new PlotSeries(null, "Series 2", 1, new IChartPlotPoint[]{numSeries2Pt1, numSeries2Pt2, numSeries2Pt3, numSeries2Pt4});
    private static IChartSeries pieSeries = new PlotSeries(null, "Series 1", 0, new IChartPlotPoint[]{catSingle1, catSingle2, catSingle3, catSingle4});
    private static IChartSeries bubbleSeries = new PlotSeries(null, "Series 1", 0, new IChartPlotPoint[]{rangePt1, rangePt2, rangePt3, rangePt4});
    private static IChartSeries dateSeries1 = new PlotSeries(null, "Series 1", 0, new IChartPlotPoint[]{dateSeries1Pt1, dateSeries1Pt2});
    private static IChartSeries dateSeries2 = new PlotSeries(null, "Series 2", 1, new IChartPlotPoint[]{dateSeries2Pt1, dateSeries2Pt2});
    private static IChartSeries dateSeries3 = new PlotSeries(null, "Series 3", 2, new IChartPlotPoint[]{dateSeries3Pt1, dateSeries3Pt2});
    private static IChartSeries dateSeries4 = new PlotSeries(null, "Series 4", 3, new IChartPlotPoint[]{dateSeries4Pt1, dateSeries4Pt2});
    private static IChartSeries dateSeries5 = new PlotSeries(null, "Series 5", 4, new IChartPlotPoint[]{dateSeries5Pt1, dateSeries5Pt2});
    private static IChartSeries dateSeries6 = new PlotSeries(null, "Series 6", 5, new IChartPlotPoint[]{dateSeries6Pt1, dateSeries6Pt2});
    /**
     * GraphDataSet copies these elements into its own list, so graphs built from the same list
     * share series objects but not the list.
     */
    private static IChartSeries[] categorySeriesList = {categorySeries1, categorySeries2, categorySeries3, categorySeries4, categorySeries5, categorySeries6};
    private static IChartSeries[] dateSeriesList = {dateSeries1, dateSeries2, dateSeries3, dateSeries4, dateSeries5, dateSeries6};
    private static IChartSeries[] numericSeriesList = {numericSeries1, numericSeries2};
    private static IChartSeries[] pieSeriesList = {pieSeries};
    private static IChartSeries[] bubbleSeriesList = {bubbleSeries};
    /**
     * Each array has one entry for the series column followed by one per value in a row, e.g.
     * categoryMeta lists series, X, Y for the two-value category rows; the date X column uses the
     * same code, 3, as the day column of stock graphs.
     */
    private static ColumnMetaData[] categoryMeta = {new ColumnMetaData(2, "series"), new ColumnMetaData(2, "X"), new ColumnMetaData(1, "Y")};
    private static ColumnMetaData[] numberMeta = {new ColumnMetaData(2, "series"), new ColumnMetaData(1, "X"), new ColumnMetaData(1, "Y")};
    private static ColumnMetaData[] pieMeta = {new ColumnMetaData(2, "series"), new ColumnMetaData(2, "Item"), new ColumnMetaData(1, "Value")};
    private static ColumnMetaData[] bubbleMeta = {new ColumnMetaData(2, "series"), new ColumnMetaData(1, "X"), new ColumnMetaData(1, "Y"), new ColumnMetaData(1, "Z")};
    private static ColumnMetaData[] dateMeta = {new ColumnMetaData(2, "series"), new ColumnMetaData(3, "X"), new ColumnMetaData(1, "Y")};
    /**
     * Indexed by day for the five stock rows, so each array needs at least five entries; each
     * close equals the next day's open, e.g. close 21 on day 0 and open 21 on day 1.
     */
    private static int[] stockOpen = {36, 21, 29, 37, 27};
    private static int[] stockClose = {21, 29, 37, 27, 33};
    private static int[] stockHigh = {40, 42, 42, 42, 42};
    private static int[] stockLow = {12, 12, 13, 12, 21};
    private static int[] stockVolume = {33000, 34000, 42000, 38000, 42000};


    /**
     * Filled once by a constructor; graphs() hands out this same list, so getAllSeriesData and
     * close see exactly the graphs callers received.
     */
    private List<IGraphDataSet> graphs; // must remember what we returned


    /**
     * Create a sample data source for one graph type.
     *
     * @param command the type of graph to build.
     */
    public SampleDataSource(String command)
    {
        graphs = new ArrayList<IGraphDataSet>();
        // The one-argument builder gives line-like types numeric data and unmatched types category
        // data.
        graphs.add(buildGraph(command));
    }


    /**
     * Create a sample data source for one graph type and data type.
     *
     * @param command the type of graph to build.
     * @param dataType the type of data - "number" or "date".
     */
    public SampleDataSource(String command, String dataType)
    {
        graphs = new ArrayList<IGraphDataSet>();
        // A null or empty data type falls back to the one-argument builder, which also keeps the
        // two-argument builder from calling equals on null.
        if (StringUtils.isNullOrEmpty(dataType))
            graphs.add(buildGraph(command));
        else
            graphs.add(buildGraph(command, dataType));
    }


    /**
     * Create a sample data source with one graph per command.
     *
     * @param cmds list of graph command types.
     */
    public SampleDataSource(String[] cmds)
    {
        graphs = new ArrayList<IGraphDataSet>();
        // One graph per command in array order; an empty array leaves graphs empty and a null
        // array throws NullPointerException at cmds.length.
        for (int ind = 0; ind < cmds.length; ind++)
            graphs.add(buildGraph(cmds[ind]));
    }


    /**
     * Same selection as buildGraph(command) except that dataType chooses date, numeric or category
     * series for line, area, xy, radar and any unmatched base type; bubble, surface, pie, doughnut
     * and stock ignore it. Unlike the one-argument version, a line-like type with a dataType other
     * than "date" or "number" gets category data, not numeric. dataType must not be null.
     */
    private static GraphDataSet buildGraph(String command, String dataType)
    {
        GraphDataSet graph;
        // Only the first two entries of the returned array are read, as base type and subtype.
        String[] effectiveType = ChartTag.effectiveType(command);
        String baseType = effectiveType[0];
        String subtype = effectiveType[1];
        if (baseType.equals("line") || baseType.equals("area") || baseType.equals("xy")
                || baseType.equals("radar"))
        {
            if (dataType.equals("date"))
                graph = new GraphDataSet(baseType, subtype, dateSeriesList, dateMeta);
            else
            if (dataType.equals("number"))
                graph = new GraphDataSet(baseType, subtype, numericSeriesList, numberMeta);
            else
                graph = new GraphDataSet(baseType, subtype, categorySeriesList, categoryMeta);
        }
        else
        if (baseType.equals("bubble") || baseType.equals("surface"))
        {
            graph = new GraphDataSet(baseType, subtype, bubbleSeriesList, bubbleMeta);
        }
        else
        if (baseType.equals("pie") || baseType.equals("doughnut"))
        {
            graph = new GraphDataSet(baseType, subtype, pieSeriesList, pieMeta);
        }
        else
        if (baseType.equals("stock"))
        {
            // Stock graphs are generated per call because their columns depend on the subtype
            // letters, one value column per letter in the order the letters appear.
            IChartPlotPoint[] plotPoints = new IChartPlotPoint[5];
            // Day 0 is the current date and time when the call runs, so sample dates differ
            // between runs; the calendar moves on one day after each row reads it.
            Calendar cal = new GregorianCalendar();
            for (int ind = 0; ind < 5; ind++)
            {
                // Row width is one date column plus one per subtype letter, e.g. "ohlc" gives
                // {date, 36.0, 40.0, 12.0, 21.0} for day 0; a letter other than o, c, h, l or v
                // leaves its slot null, and an empty subtype leaves only the date.
                Object[] nums = new Object[subtype.length() + 1];
                nums[0] = cal.getTime();
                cal.add(Calendar.DATE, 1);
                for (int cmd = 0; cmd < nums.length - 1; cmd++)
                {
                    // Open, close, high and low are stored as Double while volume stays an
                    // Integer; getNumber, getDouble and getLong still work on both since each is a
                    // Number.
                    if (subtype.charAt(cmd) == 'o')
                        nums[cmd + 1] = (double)stockOpen[ind];
                    else
                    if (subtype.charAt(cmd) == 'c')
                        nums[cmd + 1] = (double)stockClose[ind];
                    else
                    if (subtype.charAt(cmd) == 'h')
                        nums[cmd + 1] = (double)stockHigh[ind];
                    else
                    if (subtype.charAt(cmd) == 'l')
                        nums[cmd + 1] = (double)stockLow[ind];
                    else
                    if (subtype.charAt(cmd) == 'v')
                        nums[cmd + 1] = stockVolume[ind];
                }
                plotPoints[ind] = new ObjectPlotPoint(nums);
            }
            IChartSeries[] seriesList = new IChartSeries[1];
            // The subtype becomes the series' OHLCV code, and the whole stock chart is a single
            // series titled "all".
            seriesList[0] = new PlotSeries(subtype, "all", 0, plotPoints);
            // Metadata mirrors the row layout: a "day" column, then one column named after each
            // subtype letter, e.g. "ohlc" gives day, o, h, l, c; unlike the static arrays there is
            // no series column, so the count equals the row width.
            ColumnMetaData[] metas = new ColumnMetaData[subtype.length() + 1];
            metas[0] = new ColumnMetaData(3, "day");
            for (int ind = 1; ind < metas.length; ind++)
            {
                metas[ind] = new ColumnMetaData(1, "" + subtype.charAt(ind - 1));
            }
            graph = new GraphDataSet(baseType, subtype, seriesList, metas);
        }
        else
        if (dataType.equals("date"))
            graph = new GraphDataSet(baseType, subtype, dateSeriesList, dateMeta);
        else
        if (dataType.equals("number"))
            graph = new GraphDataSet(baseType, subtype, numericSeriesList, numberMeta);
        else
        {
            graph = new GraphDataSet(baseType, subtype, categorySeriesList, categoryMeta);
        }
        return graph;
    }


    /**
     * Chooses sample data from the base type alone: line, area, xy and radar get the two numeric
     * series, bubble and surface the three-value series, pie and doughnut the single four-row
     * series, stock a generated series, and every other base type the six category series.
     */
    private static GraphDataSet buildGraph(String command)
    {
        GraphDataSet graph;
        String[] effectiveType = ChartTag.effectiveType(command);
        String baseType = effectiveType[0];
        String subtype = effectiveType[1];
        if (baseType.equals("line") || baseType.equals("area") || baseType.equals("xy")
                || baseType.equals("radar"))
        {
            graph = new GraphDataSet(baseType, subtype, numericSeriesList, numberMeta);
        }
        else
        if (baseType.equals("bubble") || baseType.equals("surface"))
        {
            graph = new GraphDataSet(baseType, subtype, bubbleSeriesList, bubbleMeta);
        }
        else
        if (baseType.equals("pie") || baseType.equals("doughnut"))
        {
            graph = new GraphDataSet(baseType, subtype, pieSeriesList, pieMeta);
        }
        else
        if (baseType.equals("stock"))
        {
            // Identical to the stock branch of the two-argument builder, so both produce the same
            // row and metadata layout for a given subtype.
            IChartPlotPoint[] plotPoints = new IChartPlotPoint[5];
            Calendar cal = new GregorianCalendar();
            for (int ind = 0; ind < 5; ind++)
            {
                Object[] nums = new Object[subtype.length() + 1];
                nums[0] = cal.getTime();
                cal.add(Calendar.DATE, 1);
                for (int cmd = 0; cmd < nums.length - 1; cmd++)
                {
                    if (subtype.charAt(cmd) == 'o')
                        nums[cmd + 1] = (double)stockOpen[ind];
                    else
                    if (subtype.charAt(cmd) == 'c')
                        nums[cmd + 1] = (double)stockClose[ind];
                    else
                    if (subtype.charAt(cmd) == 'h')
                        nums[cmd + 1] = (double)stockHigh[ind];
                    else
                    if (subtype.charAt(cmd) == 'l')
                        nums[cmd + 1] = (double)stockLow[ind];
                    else
                    if (subtype.charAt(cmd) == 'v')
                        nums[cmd + 1] = stockVolume[ind];
                }
                plotPoints[ind] = new ObjectPlotPoint(nums);
            }
            IChartSeries[] seriesList = new IChartSeries[1];
            seriesList[0] = new PlotSeries(subtype, "all", 0, plotPoints);
            ColumnMetaData[] metas = new ColumnMetaData[subtype.length() + 1];
            metas[0] = new ColumnMetaData(3, "day");
            for (int ind = 1; ind < metas.length; ind++)
            {
                metas[ind] = new ColumnMetaData(1, "" + subtype.charAt(ind - 1));
            }
            graph = new GraphDataSet(baseType, subtype, seriesList, metas);
        }
        else
        {
            graph = new GraphDataSet(baseType, subtype, categorySeriesList, categoryMeta);
        }
        return graph;
    }


    /**
     * Return the graphs in this data source.
     *
     * @return the graphs in this data source.
     */
    @Override
    public List<IGraphDataSet> graphs()
    {
        // Returns the live list, not a copy, so a caller that adds or removes graphs changes what
        // getAllSeriesData and close see.
        return graphs;
    }


    /**
     * Apply the properties from ChartModel to the datasource. Should be overridden if needed.
     *
     * @param chartml Chart definition.
     * @param docHdr  Document the chart is being displayed on.
     */
    @Override
    public void applyChartML(ChartModel chartml, DocHeader docHdr)
    {
        // we don't support properties...
    }


    /**
     * Flattens the series of every graph in list order, e.g. commands with base types line then
     * pie yield the two numeric series followed by the pie series; the same command given twice
     * repeats the same shared series objects.
     */
    @Override
    public List<IChartSeries> getAllSeriesData()
    {
        List<IChartSeries> ret = new ArrayList<IChartSeries>();

        for (int i = 0; i < graphs.size(); i++) {
            Iterator itSeries = graphs.get(i).getSeries().iterator();
            while (itSeries.hasNext())
                ret.add((IChartSeries) itSeries.next());
        }
        return ret;
    }


    /**
     * Close any datasets.
     */
    @Override
    public void close()
    {
        // Only the first graph is closed, and GraphDataSet.close does nothing.
        graphs.get(0).close();
    }

}
