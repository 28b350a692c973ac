/*
 * Chooses and runs the drawer for a DrawingML shape. select looks the geometry name up in a table
 * of drawer classes, creates one by reflection, falls back to a path-based CustomDrawer when the
 * shape has paths, and otherwise returns a shared drawer whose draw does nothing. A drawer builds
 * its outline in local coordinates starting at the origin and spanning the shape's width and
 * height, then calls render, which moves, mirrors and rotates the canvas before filling and
 * stroking. Line drawers can add arrowheads through drawArrows.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.Theme;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.LineArrow;
import net.evsavo.drawing.Canvas;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.util.UnitConverter;

/**
 * Base class for all drawers of DrawingML shapes.
 */
public class ShapeDrawer {

    private static final Log log = Log.getLogger(ShapeDrawer.class);

    /**
     * One instance shared by every select call that finds neither a known geometry nor paths;
     * select stores the shape in it, so it holds the shape from the latest such call.
     */
    private static final ShapeDrawer DEFAULT_DRAWER = new ShapeDrawer();

    /**
     * Each value must be a ShapeDrawer subclass with an accessible no-argument constructor, since
     * select creates it with newInstance; several names may share one class.
     */
    private static final Map<String, Class> KNOWN_GEOMETRIES = new HashMap<String, Class>();

    static {
        KNOWN_GEOMETRIES.put("line", LineShapeDrawer.class);
        KNOWN_GEOMETRIES.put("straightConnector1", LineShapeDrawer.class);
        KNOWN_GEOMETRIES.put("bentConnector3", LineShapeDrawer.class);
        KNOWN_GEOMETRIES.put("rect", RectangleDrawer.class);
        KNOWN_GEOMETRIES.put("roundRect", RoundRectDrawer.class);
        KNOWN_GEOMETRIES.put("round1Rect", RectangleDrawer.class); // no rounded corner on this one.
        KNOWN_GEOMETRIES.put("ellipse", EllipseDrawer.class);
        KNOWN_GEOMETRIES.put("triangle", TriangleDrawer.class);
        KNOWN_GEOMETRIES.put("rtTriangle", RightTriangleDrawer.class);
        KNOWN_GEOMETRIES.put("rightArrow", LeftArrowDrawer.class);
        KNOWN_GEOMETRIES.put("leftArrow", RightArrowDrawer.class);
        KNOWN_GEOMETRIES.put("downArrow", UpArrowDrawer.class);
        KNOWN_GEOMETRIES.put("upArrow", DownArrowDrawer.class);
    }

    /**
     * Set by select before drawing; every helper reads geometry, line and fill settings from it,
     * so draw must not run before setShape.
     */
    private ElementShape shape;

    /**
     * A known geometry wins over paths. If reflection fails, DebugException2.breakIfDebug is
     * called and the shared default drawer is used. A null geometry is not a key, so it falls
     * through to the path check. The theme is set on the shape before it is handed over.
     */
    public static ShapeDrawer select(ElementShape shape, Theme theme) {
        ShapeDrawer drawer = DEFAULT_DRAWER;
        String geometry = shape.getGeometry();
        if (KNOWN_GEOMETRIES.containsKey(geometry)) {
            try {
                drawer = (ShapeDrawer) KNOWN_GEOMETRIES.get(geometry).newInstance();
            } catch (InstantiationException ie) {
                DebugException2.breakIfDebug();
            } catch (IllegalAccessException e) {
                DebugException2.breakIfDebug();
            }
        } else if (shape.getPaths() != null) {
            drawer = new CustomDrawer();
        }
        shape.setTheme(theme);
        drawer.setShape(shape);
        return drawer;
    }

    public void setShape(ElementShape shape) {
        this.shape = shape;
    }

    public ElementShape getShape() {
        return this.shape;
    }

    /**
     * This should be overriden.
     */
    public void draw(Canvas canvas) {
    }

    // ------------------- protected helpers --------------------------

    protected void translate(Canvas canvas, Shape p) {
        // Half the line width is added to both offsets, which are first converted from EMU to
        // twips.
        double lw2 = shape.getLineWidth() / 2.0;
        double el = UnitConverter.emuToTwips(shape.getOffsetX()) + lw2;
        double et = UnitConverter.emuToTwips(shape.getOffsetY()) + lw2;
        if (shape.isShapeFlipH()) {
            canvas.scale(-1, 1);
            // After a horizontal mirror the origin moves left. With width w, el becomes el - w -
            // 2 * el = -el - w, so the shape lands back in place after the negative scale. A zero
            // width gives -el.
            el -= getWidth() + el + el;
        }
        // Same as the horizontal case: et becomes -et - height after mirroring, e.g. et 100 and
        // height 40 give -140.
        if (shape.isShapeFlipV()) {
            canvas.scale(1, -1);
            et -= getHeight() + et + et;
        }
        // The translation runs after any scale, so with a flip the negative offsets computed above
        // are mirrored back into place.
        canvas.translate(el, et);
    }

    /**
     * Rotates about the middle of the local box; since render calls this after translate, that
     * middle is the shape's own centre. A zero angle leaves the canvas untouched.
     */
    protected void rotate(Canvas canvas, Shape p) {
        double deg = shape.getRotationDegrees();
        if (deg != 0.0) {
            double rad = Math.toRadians(deg);
            canvas.rotate(rad, getWidth() / 2.0, getHeight() / 2.0);
        }
    }

    /**
     * A null fill color leaves the inside unpainted.
     */
    protected void fill(Canvas canvas, Shape p) {
        Color c = shape.getFillColor();
        if (c == null)
            return;

        canvas.setPaint(c);
        canvas.fill(p);
    }

    /**
     * Skipped when the line width is 0 or there is no line color.
     */
    protected void stroke(Canvas canvas, Shape p) {
        float lw = shape.getLineWidth();
        Color c = shape.getLineColor();

        if ((lw == 0) || (c == null))
            return;

        canvas.setStroke(createStroke());
        canvas.setPaint(c);
        canvas.draw(p);
    }

    /**
     * The canvas is moved and rotated before painting, and the fill goes first so the outline lies
     * on top of it. The canvas transform is left changed for the caller to restore.
     */
    protected void render(Canvas canvas, Shape p) {
        translate(canvas, p);
        rotate(canvas, p);
        fill(canvas, p);
        stroke(canvas, p);
    }

    /**
     * Dash lengths are multiples of the line width, so patterns scale with it; e.g. weight 2 with
     * dash gives 8 on, 6 off. Dashed strokes use miter limit 1 and phase 0; NONE and unlisted
     * styles give a solid line.
     */
    private Stroke createStroke() {
        int weight = shape.getLineWidth();
        Stroke s;
        switch (shape.getLineDash()) {
            case NONE:
                s = new BasicStroke(weight, createLineCap(), createLineMiter());
                break;
            case dash:
                s = new BasicStroke(weight, createLineCap(), createLineMiter(), 1.0f, new float[]{4 * weight, 3 * weight}, 0.0f);
                break;
            case dashDot:
                s = new BasicStroke(weight, createLineCap(), createLineMiter(), 1.0f, new float[]{4 * weight, 3 * weight, weight, 3 * weight}, 0.0f);
                break;
            case lgDash:
                s = new BasicStroke(weight, createLineCap(), createLineMiter(), 1.0f, new float[]{8 * weight, 3 * weight}, 0.0f);
                break;
            case lgDashDot:
                s = new BasicStroke(weight, createLineCap(), createLineMiter(), 1.0f, new float[]{8 * weight, 3 * weight, weight, 3 * weight}, 0.0f);
                break;
            case lgDashDotDot:
                s = new BasicStroke(weight, createLineCap(), createLineMiter(), 1.0f, new float[]{8 * weight, 3 * weight, weight, 3 * weight, weight, 3 * weight}, 0.0f);
                break;
            case sysDash:
                s = new BasicStroke(weight, createLineCap(), createLineMiter(), 1.0f, new float[]{3 * weight, weight}, 0.0f);
                break;
            case sysDot:
                s = new BasicStroke(weight, createLineCap(), createLineMiter(), 1.0f, new float[]{weight, weight}, 0.0f);
                break;
            default:
                s = new BasicStroke(weight, createLineCap(), createLineMiter());
        }
        return s;
    }

    /**
     * Passed to BasicStroke as its join argument, so the value must be one of its JOIN_ constants
     * or the constructor throws IllegalArgumentException.
     */
    private int createLineMiter() {
        return shape.getLineJoin();
    }

    /**
     * Likewise used as the cap argument and must be a BasicStroke CAP_ constant.
     */
    private int createLineCap() {
        return shape.getLineCap();
    }

    /**
     * Arrows are built unrotated at each end point, then the canvas is turned about that point to
     * the line's angle, the arrow drawn, and turned back. The upward shift by half the arrow
     * height puts the middle of each arrow's box, which starts at the point's y, on the line, and
     * is not undone. Only the open arrow type is stroked without a fill.
     */
    protected void drawArrows(Line2D line, Canvas canvas) {
        Path2D headArrow = drawHeadArrow(line, canvas);
        Path2D tailArrow = drawTailArrow(line, canvas);

        if ((headArrow != null) || (tailArrow != null)) {
            // atan2 keeps the line's direction and also handles vertical lines.
            double angle = Math.atan2(line.getY2() - line.getY1(), line.getX2() - line.getX1());
            canvas.translate(0, -(arrowH() / 2));
            if (headArrow != null) {
                canvas.rotate(angle, line.getX1(), line.getY1());
                drawArrow(canvas, headArrow, shape.getHeadEnd().getType() != LineArrow.Type.arrow);
                canvas.rotate(-angle, line.getX1(), line.getY1());
            }

            if (tailArrow != null) {
                canvas.rotate(angle, line.getX2(), line.getY2());
                drawArrow(canvas, tailArrow, shape.getTailEnd().getType() != LineArrow.Type.arrow);
                canvas.rotate(-angle, line.getX2(), line.getY2());
            }
        }
    }

    /**
     * Arrows use the line's width and color with round caps; with width 0 or no color nothing is
     * drawn.
     */
    private void drawArrow(Canvas canvas, Path2D path, boolean fill) {
        int weight = shape.getLineWidth();
        Color color = shape.getLineColor();

        if ((weight == 0) || (color == null))
            return;

        canvas.setStroke(new BasicStroke(weight, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        canvas.setPaint(color);
        canvas.draw(path);
        if (fill)
            canvas.fill(path);
    }

    private Path2D drawHeadArrow(Line2D line, Canvas canvas) {
        return drawArrowAtPoint(shape.getHeadEnd(), line.getP1(), canvas, true);
    }

    private Path2D drawTailArrow(Line2D line, Canvas canvas) {
        return drawArrowAtPoint(shape.getTailEnd(), line.getP2(), canvas, false);
    }

    /**
     * A missing end or type none yields null, which drawArrows treats as no arrow at that end.
     * isHead chooses whether the arrow's box extends forward from the point or ends at it.
     */
    private Path2D drawArrowAtPoint(LineArrow arrow, Point2D pt, Canvas canvas, boolean isHead) {
        if (arrow == null)
            return null;

        Path2D path;

        switch (arrow.getType()) {
            case arrow:
                path = drawOpenArrow(pt, arrow, canvas, isHead);
                break;
            case diamond:
                path = drawDiamonArrow(pt, arrow, canvas, isHead);
                break;
            case none:
                path = null;
                break;
            case oval:
                path = drawOvalArrow(pt, arrow, canvas, isHead);
                break;
            case stealth:
                path = drawStealthArrow(pt, arrow, canvas, isHead);
                break;
            case triangle:
                path = drawTriangleArrow(pt, arrow, canvas, isHead);
                break;
            default:
                path = null;
        }

        return path;
    }

    /**
     * For the head the box runs right from the point with the tip at its left middle; for the tail
     * the box ends at the point with the tip at its right middle. Example: weight 3 gives a 30 by
     * 30 box, so a head at (0,0) runs (30,0), (0,15), (30,30). The path stays open.
     */
    private Path2D drawOpenArrow(Point2D pt, LineArrow arrow, Canvas canvas, boolean isHead) {
        Path2D path = new Path2D.Double();
        double l, t, r, b;

        if (isHead) {
            l = pt.getX();
            t = pt.getY();
            r = l + arrowW();
            b = t + arrowH();

            path.moveTo(r, t);
            path.lineTo(l, t + arrowH() / 2);
            path.lineTo(r, b);
        } else {
            l = pt.getX() - arrowW();
            t = pt.getY();
            r = pt.getX();
            b = t + arrowH();

            path.moveTo(l, t);
            path.lineTo(r, t + arrowH() / 2);
            path.lineTo(l, b);
        }
        return path;
    }

    /**
     * Both ends give the same diamond; only the box position differs, starting at the point for
     * the head and ending at it for the tail.
     */
    private Path2D drawDiamonArrow(Point2D pt, LineArrow arrow, Canvas canvas, boolean isHead) {
        Path2D path = new Path2D.Double();
        double l, t, r, b;

        if (isHead) {
            l = pt.getX();
            t = pt.getY();
            r = l + arrowW();
            b = t + arrowH();

            // These vertices are the midpoints of the sides of the arrow's box.
            path.moveTo((l + r) / 2, t);
            path.lineTo(r, (t + b) / 2);
            path.lineTo((l + r) / 2, b);
            path.lineTo(l, (t + b) / 2);
        } else {
            l = pt.getX() - arrowW();
            t = pt.getY();
            r = pt.getX();
            b = t + arrowH();

            path.moveTo((l + r) / 2, t);
            path.lineTo(r, (t + b) / 2);
            path.lineTo((l + r) / 2, b);
            path.lineTo(l, (t + b) / 2);
        }
        path.closePath();
        return path;
    }

    /**
     * Like the triangle arrow plus a fourth point a third of the width back from the base; with a
     * 30-wide box at (0,0) the head's notch is at (20,15).
     */
    private Path2D drawStealthArrow(Point2D pt, LineArrow arrow, Canvas canvas, boolean isHead) {
        Path2D path = new Path2D.Double();
        double l, t, r, b;

        if (isHead) {
            l = pt.getX();
            t = pt.getY();
            r = l + arrowW();
            b = t + arrowH();

            path.moveTo(r, t);
            path.lineTo(l, t + arrowH() / 2);
            path.lineTo(r, b);
            path.lineTo(r - arrowW() / 3, t + arrowH() / 2);
        } else {
            l = pt.getX() - arrowW();
            t = pt.getY();
            r = pt.getX();
            b = t + arrowH();

            path.moveTo(l, t);
            path.lineTo(r, t + arrowH() / 2);
            path.lineTo(l, b);
            path.lineTo(l + arrowW() / 3, t + arrowH() / 2);
        }
        path.closePath();
        return path;
    }

    /**
     * Same points as the open arrow but closed, and drawArrow also fills it because its type is
     * not arrow.
     */
    private Path2D drawTriangleArrow(Point2D pt, LineArrow arrow, Canvas canvas, boolean isHead) {
        Path2D path = new Path2D.Double();
        double l, t, r, b;

        if (isHead) {
            l = pt.getX();
            t = pt.getY();
            r = l + arrowW();
            b = t + arrowH();

            path.moveTo(r, t);
            path.lineTo(l, t + arrowH() / 2);
            path.lineTo(r, b);
        } else {
            l = pt.getX() - arrowW();
            t = pt.getY();
            r = pt.getX();
            b = t + arrowH();

            path.moveTo(l, t);
            path.lineTo(r, t + arrowH() / 2);
            path.lineTo(l, b);
        }
        path.closePath();
        return path;
    }

    /**
     * The ellipse's top-left corner is placed at the point for both ends, so isHead does not
     * change its position.
     */
    private Path2D drawOvalArrow(Point2D pt, LineArrow arrow, Canvas canvas, boolean isHead) {
        Path2D path = new Path2D.Double();
        double x = pt.getX();
        double y = pt.getY();

        path.append(new Ellipse2D.Double(x, y, arrowW(), arrowH()), false);
        path.closePath();
        return path;
    }

    /**
     * The arrow size grows with the line weight, capped at 65000.
     *
     * @return the arrow width.
     */
    private double arrowW() {
        int weight = shape.getLineWidth();
        // Example: weight 5 gives 50; weight 7000 gives 70000, reduced to 65000.
        return Math.min(weight * 10, 65000);
    }

    /**
     * Same value as arrowW, so every arrow fits a square box.
     */
    private double arrowH() {
        int weight = shape.getLineWidth();
        return Math.min(weight * 10, 65000);
    }

    /**
     * Returns y limited to the range x to z: clamp(0, 12, 10) gives 10 and clamp(0, -3, 10) gives
     * 0.
     */
    double clamp(double x, double y, double z) {
        if (y < x) {
            return x;
        }
        if (y > z) {
            return z;
        }
        return y;
    }

    /**
     * Local coordinates start at the origin; translate in render moves them to the shape's offset.
     */
    double getLeft() {
        return 0;
    }

    double getTop() {
        return 0;
    }

    /**
     * Right and bottom equal width and height because the left and top edges sit at 0.
     */
    double getRight() {
        return getWidth();
    }

    double getBottom() {
        return getHeight();
    }

    /**
     * Shape sizes are stored in twips, and all drawing coordinates are in EMU, as the line width
     * and the canvas the shape is drawn on.
     */
    double getWidth() {
        return UnitConverter.twipsToEmu(shape.getWidth());
    }

    double getWidthDivided(int n) {
        return getWidth() / n;
    }

    double getHeight() {
        return UnitConverter.twipsToEmu(shape.getHeight());
    }

    double getHalfWidth() {
        return getWidth() / 2;
    }

    double getHalfHeight() {
        return getHeight() / 2;
    }

    /**
     * With getLeft at 0 this is half the width.
     */
    double getCenterX() {
        return getLeft() + getHalfWidth();
    }

    double getMinDimension() {
        return Math.min(getWidth(), getHeight());
    }

}
