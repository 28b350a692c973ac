package net.evsavo.drawing;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * A surface the shape drawers paint on. It hands the drawing calls to a Graphics2D; the subclasses
 * decide where that Graphics2D draws (a bitmap, a PDF template).
 */
public abstract class Canvas {

    /**
     * The graphics all drawing calls go to.
     */
    protected Graphics2D graphics;

    /**
     * Every call is forwarded unchanged, so a transform set up by a subclass applies to all
     * drawing.
     */
    protected Canvas(Graphics2D graphics) {
        this.graphics = graphics;
    }

    public void setPaint(Paint paint) {
        graphics.setPaint(paint);
    }

    public void setStroke(Stroke stroke) {
        graphics.setStroke(stroke);
    }

    public void draw(Shape shape) {
        graphics.draw(shape);
    }

    public void fill(Shape shape) {
        graphics.fill(shape);
    }

    public AffineTransform getTransform() {
        return graphics.getTransform();
    }

    /**
     * Replaces the whole transform, including any scale a subclass set in its constructor. Restore
     * a value taken from getTransform rather than a new one.
     */
    public void setTransform(AffineTransform transform) {
        graphics.setTransform(transform);
    }

    public void translate(double tx, double ty) {
        graphics.translate(tx, ty);
    }

    public void rotate(double theta, double x, double y) {
        graphics.rotate(theta, x, y);
    }

    public void scale(double sx, double sy) {
        graphics.scale(sx, sy);
    }

    /**
     * Ends the drawing; no call may follow.
     */
    public void dispose() {
        graphics.dispose();
    }
}
