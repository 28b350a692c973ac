package net.evsavo.chart.chartdirector;

import java.util.ArrayList;

/**
 * Axis scales kept in insertion order, read back by index.
 */
public class AxisScaleList {

    private ArrayList scales = new ArrayList();

    public AxisScale2 get(int index)
    {
        return (AxisScale2)scales.get(index);
    }

    public void add(AxisScale2 axis)
    {
        scales.add(axis);
    }
    
}
