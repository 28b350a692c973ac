/*
 * Fills a triangle whose base lies at y = getHeight() from getLeft() to getWidth(), with its apex
 * on the top edge at x = (getWidth() - getLeft()) / 2.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.drawing.Canvas;

class TriangleDrawer extends ShapeDrawer {

    @Override
    public void draw(Canvas canvas) {
        Path2D path = new Path2D.Double();
        path.moveTo(getLeft(), getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo((getWidth() - getLeft()) / 2d, getTop());
        path.closePath();
        render(canvas, path);
    }
}
