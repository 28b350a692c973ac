package net.evsavo.document.element.drawing;

import net.evsavo.chart.ChartColor;

/**
 * A color fill given by a name.
 */
public final class NamedColorFill implements ChartHolder {
    private String name;
    private ChartColor color;

    /**
     * The name is kept as given and the colour starts out null.
     */
    public NamedColorFill (final String index) {
        this.name = index;
    }

    public String getName () {
        return name;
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
     * @see ChartHolder
     */
    @Override
    public ChartColor getChart()
    {
        return color;
    }

    /**
     * @see ChartHolder
     */
    @Override
    public void setChart(ChartColor cc)
    {
        color = cc;
    }
}
