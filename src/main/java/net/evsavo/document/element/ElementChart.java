package net.evsavo.document.element;

/**
 * <p>Represents a MS Chart Object.</p>
 */

public class ElementChart extends ElementChartBase
{
    /**
     * True if this picture is a chart. False if should treat as a picture.
     */
    private boolean chartFlag;

    /**
     * True if this chart is a preview built on empty data.
     */
    private boolean previewChart;

    /**
     * True once the chart data was rewritten from the report data.
     */
    private boolean modified;

    /**
     * Creates a new instance of ElementChart that is a duplicate of the src.
     *
     * @param src Source to duplicate.
     */
    public ElementChart(ElementChart src)
    {
        super(src);
        // super(src) runs only the base chart copy, since this overload is not an override of it.
        // This call repeats that copy and adds chartFlag.
        copyFrom(src);
    }

    public static ElementChart fromPict(ElementPict src)
    {
        return new ElementChart(src);
    }

    private ElementChart(ElementPict src)
    {
        // Only block and layout state comes from the picture; chartFlag stays false.
        super(src);
    }

    /**
     * Both arguments are ignored; the result is always a full copy.
     */
    public ElementChart copy(int copyProps, int copyBody)
    {
        return new ElementChart(this);
    }

    /**
     * Copies the common details from a similar object to this one.
     *
     * @param src The source to copy from.
     */
    public void copyFrom(ElementChart src)
    {
        super.copyFrom(src);
        chartFlag = src.chartFlag;
        previewChart = src.previewChart;
        modified = src.modified;
    }

    public void setPreviewChart(boolean previewChart)
    {
        this.previewChart = previewChart;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    /**
     * True if the chart's data was written to a data sheet of its own (see setModified), which an
     * Excel report adds as a worksheet.
     */
    public boolean isOwnSheet()
    {
        return modified;
    }

    /**
     * Returns the element type for a chart.
     *
     * @return the element type for a chart.
     */
    @Override
    public int getType()
    {
        return 32;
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
