/*
 * Draws an axis-aligned rectangle as a filled area with an outline of a given stroke width, at
 * float coordinates truncated to int when drawn.
 */
package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class RectangleDrawer implements Drawable {

    private float originX, originY;
    private float width, height;

    private ColorHolder fillColor;
    private ColorHolder lineColor;
    private float lineWidth;

    public RectangleDrawer(float x, float y, float width, float height, Color fillColor, Color lineColor, float lineWidth) {
        this.originX = x;
        this.originY = y;
        this.width = width;
        this.height = height;
        this.fillColor = new ColorHolder(fillColor);
        this.lineColor = new ColorHolder(lineColor);
        this.lineWidth = lineWidth;
    }

    @Override
    public int draw(Graphics2D g2d) {
        // The fill is painted first so that the outline drawn next lies on top of its edges.
        if(this.fillColor != null){
            g2d.setColor(this.fillColor.getColor());
            g2d.fillRect((int) this.originX, (int) this.originY, (int) this.width, (int) this.height);
        }

        if(this.lineColor != null){
            // The stroke is centred on the rectangle's edge, so a line width of 20 reaches 10
            // units outside and 10 units inside. The stroke stays set on the shared Graphics
            // afterwards.
            g2d.setStroke(new BasicStroke(lineWidth));

            g2d.setColor(this.lineColor.getColor());
            g2d.drawRect((int) this.originX, (int) this.originY, (int) this.width, (int) this.height);
        }

        return 0;
    }

    @Override
    public String toString() {
        String retVal = "";

        retVal = "[(" + this.originX + "," + this.originY + "), w:" + this.width + ", h:" + this.height + "]";

        return retVal;
    }
}
