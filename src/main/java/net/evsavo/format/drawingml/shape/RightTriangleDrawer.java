package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.drawing.Canvas;

class RightTriangleDrawer extends ShapeDrawer {
    @Override
    public void draw(Canvas canvas) {
        // use insets of 1/12 of the size for the triangle's boundaries
        double innerTop = getHeight() * 1 / 12d;
        double innerRight = getWidth() * 11 / 12d;
        double innerBottom = getHeight() * 11 / 12d;

        double left = getWidthDivided(12);
        double top = innerTop;
        double right = innerRight;
        double bottom = innerBottom;

        Path2D.Double path = new Path2D.Double();
        path.moveTo(left, bottom);
        path.lineTo(left, top);
        path.lineTo(right, bottom);
        path.closePath();
        render(canvas, path);
    }
}
