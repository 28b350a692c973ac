package net.evsavo.document.element.drawing;

import net.evsavo.chart.ChartColor;

/**
 * This represents the default value - hidden.
 */
public class DefaultValue extends ChartColor {


    public DefaultValue() {
    }

    /**
     * All state lives in ChartColor, so copying is left entirely to the superclass.
     */
    public DefaultValue(DefaultValue src) {
        super(src);
    }
}
