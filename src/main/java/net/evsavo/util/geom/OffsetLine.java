/*
 * Represents a line segment in double coordinates that can be copied with an offset, built from
 * one point, and read as rounded integer endpoints.
 */
package net.evsavo.util.geom;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class OffsetLine extends Line2D.Double {

    public OffsetLine translate(double dx, double dy) {
        OffsetLine line = new OffsetLine();
        line.setLine(this);
        line.x1 += dx;
        line.x2 += dx;
        line.y1 += dy;
        line.y2 += dy;
        return line;
    }

    /**
     * Each negative component's magnitude goes in the start end and other components in the far
     * end, the rest left 0: (-3, 4) gives x1=3, x2=0, y1=0, y2=4.
     */
    public static OffsetLine fromPoint(Point2D.Double point) {
        OffsetLine angleLine = new OffsetLine();

        if (point.x < 0) {
            angleLine.x1 = (float) Math.abs(point.x);
        } else {
            angleLine.x2 = (float) point.x;
        }

        if (point.y < 0) {
            angleLine.y1 = (float) Math.abs(point.y);
        } else {
            angleLine.y2 = (float) point.y;
        }
        return angleLine;
    }

    public int getRoundedX1() { return round(x1); }

    public int getRoundedX2() { return round(x2); }

    public int getRoundedY1() { return round(y1); }

    public int getRoundedY2() { return round(y2); }

    private static int round(double number) {
        return (int) Math.round(number);
    }

}
