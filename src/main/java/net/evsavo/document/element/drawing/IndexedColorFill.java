package net.evsavo.document.element.drawing;

import net.evsavo.chart.ChartColor;

/**
 * A color fill given by an index.
 */
public class IndexedColorFill implements ChartHolder {
    private String name;
    private ChartColor color;

    public IndexedColorFill(final String index) {
        this.name = index;
   }

    /**
     * Unlike SolidColorFill, this copies the colour through copyColor, so the copy does not share
     * it with src.
     */
    IndexedColorFill(final IndexedColorFill src)
    {
        this.name = src.name;
        this.color = copyColor(src.color);
    }

    public String getName() {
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

    /**
     * Calls the colour class's own copy constructor by reflection so that a subclass such as
     * ShapeColor keeps its runtime type. A class without a public copy constructor throws an
     * AssertionError. A null colour yields null.
     */
    private ChartColor copyColor(final ChartColor src)
    {
        if (src != null) {
            try {
                return src.getClass().getConstructor(src.getClass()).newInstance(src);
            }
            catch (final Exception e) {
                throw new AssertionError(e);
            }
        }
        else
            return null;
    }
}
