package net.evsavo.document.element.drawing;

/**
 * Implemented by drawings that may carry a chart.
 */
public interface ChartHolder {
    // does the drawing have a chart definition
    boolean hasChart();

    // get the chart definition
    net.evsavo.chart.ChartColor getChart();

    // set the chart definition
    void setChart(final net.evsavo.chart.ChartColor chart);
}
