package net.evsavo.format.graphics2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A rectangle that we can paint.
 */
public class RectShape implements Drawable {
    /**
     * The x where the shape is.
     */
    private float x;

    /**
     * The y where the shape is.
     */
    private float y;

    /**
     * The width of the shape.
     */
    private float width;

    /**
     * The height of the shape.
     */
    private float height;

    /**
     * The fill color of the shape.
     */
    private Color fillColor;

    /**
     * The line color of the shape.
     */
    private Color lineColor;

    /**
     * The line width of the shape.
     */
    private float lineWidth;


    public RectShape(float x, float y, float width, float height, Color fillColor, Color lineColor, float lineWidth) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fillColor = fillColor;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
    }


    /**
     * Fills the rectangle if it has a fill color and draws its border if it has a line color.
     *
     * @param g2d       The graphics to paint on.
     * @return always 0.
     */
    @Override
    public int draw(Graphics2D g2d) {
        // The fill is painted before the border so the border stays visible on top of it; a null
        // color skips that part.
        if (this.fillColor != null) {
            g2d.setColor(this.fillColor);
            // Position and size are truncated to ints, so a width of 10.7 fills 10 pixels.
            g2d.fillRect((int) x, (int) y, (int) width, (int) height);
        }
        if (this.lineColor != null) {
            // Only the border sets a stroke; a fill-only rectangle leaves g2d's stroke as it was,
            // while a bordered one leaves lineWidth set afterwards.
            g2d.setStroke(new BasicStroke(this.lineWidth));
            g2d.setColor(this.lineColor);
            g2d.drawRect((int) x, (int) y, (int) width, (int) height);
        }
        return 0;
    }

    /**
     * Overrides toString method.
     *
     * @return A string representation of the box.
     */
    @Override
    public String toString() {
        String retVal = "";
        retVal = "[(" + x + "," + y + "), w:" + width + ", h:" + height + "]";

        return retVal;
    }

}
