package net.evsavo.format.graphics2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A line that we can paint.
 */
public class Line implements Drawable {
    /**
     * The x where the line starts.
     */
    private float startX;

    /**
     * The y where the line starts.
     */
    private float startY;

    /**
     * The x where the line ends.
     */
    private float endX;

    /**
     * The y where the line ends.
     */
    private float endY;

    /**
     * The width of the line, in points.
     */
    private float width;

    /**
     * If true, the line is dashed.
     */
    private boolean dashed = false;

    /**
     * If dashed, how many units the line is on for.
     */
    private float unitsOn = 0;

    /**
     * If dashed, how many units the line is off for.
     */
    private float unitsOff = 0;

    /**
     * The color to paint the line.
     */
    private Color color;


    /**
     * Stores the values as given; the dash fields are kept, but draw never builds a dash pattern
     * from unitsOn and unitsOff.
     */
    public Line(float startX, float startY, float endX, float endY, float width, Color color, boolean isDashed, float unitsOn, float unitsOff) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.width = width;

        this.color = color;
        this.dashed = isDashed;

        this.unitsOn = unitsOn;
        this.unitsOff = unitsOff;
    }


    /**
     * There is no width setter; the width is fixed at construction.
     */
    public float getWidth() {
        return this.width;
    }

    public float getStartX() {
        return this.startX;
    }

    public void setStartX(float x) {
        this.startX = x;
    }

    public float getStartY() {
        return this.startY;
    }

    public void setStartY(float y) {
        this.startY = y;
    }

    public float getEndX() {
        return this.endX;
    }

    public void setEndX(float x) {
        this.endX = x;
    }

    public float getEndY() {
        return this.endY;
    }

    public void setEndY(float y) {
        this.endY = y;
    }


    /**
     * Overrides toString method.
     *
     * @return A string representation of the line.
     */
    @Override
    public String toString() {
        String retVal = "";
        retVal = "[(" + startX + "," + startY + "), (" + endX + "," + endY + ")]";

        return retVal;
    }


    /**
     * Draws the line in its color. A solid line also sets the stroke to its width; a dashed line keeps the current stroke.
     *
     * @param g2d       The graphics to paint on.
     * @return always 0.
     */
    @Override
    public int draw(Graphics2D g2d) {
        // The color is left set on g2d after drawing; later drawing inherits it unless it sets its
        // own.
        g2d.setColor(this.color);
        // A dashed line does not set a stroke, so it is drawn with whatever stroke the caller left
        // on g2d, including its width and dash.
        if (!this.dashed)
            g2d.setStroke(new BasicStroke(this.width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
        // The coordinates are truncated toward zero by the int casts, so 2.9 draws at 2 and -0.5
        // draws at 0.
        g2d.drawLine((int)this.startX, (int)this.startY, (int)this.endX, (int)this.endY);
        return 0;
    }
}
