package net.evsavo.document.element.drawing;

import net.evsavo.chart.ChartColor;

/**
 * This represents the "cat" element in ChartObjectProperty, which has just one element in it - "strRef" or "value".  It is the x folder in a pie chart,
 * or the x folder for the first series in an xy chart or the series names in other charts or just x for the others.
 */
public class LabelValue extends ChartColor {


    /**
     * The value text is stored in the inherited themeColor field, which is what the ChartColor
     * copy constructor carries across.
     */
    public LabelValue(String val) {
        themeColor = val;
    }

    public LabelValue(LabelValue src) {
        super(src);
    }
}
