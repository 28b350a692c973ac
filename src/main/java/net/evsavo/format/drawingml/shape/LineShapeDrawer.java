package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.drawing.Canvas;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.LineArrow;

class LineShapeDrawer extends ShapeDrawer {
    @Override
    public void draw(Canvas canvas) {
        Path2D path = new Path2D.Double();

        // let's use dedicated values as we are drawing a line and not the rectangle
        double x1 = getLeft();
        double y1 = getTop();
        double x2 = getRight();
        double y2 = getBottom();

        // shorten the line by the space taken by the tail and head arrows
        ElementShape shape = getShape();

        // The path is shortened at each end so that the stroked line does not show past the arrow
        // tips.
        int tailEnd = 0;
        if (shape.getTailEnd() != LineArrow.NONE) {
            if (shape.getTailEnd().getType() == LineArrow.Type.stealth) {
                // A stealth arrow is notched, so only two thirds of its length is cut. Other types
                // are cut 10000 EMU less than their full length, so the line runs into the head.
                // The integer division truncates.
                tailEnd = 2 * shape.getTailEnd().getLengthEmu() / 3;
            } else {
                tailEnd = shape.getTailEnd().getLengthEmu()- 10000;
            }
        }

        int headEnd = 0;
        if (shape.getHeadEnd() != LineArrow.NONE) {
            if (shape.getHeadEnd().getType() == LineArrow.Type.stealth) {
                headEnd = 2 * shape.getHeadEnd().getLengthEmu() / 3;
            } else {
                headEnd = shape.getHeadEnd().getLengthEmu()- 10000;
            }
        }

        // The cut is applied along x only, so diagonal lines are shortened by the full amount
        // horizontally rather than along the line.
        path.moveTo(x1 + headEnd, y1);
        path.lineTo(x2 - tailEnd, y2);
        render(canvas, path);

        // draw tail and head arrows
        ArrowRenderer.drawArrows(canvas, getShape(), x1, y1, x2, y2);
    }
}
