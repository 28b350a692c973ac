package net.evsavo.document.element.drawing;

import net.evsavo.chart.ChartColor;

/**
 * A solid color fill.
 */
public class SolidColorFill implements ChartHolder {
    private ChartColor color;

    public SolidColorFill () {
    }

    /**
     * Shares the same ChartColor instance with src and does not copy it.
     */
    public SolidColorFill (final SolidColorFill src)
    {
        this.color = src.color;
    }

    /**
     * True if we have an ChartColor, false if not.
     *
     * @return true if we have an ChartColor, false if not.
     */
    @Override
    public boolean hasChart()
    {
        return color != null;
    }

    /**
     * @see net.evsavo.document.element.drawing.ChartHolder#getChart()
     */
    @Override
    public ChartColor getChart()
    {
        return color;
    }

    /**
     * @see net.evsavo.document.element.drawing.ChartHolder#setChart(net.evsavo.chart.ChartColor)
     */
    @Override
    public void setChart(ChartColor cc)
    {
        color = cc;
    }

}
