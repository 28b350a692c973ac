/*
 * A ChartColor subtype whose copy constructor lets ChartColor copy the source.
 */
package net.evsavo.document.element.drawing;

public class ChartProperty extends net.evsavo.chart.ChartColor {

    public ChartProperty() {
    }

    public ChartProperty(final ChartProperty src) {
        super(src);
    }
}
