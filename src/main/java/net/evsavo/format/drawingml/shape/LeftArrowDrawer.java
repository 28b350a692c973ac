/*
 * Outlines a horizontal block arrow with fixed adjust defaults: a shaft from the left edge ends at
 * x1, where a head as tall as the shape narrows to the point at the right edge, and the closed
 * path goes to render.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.drawing.Canvas;

class LeftArrowDrawer extends ShapeDrawer {
    @Override
    public void draw(Canvas canvas) {
        // fixed default adjust values
        double defaultAdj1 = 50000;
        double defaultAdj2 = 50000;
        double maxAdj2 = 100000 * getWidth() / getMinDimension();
        defaultAdj1 = clamp(0, defaultAdj1, 100000);
        defaultAdj2 = clamp(0, defaultAdj2, maxAdj2);

        // dx1 is the head depth, half of getMinDimension() with the defaults; dy1 is a quarter of
        // the height, so the shaft spans half of it.
        double dx1 = getMinDimension() * defaultAdj2 / 100000;
        double dy1 = getHeight() * defaultAdj1 / 200000;

        double y1 = getHalfHeight() + 0 - dy1;
        // x1 is the head's base, dx1 in from the right edge.
        double x1 = getRight() + 0 - dx1;
        double y2 = getHalfHeight() + dy1 - 0;

        Path2D path = new Path2D.Double();
        path.moveTo(getLeft(), y1);
        path.lineTo(x1, y1);
        path.lineTo(x1, getTop());
        path.lineTo(getRight(), getHalfHeight());
        path.lineTo(x1, getBottom());
        path.lineTo(x1, y2);
        path.lineTo(getLeft(), y2);
        path.closePath();
        render(canvas, path);
    }
}
