package net.evsavo.chart.chartml.values;

import java.util.List;

import net.evsavo.chart.chartml.ChartTypeMaps;

/**
 * Wraps around a list of plot points to get a sequence of values from a certain column.
 * <p/>
 *
 */
public class PlotPointValues implements IndexedValues {

    /**
     * Protected so subclasses such as DoublePlotValues can read points directly; a null entry is
     * allowed and reads as null.
     */
    protected List<ChartTypeMaps.DataPoint> values;
    /**
     * Column read by valueAt; it must be a valid index into every non-null point's data list or
     * valueAt throws.
     */
    private int finalIndex;

    public PlotPointValues(List<ChartTypeMaps.DataPoint> data, int finalIndexPlotPoints) {
        values = data;
        finalIndex = finalIndexPlotPoints;
    }


    public int size() {
        return values.size();
    }

    /**
     * Uses the finalIndex member form the constructor to determine which column in the plot point to retrieve the value
     * from.
     *
     * @param index index of item to return.
     */
    public Object valueAt(int index) {
        ChartTypeMaps.DataPoint plotPoint;
        plotPoint = values.get(index);
        if (plotPoint == null)
            return null;

        return plotPoint.data.get(finalIndex);
    }

    /**
     * Tries to retrive the first value in a plot point rather than the value indicated by the finalIndex.
     *
     * @param index index of item to return.
     */
    public Object firstValueAt(int index) {
        ChartTypeMaps.DataPoint plotPoint;
        plotPoint = values.get(index);
        if (plotPoint == null)
            return null;

        // Always column 0 regardless of finalIndex, so a point with empty data throws here.
        return plotPoint.data.get(0);
    }
}
