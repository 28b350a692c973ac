/*
 * Builds a connected path as a list of Line segments, joining each new point to the previous one,
 * and draws the segments in the order they were added.
 */
package net.evsavo.env.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import net.evsavo.document.ListWrapper;

public class PolyLine implements Drawable
{
    private Point2D currentPoint = null;
    private Point2D previousPoint = null;

    private ListWrapper lines = new ListWrapper();

    /**
     * This must be called before lineTo, because both points are null until then. It starts a new
     * chain without adding a segment.
     */
    public void moveTo(float x, float y){
        currentPoint = new Point2D.Float(x, y);
        previousPoint = new Point2D.Float(x, y);
    }

    public void lineTo(float x, float y, float width, Color color,  boolean isDashed, float unitsOn, float unitsOff){
        previousPoint.setLocation(currentPoint);
        currentPoint.setLocation(x, y);

        Line line = new Line((float)previousPoint.getX(), (float)previousPoint.getY(), (float)currentPoint.getX(), (float)currentPoint.getY(),
                width, color, isDashed, unitsOn, unitsOff);

        lines.appendTail(line);
    }

    /**
     * This needs at least one lineTo beforehand; otherwise there is no segment 0 to read.
     */
    public float getFirstX(){
        return ((Line)lines.get(0)).getX1();
    }

    public float getFirstY(){
        return ((Line)lines.get(0)).getY1();
    }

    @Override
    public int draw(Graphics2D g2d) {
        for(int i = 0; i < this.lines.size(); i++){
            ((Line)this.lines.get(i)).draw(g2d);
        }

        return 0;
    }
}
