/*
 * Draws an ellipse filling the shape's box from the origin to its width and height, placed and
 * painted by render.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import net.evsavo.drawing.Canvas;

/**
 * Used to draw an ellipse.
 */
public class EllipseDrawer extends ShapeDrawer {

    @Override
    public void draw(Canvas canvas) {
        Shape p = new Ellipse2D.Double(getLeft(), getTop(), getWidth(), getHeight());
        render(canvas, p);
    }
}
