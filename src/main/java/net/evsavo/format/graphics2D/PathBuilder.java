package net.evsavo.format.graphics2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import net.evsavo.document.ListWrapper;

/**
 * A sequence of lines, used to build a path.
 */
public class PathBuilder implements Drawable {
    /**
     * The current point of the path: where the last line ended (or where the path moved to).
     */
    private Point2D startPoint = null;

    /**
     * The point the last line started from.
     */
    private Point2D endPoint = null;

    /**
     * The lines in the path.
     */
    private ListWrapper lines = new ListWrapper();


    /**
     * Constructor.
     */
    public PathBuilder() {
    }

    /**
     * Moves without drawing.
     *
     * @param x The x to move to.
     * @param y The y to move to.
     */
    public void moveTo(float x, float y) {
        this.startPoint = new Point2D.Float(x, y);
        this.endPoint = new Point2D.Float(x, y);
    }

    /**
     * Adds a line from the current point to (x, y), which then becomes the current point.
     */
    public void lineTo(float x, float y, float width, Color color, boolean isDashed, float unitsOn, float unitsOff) {
        // lineTo must follow moveTo; before it both points are null and this throws a
        // NullPointerException.
        this.endPoint.setLocation(this.startPoint);
        // The order matters: the old current point is copied into endPoint before startPoint
        // moves, so the new line runs from the old point to (x, y).
        this.startPoint.setLocation(x, y);

        // Line gets copies of the coordinates, so the later setLocation calls on these two points
        // do not change lines already added.
        Line line = new Line((float) this.endPoint.getX(), (float) this.endPoint.getY(),
                (float) this.startPoint.getX(), (float) this.startPoint.getY(), width, color, isDashed, unitsOn, unitsOff);
        this.lines.appendTail(line);
    }

    /**
     * Throws if no line has been added yet, since get(0) on an empty list has no element.
     */
    public float getFirstX() {
        return ((Line) this.lines.get(0)).getStartX();
    }

    public float getFirstY() {
        return ((Line) this.lines.get(0)).getStartY();
    }


    /**
     * Draws all the lines of the path.
     *
     * @param g2d       The graphics to paint on.
     * @return always 0.
     */
    @Override
    public int draw(Graphics2D g2d) {
        // Lines are drawn in the order they were added, each setting its own color and, when
        // solid, its stroke.
        for (int i = 0; i < this.lines.size(); i++)
            ((Line) this.lines.get(i)).draw(g2d);
        return 0;
    }
}
