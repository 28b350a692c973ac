/*
 * Draws a rectangle as a path traced top-left, top-right, bottom-right, bottom-left and closed,
 * then placed and painted by render.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.drawing.Canvas;

/**
 * Used to draw a rectangle.
 */
public class RectangleDrawer extends ShapeDrawer {

    @Override
    public void draw(Canvas canvas) {
        Path2D p = new Path2D.Double();
        p.moveTo(getLeft(), getTop());
        p.lineTo(getRight(), getTop());
        p.lineTo(getRight(), getBottom());
        p.lineTo(getLeft(), getBottom());
        p.closePath();
        render(canvas, p);
    }
}
