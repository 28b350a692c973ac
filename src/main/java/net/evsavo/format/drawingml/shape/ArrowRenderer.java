package net.evsavo.format.drawingml.shape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

import net.evsavo.drawing.Canvas;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.LineArrow;

/**
 * Draws the head and tail arrows of lines.
 */
class ArrowRenderer {

    /**
     * Draw the heads and tail arrows for a given line.
     *
     * @param canvas the canvas on which to draw the arrows
     * @param line   the line for which we want to draw the head and tail arrows
     * @param x1     the x coordinate of starting point
     * @param y1     the y coordinate of starting point
     * @param x2     the x coordinate of ending point
     * @param y2     the y coordinate of ending point
     */
    static void drawArrows(Canvas canvas, ElementShape line, double x1, double y1, double x2, double y2) {
        // line properties
        float lineWidth = line.getLineWidth();
        // Arrows are skipped whenever the line itself would not be visible.
        Color lineColor = line.getLineColor();

        // do not draw for 0-width
        if ((lineWidth == 0) || (lineColor == null)) {
            return;
        }

        // The shape's head end is drawn at the start point (x1, y1) and its tail end at the end
        // point (x2, y2).
        drawTailArrow(line.getHeadEnd(), canvas, x1, y1, x2, y2);
        drawHeadArrow(line.getTailEnd(), canvas, x1, y1, x2, y2);
    }

    private static void drawTailArrow(LineArrow lineArrow, Canvas canvas, double x1, double y1, double x2, double y2) {
        final double length = distance(x1, y1, x2, y2);
        // This is the length of the line that is left once the arrow length is removed. If the
        // arrow is as long as the line, this is zero and the ratio becomes infinite.
        final double tailLength = length - lineArrow.getLengthEmu();
        final double tailArrowLengthRatio = lineArrow.getLengthEmu() / tailLength;

        drawArrowOfType(canvas, lineArrow, x1, y1, x2, y2, tailArrowLengthRatio, x1, y1);
    }

    private static void drawHeadArrow(LineArrow lineArrow, Canvas canvas, double x1, double y1, double x2, double y2) {
        final double length = distance(x1, y1, x2, y2);
        final double tailLength = length - lineArrow.getLengthEmu();
        // This ratio is the reciprocal of the tail's, so the arrow base lies the arrow length back
        // from (x2, y2). For example, with a line of 100 and an arrow of 20 the ratio is 80/20 =
        // 4, which puts the base at 80.
        final double headArrowLengthRatio = tailLength / lineArrow.getLengthEmu();

        drawArrowOfType(canvas, lineArrow, x1, y1, x2, y2, headArrowLengthRatio, x2, y2);
    }

    private static void drawArrowOfType(Canvas canvas, LineArrow arrow, double x1, double y1, double x2, double y2,
                                        double tailArrowLengthRatio, double arrowPointX, double arrowPointY) {
        // Only the triangle, arrow and stealth types produce output; diamond and oval draw
        // nothing, and any other type is ignored.
        switch (arrow.getType()) {
            case triangle:
                drawTriangleArrow(canvas, arrow, x1, y1, x2, y2, tailArrowLengthRatio, arrowPointX, arrowPointY);
                break;
            case arrow:
                drawOpenArrow(canvas, arrow, x1, y1, x2, y2, tailArrowLengthRatio, arrowPointX, arrowPointY);
                break;
            case stealth:
                drawStealthArrow(canvas, arrow, x1, y1, x2, y2, tailArrowLengthRatio, arrowPointX, arrowPointY);
                break;
            case diamond:
                drawDiamondArrow(canvas, arrow, x1, y1, x2, y2, tailArrowLengthRatio, arrowPointX, arrowPointY);
                break;
            case oval:
                drawOvalArrow(canvas, arrow, x1, y1, x2, y2, tailArrowLengthRatio, arrowPointX, arrowPointY);
                break;
        }
    }

    private static void drawTriangleArrow(Canvas canvas, LineArrow arrow, double x1, double y1, double x2, double y2,
                                          double tailArrowLengthRatio, double arrowPointX, double arrowPointY) {

        // get the two points such as the line (startingPoint - endingPoint) have tailArrowLengthRatio
        // between the distance (startingPoint - point) and distance (endingPoint - point)
        ArrowPoints points = computeArrowPoints(x1, y1, x2, y2, tailArrowLengthRatio, arrow.getWidthEmu() / 2d);

        canvas.setStroke(new BasicStroke(arrow.getLineWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        canvas.setPaint(arrow.getColor());
        Path2D path = new Path2D.Double();
        path.moveTo(points.firstX, points.firstY);
        path.lineTo(arrowPointX, arrowPointY);
        path.lineTo(points.secondX, points.secondY);
        path.closePath();
        canvas.fill(path);
    }

    private static void drawOpenArrow(Canvas canvas, LineArrow arrow, double x1, double y1, double x2, double y2,
                                      double tailArrowLengthRatio, double arrowPointX, double arrowPointY) {

        // get the two points such as the line (startingPoint - endingPoint) have tailArrowLengthRatio
        // between the distance (startingPoint - point) and distance (endingPoint - point)
        ArrowPoints points = computeArrowPoints(x1, y1, x2, y2, tailArrowLengthRatio, arrow.getWidthEmu() / 2d);

        canvas.setStroke(new BasicStroke(arrow.getLineWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        canvas.setPaint(arrow.getColor());
        // we draw the open arrow as two lines

        // draw a line from the first point to the ending point
        canvas.draw(new Line2D.Double(points.firstX, points.firstY, arrowPointX, arrowPointY));

        // draw a line from the ending point to the second point
        canvas.draw(new Line2D.Double(arrowPointX, arrowPointY, points.secondX, points.secondY));
    }

    private static void drawStealthArrow(Canvas canvas, LineArrow arrow, double x1, double y1, double x2, double y2,
                                         double tailArrowLengthRatio, double arrowPointX, double arrowPointY) {

        // get the two points such as the line (startingPoint - endingPoint) have tailArrowLengthRatio
        // between the distance (startingPoint - point) and distance (endingPoint - point)
        ArrowPoints points = computeArrowPoints(x1, y1, x2, y2, tailArrowLengthRatio, arrow.getWidthEmu() / 2d);

        canvas.setStroke(new BasicStroke(arrow.getLineWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        canvas.setPaint(arrow.getColor());

        // add to a filled path
        Path2D path = new Path2D.Double();
        path.moveTo(points.firstX, points.firstY);
        path.lineTo(arrowPointX, arrowPointY);
        path.lineTo(points.secondX, points.secondY);
        // we add a 4th point on the line, going from the ending point towards the base of the arrow
        // (the middle of the two first points) by 2 * width / 3
        final double baseX = (points.firstX + points.secondX) / 2d;
        final double baseY = (points.firstY + points.secondY) / 2d;
        final double baseDistance = distance(arrowPointX, arrowPointY, baseX, baseY);
        final double notch = 2 * arrow.getWidthEmu() / 3d;
        path.lineTo(arrowPointX + notch * (baseX - arrowPointX) / baseDistance,
                arrowPointY + notch * (baseY - arrowPointY) / baseDistance);

        path.closePath();
        canvas.fill(path);
    }

    private static void drawDiamondArrow(Canvas canvas, LineArrow arrow, double x1, double y1, double x2, double y2,
                                         double tailArrowLengthRatio, double arrowPointX, double arrowPointY) {
    }

    private static void drawOvalArrow(Canvas canvas, LineArrow arrow, double x1, double y1, double x2, double y2,
                                      double tailArrowLengthRatio, double centerX, double centerY) {
    }

    /**
     * Two points P1, P2 define a line (P1 P2) and a point P<br>
     * if there is a known ratio K such that distance (P1, P) = K times
     * distance(P, P2), compute the two points Q1 Q2 such as
     * the line (Q1 Q2) is perpendicular to (P1 P2) and the distance from
     * P to Q1 = distance from P to Q2 = radius
     *
     * @param x1     x of the first point
     * @param y1     y of the first point
     * @param x2     x of the second point
     * @param y2     y of the second point
     * @param ratio  ratio between distance (P1, P) and distance (P2, P)
     * @param radius radius such as distance (P, Q1) = distance (P, Q2) = radius
     * @return the initialized arrowPoint instance containing the two points Q1 and Q2
     */
    static ArrowPoints computeArrowPoints(double x1, double y1, double x2, double y2, double ratio, final double radius) {
        // A zero-length line makes sl zero and every point NaN.
        final double sl = distance(x1, y1, x2, y2);
        // This is the point that divides P1P2 so that |P1C| is ratio times |CP2|. For example,
        // ratio 4 on (0,0)-(100,0) gives C = (80,0).
        final double cx = (x1 + ratio * x2) / (1 + ratio);
        final double cy = (y1 + ratio * y2) / (1 + ratio);
        // (y1-y2, x2-x1)/sl is the unit normal to the line. The two points are C moved by the
        // radius each way along it.
        final double p1x = cx - radius * ((y1 - y2) / sl);
        final double p1y = cy + radius * ((x1 - x2) / sl);
        final double p2x = cx + radius * ((y1 - y2) / sl);
        final double p2y = cy - radius * ((x1 - x2) / sl);

        return new ArrowPoints(p1x, p1y, p2x, p2y);
    }

    static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2d) + Math.pow(y2 - y1, 2d));
    }

    static class ArrowPoints {
        // first point
        final double firstX;
        final double firstY;
        // second point
        final double secondX;
        final double secondY;

        ArrowPoints(double p1x, double p1y, double p2x, double p2y) {
            this.firstX = p1x;
            this.firstY = p1y;
            this.secondX = p2x;
            this.secondY = p2y;
        }
    }

}
