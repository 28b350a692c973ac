package net.evsavo.util.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.drawingml.Drawing;
import net.evsavo.format.drawingml.DrawingMLGraphics;
import net.evsavo.format.drawingml.Picture;

/**
 * Renders drawing and picture shapes into an image.
 */
public class ShapeRenderer
    {
    /**
     * Holds one arrowhead: its path in unrotated coordinates, plus the angle and tip point it is
     * rotated about when drawn.
     */
    private static class Arrow
        {
        /**
         * This length in pixels also serves as the margin added on each side of a picture with
         * arrows, so the heads are not clipped.
         */
        public static final float ARROW_SIZE  = 8.0f;
        public static final float ARROW_SCALE = 0.5f;
        public Path2D.Float path = new Path2D.Float();
        public double angle;
        public float tipX;
        public float tipY;
        }

    public static byte[] renderDrawing(Drawing drawing, int imgType)
            throws IOException
        {
        // create an image buffer we can paint into.

        int dpi = DrawingMLGraphics.getDPI();
        Drawing.Transform2D.Extents extents = drawing.getExtents();
        int width = (int)DrawingMLGraphics.emuToPx(extents.getCx(), dpi);
        int height = (int)DrawingMLGraphics.emuToPx(extents.getCy(), dpi);

        // Two extra pixels give room for strokes on the right and bottom edges at the full extent.
        BufferedImage img = new BufferedImage(width + 2, height + 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        Object[] shapes = drawing.getShapes();
        for (int nShape = 0; nShape < shapes.length; nShape++)
            {
            // Each shape is drawn on its own, and its text is drawn afterwards on top of its fill
            // and outline.
            Drawing.Shape shape = (Drawing.Shape)shapes[nShape];
            if (shape.getPresetShape() != null)
                {
                // render an image for the shape.
                drawPresetShape(shape, g, dpi);
                }
            else
                {
                // placeholder.
                drawPlaceholder(shape, g, dpi);
                }
            drawText(shape, g, dpi);
            }
        g.dispose();

        // convert the image to the requested bitmap type
        return ImageHandler.imageToBitmap(img, dpi, imgType);
        } // renderDrawing

    public static byte[] renderPicture(Picture picture, int imgType)
            throws IOException
        {
        int dpi = DrawingMLGraphics.getDPI();
        int width = picture.getWidth();
        int height = picture.getHeight();

        // A zero dimension returns null instead of an image, because a BufferedImage needs a
        // positive width and height.
        if ((width == 0) || (height == 0))
            return null;

        Picture.Shape shape = picture.getShape();

        // if the shape has arrows we need to add space for them.
        if ((shape != null) && shape.hasArrows())
            {
            // Adds 8 pixels on each side, so a 100x50 picture becomes 116x66.
            width += (Arrow.ARROW_SIZE * 2);
            height += (Arrow.ARROW_SIZE * 2);
            }

        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        if (shape != null)
            {
            float x = 0;
            float y = 0;
            float w = shape.getWidth();
            float h = shape.getHeight();

            Shape s2d = null;
            if (shape instanceof Picture.RoundRectangle)
                {
                float arcSize = ((Picture.RoundRectangle)shape).getArcSize();
                s2d = new RoundRectangle2D.Float(x, y, w, h, arcSize, arcSize);
                }
            else if (shape instanceof Picture.Rectangle)
                {
                s2d = new Rectangle2D.Float(x, y, w, h);
                }
            else if (shape instanceof Picture.Oval)
                {
                s2d = new Ellipse2D.Float(x, y, w, h);
                }
            else if (shape instanceof Picture.Line)
                {
                // Here w and h are used as the end point of the line, which runs from 0,0.
                s2d = new Line2D.Float(x, y, w, h);
                }
            else if (picture.hasPath())
                {
                // built from the path below.
                }
            else
                {
                s2d = new Rectangle2D.Float(x, y, w, h);
                }


            // The shape type or the shape itself can turn off the stroke. Either one is enough.
            boolean noStroke = ((picture.getShapeType() != null) &&
                    picture.getShapeType().isNoStroke()) ||
                    shape.isNoStroke();
            if (!noStroke)
                {
                BasicStroke stroke = new BasicStroke(shape.getStrokeWeight());
                g.setStroke(stroke);
                }

            ArrayList arrows = null;
            if (s2d == null)
                {
                // build the shape and return shape and any arrows.
                arrows = buildShapePath(picture, w, h);
                // Index 0 of the list is always the path. Any arrows follow it.
                s2d = (Shape)arrows.get(0);
                }

            // now that we have a shape, we can offset it
            if (shape.hasArrows())
                {
                // The translation happens after the shape is built, so the path and arrows keep
                // their own coordinates and land inside the margin added above.
                AffineTransform t = new AffineTransform();
                t.setToTranslation(Arrow.ARROW_SIZE, Arrow.ARROW_SIZE);
                g.transform(t);
                }

            if (s2d != null)
                {
                // fill unless no-fill is set.
                boolean nofill = ((picture.getShapeType() != null) &&
                        picture.getShapeType().isNoFill()) ||
                        shape.isNoFill();
                if (!nofill)
                    {
                    g.setPaint(shape.getFillColor());
                    g.fill(s2d);
                    }

                if (!noStroke)
                    g.setPaint(shape.getStrokeColor());
                // The outline is drawn even when there is no stroke, using the current paint.
                g.draw(s2d);
                }

            // draw the arrows (if any)
            // note index 0 is the shape path.
            int idx = 1;
            // The start arrow comes before the end arrow in the list, so idx advances only when a
            // start arrow was taken.
            if ((shape.getStartArrow() != null) && (arrows != null))
                drawArrow(g, (Arrow)arrows.get(idx++));
            if ((shape.getEndArrow() != null) && (arrows != null))
                drawArrow(g, (Arrow)arrows.get(idx));

            // flip the image (if necessary) based on the shape's flip.
            img = flipImage(img, shape.getFlip());
            }

        g.dispose();

        // convert the image to the requested bitmap type
        return ImageHandler.imageToBitmap(img, dpi, imgType);
        } // renderPicture

    /**
     * An empty string leaves the image as it is. Any value other than "x", "y", "xy" or "yx" also
     * returns it unchanged.
     */
    private static BufferedImage flipImage(BufferedImage image, String flip)
        {
        if (flip.isEmpty())
            return image;

        if (flip.equals("x"))
            {
            // flip around y-axis.
            image = flipHorizontal(image);
            }
        else if (flip.equals("y"))
            {
            // flip around x-axis
            image = flipVertical(image);
            }
        else if (flip.equals("xy"))
            {
            // flip around y-axis.
            image = flipHorizontal(image);
            // flip around x-axis
            image = flipVertical(image);
            }
        else if (flip.equals("yx"))
            {
            // flip around x-axis
            image = flipVertical(image);
            // flip around y-axis.
            image = flipHorizontal(image);
            }

        return image;
        } // private static BufferedImage flipImage(BufferedImage image, String flip)

    private static BufferedImage flipVertical(BufferedImage image)
        {
        // After mirroring on y, the image is moved down by its height so that rows land back in
        // 0..height.
        AffineTransform tx = AffineTransform.getScaleInstance(1, -1);
        tx.translate(0, -image.getHeight(null));
        AffineTransformOp op = new AffineTransformOp(tx,
                AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

        return op.filter(image, null);
        }

    private static BufferedImage flipHorizontal(BufferedImage image)
        {
        // After mirroring on x, the image is moved right by its width so that columns land back in
        // 0..width.
        AffineTransform tx = AffineTransform.getScaleInstance(-1, 1);
        tx.translate(-image.getWidth(null), 0);
        AffineTransformOp op = new AffineTransformOp(tx,
                AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

        return op.filter(image, null);
        }

    private static void drawArrow(Graphics2D g, Arrow arrow)
        {
        // The rotation of g is undone afterwards, so anything drawn later on g is not rotated.
        AffineTransform saved = g.getTransform();
        g.rotate(arrow.angle, arrow.tipX, arrow.tipY);
        g.draw(arrow.path);
        g.setTransform(saved);
        }

    private static ArrayList buildShapePath(Picture picture, float w, float h)
        {
        ArrayList ret = new ArrayList();

        Picture.ShapeType shapeType = picture.getShapeType();
        Picture.Shape shape = picture.getShape();
        GeneralPath p2d = new GeneralPath();
        ret.add(p2d);

        float x = 0;
        float y = 0;
        float cx = 0;
        float cy = 0;

        // Path parameters are fractions that get scaled by w and h. For example, 0.5 with w = 200
        // gives x = 100.
        ArrayList path = shapeType.getPath();
        for (int i = 0; i < path.size(); i++)
            {
            Picture.PathCommand cmd = (Picture.PathCommand)path.get(i);

            String command = cmd.getCommand();
            // A move also records x and y as the subpath start, which the close command "x" goes
            // back to.
            if (command.equals("m"))
                {
                // move to. x,y never relative.
                x = cmd.getParam(0, true) * w;
                y = cmd.getParam(1, false) * h;
                p2d.moveTo(x, y);
                }
            else if (command.equals("l") ||
                    command.equals("r"))
                {
                // data is pairs of x,y

                // the param may be abs or rel. if rel, then it
                // includes the original offset.

                for (int p = 0; p < cmd.getParamCount(); p+=2)
                    {
                    // remember the prior cx, cy so we can
                    // do arrows.
                    float px = cx;
                    float py = cy;
                    // Points are read as pairs, so p steps by two, and cx, cy become the previous
                    // point for the next pair.
                    cx = cmd.getParam(p, true) * w;
                    cy = cmd.getParam(p + 1, false) * h;

                    // for a relative line, the dest x, y is the prior
                    // point plus the new values.
                    float dstX;
                    float dstY;
                    if (command.equals("l"))
                        {
                        dstX = cx;
                        dstY = cy;
                        }
                    else
                        {
                        // With "r", the destination is the current path point plus the new
                        // offset. With "l", it is the point itself.
                        Point2D cur = p2d.getCurrentPoint();
                        dstX = (float)cur.getX() + cx;
                        dstY = (float)cur.getY() + cy;
                        }

                    p2d.lineTo(dstX, dstY);

                    // if first or last point and an arrow, then create path
                    if ((shape.getStartArrow() != null) &&
                            (p == 0))
                        ret.add(makeArrow(cx, cy, x, y, true));
                    // The end arrow is made only for the last pair, pointing from the previous
                    // point to the final point.
                    if ((shape.getEndArrow() != null) &&
                            (p == (cmd.getParamCount() - 2)))
                        ret.add(makeArrow(px, py, cx, cy, false));
                    }
                }
            else if (command.equals("x"))
                {
                // close figure. (note that close always goes to the point
                // of the last move.)
                p2d.lineTo(x, y);
                }

            // all other commands are ignored.
            }

        return ret;
        } // private static ArrayList buildShapePath(Picture picture, float w, float h)

    /**
     * Builds the head as a horizontal chevron at x2, y2, 8 pixels long and 4 pixels each side of
     * the line. atan2 then gives the angle that turns it to match the line direction.
     */
    private static Arrow makeArrow(float x1, float y1, float x2, float y2, boolean isLeft)
        {
        Arrow arrow = new Arrow();

        // top of arrow
        float x = isLeft ? (x2 + Arrow.ARROW_SIZE) : (x2 - Arrow.ARROW_SIZE);
        arrow.path.moveTo(x, y2 - (Arrow.ARROW_SIZE * Arrow.ARROW_SCALE));
        // main point
        arrow.path.lineTo(x2, y2);
        // bottom of arrow
        arrow.path.lineTo(x, y2 + (Arrow.ARROW_SIZE * Arrow.ARROW_SCALE));

        // what angle is the line?
        x = isLeft ? (x1 - x2) : (x2 - x1);
        float y = isLeft ? (y1 - y2) : (y2 - y1);
        arrow.angle = Math.atan2(y, x);
        arrow.tipX = x2;
        arrow.tipY = y2;

        return arrow;
        }

    private static void drawPresetShape(Drawing.Shape shape, Graphics2D g, int dpi)
        {
        Drawing.PresetGeometry.PresetShape preset = shape.getPresetShape();

        Drawing.Transform2D.Offset offset = shape.getOffset();
        Drawing.Transform2D.Extents extents = shape.getExtents();
        float x = DrawingMLGraphics.emuToPx(offset.getX(), dpi);
        float y = DrawingMLGraphics.emuToPx(offset.getY(), dpi);
        float w = DrawingMLGraphics.emuToPx(extents.getCx(), dpi);
        float h = DrawingMLGraphics.emuToPx(extents.getCy(), dpi);

        Shape s = null;

        // Only rectangle and ellipse presets are drawn. Other presets get a dashed placeholder and
        // no fill.
        if (preset instanceof Drawing.PresetGeometry.RectangleShape)
            s = new Rectangle2D.Float(x, y, w, h);
        else if (preset instanceof Drawing.PresetGeometry.EllipseShape)
            s = new Ellipse2D.Float(x, y, w, h);
        else drawPlaceholder(shape, g, dpi);

        if (s == null)
            return;

        // black default foreground - in case none is specified.
        g.setColor(Color.black);

        Drawing.SolidFill fill = shape.getFill();
        Drawing.Outline outline = shape.getOutline();

        // A fill takes priority over an outline, so a shape that has both is filled and not
        // outlined.
        if (fill != null)
            {
            applyFill(fill, g);
            g.fill(s);
            }
        else if (outline != null)
            {
            float lineWidth = DrawingMLGraphics.emuToPx(outline.getLineWidth(), dpi);
            Stroke stroke = new BasicStroke(lineWidth);
            g.setStroke(stroke);
            fill = outline.getFill();
            applyFill(fill, g);

            g.draw(s);
            }
        } // private static void drawPresetShape(Drawing.Shape shape, Graphics2D g, int dpi)

    private static void drawPlaceholder(Drawing.Shape shape, Graphics2D g, int dpi)
        {
        Drawing.Transform2D.Offset offset = shape.getOffset();
        Drawing.Transform2D.Extents extents = shape.getExtents();
        if ((offset != null) && (extents != null))
            {
            float x = DrawingMLGraphics.emuToPx(offset.getX(), dpi);
            float y = DrawingMLGraphics.emuToPx(offset.getY(), dpi);
            float width = DrawingMLGraphics.emuToPx(extents.getCx(), dpi);
            float height = DrawingMLGraphics.emuToPx(extents.getCy(), dpi);
            Rectangle2D.Float rectangle = new Rectangle2D.Float(x, y, width, height);
            // This draws a 1-pixel dashed gray rectangle, with dashes of 5 pixels on and 5 off.
            Stroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10, new float[]{5, 5}, 0);
            g.setStroke(stroke);
            g.setColor(Color.gray);
            g.draw(rectangle);
            }
        } // private static void drawPlaceholder(Drawing.Shape shape, Graphics2D g, int dpi)

    private static void applyFill(Drawing.SolidFill fill, Graphics2D g)
        {
        if (fill != null)
            {
            Drawing.RgbColor rgb = fill.getColor();
            // The color is built from the fill's alpha as well as its RGB, unlike
            // MetaOutputStream.writeColor.
            Color color = new Color(rgb.getR(), rgb.getG(), rgb.getB(), rgb.getA());
            g.setColor(color);
            }
        }

    private static void drawText(Drawing.Shape shape, Graphics2D g, int dpi)
        {
        // get all the runs.
        ArrayList paragraphs = shape.getText();
        if (paragraphs == null)
            return;

        // get the text position. either in the t2d transform or based on
        // the shape.
        Drawing.Transform2D transform = shape.getTextTransform2D();
        Drawing.Transform2D.Offset offset = null;
        if (transform != null)
            {
            offset = transform.getOffset();
            }
        else
            {
            offset = shape.getOffset();
            }
        // The text is placed at the offset of the text transform if there is one, otherwise at the
        // shape's offset.
        float left = DrawingMLGraphics.emuToPx(offset.getX(), dpi);
        float top = DrawingMLGraphics.emuToPx(offset.getY(), dpi);

        // walk paragraphs to determine how tall text will be.
        int lineHeight = 0;
        HashMap fontsMap = new HashMap();
        for (int i = 0; i < paragraphs.size(); i++)
            {
            ArrayList runs = (ArrayList)paragraphs.get(i);

            for (int j = 0; j < runs.size(); j++)
                {
                Drawing.TextRun run = (Drawing.TextRun)runs.get(j);
                // Sizes are in hundredths of a point, so 1200 gives a 12-point font. The integer
                // division drops any fraction.
                int fontSize = run.getSize() / 100;
                Integer key = fontSize;
                if (!fontsMap.containsKey(key))
                    {
                    Font font = new Font("Helvetica", Font.PLAIN, fontSize);
                    fontsMap.put(key, font);
                    // The line height is the largest font size across all runs, so every line gets
                    // the same spacing.
                    if (lineHeight < fontSize)
                        lineHeight = fontSize;
                    }
                }
            }

        // black default foreground - in case none is specified.
        g.setColor(Color.black);

        // render the paragraphs
        for (int i = 0; i < paragraphs.size(); i++)
            {
            ArrayList runs = (ArrayList)paragraphs.get(i);

            float margin = 3;
            float x = left + margin;
            // Line i sits on the baseline at top plus (i + 1) line heights. With a height of 12,
            // the first baseline is at top + 12.
            float y = top + (lineHeight * (i + 1));

            for (int j = 0; j < runs.size(); j++)
                {
                // set the font based on the point size of the run.
                Drawing.TextRun run = (Drawing.TextRun)runs.get(j);
                int fontSize = run.getSize() / 100;
                Integer key = fontSize;
                g.setFont((Font)fontsMap.get(key));

                String text = run.getText();
                if (text.isEmpty())
                    continue;
                FontRenderContext frc = g.getFontRenderContext();
                TextLayout layout = new TextLayout(text, g.getFont(), frc);
                Rectangle2D bounds = layout.getBounds();

                layout.draw(g, x, y);
                // Runs on a line are set side by side, each followed by a 3-pixel gap.
                x += bounds.getWidth() + margin;
                }
            }
        } // private static void drawText(Drawing.Shape shape, Graphics2D g, int dpi)
    }
