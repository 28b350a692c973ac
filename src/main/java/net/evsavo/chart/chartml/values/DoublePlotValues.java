package net.evsavo.chart.chartml.values;

import java.util.List;

import net.evsavo.chart.chartml.ChartTypeMaps;

public class DoublePlotValues extends PlotPointValues {

    /** Index -1 reads the plus error data (rangeHigh), -2 the minus error data (rangeLow). */
    private final boolean low;

    public DoublePlotValues(List<ChartTypeMaps.DataPoint> data, int finalIndexPlotPoints) {
        super(data, finalIndexPlotPoints);
        low = finalIndexPlotPoints == -2;
    }

    /**
     * Turn the value to a double. If null turn to 0.0.
     *
     * @param index index of item to return.
     */
    public Object valueAt(int index) {
        ChartTypeMaps.DataPoint plotPoint;
        plotPoint = values.get(index);
        if (plotPoint == null)
            return null;

        // A point whose range value is null reads as 0.0, but a null point itself still yields
        // null, so callers must handle both a number and null.
        Double range = low ? plotPoint.rangeLow : plotPoint.rangeHigh;
        return range != null ? range.doubleValue() : 0.0;
    }
}
