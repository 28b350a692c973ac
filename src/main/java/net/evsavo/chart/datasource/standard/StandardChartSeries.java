package net.evsavo.chart.datasource.standard;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.env.Log;
import net.evsavo.format.drawingml.shape.ShapeProps;

/**
 * A series of data in the graph. It contains the fill color and all the data.
 * <p/>
 *
 */
public class StandardChartSeries implements IChartSeries {

    /**
     * The plot points of the series.
     */
    private List points;
    private String axisSide;
    private String title;
    private String fillColor;
    private String borderColor;
    private String dash;
    private boolean lineOn;
    private String lineWeight;
    private String smoothProp;
    private boolean lineMarkerOn;
    private byte[] symbol;
    private String uid;
    private ShapeProps shapeProps;
    private int order;
    private static Log LOG = Log.getLogger(StandardChartSeries.class);

//=========================================================================

    /**
     * Creates a new series.
     *
     * @param plotPoints plot points to plot for the series.
     */
    public StandardChartSeries(String axisSide, String title, String fillColor, String borderColor, String dash, boolean lineOn, String lineWeight, String smoothProp, boolean lineMarkerOn, byte[] symbol, String uid, List plotPoints, ShapeProps shapeProps, int order) {
        // Every point is checked before anything is assigned, so a rejected list leaves no partly
        // built series.
        Iterator ptIter = plotPoints.iterator();
        while (ptIter.hasNext()) {
            if (!(ptIter.next() instanceof StandardChartPlotPoint)) {
                String EM = "Only StandardChartPlotPoint can be added to StandardChartSeries.";
                RuntimeException ex = new RuntimeException(EM);
                LOG.fatal(EM, ex);
                throw ex;
            }
        }

        this.points = plotPoints;
        this.axisSide = axisSide;
        // Text properties are trimmed once here; the setters below store values untrimmed.
        this.title = title == null ? null : title.trim();
        this.fillColor = (fillColor == null ? null : fillColor.trim());
        this.borderColor = borderColor == null ? null : borderColor.trim();
        this.dash = dash == null ? null : dash.trim();
        this.lineOn = lineOn;
        this.lineWeight = lineWeight == null ? null : lineWeight.trim();
        this.smoothProp = smoothProp == null ? null : smoothProp.trim();
        this.lineMarkerOn = lineMarkerOn;
        this.symbol = symbol;
        this.uid = uid;
        this.shapeProps = shapeProps;
        this.order = order;
    }

    public String getAxisSide() {
        return axisSide;
    }

    public String getTitle() {
        return title;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public String getFillColor() {
        return fillColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public String getDash() {
        return dash;
    }

    public boolean isLineOn() {
        return lineOn;
    }

    public String getLineWeight() {
        return lineWeight;
    }

    public String getSmoothProp() {
        return smoothProp;
    }

    public boolean isLineMarkerOn() {
        return lineMarkerOn;
    }

    public byte[] getSymbol() {
        return symbol;
    }

    public String getUID() {
        return uid;
    }

    public String getOHLCV() {
        return "";
    }

    public IChartPlotPoint[] getPlotPoints() {
        // Returns a fresh array, so reordering it does not change the stored list.
        return (IChartPlotPoint[]) points.toArray( new IChartPlotPoint[points.size()] );
    }

    // Adding points is not supported by this series; the call is ignored.
    public void addPlotPoint(IChartPlotPoint[] plotPoints, boolean shouldSumRows) {
    }

    public void sortPlotPoints() {
        // Sorts the array from getPlotPoints and writes the order back into the stored list.
        IChartPlotPoint[] sorted = getPlotPoints();
        Arrays.sort(sorted);
        for (int i = 0; i < sorted.length; i++) {
            points.set(i, sorted[i]);
        }
    }

    public int getColType(int col) {
        int UNKNOWN = -1, type = UNKNOWN;
        int ind = 0;
        // Scans points in order and stops at the first that reports a known type; an all-null list
        // gives -1. With no points, get(0) throws IndexOutOfBoundsException.
        do {
            IChartPlotPoint pt = (IChartPlotPoint) points.get(ind);
            if (pt != null)
                type = pt.getType(col);
            ind++;
        } while (type == UNKNOWN && ind < points.size());
        return type;
    }

    /**
     * Sets the relative series order within the plot.
     *
     * @param order series order number within the plot.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Gets the relative series order within the plot.
     *
     * @return series order.
     */
    public int getOrder() {
        return order;
    }

    public ShapeProps getShapeProps() {
        return shapeProps;
    }
}
