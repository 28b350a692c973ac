package net.evsavo.document.element.drawing;

/**
 * Outline
 */
public class Outline implements ShapeHolder {
    private SolidColorFill fill;
    private Integer width;

    public static final int DEFAULT_LINE_WIDTH = 10;

    public Outline() {
    }

    /**
     * Gives the copy its own fill so later changes to the source's fill do not reach it; width is
     * an immutable boxed value and may be shared.
     */
    public Outline(Outline src) {
        if (src.fill != null)
            fill = new SolidColorFill(src.fill);
        width = src.width;
    }

    /**
     * return true if the width of the line is not the default.
     *
     * @return true if the width of the line is not the default.
     */
    public boolean hasWidth() {
        return width != null;
    }

    /**
     * get width of outline in points
     *
     * @return width of outline in points, 0 if not set
     */
    public int getWidth() {
        // An unset width reads as 0, not DEFAULT_LINE_WIDTH; callers wanting the default must
        // check hasWidth first.
        return width != null ? width : 0;
    }

    /**
     * set width of outline in points
     *
     * @param width the width of the outline in points
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * return if the shape has a color
     *
     * @return if the shape has a color
     */
    @Override
    public boolean hasShape() {
        return fill != null;
    }

    /**
     * get the shape fill color
     *
     * @return the shape fill color
     */
    @Override
    public SolidColorFill getShape() {
        return fill;
    }

    /**
     * set the attributes of the shape
     *
     * @param fill the image fill
     */
    @Override
    public void setShape(SolidColorFill fill) {
        this.fill = fill;
    }
}
