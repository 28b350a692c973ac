/*
 * Plays back Windows metafile (WMF) records onto a Graphics2D, and can also wrap a bitmap as a
 * one-image placeable metafile. The constructor reads the placeable or standard header and sets
 * the pixel extents. Then createImage or setGraphics must supply the single drawing target before
 * playRecords, which walks the size-prefixed records and dispatches on each function word. Records
 * that create pens, brushes and fonts build inner GdiObject instances kept in a handle table;
 * select records reactivate them and delete records free their slots for reuse. Shared fields hold
 * the current pen, brush, font, colours, alignment, position and the window/viewport mapping used
 * by every coordinate conversion, while readImageInfo and toMetafile work on streams without an
 * instance.
 */
package net.evsavo.util.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.env.Log;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.DebugException2;
import net.evsavo.util.AssertException;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;

// Reads Windows metafiles and draws them into a Graphics2D object.
public class MetafileRenderer extends MetafileReader {
    // set when we create the image
    private Graphics2D graphics;
    // the metafile records
    private MetaInputStream input;
    // All the created GDI objects, indexed by handle.
    private List handles;
    // The currently defined text colour.
    private Color textColor;
    // The currently defined background colour.
    private Color backgroundColor;
    // The currently defined background opaque mode. True if opaque, false if transparent.
    private boolean backgroundOpaque;
    // The currently defined vertical text alignment mode.
    private int verticalAlign;
    // The currently defined horizontal text alignment mode.
    private int horizontalAlign;
    // The currently selected font.
    private FontObject currentFont;
    // The currently selected pen.
    private PenObject currentPen;
    // The currently selected brush.
    private BrushObject currentBrush;
    // The Y value of the current position, in *device* co-ordinates.
    private int currentY;
    // The X value of the current position, in *device* co-ordinates.
    private int currentX;
    // The logical x origin.
    private int originX;
    // The logical y origin.
    private int originY;
    // The logical x extent.
    private int windowExtX;
    // The logical y extent.
    private int windowExtY;
    // The viewport x origin.
    private int viewportOriginX;
    // The viewport y origin.
    private int viewportOriginY;
    // The viewport x extent.
    private int viewportExtX;
    // The viewport y extent.
    private int viewportExtY;
    // The stock objects.
    private GdiObject[] stockObjects;
    private static Log logger = Log.getLogger(MetafileRenderer.class);

    /**
     * Length of the BMP file header that precedes the info header; toMetafile drops this many
     * leading bytes so that only the DIB goes into the bitmap record.
     */
    private static final int BITMAP_HEADER_SIZE = 14;

    // GDI's dash patterns in pixels for PS_DASH, PS_DOT, PS_DASHDOT and PS_DASHDOTDOT (one pixel wide pens only)
    private static final float[][] PEN_DASHES = {{18, 6}, {3, 3}, {9, 6, 3, 6}, {9, 3, 3, 3, 3, 3}};

    /**
     * Reads the metafile header and sets up the logical and viewport extents.
     */
    public MetafileRenderer(InputStream in, int xDpi, int yDpi, int widTwips, int htTwips) throws IOException {
        // set defaults
        initDefaults();

        // All later reads go through this one stream, and playRecords uses its getPosition to
        // measure how much of each record a handler has consumed.
        input = new MetaInputStream(in);

        // The first dword picks the layout. The placeable signature means a 22-byte placeable
        // header comes first, while 0x00090001 is the first two words of a standard header (type
        // 1, header size 9 words, as toMetafile writes them) read as one little-endian dword.
        int sig = input.readDword();
        switch (sig) {
            case 0x9AC6CDD7: // placeable metafile signature
                // handle
                input.readWord();
                // The bounding box is in metafile units, and the following word gives units per
                // inch; together they give the picture's physical size.
                int left = input.readShort();
                int top = input.readShort();
                int right = input.readShort();
                int bottom = input.readShort();
                int inch = input.readWord();
                // A zero or negative units-per-inch value would make the extent division below
                // fail or go negative, so the header is rejected.
                if (inch <= 0)
                    throw new IOException("Invalid metafile header");

                // Pixels = DPI × logical span / units per inch; for example right−left 2880 with
                // inch 1440 at 96 DPI gives 192. Window and viewport extents start equal, so the
                // mapping stays 1:1 until a SETWINDOWEXT record changes the window extent.
                windowExtX = viewportExtX = xDpi * (Math.abs(right - left)) / inch;
                windowExtY = viewportExtY = yDpi * (Math.abs(bottom - top)) / inch;
                // reserved
                input.readDword();
                // checksum
                input.readWord();
                // skip the standard metafile header
                input.skip(2 * 9);
                break;
            case 0x00090001: // standard metafile header, no placeable header
                // rest of the standard metafile header
                input.skip(14);
                // Without a bounding box, the caller's size in twips is used at 1440 twips per
                // inch; for example 2880 twips at 96 DPI gives 192 pixels.
                windowExtX = viewportExtX = xDpi * widTwips / 1440;
                windowExtY = viewportExtY = yDpi * htTwips / 1440;
                break;
            default:
                // Any other first dword is rejected before any drawing state is touched.
                throw new IOException("Not a windows enhanced metafile");
        }
    }

    /**
     * Allocates a premultiplied ARGB image of the viewport size computed by the constructor, makes
     * its graphics the drawing target and paints it white. Only one of createImage or setGraphics
     * may be called, and one of them must run before playRecords, because the record handlers call
     * methods on graphics directly.
     */
    public BufferedImage createImage() throws IOException {
        if (graphics != null)
            throw new IOException("Destination Graphics2D object cannot be redefined.");
        BufferedImage img = new BufferedImage(viewportExtX, viewportExtY, BufferedImage.TYPE_INT_ARGB_PRE);
        graphics = (Graphics2D) img.getGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Fractional metrics also affect the ascent and advance values that drawText uses to shift
        // aligned text.
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // A new ARGB image starts fully transparent, so the white fill gives a paper-like
        // background wherever no record draws.
        graphics.setColor(new Color(255, 255, 255));
        graphics.fillRect(0, 0, viewportExtX, viewportExtY);

        return img;
    }

    /**
     * Sets the output Graphics2D to which the output will be drawn.
     *
     * @param graphic The destination Graphics2D object.
     */
    public void setGraphics(Graphics2D graphic) throws IOException {
        DebugException2.breakIfDebug();
        // This is the same one-shot guard as in createImage, so the target cannot be swapped in
        // the middle of playback.
        if (graphics != null)
            throw new IOException("Destination Graphics2D object cannot be redefined.");
        graphics = graphic;
    }

    /**
     * Resets the device-context state to GDI-like starting values and builds the stock objects. It
     * runs before the header is read, so the extents are still 1: stock fonts get scaleHeight(12)
     * = 12 × 1 / 1 = 12, and stock pens stay 1 pixel wide.
     */
    private void initDefaults() {
        textColor = new Color(0, 0, 0);

        backgroundColor = new Color(255, 255, 255);
        backgroundOpaque = false;
        verticalAlign = MetaConstants.TA_BASELINE;
        horizontalAlign = MetaConstants.TA_LEFT;

        viewportOriginY = 0;
        viewportOriginX = 0;
        originY = 0;
        originX = 0;
        // Extents of 1 keep the mapping an identity and keep the divisors in toDevicePoint and
        // scaleHeight non-zero until the constructor sets real values.
        viewportExtY = 1;
        viewportExtX = 1;
        windowExtY = 1;
        windowExtX = 1;

        currentPen = new PenObject(MetaConstants.PS_SOLID, 1, new Color(0, 0, 0));

        handles = new ArrayList();

        // stock objects (windows provided)
        stockObjects = new GdiObject[17];
        // Slots follow the stock indices in MetaConstants (WHITE_BRUSH 0 through SYSTEM_FIXED_FONT
        // 16). The null entries at 5 and 8 are treated by selectObject as the null brush and the
        // null pen, and 9 and 15 leave nothing to select.
        stockObjects[0] = new BrushObject(MetaConstants.BS_SOLID, new Color(255, 255, 255), 0);
        stockObjects[1] = new BrushObject(MetaConstants.BS_SOLID, new Color(192, 192, 192), 0);
        stockObjects[2] = new BrushObject(MetaConstants.BS_SOLID, new Color(128, 128, 128), 0);
        stockObjects[3] = new BrushObject(MetaConstants.BS_SOLID, new Color(64, 64, 64), 0);
        stockObjects[4] = new BrushObject(MetaConstants.BS_SOLID, new Color(0, 0, 0), 0);
        stockObjects[5] = null;
        stockObjects[6] = new PenObject(MetaConstants.PS_SOLID, 1, new Color(255, 255, 255));
        stockObjects[7] = new PenObject(MetaConstants.PS_SOLID, 1, new Color(0, 0, 0));
        stockObjects[8] = null;
        stockObjects[9] = null;
        stockObjects[10] = new FontObject(12, 0, false, false, false, false, 0, "Courier New");
        stockObjects[11] = new FontObject(12, 0, false, false, false, false, 0, "Courier New");
        stockObjects[12] = new FontObject(12, 0, false, false, false, false, 0, "Arial");
        stockObjects[13] = new FontObject(12, 0, false, false, false, false, 0, "Arial");
        stockObjects[14] = new FontObject(12, 0, false, false, false, false, 0, "Arial");
        stockObjects[15] = null;
        stockObjects[16] = new FontObject(12, 0, false, false, false, false, 0, "Courier New");

        // The starting selection is the white brush, the black pen and DEVICE_DEFAULT_FONT, which
        // is Arial at 12.
        currentBrush = (BrushObject) stockObjects[MetaConstants.WHITE_BRUSH];
        currentPen = (PenObject) stockObjects[MetaConstants.BLACK_PEN];
        currentFont = (FontObject) stockObjects[MetaConstants.DEVICE_DEFAULT_FONT];
    }

    /**
     * Reads an image information (just the dimensions) without actually reading the image data.
     *
     * @param in   the InputStream to read the image from.
     * @param xDpi the X DPI of the target output stream.
     * @param yDpi the Y DPI of the target output stream.
     * @return an <code>ImageInfo</code> object containing the width and height of the image in pixels
     * (-1 if the metafile has no placeable header).
     * @throws java.io.IOException if an error occured reading <code>in</code>.
     */
    public static ImageInfo readImageInfo(InputStream in, int xDpi, int yDpi) throws IOException {
        // Parses only the header, so a caller can size its output without drawing; the arithmetic
        // matches the constructor.
        MetaInputStream stream = new MetaInputStream(in);

        int sig = stream.readDword();
        int logExtX = -1;
        int logExtY = -1;
        if (sig == 0x9AC6CDD7) {
            // handle
            stream.readWord();
            int left = stream.readShort();
            int top = stream.readShort();
            int right = stream.readShort();
            int bottom = stream.readShort();
            int inch = stream.readWord();
            if (inch <= 0)
                throw new IOException("Invalid metafile header");

            // Same DPI × span / units-per-inch formula as the constructor, e.g. 1440 units at 1440
            // per inch and 72 DPI gives 72.
            logExtX = xDpi * (Math.abs(right - left)) / inch;
            logExtY = yDpi * (Math.abs(bottom - top)) / inch;
            // reserved
            stream.readDword();
            // checksum
            stream.readWord();
            // skip the standard metafile header
            stream.skip(2 * 9);
        } else if (sig != 0x00090001) {
            // Any first dword that is neither the placeable signature nor the standard header
            // start is rejected.
            DebugException2.breakIfDebug();
            throw new IOException("Not a windows metafile");
        }

        // The width and height are pixel sizes at the given DPI, or -1 each when the file has only
        // a standard header and so carries no size.
        return new ImageInfo(logExtX, logExtY, xDpi, yDpi, 6);
    }

    /**
     * Each record is a dword size counted in 16-bit words, a function word, then parameters. The
     * loop ends only on a size below 3 words or on an exception. Handlers read parameters in
     * record order, and any they do not read are passed over by the skip at the bottom of the
     * loop.
     */
    public void playRecords() throws IOException {
        while (true) {
            // The byte offset where this record starts, used to work out how many of its bytes are
            // still unread.
            int offCmd = input.getPosition();
            int tsize = input.readDword();
            // Three words is the smallest possible record (size dword plus function word), so a
            // smaller size ends playback instead of being parsed.
            if (tsize < 3)
                return;
            // Capping the size keeps tsize * 2, the record length in bytes, within int range in
            // the length calculations below.
            if (tsize > Integer.MAX_VALUE / 2)
                throw new IOException("Invalid metafile record size");
            int function = input.readWord();

            switch (function) {
                // These functions are accepted without effect; the skip after the switch moves
                // past whatever parameters they carry.
                case 0: // end of file
                case MetaConstants.META_SAVEDC:
                case MetaConstants.META_REALIZEPALETTE:
                case MetaConstants.META_CREATEPALETTE:
                case MetaConstants.META_SETROP2:
                case MetaConstants.META_SETPOLYFILLMODE:
                case MetaConstants.META_SETSTRETCHBLTMODE:
                case MetaConstants.META_RESTOREDC:
                case MetaConstants.META_SELECTPALETTE:
                case MetaConstants.META_ESCAPE: {
                    // not supported, ignored
                    break;
                }
                case MetaConstants.META_SETBKMODE: {
                    // Only the OPAQUE value makes drawText paint a background behind glyphs; any
                    // other value means transparent.
                    backgroundOpaque = input.readWord() == MetaConstants.OPAQUE;
                    break;
                }
                case MetaConstants.META_SETMAPMODE: {
                    int mode = input.readWord();
                    // Only the anisotropic and isotropic modes are expected, because
                    // window/viewport scaling is the only mapping implemented; the mode value
                    // itself is not stored.
                    AssertException._assert(mode == MetaConstants.MM_ANISOTROPIC || mode == MetaConstants.MM_ISOTROPIC);
                    break;
                }
                case MetaConstants.META_SELECTOBJECT: {
                    // The parameter is a handle-table index or a flagged stock index; see
                    // selectObject.
                    selectObject(input.readWord());
                    break;
                }
                case MetaConstants.META_SETTEXTALIGN: {
                    setTextAlign(input.readWord());
                    break;
                }
                case MetaConstants.META_DELETEOBJECT: {
                    deleteObject(input.readWord());
                    break;
                }
                case MetaConstants.META_SETBKCOLOR: {
                    // The colour is stored for opaque text in drawText and also set as the
                    // Graphics2D background.
                    graphics.setBackground(backgroundColor = input.readColor());
                    break;
                }
                case MetaConstants.META_SETTEXTCOLOR: {
                    // The colour is kept for drawText, which applies it as a text attribute, and
                    // is also made the current graphics colour.
                    graphics.setColor(textColor = input.readColor());
                    break;
                }
                case MetaConstants.META_SETWINDOWORG: {
                    // WMF stores record parameters in reverse order, so y is read before x; every
                    // point-reading case below except the polygon point lists follows the same
                    // pattern.
                    originY = input.readShort();
                    originX = input.readShort();
                    break;
                }
                case MetaConstants.META_SETWINDOWEXT: {
                    int extY = input.readShort();
                    int extX = input.readShort();
                    // a zero extent is rejected by GDI and leaves the current extent in place
                    if (extY != 0 && extX != 0) {
                        windowExtY = extY;
                        windowExtX = extX;
                    }
                    break;
                }
                // Draws from the current position, already held in device coordinates, to the
                // mapped point with the current pen's stroke and colour, then moves the current
                // position there, so MOVETO followed by several LINETOs draws a connected path.
                case MetaConstants.META_LINETO: {
                    DebugException2.breakIfDebug();
                    int y = input.readShort();
                    int x = input.readShort();
                    Point pt = toDevicePoint(x, y);
                    graphics.setStroke(currentPen.getStroke());
                    graphics.setColor(currentPen.getColor());
                    graphics.drawLine(currentX, currentY, pt.x, pt.y);
                    currentX = pt.x;
                    currentY = pt.y;
                    break;
                }
                // The position is stored already mapped, so later origin or extent changes do not
                // move it.
                case MetaConstants.META_MOVETO: {
                    DebugException2.breakIfDebug();
                    int y = input.readShort();
                    int x = input.readShort();
                    Point pt = toDevicePoint(x, y);
                    currentX = pt.x;
                    currentY = pt.y;
                    break;
                }
                case MetaConstants.META_CREATEPENINDIRECT: {
                    // Pen layout: style word, width as the x of a point (the y word is skipped),
                    // then a colour.
                    int style = input.readWord();
                    int width = input.readShort();
                    input.readWord(); // skip unused
                    Color color = input.readColor();

                    // Passing -1 makes storeObject reuse the lowest free slot, which is how WMF
                    // assigns handle numbers, so later SELECTOBJECT and DELETEOBJECT indexes line
                    // up with the table.
                    createPen(-1, style, width, color);
                    break;
                }
                case MetaConstants.META_CREATEFONTINDIRECT: {
                    // Negative heights are taken by magnitude, so -16 and 16 both give 16 logical
                    // units, which FontObject then scales with scaleHeight.
                    int fntHt = Math.abs(input.readShort());
                    input.skip(2); // skip unused
                    int angle = input.readShort();
                    input.skip(2); // skip unused
                    // A weight of 700 or more counts as bold; for example 400 is plain and 700 is
                    // bold.
                    boolean bold = input.readShort() >= 700;
                    boolean italic = input.readByte() != 0;
                    boolean underline = input.readByte() != 0;
                    boolean strikeout = input.readByte() != 0;
                    int charset = input.readByte();
                    // Skips the four single-byte precision, quality and pitch fields, which are
                    // not used.
                    input.skip(4); // skip unused
                    // The face name is at most 32 bytes and no longer than the bytes left in the
                    // record. 24 bytes have been read at this point, so a 28-word (56-byte) record
                    // leaves 32, and a 20-word record leaves 16. The clamp to 0 covers records too
                    // short to hold any name.
                    int len = Math.max(0, Math.min(32, tsize * 2 - (input.getPosition() - offCmd)));
                    // Passing true keeps the face-name bytes as they are, even when the current
                    // font uses the symbol charset.
                    String faceName = readText(len, true);

                    createFont(-1, fntHt, angle, bold, italic, underline, strikeout, charset, faceName);
                    break;
                }
                case MetaConstants.META_CREATEBRUSHINDIRECT: {
                    // Brush layout: style word, colour, then hatch word.
                    int style = input.readWord();
                    Color color = input.readColor();
                    int hatch = input.readWord();

                    createBrush(-1, style, color, hatch);
                    break;
                }
                case MetaConstants.META_POLYGON: {
                    // A point count is followed by x,y pairs in natural order, unlike the reversed
                    // single-point records.
                    int len = input.readWord();

                    Polygon poly = new Polygon();
                    int ind;
                    for (ind = 0; ind < len; ++ind) {
                        int x = input.readShort();
                        int y = input.readShort();
                        Point pt = toDevicePoint(x, y);
                        poly.addPoint(pt.x, pt.y);
                    }
                    // The pen is selected first, then the brush overrides the colour for the fill,
                    // and the pen is selected again for the outline. Either step is skipped while
                    // the null brush or null pen is current.
                    if (currentPen != null)
                        currentPen.select();
                    if (currentBrush != null) {
                        currentBrush.select();
                        graphics.fillPolygon(poly);
                    }
                    if (currentPen != null) {
                        currentPen.select();
                        graphics.drawPolygon(poly);
                    }
                    break;
                }
                case MetaConstants.META_POLYLINE: {
                    int len = input.readWord();

                    // The arrays are sized to the point count, so a count of 0 draws nothing.
                    int xPts[] = new int[len];
                    int yPts[] = new int[len];
                    int ind;
                    for (ind = 0; ind < len; ++ind) {
                        int x = input.readShort();
                        int y = input.readShort();
                        Point pt = toDevicePoint(x, y);
                        xPts[ind] = pt.x;
                        yPts[ind] = pt.y;
                    }
                    // Only the pen is used, so a polyline is never filled.
                    currentPen.select();
                    graphics.drawPolyline(xPts, yPts, len);
                    break;
                }
                case MetaConstants.META_ELLIPSE: {
                    int y = input.readShort();
                    int x = input.readShort();

                    Point pt1 = toDevicePoint(x, y);
                    y = input.readShort();
                    x = input.readShort();

                    Point pt2 = toDevicePoint(x, y);

                    // The two corners may come in either order. The box starts at the smaller
                    // corner and spans the absolute difference plus one, so both edges are
                    // covered; for example x from 10 to 20 gives x 10 and width 11.
                    x = Math.min(pt1.x, pt2.x);
                    y = Math.min(pt1.y, pt2.y);
                    int cx = Math.abs(pt2.x - pt1.x) + 1;
                    int cy = Math.abs(pt2.y - pt1.y) + 1;
                    // The fill comes before the outline so the outline stays on top.
                    if (currentBrush != null) {
                        currentBrush.select();
                        graphics.fillOval(x, y, cx, cy);
                    }
                    if (currentPen != null) {
                        currentPen.select();
                        graphics.drawOval(x, y, cx, cy);
                    }
                    break;
                }
                case MetaConstants.META_RECTANGLE: {
                    int y = input.readShort();
                    int x = input.readShort();
                    Point pt1 = toDevicePoint(x, y);
                    y = input.readShort();
                    x = input.readShort();
                    Point pt2 = toDevicePoint(x, y);
                    // Same corner normalisation as the ellipse case: the smaller corner and
                    // absolute span plus one.
                    x = Math.min(pt1.x, pt2.x);
                    y = Math.min(pt1.y, pt2.y);
                    int cx = Math.abs(pt2.x - pt1.x) + 1;
                    int cy = Math.abs(pt2.y - pt1.y) + 1;
                    if (currentBrush != null) {
                        currentBrush.select();
                        graphics.fillRect(x, y, cx, cy);
                    }
                    if (currentPen != null) {
                        currentPen.select();
                        graphics.drawRect(x, y, cx, cy);
                    }
                    break;
                }
                case MetaConstants.META_SETPIXEL: {
                    DebugException2.breakIfDebug();
                    // The colour comes before the reversed y, x pair. The pixel is a single 1×1
                    // fill that changes the graphics colour but not the current pen or brush
                    // fields.
                    Color color = input.readColor();
                    int y = input.readShort();
                    int x = input.readShort();
                    Point pt = toDevicePoint(x, y);
                    graphics.setColor(color);
                    graphics.fillRect(pt.x, pt.y, 1, 1);
                    break;
                }
                case MetaConstants.META_TEXTOUT: {
                    // A byte count, then the string padded to an even length, then y and x after
                    // the string.
                    int count = input.readWord();
                    String text = readText(count, false);
                    int y = input.readShort();
                    int x = input.readShort();

                    // drawText applies the current font, text colour, background mode and
                    // alignment.
                    drawText(x, y, text);
                    break;
                }
                case MetaConstants.META_POLYPOLYGON: {
                    // The record holds the polygon count, then every polygon's point count, then
                    // all points, so the counts are read up front.
                    int numPolys = input.readWord();
                    int ind;
                    int[] len = new int[numPolys];
                    for (ind = 0; ind < numPolys; ++ind) {
                        len[ind] = input.readWord();
                    }

                    if (currentPen != null)
                        currentPen.select();
                    // A solid brush fills each polygon without an outline; any other brush, or
                    // none, leaves only an outline drawn with whatever stroke and colour are
                    // current.
                    if (currentBrush != null && currentBrush.getStyle() == MetaConstants.BS_SOLID) {
                        currentBrush.select();
                    }
                    for (int p = 0; p < numPolys; ++p) {
                        Polygon poly = new Polygon();
                        for (ind = 0; ind < len[p]; ++ind) {
                            int x = input.readShort();
                            int y = input.readShort();
                            Point pt = toDevicePoint(x, y);
                            poly.addPoint(pt.x, pt.y);
                        }
                        if (currentBrush != null && currentBrush.getStyle() == MetaConstants.BS_SOLID) {
                            graphics.fillPolygon(poly);
                        } else {
                            graphics.drawPolygon(poly);
                        }
                    }
                    break;
                }
                case MetaConstants.META_EXTTEXTOUT: {
                    // Layout: y, x, byte count, option flags, an optional rectangle, the string,
                    // then an optional spacing array. The spacing array is not read and is passed
                    // over by the end-of-record skip.
                    int y = input.readShort();
                    int x = input.readShort();
                    int count = input.readWord();
                    int flag = input.readWord();
                    AssertException._assert(flag == 0);
                    // With either flag set, an 8-byte rectangle precedes the string and must be
                    // passed over so that readText starts at the text.
                    if ((flag & (MetaConstants.ETO_CLIPPED | MetaConstants.ETO_OPAQUE)) != 0) {
                        // just skip the rectangle, can't do anything about it
                        input.skip(8);
                    }
                    String text = readText(count, false);

                    drawText(x, y, text);
                    break;
                }
                case MetaConstants.META_DIBSTRETCHBLT:
                case MetaConstants.META_STRETCHDIB: {
                    // Only SRCCOPY is expected; the raster operation is checked and otherwise
                    // unused.
                    int rop = input.readDword();
                    AssertException._assert(rop == 0x00CC0020); // SRCCOPY
                    // StretchDIB carries a colour-usage word that DIBStretchBlt lacks.
                    if (function == MetaConstants.META_STRETCHDIB) {
                        int usage = input.readWord();
                        AssertException._assert(usage == 0); // DIB_RGB_COLORS
                    }
                    int srcHeight = input.readShort();
                    int srcWidth = input.readShort();
                    int ySrc = input.readShort();
                    int xSrc = input.readShort();
                    int y = input.readShort();
                    int x = input.readShort();
                    // The destination size is scaled without an origin offset because it is a
                    // length; for example width 2880 with viewport 192 and window 2880 gives 192
                    // pixels.
                    Point destSize = new Point(viewportExtX * x / windowExtX, scaleHeight(y));
                    y = input.readShort();
                    x = input.readShort();
                    // The destination origin is mapped like any other point.
                    Point destOrig = toDevicePoint(x, y);

                    // With cbHdr and skip 0, the whole rest of the record (info header, colour
                    // table and bits) goes to drawDib as cbBits, and drawDib works out the bits
                    // offset itself.
                    drawDib(destOrig, destSize, xSrc, ySrc, srcWidth, srcHeight, 0, 0, tsize * 2 - (input.getPosition() - offCmd));

                    break;
                }
                default: {
                    // Unknown functions are logged and then passed over whole by the skip below.
                    logger.warn("Unknown metafile command: 0x" + Integer.toHexString(function));
                    DebugException2.breakIfDebug();
                    break;
                }
            }

            // Skips whatever the handler did not read so the stream sits at the next record. For
            // example, LINETO has size 5 words = 10 bytes, and all 10 are consumed, so the skip is
            // 0.
            input.skip(tsize * 2 - (input.getPosition() - offCmd));

        }
    }

    /**
     * Nulling the slot frees it for reuse by storeObject's lowest-free-slot search; an index past
     * the end of the table changes nothing.
     */
    private void deleteObject(int hdl) {
        if (hdl < handles.size())
            handles.set(hdl, null);
        else
            DebugException2.breakIfDebug();
    }

    private void selectObject(int hdl) {
        // A handle with any of its top four bits set names a stock object, and its low 28 bits are
        // the index into stockObjects.
        if ((hdl & 0xF0000000) != 0) {
            DebugException2.breakIfDebug();
            // stock object
            hdl &= 0x0FFFFFFF;
            if (0 <= hdl && hdl < stockObjects.length) {
                if (stockObjects[hdl] != null) {
                    stockObjects[hdl].select();
                } else if (hdl == MetaConstants.NULL_BRUSH) {
                    currentBrush = null;
                } else if (hdl == MetaConstants.NULL_PEN) {
                    currentPen = null;
                }
            }
        } else if (hdl < 0 || handles.size() <= hdl) {
            DebugException2.breakIfDebug();
        } else {
            if (hdl < handles.size()) {
                GdiObject gdiObject = (GdiObject) handles.get(hdl);
                // A deleted slot holds null, so selecting it changes nothing.
                if (gdiObject != null) {
                    gdiObject.select();
                } else {
                    DebugException2.breakIfDebug();
                }
            }
        }
    }

    /**
     * Writes little-endian, low byte first; for example 0x00000436 becomes 36 04 00 00.
     */
    private static void writeInt32(byte[] data, int offset, int value) {
        data[offset] = (byte) ((value) & 0xff);
        data[offset + 1] = (byte) ((value >> 8) & 0xff);
        data[offset + 2] = (byte) ((value >> 16) & 0xff);
        data[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    /**
     * The inverse of writeInt32; masking each byte with 0xff stops sign extension from corrupting
     * the higher bytes.
     */
    private static int readInt32(byte[] data, int offset) {
        return ((data[offset + 3] & 0xff) << 24) | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff);
    }

    /**
     * Builds a complete in-memory BMP file (the 14-byte file header followed by header and bits
     * bytes from the stream), decodes it, and draws the source rectangle scaled into the
     * destination rectangle. cbHdr counts separately supplied header bytes, skip counts bytes to
     * pass over before the bits, and cbBits counts the rest.
     */
    private void drawDib(Point destOrig, Point destSize,
                         int xSrc, int ySrc, int srcWidth, int srcHeight, int cbHdr, int skip, int cbBits) throws IOException {
        // the DIB must at least hold a BITMAPINFOHEADER (40 bytes)
        if (cbHdr < 0 || skip < 0 || cbBits < 0 || (long) cbHdr + cbBits < 40
                || (long) bitmapHeader.length + cbHdr + cbBits > Integer.MAX_VALUE)
            throw new IOException("Invalid metafile bitmap record");
        // The buffer holds the file header, then cbHdr header bytes, then cbBits bytes; the check
        // above bounds its total size.
        byte[] data = new byte[bitmapHeader.length + cbHdr + cbBits];
        System.arraycopy(bitmapHeader, 0, data, 0, bitmapHeader.length);
        // bfSize at offset 2 is set to the whole buffer length.
        writeInt32(data, 2, data.length);
        // When the header is supplied separately, the bits start right after it.
        if (cbHdr != 0)
            writeInt32(data, 10, bitmapHeader.length + cbHdr);
        int off = bitmapHeader.length;
        for (int ind = 0; ind < cbHdr; ++ind)
            data[off++] = (byte) input.readByte();
        input.skip(skip);
        for (int ind = 0; ind < cbBits; ++ind)
            data[off++] = (byte) input.readByte();

        // Offset 30 is 14 + 16, the compression field of the info header; only uncompressed
        // bitmaps are expected.
        DebugException2.breakIf(readInt32(data, 30) != 0);
        // When header and bits arrive together, the bits offset must be derived from the size of
        // the colour table.
        if (cbHdr == 0) {
            // compute the offset to the bits from the colour table size
            int len = readInt32(data, 46);
            if (len == 0) {
                // Offset 26 holds planes in its low word and bits per pixel in its high word, and
                // their product is the bit depth. A depth of 8 or less implies 2^depth entries,
                // and anything higher means no table. For example, 1 plane at 8 bits gives 256
                // entries and an offset of 14 + 40 + 1024 = 1078, while 24 bits gives 54.
                len = readInt32(data, 26);
                len = (len >> 16) * (len & 0xffff);
                if (len <= 8)
                    len = 1 << len;
                else
                    len = 0;
            }
            writeInt32(data, 10, bitmapHeader.length + 40 + len * 4);
        }

        Image bmp = ImageHandler.bitmapToImage(data, 4);
        // drawImage takes the destination corners, then the source corners, and scales the source
        // rectangle to fit the destination.
        graphics.drawImage(bmp, destOrig.x, destOrig.y, destOrig.x + destSize.x, destOrig.y + destSize.y,
                xSrc, ySrc, xSrc + srcWidth, ySrc + srcHeight, null);
    }

    /**
     * The new font becomes current and is applied to the graphics before it is stored under hdl.
     */
    private void createFont(int hdl, int fntHt, int angle, boolean bold, boolean italic, boolean underline, boolean strikeout, int charset, String faceName) {
        currentFont = new FontObject(fntHt, angle, bold, italic, underline, strikeout, charset, faceName);
        graphics.setFont(currentFont.getFont());
        storeObject(currentFont, hdl);
    }

    private void createBrush(int hdl, int style, Color color, int hatch) {
        // BS_NULL (also BS_HOLLOW) leaves no brush current, while a NullGdiObject still occupies a
        // handle slot so later handle numbers stay aligned.
        if (style == MetaConstants.BS_NULL) {
            currentBrush = null;
            storeObject(new NullGdiObject(), hdl);
        } else {
            currentBrush = new BrushObject(style, color, hatch);
            graphics.setPaint(currentBrush.getPaint());
            graphics.setColor(currentBrush.getColor());
            storeObject(currentBrush, hdl);
        }
    }

    private void createPen(int hdl, int style, int width, Color color) {
        // The pen converts its width to pixels when it is built, using the extents in force at
        // that moment.
        currentPen = new PenObject(style, width, color);
        graphics.setStroke(currentPen.getStroke());
        graphics.setColor(currentPen.getColor());
        storeObject(currentPen, hdl);
    }

    private void setTextAlign(int textAlign) {
        // TA_CENTER (6) contains TA_RIGHT's bit (2), so the horizontal value is 0, 2 or 6. The
        // vertical mask 24 separates top (0), bottom (8) and baseline (24). The TA_UPDATECP bit is
        // dropped.
        horizontalAlign = textAlign & MetaConstants.HORIZONTAL_ALIGN_MASK;
        verticalAlign = textAlign & MetaConstants.VERTICAL_ALIGN_MASK;
        DebugException2.breakIf(horizontalAlign == MetaConstants.TA_RIGHT);
        DebugException2.breakIf(horizontalAlign == MetaConstants.TA_CENTER);
        DebugException2.breakIf(verticalAlign == MetaConstants.TA_BOTTOM);
    }

    /**
     * Maps the reference point, builds an attributed string from the current font, text colour and
     * decorations, then shifts the origin according to the alignment, because TextLayout.draw
     * places the left end of the baseline at the given point.
     */
    private void drawText(int x, int y, String text) {
        // TextLayout rejects zero-length text, so empty strings return before one is built.
        if (text.isEmpty())
            return;
        Point pt = mapPoint(x, y);
        AttributedString str = new AttributedString(text);
        DebugException2.breakIf(backgroundOpaque);
        // In opaque mode the background colour is painted behind the glyphs.
        if (backgroundOpaque)
            str.addAttribute(TextAttribute.BACKGROUND, backgroundColor);
        str.addAttribute(TextAttribute.FONT, currentFont.getFont());
        str.addAttribute(TextAttribute.FOREGROUND, textColor);
        // Bold is also added as a weight attribute, on top of the bold style already in the AWT
        // font.
        if (currentFont.isBold())
            str.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        if (currentFont.isStrikeout())
            str.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        if (currentFont.isUnderline())
            str.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

        TextLayout lay = new TextLayout(str.getIterator(), graphics.getFontRenderContext());
        // The default baseline-left placement needs no shift. TA_TOP is 0, so a top-aligned record
        // enters this block even when its horizontal part is left.
        if (verticalAlign != MetaConstants.TA_BASELINE || horizontalAlign != MetaConstants.TA_LEFT) {
            switch (verticalAlign) {
                case MetaConstants.TA_TOP:
                    // Top alignment moves the baseline down by the rounded ascent; for example an
                    // ascent of 11.6 moves it 12 pixels.
                    pt.y += (int) (lay.getAscent() + 0.5F);
                    break;
                case MetaConstants.TA_BOTTOM:
                    DebugException2.breakIfDebug();
                    // Bottom alignment moves the baseline up by the rounded descent.
                    pt.y -= (int) (lay.getDescent() + 0.5F);
                    break;
            }
            switch (horizontalAlign) {
                case MetaConstants.TA_RIGHT:
                    DebugException2.breakIfDebug();
                    // Right alignment shifts left by the full advance, and centre alignment by
                    // half of it; for example an advance of 41 shifts by 21.
                    pt.x -= (int) (lay.getAdvance() + 0.5F);
                    break;
                case MetaConstants.TA_CENTER:
                    DebugException2.breakIfDebug();
                    pt.x -= (int) (lay.getAdvance() / 2 + 0.5F);
                    break;
            }

        }

        lay.draw(graphics, pt.x, pt.y);
    }

    /**
     * Reads up to count bytes as one char each, stops at the first NUL, and then skips to the end
     * of the even-padded field so the next parameter is aligned. When alwaysMap is false and the
     * current font has charset 2, each byte is moved into the 0xF000 range.
     */
    private String readText(int count, boolean alwaysMap) throws IOException {
        int offset = input.getPosition();
        // symbol fonts (charset 2) are mapped into the 0xF000 private use range
        boolean noMap = !alwaysMap && currentFont != null && currentFont.getCharset() == 2;

        char[] text = new char[count];
        char ch;
        int ind;
        for (ind = 0; ind < count; ind++) {
            ch = (char) input.readByte();
            if (ch == 0)
                break;
            else if (noMap && ch <= 0xFF)
                text[ind] = (char) (0xF000 | ch);
            else
                text[ind] = ch;
        }
        // Only the characters before the NUL, or all count of them, form the string.
        String str = new String(text, 0, ind);
        DebugException2.breakIf(ind == 0);
        // For example, count 5 rounds up to 6; if a NUL at index 2 ended the loop after 3 bytes
        // were read, 3 more bytes are skipped.
        count = (count + 1) & ~1; // string is padded to even number
        input.skip(count - (input.getPosition() - offset));
        return str;
    }


    /**
     * device = viewportExt × (logical − window origin) / windowExt − viewport origin. Multiplying
     * before dividing keeps precision, and integer division truncates toward zero. For example,
     * viewport 192, window 2880 and origin 0 map x 1440 to 96.
     */
    private Point toDevicePoint(int x, int y) {
        float fx = x;
        float fy = y;
        x = (int) (fx + 0.5F);
        y = (int) (fy + 0.5F);

        x = viewportExtX * (x - originX) / windowExtX - viewportOriginX;
        y = viewportExtY * (y - originY) / windowExtY - viewportOriginY;

        return new Point(x, y);
    }

    /**
     * This is the same mapping as toDevicePoint without the float step; drawText uses it for the
     * text reference point.
     */
    private Point mapPoint(int x, int y) {
        // no rounding required (like toDevicePoint) because coordinates are integers
        x = viewportExtX * (x - originX) / windowExtX - viewportOriginX;
        y = viewportExtY * (y - originY) / windowExtY - viewportOriginY;

        return new Point(x, y);
    }

    /**
     * Scales a length without any origin offset; for example 240 with viewport 192 and window 2880
     * gives 16.
     */
    private int scaleHeight(int ht) {
        return viewportExtY * ht / windowExtY;
    }

    /**
     * Under the ImageObserver contract, true asks for further updates, so this keeps answering
     * true until the ALLBITS flag says the image is complete.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        return ((infoflags & ImageObserver.ALLBITS) == 0);
    }


    /**
     * An explicit hdl of 0 or more overwrites that slot, or appends when it equals the table size.
     * Otherwise, including the -1 that every caller in this class passes, the object takes the
     * first null slot or is appended.
     */
    private void storeObject(GdiObject gdiObject, int hdl) {
        if (hdl >= 0) {
            if (hdl < handles.size()) {
                handles.set(hdl, gdiObject);
                return;
            } else if (hdl == handles.size()) {
                handles.add(gdiObject);
                return;
            }
        }
        int ind;
        for (ind = 0; ind < handles.size(); ++ind) {
            if (handles.get(ind) == null) {
                handles.set(ind, gdiObject);
                return;
            }
        }
        handles.add(gdiObject); // no free slot, append
    }

    /**
     * A GDI object that can be selected into the drawing context.
     */
    private abstract class GdiObject {
        /**
         * Makes this object current on the renderer and pushes its drawing state into graphics.
         */
        public abstract void select();
    }

    /**
     * Provides a null (invisible) GDI object.
     */
    private class NullGdiObject extends GdiObject {
        /**
         * Selecting it does nothing, leaving the current pen, brush and font as they were.
         */
        @Override
        public void select() {
        }
    }

    /**
     * A GDI object which specifies how to draw lines.
     */
    private class PenObject extends GdiObject {
        private Stroke stroke;
        private Color color;

        public PenObject(int style, int width, Color color) {
            // Cosmetic pens (type bits 0) of width 0 or 1 stay 1 pixel wide. Other pens are scaled
            // to device pixels with a minimum of 1; for example width 30 with viewport 192 and
            // window 2880 gives 2.
            if ((style & MetaConstants.PS_TYPE_MASK) == MetaConstants.PS_COSMETIC && width <= 1) {
                // cosmetic pen of width zero or one is 1 pixel wide
                width = 1;
            } else {
                width = Math.max(1, viewportExtX * width / windowExtX);
            }
            // Dash styles 1 to 4 index PEN_DASHES at style − 1, so PS_DOT (2) gives {3,3}. Butt
            // caps keep the dash lengths exact.
            int dash = style & MetaConstants.PS_STYLE_MASK;
            // GDI draws a dash style only with a pen one pixel wide; a wider one is solid
            stroke = width == 1 && MetaConstants.PS_DASH <= dash && dash <= MetaConstants.PS_DASHDOTDOT
                    ? new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, PEN_DASHES[dash - 1], 0.0f) : new BasicStroke(width);
            // PS_NULL becomes a fully transparent colour, so outlines draw nothing while the pen
            // can still be selected.
            this.color = (style & MetaConstants.PS_STYLE_MASK) == MetaConstants.PS_NULL ? new Color(0, 0, 0, 0) : color;
        }


        public Stroke getStroke() {
            return stroke;
        }


        public Color getColor() {
            return color;
        }

        @Override
        public void select() {
            // Becomes the current pen and restores its stroke and colour on the graphics.
            currentPen = this;
            graphics.setStroke(stroke);
            graphics.setColor(color);
        }
    }

    /**
     * A GDI object which is used to fill areas.
     */
    private class BrushObject extends GdiObject {
        private int style;
        private Color color;

        public BrushObject(int style, Color color, int hatch) {
            // Only solid brushes without a hatch are expected; the colour serves as the paint.
            AssertException._assert(style == MetaConstants.BS_SOLID);
            AssertException._assert(hatch == 0);
            this.style = style;
            this.color = color;
        }

        public int getStyle() {
            return style;
        }

        public Paint getPaint() {
            return color; // only solid brushes are supported
        }

        public Color getColor() {
            return color;
        }

        @Override
        public void select() {
            // Becomes the current brush and sets both the paint and the colour used by the fills.
            currentBrush = this;
            graphics.setPaint(color);
            graphics.setColor(color);
        }
    }

    /**
     * A GDI object which specifies how to draw text.
     */
    private class FontObject extends GdiObject {
        private Font font;
        private boolean bold;
        private boolean underline;
        private boolean strikeout;
        private int charset;

        public FontObject(int height, int angle, boolean bold, boolean italic, boolean underline, boolean strikeout, int charset, String name) {
            // The height is scaled with the extents in force when the font is created, so later
            // extent changes do not resize it.
            height = scaleHeight(height);
            AssertException._assert(angle == 0);        // angles are not supported
            this.bold = bold;
            this.underline = underline;
            this.strikeout = strikeout;
            this.charset = charset;
            // Bold and italic map onto AWT style bits; drawText adds bold again as a weight
            // attribute.
            int style = bold ? Font.BOLD : Font.PLAIN;
            if (italic)
                style |= Font.ITALIC;
            font = new Font(name.toLowerCase(), style, height);
        }

        public Font getFont() {
            return font;
        }

        public boolean isBold() {
            return bold;
        }

        public boolean isUnderline() {
            return underline;
        }

        public boolean isStrikeout() {
            return strikeout;
        }

        /**
         * readText checks this value, and charset 2 triggers the move into the 0xF000 range.
         */
        public int getCharset() {
            return charset;
        }

        @Override
        public void select() {
            // Becomes the current font and is applied to the graphics for later text.
            currentFont = this;
            graphics.setFont(font);
        }
    }

    /**
     * Converts a bitmap image to a metafile which can be imported into most Windows clients.
     * Note: The width and height values are "logical" values and usually need to be scaled.
     *
     * @param fi     the bitmapinfo to convert.
     * @param width  the width to claim the object is.
     * @param height the height to claim the object is.
     * @return the metafile.
     * @throws java.io.IOException if error reading <code>fi</code>.
     */
    public static byte[] toMetafile(FullImage fi, int width, int height) throws IOException {
        // Writes a placeable metafile with four records (map mode, window origin, window extent in
        // bitmap pixels, and a DIBSTRETCHBLT of the whole bitmap) plus a terminator. The bounds
        // use 1440 units per inch, so readImageInfo turns a width of 1440 into xDpi pixels.
        ByteArrayOutputStream wmf = new ByteArrayOutputStream();
        MetaOutputStream stream = new MetaOutputStream(wmf);

        fi = ImageHandler.bitmapToBitmap(fi, 4);
        // bmpLen is the DIB without its 14-byte file header: info header, colour table and bits.
        int bmpLen = fi.getData().length - BITMAP_HEADER_SIZE;

        stream.writeDword(0x9AC6CDD7);	// placeable metafile signature
        stream.writeWord(0);					// handle
        stream.writeWord(0);					// left
        stream.writeWord(0);					// top

        stream.writeWord(width);				// right
        stream.writeWord(height);			// bottom
        stream.writeWord(1440);				// one inch
        stream.writeDword(0);					// reserved

        // The checksum is a fixed constant XORed with the width, height and the 1440 written
        // above, so it changes only with the size.
        stream.writeWord(0xF61B ^ width ^ height ^ 0x5A0);	// make up a checksum

        stream.writeWord(1);					// metafile type
        stream.writeWord(9);					// header size (words)
        stream.writeWord(768);				// version

        // 100 is the sum of the fixed parts written here (22 placeable + 18 header + 8 + 10 + 10 +
        // 26 bitmap-record fields + 6 terminator), and the total is halved to words.
        stream.writeDword((100 + bmpLen) / 2);   // file size (words)
        stream.writeWord(1);    				// number of objects

        // The largest record is the bitmap record: 13 fixed words plus the DIB rounded up to
        // words, so a bmpLen of 1079 gives 13 + 540 = 553.
        stream.writeDword(13 + (bmpLen + 1) / 2);	// largest record (words)
        stream.writeWord(0);					// number of parameters

        stream.writeDword(4);					// set map mode
        stream.writeWord(MetaConstants.META_SETMAPMODE);
        stream.writeWord(MetaConstants.MM_ANISOTROPIC);

        // Five words: the 4-byte size, the function word and two parameters.
        stream.writeDword(5);					// set origin
        stream.writeWord(MetaConstants.META_SETWINDOWORG);
        stream.writeWord(0);
        stream.writeWord(0);

        stream.writeDword(5);					// set extent
        stream.writeWord(MetaConstants.META_SETWINDOWEXT);
        // The window extent equals the bitmap's pixel size, so on playback the full bitmap maps
        // onto the viewport computed from the bounds.
        stream.writeWord(fi.getSizeY());
        stream.writeWord(fi.getSizeX());

        stream.writeDword(13 + (bmpLen + 1) / 2);	// bitmap record
        stream.writeWord(MetaConstants.META_DIBSTRETCHBLT);
        stream.writeDword(0x00CC0020); // SRCCOPY
        // These parameters follow the reversed order that playRecords reads: source height, source
        // width, source y, source x, destination height, destination width, destination y,
        // destination x.
        stream.writeWord(fi.getSizeY());
        stream.writeWord(fi.getSizeX());
        stream.writeWord(0);					// source x,y
        stream.writeWord(0);
        stream.writeWord(fi.getSizeY());
        stream.writeWord(fi.getSizeX());
        stream.writeWord(0);					// dest x,y
        stream.writeWord(0);

        // The DIB is copied without its file header, so drawDib can rebuild one on playback.
        stream.write(fi.getData(), BITMAP_HEADER_SIZE, bmpLen);

        // The terminator is 3 words with function 0, the smallest record size that playRecords
        // accepts.
        stream.writeDword(3);
        stream.writeWord(0);					// terminator record
        stream.flush();

        return wmf.toByteArray();
    }

    // BMP file header template (14 bytes):
    //    WORD    bfType             // The first two bytes must be "BM"
    //    DWORD   bfSize             // Size of the file
    //    WORD    bfReserved1        // Reserved - always zero
    //    WORD    bfReserved2        // Reserved - always zero
    //    DWORD   bfOffBits          // Offset to the actual bitmap bits from the start of
    //                               // this header
    private static byte[] bitmapHeader = new byte[]{
            0x42, 0x4d, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x36, 0x00, 0x00, 0x00
    };

    //
    // Windows constants
    //
    private class MetaConstants {
        // ExtTextOut options
        public static final int ETO_OPAQUE = 2;
        public static final int ETO_CLIPPED = 4;

        // background modes
        public static final int TRANSPARENT = 1;
        public static final int OPAQUE = 2;

        // stock objects
        public static final int WHITE_BRUSH = 0;
        public static final int LTGRAY_BRUSH = 1;
        public static final int GRAY_BRUSH = 2;
        public static final int DKGRAY_BRUSH = 3;
        public static final int BLACK_BRUSH = 4;
        public static final int NULL_BRUSH = 5;
        /**
         * HOLLOW_BRUSH shares slot 5 with NULL_BRUSH, so selectObject treats both the same way.
         */
        public static final int HOLLOW_BRUSH = 5;
        public static final int WHITE_PEN = 6;
        public static final int BLACK_PEN = 7;
        public static final int NULL_PEN = 8;
        public static final int OEM_FIXED_FONT = 10;
        public static final int ANSI_FIXED_FONT = 11;
        public static final int ANSI_VAR_FONT = 12;
        public static final int SYSTEM_FONT = 13;
        public static final int DEVICE_DEFAULT_FONT = 14;
        public static final int DEFAULT_PALETTE = 15;
        public static final int SYSTEM_FIXED_FONT = 16;

        // brush styles
        public static final int BS_SOLID = 0;
        public static final int BS_NULL = 1;
        /**
         * BS_HOLLOW equals BS_NULL, so createBrush treats both as having no brush.
         */
        public static final int BS_HOLLOW = 1;
        public static final int BS_HATCHED = 2;

        // mapping modes
        public static final int MM_TEXT = 1;
        public static final int MM_LOMETRIC = 2;
        public static final int MM_HIMETRIC = 3;
        public static final int MM_LOENGLISH = 4;
        public static final int MM_HIENGLISH = 5;
        public static final int MM_TWIPS = 6;
        public static final int MM_ISOTROPIC = 7;
        public static final int MM_ANISOTROPIC = 8;

        // pen styles
        public static final int PS_SOLID = 0;
        public static final int PS_DASH = 1;
        public static final int PS_DOT = 2;
        public static final int PS_DASHDOT = 3;
        public static final int PS_DASHDOTDOT = 4;
        public static final int PS_NULL = 5;
        public static final int PS_INSIDEFRAME = 6;
        public static final int PS_USERSTYLE = 7;
        public static final int PS_ALTERNATE = 8;
        public static final int PS_STYLE_MASK = 15;

        // pen end caps
        public static final int PS_ENDCAP_ROUND = 0;
        public static final int PS_ENDCAP_SQUARE = 256;
        public static final int PS_ENDCAP_FLAT = 512;
        public static final int PS_ENDCAP_MASK = 3840;

        // pen joins
        public static final int PS_JOIN_ROUND = 0;
        public static final int PS_JOIN_BEVEL = 4096;
        public static final int PS_JOIN_MITER = 8192;
        public static final int PS_JOIN_MASK = 61440;

        // pen types
        public static final int PS_COSMETIC = 0;
        public static final int PS_GEOMETRIC = 65536;
        /**
         * The type bits sit at bits 16 to 19; PS_COSMETIC is 0, meaning those bits are clear.
         */
        public static final int PS_TYPE_MASK = 983040;

        // text alignment
        public static final int TA_NOUPDATECP = 0;
        public static final int TA_UPDATECP = 1;
        public static final int TA_LEFT = 0;
        public static final int TA_RIGHT = 2;
        public static final int TA_CENTER = 6;
        public static final int TA_TOP = 0;
        public static final int TA_BOTTOM = 8;
        public static final int TA_BASELINE = 24;
        /**
         * HORIZONTAL_ALIGN_MASK and VERTICAL_ALIGN_MASK split one alignment word into the
         * horizontal and vertical parts that setTextAlign stores.
         */
        public static final int HORIZONTAL_ALIGN_MASK = 6;
        public static final int VERTICAL_ALIGN_MASK = 24;

        // metafile record functions
        public static final int META_SETPOLYFILLMODE = 262;
        public static final int META_RESTOREDC = 295;
        public static final int META_ANIMATEPALETTE = 1078;
        public static final int META_ARC = 2071;
        public static final int META_BITBLT = 2338;
        public static final int META_CHORD = 2096;
        public static final int META_CREATEBRUSHINDIRECT = 764;
        public static final int META_DIBCREATEPATTERNBRUSH = 322;
        public static final int META_CREATEFONTINDIRECT = 763;
        public static final int META_CREATEPALETTE = 247;
        public static final int META_CREATEPATTERNBRUSH = 505;
        public static final int META_CREATEPENINDIRECT = 762;
        public static final int META_DELETEOBJECT = 496;
        public static final int META_ELLIPSE = 1048;
        public static final int META_ESCAPE = 1574;
        public static final int META_EXCLUDECLIPRECT = 1045;
        public static final int META_EXTFLOODFILL = 1352;
        public static final int META_EXTTEXTOUT = 2610;
        public static final int META_FILLREGION = 552;
        public static final int META_FLOODFILL = 1049;
        public static final int META_FRAMEREGION = 1065;
        public static final int META_INTERSECTCLIPRECT = 1046;
        public static final int META_INVERTREGION = 298;
        public static final int META_LINETO = 531;
        public static final int META_MOVETO = 532;
        public static final int META_OFFSETCLIPRGN = 544;
        public static final int META_OFFSETVIEWPORTORG = 529;
        public static final int META_PAINTREGION = 299;
        public static final int META_PATBLT = 1565;
        public static final int META_PIE = 2074;
        public static final int META_POLYGON = 804;
        public static final int META_POLYLINE = 805;
        public static final int META_POLYPOLYGON = 1336;
        public static final int META_REALIZEPALETTE = 53;
        public static final int META_RECTANGLE = 1051;
        public static final int META_RESIZEPALETTE = 313;
        public static final int META_ROUNDRECT = 1564;
        public static final int META_SAVEDC = 30;
        public static final int META_SCALEVIEWPORTEXT = 1042;
        public static final int META_SCALEWINDOWEXT = 1040;
        public static final int META_SELECTCLIPREGION = 300;
        public static final int META_SELECTOBJECT = 301;
        public static final int META_SELECTPALETTE = 564;
        public static final int META_SETBKCOLOR = 513;
        public static final int META_SETBKMODE = 258;
        public static final int META_SETDIBTODEV = 3379;
        public static final int META_SETMAPMODE = 259;
        public static final int META_SETMAPPERFLAGS = 561;
        public static final int META_SETPALENTRIES = 564;
        public static final int META_SETPIXEL = 1055;
        public static final int META_SETROP2 = 260;
        public static final int META_SETSTRETCHBLTMODE = 263;
        public static final int META_SETTEXTALIGN = 302;
        public static final int META_SETTEXTCHAREXTRA = 264;
        public static final int META_SETTEXTCOLOR = 521;
        public static final int META_SETTEXTJUSTIFICATION = 522;
        public static final int META_SETVIEWPORTEXT = 526;
        public static final int META_SETVIEWPORTORG = 525;
        public static final int META_SETWINDOWEXT = 524;
        public static final int META_SETWINDOWORG = 523;
        public static final int META_STRETCHBLT = 2851;
        public static final int META_STRETCHDIB = 3907;
        public static final int META_TEXTOUT = 1313;
        public static final int META_DIBSTRETCHBLT = 2881;
    }
}
