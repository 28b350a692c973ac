package net.evsavo.format.graphics2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * A path as it is built up by moveTo and lineTo calls, with the stroke settings in force when it
 * was started. Coordinates are in twips.
 */
public class PathState {

    private final GeneralPath path = new GeneralPath();

    /** The current point. */
    private float x;
    private float y;

    private boolean started = false;

    private float strokeWidth;
    private Color penColor = Color.black;
    private float miterLimit;
    private float flatness;

    /**
     * Starts a new subpath at (x, y). The first call also fixes the stroke settings of the path.
     * clipped tells that a clipping area is active; the graphics' own clip already limits drawing.
     */
    public void moveTo(float x, float y, float strokeWidth, Color penColor, boolean clipped, float miterLimit, float flatness) {
        // Only the first moveTo sets the stroke settings; later calls with another width or colour
        // do not change how the whole path is drawn.
        if (!started) {
            this.strokeWidth = strokeWidth;
            this.penColor = penColor;
            this.miterLimit = miterLimit;
            this.flatness = flatness;
            started = true;
        }
        path.moveTo(x, y);
        this.x = x;
        this.y = y;
    }

    /**
     * Adds a line from the current point to (x, y). Without an earlier moveTo the line starts at
     * (0, 0).
     */
    public void lineTo(float x, float y) {
        // GeneralPath throws IllegalPathStateException on a lineTo with no current point, so the
        // path is first moved to the stored point: (0, 0) before any move, else the last point
        // reached.
        if (path.getCurrentPoint() == null)
            path.moveTo(this.x, this.y);
        path.lineTo(x, y);
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * Strokes the path with the settings it was started with.
     */
    public void draw(Graphics2D graphics) {
        if (path.getCurrentPoint() == null)
            return;
        // BasicStroke rejects a miter limit below 1, so smaller values are raised to 1.
        BasicStroke stroke = new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, Math.max(1f, miterLimit));
        Shape shape = path;
        // A positive flatness draws curves as line segments within that distance; zero or less
        // keeps the path as built.
        if (flatness > 0) {
            GeneralPath flat = new GeneralPath();
            flat.append(path.getPathIterator(null, flatness), false);
            shape = flat;
        }
        graphics.setStroke(stroke);
        graphics.setColor(penColor);
        graphics.draw(shape);
    }
}
