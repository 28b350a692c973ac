package net.evsavo.document.element.drawing;

import net.evsavo.chart.ChartColor;

/**
        * This represents the default value - hidden.
        */
        public class EmptyValue extends ChartColor {


    public EmptyValue() {
    }

    /**
     * All state lives in ChartColor, so copying is left entirely to the superclass.
     */
    public EmptyValue(EmptyValue src) {
        super(src);
    }
}
