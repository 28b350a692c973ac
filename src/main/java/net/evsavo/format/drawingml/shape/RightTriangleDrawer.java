package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.drawing.Canvas;

class RightTriangleDrawer extends ShapeDrawer {
    @Override
    public void draw(Canvas canvas) {
        // the triangle fills the shape's bounds, its right angle at the bottom left
        double left = getLeft();
        double top = getTop();
        double right = getRight();
        double bottom = getBottom();

        Path2D.Double path = new Path2D.Double();
        path.moveTo(left, bottom);
        path.lineTo(left, top);
        path.lineTo(right, bottom);
        path.closePath();
        render(canvas, path);
    }
}
