/*
 * Draws a rounded rectangle over the shape's bounds, with corner rounding taken from the shape's
 * "adj" guide.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import net.evsavo.drawing.Canvas;

class RoundRectDrawer extends ShapeDrawer {

    @Override
    public void draw(Canvas canvas) {
        // Used when the shape defines no "adj" guide.
        double adjValue = 16667; // default value
        if (getShape().getGuides().containsKey("adj")) {
            adjValue = getShape().getGuides().get("adj").getValue();
        }

        // clamp between 0 and 50000
        adjValue = clamp(0, adjValue, 50000);

        // adj 16667 with getMinDimension() 300 gives about 100, passed as both arc width and arc
        // height.
        double radius = getMinDimension() * adjValue / 50000;
        Path2D path = new Path2D.Double();
        path.append(new RoundRectangle2D.Double(getLeft(), getTop(), getWidth(),
                getHeight(), radius, radius), false);
        path.closePath();
        render(canvas, path);
    }
}
