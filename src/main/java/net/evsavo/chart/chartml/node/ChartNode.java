package net.evsavo.chart.chartml.node;

import net.evsavo.env.xml.XmlElement2;

/**
 * One chart-type element of a plot area (c:barChart, c:pieChart, ...).
 */
public class ChartNode {

    private final XmlElement2 element;

    /**
     * The element is kept as passed, not copied, so later changes to it show through both getters.
     */
    public ChartNode(XmlElement2 element) {
        this.element = element;
    }

    /** The chart element's local name, e.g. "barChart". */
    public String getChartType() {
        return element.getName();
    }

    public XmlElement2 getChartElement() {
        return element;
    }
}
