/*
 * Outlines a block arrow inside the shape's bounds using fixed adjust defaults: a head runs from
 * the top-centre point out to the full width at y2, then a shaft of width 2 * dx1 reaches the
 * bottom edge, and the closed path goes to render.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.drawing.Canvas;

class DownArrowDrawer extends ShapeDrawer {
    @Override
    public void draw(Canvas canvas) {
        // fixed default adjust values
        double defaultAdj1 = 50000;
        double defaultAdj2 = 50000;
        // maxAdj2 grows with height over getMinDimension() and caps the head-depth adjust.
        double maxAdj2 = 100000 * getHeight() / getMinDimension();
        defaultAdj1 = clamp(0, defaultAdj1, 100000);
        defaultAdj2 = clamp(0, defaultAdj2, maxAdj2);

        // With the 50000 defaults dx1 is a quarter of the width (40 for a width of 160), so the
        // shaft spans half the width.
        double dx1 = getWidth() * defaultAdj1 / 200000;
        double dy1 = getMinDimension() * defaultAdj2 / 100000;

        double x1 = getCenterX() + 0 - dx1;
        double x2 = getCenterX() + dx1 - 0;
        double y2 = getLeft() + dy1 - 0;

        Path2D path = new Path2D.Double();
        path.moveTo(getCenterX(), getTop());
        path.lineTo(getRight(), y2);
        path.lineTo(x2, y2);
        path.lineTo(x2, getBottom());
        path.lineTo(x1, getBottom());
        path.lineTo(x1, y2);
        path.lineTo(getLeft(), y2);
        path.closePath();
        render(canvas, path);
    }
}
