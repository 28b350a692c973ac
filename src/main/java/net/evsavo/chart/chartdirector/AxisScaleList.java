/*
 * Keeps an ordered list of axis scale values, fetched by insertion index.
 */
package net.evsavo.chart.chartdirector;

import java.util.ArrayList;

public class AxisScaleList {

    private ArrayList scales = new ArrayList();

    public AxisScaleValues get(int index)
    {
        return (AxisScaleValues)scales.get(index);
    }

    public void add(AxisScaleValues axis)
    {
        scales.add(axis);
    }
    
}
