/*
 * A ChartColor subtype whose copy constructor defers entirely to ChartColor's.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.chart.ChartColor;

public class ShapeColor extends ChartColor {

    public ShapeColor() {
    }

    public ShapeColor(final ShapeColor src)
    {
        super(src);
    }
}
