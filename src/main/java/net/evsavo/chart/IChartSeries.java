package net.evsavo.chart;

import net.evsavo.chart.datasource.IChartPlotPoint;

/**
 * One data series of a chart with its styling, given as strings, and its plot points.
 */
public interface IChartSeries {

    String getAxisSide();

    String getTitle();

    void setFillColor(String fcolor);

    String getFillColor();

    void setBorderColor(String bcolor);

    String getBorderColor();

    String getDash();

    boolean isLineOn();

    String getLineWeight();

    String getSmoothProp();

    String getUID();

    String getOHLCV();

    IChartPlotPoint[] getPlotPoints();

    void addPlotPoint(IChartPlotPoint[] log, boolean hasNames);

    /**
     * Sorting reorders the points returned by getPlotPoints.
     */
    void sortPlotPoints();

    int getColType(int index);

    void setOrder(int order);

    int getOrder();
}
