package net.evsavo.document.element;

/**
 * <p>Represents a MS Chart Object.</p>
 *
 * @see ElementChart
 */
public class ElementChartNative extends ElementChartBase
{
    /**
     * Creates an empty native chart.
     */
    public ElementChartNative()
    {
        super();
    }

    /**
     * Creates a new instance of ElementChartNative that is a duplicate of the src.
     *
     * @param src Source to duplicate.
     */
    public ElementChartNative(ElementChartNative src)
    {
        // All copying happens in the base constructor, since this class adds no fields.
        super(src);
    }

    public static ElementChartNative fromPict(ElementPict src)
    {
        return new ElementChartNative(src);
    }

    private ElementChartNative(ElementPict src)
    {
        // Only block and layout state comes from the picture; the chart data starts empty.
        super(src);
    }

    /**
     * Both arguments are ignored; the result is always a full copy.
     */
    public ElementChartNative copy(int copyProps, int copyBody)
    {
        return new ElementChartNative(this);
    }

    /**
     * Returns the element type for a native chart.
     *
     * @return the element type for a native chart.
     */
    @Override
    public int getType()
    {
        return 38;
    }

    @Override
    public ElementPict deepCopy(int copyProps, int copyBody)
    {
        return copy(copyProps, copyBody);
    }

    @Override
    public Element duplicate(int copyProps, int copyBody)
    {
        return copy(copyProps, copyBody);
    }
}
