package net.evsavo.chart.datasource.standard;

import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.datasource.ColumnMetaData;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.env.Log;

/**
 * A chart graph in this datasource.  There could be just one graph in a plot chart,
 * or a number of graphs in a 2D chart.
 * <p/>
 *
 */
public class StandardGraphDataSet implements IGraphDataSet {

    /**
     * Series to draw. This contains all the points.
     */
    private List<IChartSeries> seriesList;

    /**
     * The base type of graph (e.g. "bar").
     */
    private String graphBaseType;


    /**
     * The subtype of graph (e.g. "stacked").
     *
     * @see #graphBaseType
     */
    private String graphSubType;

    /**
     * @see IGraphDataSet#getGraphYAxSide()
     */
    private String graphYAxSide;

    /**
     * @see IGraphDataSet#getGraphXAxSide()
     */
    private String graphXAxSide;

    /**
     * The ids of the axes.
     */
    private List<String> axIds;
    /**
     * Names for the first three data columns; the fourth and later become "data N".
     */
    private static final String[] AXIS_LABELS = { "X", "Y", "Z" };
    private static Log LOG = Log.getLogger(StandardGraphDataSet.class);

//=========================================================================

    /**
     * Create the StandardChart.
     *
     * @param graphBaseType the base graph type (e.g. bar).
     * @param graphSubType  the sub type of the graph (e.g. stacked)
     * @param graphXAxSide  where to display the x axis - primary or secondary.
     * @param graphYAxSide  where to display the Y axis - primary or secondary.
     * @param series        the series on the 2D chart.
     * @param axIds         the ids of the axes.
     */

    public StandardGraphDataSet(String graphBaseType, String graphSubType, String graphYAxSide, String graphXAxSide, List<IChartSeries> series, List<String> axIds) {
        this.graphBaseType = graphBaseType;
        this.graphSubType = graphSubType;
        this.graphYAxSide = graphYAxSide;
        this.graphXAxSide = graphXAxSide;
        this.axIds = axIds;

        // Every series is checked before the list is stored, so one wrong element rejects the
        // whole list.
        Iterator serIter = series.iterator();
        while (serIter.hasNext()) {
            if (!(serIter.next() instanceof StandardChartSeries)) {
                String EM = "Only StandardChartSeries can be added to StandardGraphDataSet.";
                RuntimeException ex = new RuntimeException(EM);
                LOG.fatal(EM, ex);
                throw ex;
            }
        }

        this.seriesList = series;

    }

    /**
     * @return the list of series.
     */
    public List<IChartSeries> getSeries() {
        return seriesList;
    }

    /**
     * @return the number of series in the graph.
     */
    public int getNumSeries() {
        return seriesList.size();
    }

    /**
     * @return the full graph type (e.g. "bar:stacked").
     */
    public String getGraphFullType() {
        // A null base type or subtype appears as the text "null", for example "null:stacked".
        return (graphBaseType + ":" + graphSubType);
    }

    /**
     * @return the base graph type (e.g. "bar" or "scatter").
     */
    public String getGraphBaseType() {
        return graphBaseType;
    }

    /**
     * @return the graph subtype (e.g. "stacked").
     */
    public String getGraphSubtype() {
        return graphSubType;
    }

    /**
     * @see IGraphDataSet#getGraphYAxSide()
     */
    public String getGraphYAxSide() {
        return graphYAxSide;
    }

    /**
     * @see IGraphDataSet#getGraphXAxSide()
     */
    public String getGraphXAxSide() {
        return graphXAxSide;
    }

    /**
     * Returns the number of columns.
     *
     * @return the number of columns.
     */
    public int getNumColumns() {
        if (seriesList.size() < 1)
            return 0;

        // Only the first series' first point sets the width, so all points in the graph are
        // assumed to have the same length.
        StandardChartSeries series = (StandardChartSeries) seriesList.get(0);
        IChartPlotPoint[] plotPoints = series.getPlotPoints();

        if (plotPoints == null || plotPoints.length < 1)
            return 0;

        // One extra column for the series category column in front, so a point of two coordinates
        // gives 3 columns.
        return plotPoints[0].getLength() + 1;
    }

    /**
     * Returns the meta data for all the columns.
     *
     * @return the meta data for all the columns.
     */
    public ColumnMetaData[] getColumnMetaData() {
        int numCols = getNumColumns();
        ColumnMetaData[] arrColumnMetaData = new ColumnMetaData[numCols];

        // A graph with no series or no points yields an empty array, which getLegendTitles then
        // skips.
        if (numCols < 1)
            return arrColumnMetaData;

        arrColumnMetaData[0] = new ColumnMetaData(ColumnMetaData.TYPE_CATEGORY, "series");

        for (int ind = 1; ind < numCols; ind++) {
            StandardChartSeries ser = (StandardChartSeries) seriesList.get(0);
            // Data column ind maps to coordinate ind-1, since column 0 is the series category.
            int type = ser.getColType(ind - 1);
            // For example a three coordinate point gives columns series, X, Y, Z; a fifth column
            // would be "data 4".
            String name = (ind < 4 ? AXIS_LABELS[ind - 1] : "data " + (ind - 1));
            arrColumnMetaData[ind] = new ColumnMetaData(type, name);
        }

        return arrColumnMetaData;
    }

    /**
     * Free any resources.
     */
    public void close() {
    }

    @Override
    public String getDateRange() {
        return null;
    }

    public List<String> getAxIds() {
        return axIds;
    }
}
