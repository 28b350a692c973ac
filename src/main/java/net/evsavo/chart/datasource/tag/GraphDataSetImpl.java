package net.evsavo.chart.datasource.tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.datasource.ColumnMetaData;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringUtils;

/**
 * Support class used by DataSet to store the table.
 */
class GraphDataSetImpl implements IGraphDataSet {
    /**
     * labels for the first three data columns: X, Y, and Z.
     */
    static String[] axisLabels = {"X", "Y", "Z"};

    ChartTag tag;

    List<IChartSeries> series = new ArrayList<IChartSeries>();

    /**
     * Information about each column. The first column is the series name.
     * Each of the rest takes its type from the graph's data type attribute.
     */
    ColumnMetaData[] columnMetaData;

    /**
     * date-time range from the graph's date attribute. May be null (no range).
     */
    String dateRange;

    /**
     * The graph's base type and subtype.
     */
    String baseType, subtype;

    /**
     * Axis sides, also used to decide whether graphs are compatible.
     */
    String yAxSide, xAxSide;


    /**
     * Which columns have a declared type. Columns without one are turned on in processSelect
     * and get their type from the plot points.
     */
    private boolean[] columnOn;

    /**
     * Builds the column layout from the selects of graph indexGraph, then loads that graph's first
     * select.
     */
    public GraphDataSetImpl(ChartTag tag, DataSourceIterator itGraphSelect, int indexGraph, DataSourceNode[] nodeStack, ArrayList nullSerNameImplList, HashMap serNameImplMap, Locale locale) throws DataSourceException, TagException {
        this.tag = tag;

        String[] graphFullType = tag.chartFullType(indexGraph);
        baseType = graphFullType[0];
        subtype = graphFullType[1];
        yAxSide = tag.getAxisSide(indexGraph);
        xAxSide = tag.getXAxisSide(indexGraph);

        int xType;

        // need graph-specific: x type, y type
        columnMetaData = new ColumnMetaData[countDataColumns(tag, indexGraph)];
        columnOn = new boolean[columnMetaData.length];
        // Column 0 always holds the series name and is always on.
        columnMetaData[0] = new ColumnMetaData(2, "series");
        columnOn[0] = true;
        for (int ind = 1; ind < columnMetaData.length; ind++) {
            String prop = ChartTag.indexProperty("graph{0}-data{1}-type", indexGraph, ind - 1);
            prop = tag.getAttribute(prop);
            // a column without a type is off until its type is taken from the data.
            columnOn[ind] = !StringUtils.isNullOrEmpty(prop);
            // Declared "number" gives type 1, "date" gives 3, anything else (including no type)
            // gives 2.
            xType = ("number".equals(prop) ? 1 : ("date".equals(prop) ? 3 : 2));
            // Columns 1 to 3 are labelled X, Y, Z; later ones are labelled "data 4" and up.
            columnMetaData[ind] = new ColumnMetaData(xType, (ind < 4 ? axisLabels[ind - 1] : "data " + ind));
        }
        // Only the first data column's date attribute is read as the graph's range.
        String dateRangeAttr = BaseTag.indexProperty("graph{0}-data{1}-date", indexGraph, 0);
        if (tag.containsAttribute(dateRangeAttr))
            dateRange = tag.getAttribute(dateRangeAttr);

        processSelect(itGraphSelect, indexGraph, nodeStack, nullSerNameImplList, serNameImplMap, locale);
    }

    /**
     * Adds the series from one select. Series with the same title as one already present are
     * merged into it, and columns with no declared type get a type taken from the plot points.
     */
    public void processSelect(DataSourceIterator itGraphSelect, int indexGraph, DataSourceNode[] nodeStack, ArrayList nullSerNameImplList, HashMap serNameImplMap, Locale locale) throws DataSourceException, TagException {
        boolean shouldSumRows = tag.isCategoryType(indexGraph);

        // Room for one extra scope; SeriesBuilder fills the last slot.
        DataSourceNode[] seriesNodeStack = new DataSourceNode[nodeStack.length + 1];
        System.arraycopy(nodeStack, 0, seriesNodeStack, 0, nodeStack.length);

        SeriesBuilder graphSelectProcessor = new SeriesBuilder(itGraphSelect, indexGraph, tag, seriesNodeStack, locale, nodeStack, nullSerNameImplList, serNameImplMap, columnMetaData.length, shouldSumRows);
        Iterator itNewSeries = graphSelectProcessor.iterator();
        while (itNewSeries.hasNext()) {
            IChartSeries newSeries = (IChartSeries)itNewSeries.next();

            IChartSeries match = null;
            Iterator itCachedSeries = series.iterator();
            while (itCachedSeries.hasNext()) {
                IChartSeries cachedSeries = (IChartSeries)itCachedSeries.next();
                if (isSameSeries(newSeries, cachedSeries)) {
                    match = cachedSeries;
                    break;
                }
            }

            if (match == null) {
                series.add(newSeries);
            }
            else {
                // merge the new series' points into the existing series with the same title.
                if (newSeries.getPlotPoints().length > 0 && newSeries.getPlotPoints().length > 0) {
                    // With category graphs, shouldSumRows makes the merged points add up rather
                    // than append.
                    match.addPlotPoint(newSeries.getPlotPoints(), shouldSumRows);

                    if (newSeries.getTitle() == null) {
                        // The merged-away series is dropped from the shared registries so only the
                        // surviving series stays registered.
                        nullSerNameImplList.remove(newSeries);
                    }
                    else {
                        ArrayList serImplList = (ArrayList)serNameImplMap.get(newSeries.getTitle());
                        serImplList.remove(newSeries);
                    }
                }
            }
        }

        try {
            // Close errors are ignored; by this point the data has already been read.
            itGraphSelect.close();
        } catch (DataSourceException e) {
        }

        for (int index = 0; index < columnOn.length; index++) {
            if (columnOn[index] == false) {
                columnOn[index] = true;

                int type = -1;
                for (IChartSeries series : series) {
                    for (IChartPlotPoint ptOn : series.getPlotPoints()) {
                        // Column index maps to point value index - 1, since column 0 is the series
                        // name.
                        int ptType = ptOn.getType(index - 1);
                        // Type inference: the first point's type is used. Type 2 or 0 stops the
                        // scan early, and any later disagreement sets type 0. With no points at
                        // all the type stays -1.
                        if (type == -1) {
                            type = ptType;
                            if (type == 2 || type == 0)
                                break;
                        }
                        else if (type != ptType) {
                            type = 0;
                            break;
                        }
                    }
                    if (type == 2 || type == 0)
                        break;
                }

                columnMetaData[index].setType(type);
            }
        }
    }

    public void sortDates() {
        Iterator serIt = series.iterator();
        while (serIt.hasNext()) {
            ChartSeriesImpl ser = (ChartSeriesImpl)serIt.next();
            ser.sortByDate();
        }
    }

    @Override
    public List<IChartSeries> getSeries() {
        return series;
    }

    @Override
    public int getNumSeries() {
        return series.size();
    }

    @Override
    public String getGraphFullType() {
        return baseType + ":" + subtype;
    }

    @Override
    public String getGraphBaseType() {
        return baseType;
    }

    @Override
    public String getGraphSubtype() {
        return subtype;
    }

    @Override
    public String getGraphYAxSide() {
        return yAxSide;
    }

    @Override
    public String getGraphXAxSide() {
        return xAxSide;
    }

    /**
     * True when this graph can share a dataset with graph graphInd of the tag.
     */
    public boolean isGraphCompatible(ChartTag tag, int graphInd) {
        String[] tagFullType = tag.chartFullType(graphInd);
        String tagBaseType = tagFullType[0];
        String tagSubtype = tagFullType[1];
        String tagYAxSide = tag.getAxisSide(graphInd);
        String tagXAxSide = tag.getXAxisSide(graphInd);
        return ChartTag.isGraphCompatible(baseType, subtype, yAxSide, xAxSide, tagBaseType, tagSubtype, tagYAxSide, tagXAxSide);
    }

    /**
     * @return Number of columns in the data set.
     */
    @Override
    public int getNumColumns() {
        return columnMetaData.length;
    }

    /**
     * @return the description of each column, one entry per column.
     */
    @Override
    public ColumnMetaData[] getColumnMetaData() {
        return columnMetaData;
    }

    /**
     * Close a data set if used (it does nothing on the tag version), freeing up any resources it may be using.
     */
    @Override
    public void close() {
    }


    /**
     * @return the date-time range, or null if none.
     */
    @Override
    public String getDateRange() {
        return dateRange;
    }

    /**
     * Count the number of data columns used by the graph: the series name plus one for each data select.
     * @param tag the chart tag.
     * @param indexGraph
     * @return dataset's column count.
     */
    private static int countDataColumns(ChartTag tag, int indexGraph) {
        int num = 0;
        while (tag.containsAttribute(ChartTag.indexProperty("graph{0}-data{1}-select", indexGraph, num)))
            num++;
        // Selects are counted contiguously from index 0; a missing index stops the count.
        return num + 1;         // plus for the series name.
    }

    /**
     * We say it is the same if the titles are the same (or both are null).
     * @param newSeries
     * @param cachedSeries
     * @return True if same, false if diff.
     */
    private static boolean isSameSeries(IChartSeries newSeries, IChartSeries cachedSeries) {
        boolean isEmptyTitles = cachedSeries.getTitle() == null && newSeries.getTitle() == null;
        boolean isSameTitles = cachedSeries.getTitle() != null && newSeries.getTitle() != null && cachedSeries.getTitle().equals(newSeries.getTitle());
        return isEmptyTitles || isSameTitles;
    }
}
