package net.evsavo.chart.datasource.tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.env.DebugException2;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p>
 * Class to hold data about a graph series.
 * </p>
 */
class ChartSeriesImpl implements IChartSeries {
    private final ReportProperties properties;
    String axisSide;
    String title;
    String fillColor;
    String borderColor;
    String dash;
    boolean lineOn;
    String lineWeight;
    String smoothProp;

    /**
     * Replaced, not grown in place, by addPlotPoint; callers holding the old array from
     * getPlotPoints do not see later additions.
     */
    IChartPlotPoint[] plotPoints;
    String ohlcv;
    int order;

    /**
     * <p>
     * Creates a <code>ChartSeriesImpl</code> object
     * .
     * </p>
     */
    public ChartSeriesImpl(String axisSide, String seriesName,
                           IChartPlotPoint[] plotPoints, String ohlvc, ReportProperties properties) {
    	this.properties = properties;
        this.axisSide = axisSide;

        title = (seriesName == null) ? null : seriesName;
        this.plotPoints = plotPoints;
        ohlcv = ohlvc;
    }

    public String getAxisSide() {
        return axisSide;
    }

    /**
     * <p>
     * Return the series name of this series.
     * </p>
     *
     * @return String series name
     */
    public String getTitle() {
        return title;
    }

    /**
     * <p>
     * Method to set the fill color of this series.
     * </p>
     */
    public void setFillColor(String c) {
        fillColor = c;
    }

    /**
     * <p>
     * Return the fill color of this series.
     * </p>
     */
    public String getFillColor() {
        return fillColor;
    }

    /**
     * <p>
     * Method to set the border color of this series.
     * </p>
     */
    public void setBorderColor(String c) {
        borderColor = c;
    }

    /**
     * <p>
     * Return the border color of this series.
     * </p>
     */
    public String getBorderColor() {
        return borderColor;
    }

    /**
     * <p>
     * Return the dash style of this series.
     * </p>
     */
    public String getDash() {
        return dash;
    }

    /**
     * <p>
     * Returns true if 'lines on' is selected.
     * </p>
     *
     * @return boolean
     */
    public boolean isLineOn() {
        return (lineOn);
    }

    /**
     * <p>
     * Returns the line weight of this series.
     * </p>
     *
     * @return String
     */
    public String getLineWeight() {
        return (lineWeight);
    }

    /**
     * <p>
     * Returns the smoothing property of this series.
     * </p>
     *
     * @return String
     */
    public String getSmoothProp() {
        return (smoothProp);
    }

    /**
     * <p>
     * Method to set the colors of individual plot points.
     * </p>
     *
     * @param ptColors list of {index, color} pairs
     */
    public void setPointColors(ArrayList ptColors) {
        for (Iterator it = ptColors.iterator(); it.hasNext();) {
            Object[] ptColor = (Object[]) it.next();
            int index = (Integer) (ptColor[0]);
            Integer color = (Integer) (ptColor[1]);
            // Indexes at or past the end are skipped silently. A negative index still throws.
            // Assumes every point is a ChartPlotPointImpl.
            if (plotPoints.length > index)
                ((ChartPlotPointImpl) plotPoints[index]).color = color;
        }
    }

    /**
     * <p>
     * Return the UID (unique-id) of the series -- null if it doesn't have one.
     * </p>
     *
     * @return String
     */
    public String getUID() {
        return (null);
    }

    /**
     * <p>
     * Returns the plot points of this series.
     * </p>
     *
     * @return IChartPlotPoint[]
     */
    public IChartPlotPoint[] getPlotPoints() {
        return (plotPoints);
    }

    /**
     * <p>
     * Returns the stock chart subtype of this series.
     * </p>
     *
     * @return String
     */
    public String getOHLCV() {
        return (ohlcv);
    }

    /**
     * <p>
     * Sort the points in the series.
     * </p>
     */
    public void sortPlotPoints() {
        // Uses ChartPlotPointImpl.compareTo, which orders by the Y columns and ignores X.
        Arrays.sort(plotPoints);
    }

    /**
     * <p>
     * Return the data type for the plot point values of column <code>col</code>. This always returns -1.
     * </p>
     *
     * @return int
     */
    public int getColType(int col) {
        return (-1);
    }

    /**
     * <p>
     * Sets the order of the series (0 is first).
     * </p>
     */
    public void setOrder(int o) {
        order = o;
    }

    /**
     * <p>
     * Return the order of the series (0 is first).
     * </p>
     *
     * @return int
     */
    public int getOrder() {
        return (order);
    }


    /**
     * Add a set of plot points to the current one.
     *
     * @param newPoints IChartPlotPoint[]
     */
    public void addPlotPoint(IChartPlotPoint[] newPoints, boolean shouldSumRows) {
    	// Summing only applies when the last column of the first new point is a number. An empty
    	// newPoints array throws here.
    	shouldSumRows = shouldSumRows && newPoints[0].getObject(newPoints[0].getLength() - 1) instanceof Number;
    	if (!shouldSumRows){
            // Without summing, new points are appended after the existing ones, keeping both
            // orders.
            IChartPlotPoint[] tmp = new IChartPlotPoint[plotPoints.length + newPoints.length];
            System.arraycopy(plotPoints, 0, tmp, 0, plotPoints.length);
            System.arraycopy(newPoints, 0, tmp, plotPoints.length, newPoints.length);
            plotPoints = tmp;
            return;
    	}  

        int numSkip = 0;
        try {
        	// The last column holds the value to sum; all columns before it form the match key.
        	// For a point [x, y] the offset is 1 and only x must match.
        	int offset = newPoints[0].getLength() - 1;
    	
            for (int indAdd = 0; indAdd < newPoints.length; indAdd++) {
                IChartPlotPoint plotPointAdd = newPoints[indAdd];
                
                for (int indExist = 0; indExist < plotPoints.length; indExist++) {
                    ChartPlotPointImpl plotPointExist = (ChartPlotPointImpl) plotPoints[indExist];
                    boolean isMatch = true;

                    for (int indData = 0; indData < offset; indData++) {
                        // A null key value in the new point throws; the catch below then stops
                        // further matching, and points already merged stay merged.
                        if (!plotPointAdd.getObject(indData).equals(plotPointExist.getObject(indData))) {
                            isMatch = false;
                            break;
                        }

                    }
                    
                    if (isMatch) {
                        // The matched existing point is changed in place. A new point that matches
                        // adds to the first match found and is then dropped.
                        plotPointExist.data[offset] = NumberUtils.add(plotPointExist.getNumber(offset),
                        		plotPointAdd.getNumber(offset), properties.getBoolean("use.decimal"));
                        numSkip++;
                        // Nulling the slot marks the point as merged, so the copy loop below skips
                        // it.
                        newPoints[indAdd] = null;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the remaining unmatched points still get appended below.
            DebugException2.breakIfDebug();
        }

        int numCopy = newPoints.length - numSkip;
        // All new points were merged, so the array is kept as is.
        if (numCopy == 0)
            return;
        
        IChartPlotPoint[] tmp = new IChartPlotPoint[plotPoints.length + numCopy];
        System.arraycopy(plotPoints, 0, tmp, 0, plotPoints.length);
        for (int indDest = plotPoints.length, indSrc = 0; indSrc < newPoints.length; indSrc++) {
            if (newPoints[indSrc] == null)
                continue;
            tmp[indDest++] = newPoints[indSrc];
		}
        plotPoints = tmp;
    }

    /**
     * Sort plot points by date.
     */
    public void sortByDate() {
        Arrays.sort(plotPoints, new DateComparator(this));
    }
}
