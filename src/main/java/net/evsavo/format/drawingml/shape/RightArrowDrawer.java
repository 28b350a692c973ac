/*
 * Outlines a horizontal block arrow with fixed adjust defaults: the point sits at the left edge's
 * mid-height, the head's base is at x2, and a shaft of height 2 * dy1 reaches the right edge; the
 * closed path goes to render.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.drawing.Canvas;

class RightArrowDrawer extends ShapeDrawer {
    @Override
    public void draw(Canvas canvas) {
        // fixed default adjust values
        double defaultAdj1 = 50000;
        double defaultAdj2 = 50000;
        // maxAdj2 scales with width over getMinDimension() and caps the head-depth adjust.
        double maxAdj2 = 100000 * getWidth() / getMinDimension();

        defaultAdj1 = clamp(0, defaultAdj1, 100000);
        defaultAdj2 = clamp(0, defaultAdj2, maxAdj2);

        double dy1 = getHeight() * defaultAdj1 / 200000;
        double y1 = getHalfHeight() + 0 - dy1;
        // dx2 is the head depth, half of getMinDimension() with the 50000 default, so x2 lies that
        // far right of the left edge.
        double dx2 = getMinDimension() * defaultAdj2 / 100000;
        double x2 = getLeft() + dx2 - 0;
        double y2 = getHalfHeight() + dy1 - 0;

        Path2D path = new Path2D.Double();
        path.moveTo(getLeft(), getHalfHeight());
        path.lineTo(x2, getTop());
        path.lineTo(x2, y1);
        path.lineTo(getRight(), y1);
        path.lineTo(getRight(), y2);
        path.lineTo(x2, y2);
        path.lineTo(x2, getBottom());
        path.closePath();
        render(canvas, path);
    }
}
