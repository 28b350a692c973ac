package net.evsavo.chart.chartdirector;

/**
 * Holds the min, max, major unit and minor unit of a chart axis.
 */
public class AxisScaleValues {
    /**
     * Each value may be null, and is left untyped so it can hold a number or a date.
     */
    private Object min;
    private Object max;
    private Object majorUnit;
    private Object minorUnit;

    /**
     * Stores the values as given: nothing checks that min is below max, that the units are
     * positive, or that all four share one type.
     */
    public AxisScaleValues(Object min, Object max, Object majorUnit, Object minorUnit) {
        this.min = min;
        this.max = max;
        this.majorUnit = majorUnit;
        this.minorUnit = minorUnit;
    }

    public Object getMin() {
        return min;
    }

    public Object getMax() {
        return max;
    }

    public Object getMajorUnit() {
        return majorUnit;
    }

    public Object getMinorUnit() {
        return minorUnit;
    }
}
