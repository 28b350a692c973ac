/*
 * Draws a shape given as paths, replaying each path's operations into one reused Path2D, then
 * scaling, rendering and restoring the canvas transform before the next path.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.drawing.Canvas;

/**
 * Used to draw a custom shape, comprised of paths.
 */
public class CustomDrawer extends ShapeDrawer {
    @Override
    public void draw(Canvas canvas) {
        Path2D p = new Path2D.Double();
        for (ElementShape.Path pp : getShape().getPaths()) {
            for (ElementShape.Path.PathOp op : pp.getOps())
                op.apply(p);

            AffineTransform originalTx = canvas.getTransform();
            // The path's own width is mapped onto the shape width divided by 20; e.g. shape width
            // 2000 and path width 50 give 100 / 50 = 2. Without a path width the current scale is
            // kept.
            double sx = pp.getWidth() != null ?
                        ((double) (getShape().getWidth()) / 20.0) / pp.getWidth() :
                        originalTx.getScaleX();
            // A zero path width makes the ratio infinite and a zero shape width makes it 0; both
            // fall back to 1.
            if (Double.isInfinite(sx) || Double.isInfinite(-sx) || (sx == 0))
                sx = 1;
            double sy = pp.getHeight() != null ?
                        ((double) (getShape().getHeight()) / 20.0) / pp.getHeight() :
                        originalTx.getScaleY();
            if (Double.isInfinite(sy) || Double.isInfinite(-sy) || (sy == 0))
                sy = 1;
            canvas.setTransform(AffineTransform.getScaleInstance(sx, sy));
            render(canvas, p);
            p.reset();

            // Restoring is needed because render translates and rotates the canvas; without it
            // each path would build on the previous one's transform.
            canvas.setTransform(originalTx);
        }
    }
}
