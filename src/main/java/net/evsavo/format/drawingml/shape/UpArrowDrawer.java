/*
 * Outlines a vertical block arrow with fixed adjust defaults: a shaft of width 2 * dx1 runs from
 * the top down to y1, where a full-width head narrows to the point at the bottom centre; the
 * closed path goes to render.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.drawing.Canvas;

class UpArrowDrawer extends ShapeDrawer {
    @Override
    public void draw(Canvas canvas) {
        // fixed default adjust values
        double defaultAdj1 = 50000;
        double defaultAdj2 = 50000;
        double maxAdj2 = 100000 * getHeight() / getMinDimension();
        defaultAdj1 = clamp(0, defaultAdj1, 100000);
        defaultAdj2 = clamp(0, defaultAdj2, maxAdj2);

        // With the defaults dx1 is a quarter of the width and dy1, the head depth, is half of
        // getMinDimension().
        double dx1 = getWidth() * defaultAdj1 / 200000;
        double dy1 = getMinDimension() * defaultAdj2 / 100000;

        // y1 is the head's base, dy1 above the bottom edge.
        double y1 = getBottom() + 0 - dy1;
        double x1 = getCenterX() + 0 - dx1;
        double x2 = getCenterX() + dx1 - 0;

        Path2D path = new Path2D.Double();
        path.moveTo(getLeft(), y1);
        path.lineTo(x1, y1);
        path.lineTo(x1, getTop());
        path.lineTo(x2, getTop());
        path.lineTo(x2, y1);
        path.lineTo(getRight(), y1);
        path.lineTo(getCenterX(), getBottom());
        path.closePath();
        render(canvas, path);
    }
}
