package net.evsavo.format.graphics2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.drawing.Canvas;
import net.evsavo.env.DebugException2;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.DocumentRenderer;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.drawingml.shape.ShapeDrawer;
import net.evsavo.util.FullImage;
import net.evsavo.util.StringUtils;
import net.evsavo.util.UnitConverter;
import net.evsavo.xmlreport.ProcessGraphics2D;

/**
 * Shared code for rendering elements with Graphics2D.
 */
public abstract class Graphics2DRenderer implements DocumentRenderer {
    protected Graphics2DOutputBuilder outputBuilder;
    protected Graphics2D graphics;

    /** Document being rendered. */
    private Document document;
    /** Width of the pen line when drawing in units of 1/1440 of an inch (twips). */
    private float strokeWidth = 0;
    /** Whether dashed lines are enabled. */
    private boolean dashEnabled = false;
    private float dashOn;
    private float dashOff;
    /** Current stroke color. */
    private Color strokeColor = Color.black;
    /** Path being built as the component drawing operators are invoked. */
    private PathBuilder path = new PathBuilder();
    /** Fill color for drawing operations. */
    private Color fillColor = Color.white;

    /* Pages to render, indexed by page number; null renders all pages. */
    protected boolean[] renderPages = null;
    /* Render extent taken from the process. */
    protected int renderExtent = 0;


    /**
     * Class constructor.
     *
     * @param wrDoc   Evsavo document
     * @param process Graphics2D process supplying the pages to render.
     * @throws java.io.IOException Error reading the settings.
     */
    public Graphics2DRenderer(Document wrDoc, ProcessGraphics2D process) throws IOException {
        if (SystemWrapper.isAndroid()) {
            throw new UnsupportedOperationException("Graphics2D output is not supported on Android (no java.awt.* support)");
        }

        this.document = wrDoc;

        renderExtent = process.getRenderExtent();
        if (!StringUtils.isNullOrEmpty(process.getRenderPages())) {
            // The array has one slot more than the page count, so index getPageCount() is still a
            // valid page number. The document is laid out by now; the process counts its pages
            // only after the render.
            renderPages = new boolean[wrDoc.getHeader().getPageCount() + 1];
            StringTokenizer tok = new StringTokenizer(process.getRenderPages(), ",");
            while (tok.hasMoreElements()) {
                String pageNums = tok.nextToken().trim();
                if (pageNums.length() == 0)
                    continue;
                int dash = pageNums.indexOf('-');
                if (dash == -1) {
                    // A token that is not a number makes Integer.valueOf throw
                    // NumberFormatException out of the constructor.
                    int page = Integer.valueOf(pageNums.trim());
                    if ((0 <= page) && (page < renderPages.length))
                        renderPages[page] = true;
                } else {
                    // A range's start is clamped to 0 and its end to the last index. A range such
                    // as "5-2", whose start is past its end, marks nothing.
                    int start = Integer.valueOf(pageNums.substring(0, dash).trim());
                    start = Math.max(0, start);
                    int end = Integer.valueOf(pageNums.substring(dash + 1).trim());
                    end = Math.min(end, renderPages.length - 1);
                    if (start < renderPages.length)
                        for (int index = start; index <= end; index += 1)
                            renderPages[index] = true;
                }
            }
        }
    }

    /**
     * Returns the paper height of the current section, in twips.
     *
     * @return Paper height of the current section, in twips.
     */
    @Override
    public int getCurrentY() {
        // The current section of the page being rendered is read from outputBuilder, so startPage
        // must run first.
        return outputBuilder.getSection().getPaperHeight().getValue();
    }

    /**
     * Sets the output builder of the page being rendered.
     *
     * @param parent page being rendered
     */
    @Override
    public void startPage(PageOutputBuilder parent) {
        // The cast fails for any builder that is not a Graphics2DOutputBuilder.
        outputBuilder = (Graphics2DOutputBuilder) parent;
    }

    @Override
    public void drawBorder(int width, int height, int leftMargin, int rightMargin, int topMargin, int bottomMargin, RgbColor background) {
    }

    /**
     * Draws an array of elements to a plane at a position at a given angle.
     *
     * @param elements Array of elements
     * @param sect     Section that the ElementMark belongs to - may be null
     * @param markOn   element mark to draw to get all elements to this point
     * @param crop     clipping rectangle relative to position - if null, no clipping
     * @param para     Element paragraph.
     * @param line     Paragraph line.
     * @param chrStart First character in line.
     * @param mode     Render mode; alignment is adjusted for modes 0, 2 and 4.
     * @param rotation Rotation of the line ElementPara above.
     * @param cellOn   Table cell on (null if not in table).
     * @param rowOn    If elem inherits a row, this is that row or null if none.
     * @param tableOn  null if this is not in a table, otherwise the table this is in.
     * @param inHeader We are in a header (or in a child section of a header).
     * @param inFooter We are in a footer (or in a child section of a footer).
     */
    @Override
    public void renderElements(ArrayList<Element> elements, ElementSection sect, ElementMark markOn, RectangleInt crop, ElementPara para, ElementLine line, ElementChar chrStart, int mode, float rotation, ElementCell cellOn, ElementRow rowOn, ElementTable tableOn, boolean inHeader, boolean inFooter) {
        if (elements.isEmpty())
            return;

        // The first pass joins the text of every display element into a single string and notes
        // its horizontal extent. The second pass gives each character run the attributes of the
        // ElementChar in force before it.
        StringBuilder buf = new StringBuilder();
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int rightEdge = Integer.MIN_VALUE;
        ElementChar chrOn = chrStart;
        for (Element elem : elements) {
            if (elem instanceof ElementChar) {
                chrOn = (ElementChar) elem;
                continue;
            }

            if (elem instanceof ElementDisplay) {
                ElementDisplay disp = (ElementDisplay) elem;
                String text = disp.getText();
                // Small caps are drawn as plain upper case, because no smaller glyph size is
                // applied here.
                if (chrOn.isAllCaps() || chrOn.isSmallCaps())
                    text = text.toUpperCase();

                FontAttributes fa = document.getHeader().findFontByName(chrOn.getFontName());
                // Text in the symbol font is moved into the U+F000 private-use block by OR-ing in
                // 0xf000; for example 'a' (0x61) becomes U+F061.
                if ((fa != null) && fa.getDisplayName().equalsIgnoreCase("symbol")) {
                    StringBuilder run = new StringBuilder();
                    for (int index = 0; index < text.length(); index += 1)
                        run.append((char) (text.charAt(index) | 0xf000));
                    text = run.toString();
                }

                buf.append(text);
                left = Math.min(left, disp.getPosX());
                right = Math.max(right, disp.getPosX() + disp.getWidth());
                rightEdge = Math.max(rightEdge, disp.getRightEdge());
            }
        }
        // When the elements hold no display text there is nothing to measure or draw, and
        // AttributedString does not accept attributes on an empty string.
        if (buf.length() == 0)
            return;

        AttributedString as = new AttributedString(buf.toString());
        int offset = 0;
        int length = 0;
        chrOn = chrStart;
        ElementTab tabOn = null;
        for (Element elem : elements) {
            if (elem instanceof ElementDisplay) {
                // The length used here is the raw text length, taken before any symbol remap. The
                // remap keeps one char per char, so these offsets still line up with the string
                // joined in the first pass.
                length += ((ElementDisplay) elem).getText().length();
                continue;
            }

            if (elem instanceof ElementTab) {
                tabOn = (ElementTab) elem;
                continue;
            }

            if (!(elem instanceof ElementChar))
                continue;

            // A run is closed when the next ElementChar arrives, so the character properties apply
            // to the text that comes after them.
            if (length > 0)
                applyCharAttributes(as, chrOn, offset, length);
            offset += length;
            length = 0;
            chrOn = (ElementChar) elem;
        }
        if (length > 0)
            applyCharAttributes(as, chrOn, offset, length);

        FontRenderContext frc = graphics.getFontRenderContext();
        LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(as.getIterator(), frc);
        // With a break width of Integer.MAX_VALUE the whole line fits in one layout, and no
        // wrapping happens here.
        TextLayout layout = lineMeasurer.nextLayout(Integer.MAX_VALUE);

        HorzAlignProperty horiz = para.getParaProps().getAlignment();
        // Any tab alignment forces mode 0, so the alignment adjustment below always runs unless
        // the resulting alignment is start-aligned.
        if (tabOn != null) {   // tab alignment overrides the paragraph alignment
            switch (tabOn.getAttributes().getAlignment()) {
                case 'l':
                    horiz = HorzAlignProperty.LEFT_PROPERTY;
                    mode = 0;
                    break;
                case 'c':
                    horiz = HorzAlignProperty.CENTER_PROPERTY;
                    mode = 0;
                    break;
                case 'r':
                    horiz = HorzAlignProperty.RIGHT_PROPERTY;
                    mode = 0;
                    break;
                default:
                    horiz = HorzAlignProperty.GENERAL_PROPERTY;
                    mode = 0;
            }
        }
        if (!horiz.isStartAligned() && ((mode == 2) || (mode == 0) || (mode == 4))) {
            // adjustX is the rendered width minus the laid-out width. For example, 1200 rendered
            // over 1000 laid out moves centred text left by 100 and right-aligned text by 200.
            int renderedLength = (int) (layout.getAdvance() + 0.5f);
            int adjustX = renderedLength - (right - left);
            switch (horiz.getValue()) {
                case 'c':
                    left -= (adjustX / 2);
                    break;
                case 'r':
                    left -= adjustX;
                    break;
                case 'j':
                    // Justification stretches the text to the furthest right edge, and only when
                    // that edge lies right of the start.
                    if (rightEdge > left)
                        layout = layout.getJustifiedLayout(rightEdge - left);
                    break;
                default:
                    break;
            }
        }
        layout.draw(graphics, left, line.getBaseline());
    }

    /**
     * Apply the attributes from the given element to the range of characters in the AttributedString
     * starting with the character at the offset and including the length characters.
     *
     * @param as     AttributedString for all characters in the line
     * @param chrOn  ElementChar remembered
     * @param offset Start of character range
     * @param length Length of character range
     */
    private void applyCharAttributes(AttributedString as, ElementChar chrOn, int offset, int length){
        RgbColor clr = chrOn.getBackgroundColor();
        if (clr != null)
            as.addAttribute(TextAttribute.BACKGROUND, clr.getJavaColor(),
                    offset, offset + length);


        // Unlike the background colour, the foreground colour is not checked for null before
        // getJavaColor is called on it.
        clr = chrOn.getForeColorRgb();
        as.addAttribute(TextAttribute.FOREGROUND, clr.getJavaColor(),
                offset, offset + length);


        if (chrOn.getEffectiveStrikeThrough() != 0)
            as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON, offset, offset + length);
        if (chrOn.getEffectiveVertAlign() == 1)
            as.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER, offset, offset + length);
        else if (chrOn.getEffectiveVertAlign() == 2)
            as.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB, offset, offset + length);
        if (chrOn.getEffectiveUnderline().getType() != 0)
            as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, offset, offset + length);


        // bold and italic are applied by deriving the font
        Map<TextAttribute, Float> attributes = new HashMap<>();
        if (chrOn.isBoldForCharset()) attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        if (chrOn.isItalicForCharset()) attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);


        FontAttributes fa = document.getHeader().findFontByName(chrOn.getFontName());
        // A font missing from the header falls back to the logical Dialog font.
        String fontName = (fa == null) ? Font.DIALOG : fa.getDisplayName();
        // The point size is scaled by 10 when the font is built; for example, a render size of 12
        // gives a 120-unit font.
        Font font = new java.awt.Font(fontName, Font.PLAIN, (int) ((float) chrOn.getRenderFontSize() * 10.0));
        font = font.deriveFont(attributes);
        as.addAttribute(TextAttribute.FONT, font, offset, offset + length);


    }

    /**
     * Marks are not drawn in Graphics2D output.
     *
     * @param elem    Element mark to draw.
     * @param xMark   Position in twips of mark.
     * @param yMark   Position in twips of mark.
     * @param tocOn   If this is a table of contents, this is the level of TOC desired.
     * @param tocText If this is a table of contents, this is the current text to draw.
     */
    @Override
    public void drawMark(ElementMark elem, int xMark, int yMark, int tocOn, String[] tocText) {
    }

    /**
     * Draws a picture at its bounds.
     *
     * @param height        Height of the line.
     * @param crop          clipping rectangle relative to position - if null, no clipping.
     * @param elem          Elem.
     * @param defaultDPI    default drawing DPI for uncropped images.
     * @param linkOn        If this picture has a link, this is it, else null.
     * @param level         Cropping recurse level.
     * @param inHeader      We are in a header (or in a child section of a header).
     * @param inFooter      We are in a footer (or in a child section of a footer).
     * @throws java.io.IOException If the image can't be converted.
     */
    @Override
    public void drawPicture(int height, RectangleInt crop, ElementPict elem, int defaultDPI, ElementLink linkOn, int level, boolean inHeader, boolean inFooter) throws IOException {
        FullImage fi = elem.getCroppedImage(document.getHeader());
        RectangleInt rectImage = elem.getBounds();
        PlacedImage image = new PlacedImage(fi.getData(), fi.getFormat(), rectImage.getX(), rectImage.getY(), rectImage.getHeight(),
                                    rectImage.getWidth(), defaultDPI);
        PlacedImageDrawer drawer = new PlacedImageDrawer(image);
        drawer.draw(graphics);
    }

    /**
     * Draws a shape at its laid-out position with its drawer (ShapeDrawer), as the PDF writer does.
     *
     * @param shape      Shape handler.
     * @param theme      Theme - if null, then use default.
     * @param inHeader   We are in a header (or in a child section of a header).
     * @param inFooter   We are in a footer (or in a child section of a footer).
     * @throws java.io.IOException If this can't write to disk.
     */
    @Override
    public void drawShape(ElementShape shape, Theme theme, boolean inHeader, boolean inFooter) throws IOException {
        // the page is drawn in twips, the shape's drawer in EMU
        Canvas canvas = new Canvas((Graphics2D) graphics.create()) { };
        // a rotated shape turns about its centre within its rotated bounds, which the layout places (getOuterBounds)
        RectangleInt outer = shape.getOuterBounds();
        canvas.translate(shape.getPosX() + (outer.getWidth() - shape.getExtent().getWidth()) / 2,
                shape.getPosY() + (outer.getHeight() - shape.getExtent().getHeight()) / 2);
        canvas.scale(1.0 / UnitConverter.twipsToEmu(1), 1.0 / UnitConverter.twipsToEmu(1));
        ShapeDrawer.select(shape, theme).draw(canvas);
        canvas.dispose();
    }

    /**
     * PDF elements are not drawn in Graphics2D output.
     *
     * @param elem      The ElementPdf to draw.
     * @param sectOn    Section containing the PDF.
     * @param insertNewPage If true a new page needs to be inserted in the file.
     * @param handleHeaderAndFooter    Run of section in progress - do header and footer change.
     * @throws java.io.IOException If this can't write to disk.
     * @throws net.evsavo.env.OutputLimitationException Attempted to use an output class that is not supported by this version of the report engine.
     */
    @Override
    public void drawPdf(ElementPdf elem, ElementSection sectOn, boolean insertNewPage, Runnable handleHeaderAndFooter) throws IOException, OutputLimitationException {
    }

    /**
     * Indicates whether the document contains content.
     *
     * @return Always false for Graphics2D output.
     */
    @Override
    public boolean hasContent() {
        return false;
    }

    /**
     * Form Text or TextArea fields are not supported in Graphics2D output.
     *
     * @param extent    Area on page to draw to in twips.
     * @param paraProps ElementParaProps for the field - formatting, etc.
     * @param charProps ElementChar for the field - formatting, etc.
     * @param name      Name of the field.
     * @param text      Text that is default or current value of the field - may be multiple lines.
     * @param multiLine true if this is a multi-line field, else false.
     * @param enabled   true if this field is enabled, else false.
     * @throws java.io.IOException                        If this can't write to disk.
     * @throws net.evsavo.env.OutputLimitationException Always, form fields are not supported.
     */
    @Override
    public void drawText(RectangleInt extent, ElementParaProps paraProps, ElementChar charProps, String name, String text, boolean multiLine, boolean enabled) throws IOException, OutputLimitationException {
        throw new OutputLimitationException(8, "Form fields not supported in Graphics2D output");
    }

    /**
     * Form ComboBox fields are not supported in Graphics2D output.
     *
     * @param extent        Area on page to draw to in twips.
     * @param name          Name of the field.
     * @param indexSelected Index of selected item in values or -1 for no selection.
     * @param choices       Choices in the field - may be null for empty.
     * @param enabled       true if this field is enabled, else false.
     * @param formatting    Formatting to use for the field.
     * @throws java.io.IOException                        If this can't write to disk.
     * @throws net.evsavo.env.OutputLimitationException Always, form fields are not supported.
     */
    @Override
    public void drawField(RectangleInt extent, String name, int indexSelected, String[] choices,
                          boolean enabled, ElementChar formatting) throws IOException, OutputLimitationException {
        throw new OutputLimitationException(8, "Form fields not supported in Graphics2D output");
    }

    /**
     * Form CheckBox fields are not supported in Graphics2D output.
     *
     * @param extent Area on page to draw to in twips.
     * @param form   IElementFormCheckBox to draw.
     * @throws java.io.IOException                        If this can't write to disk.
     * @throws net.evsavo.env.OutputLimitationException Always, form fields are not supported.
     */
    @Override
    public void drawCheckBox(RectangleInt extent, IElementFormCheckBox form) throws IOException, OutputLimitationException {
        throw new OutputLimitationException(8, "Form fields not supported in Graphics2D output");
    }

    /**
     * Form text elements are not supported in Graphics2D output.
     *
     * @param extent Area on page to draw to in twips.
     * @param text   ElementText to draw
     * @throws java.io.IOException                        If this can't write to disk.
     * @throws net.evsavo.env.OutputLimitationException Always, form fields are not supported.
     */
    @Override
    public void drawTextElement(RectangleInt extent, ElementText text) throws IOException, OutputLimitationException {
        throw new OutputLimitationException(8, "Form fields not supported in Graphics2D output");
    }

    /**
     * Final call; nothing to do for Graphics2D output.
     *
     * @throws java.io.IOException If this can't write to disk.
     */
    @Override
    public void finishEmptyPage() throws IOException {
    }

    /**
     * Starts a section in the document and draws its background picture.
     *
     * @param dpi    Resolution for the background picture.
     * @param sectOn Current section information.
     * @throws java.io.IOException If the image can't be converted.
     */
    @Override
    public void startSection(int dpi, ElementSection sectOn) throws IOException {
        DebugException2.breakIfDebug();
        DocHeader.PictData pictData = document.getHeader().getPicture(sectOn.getBackground().getPictureIndex());
        BufferedImage bufferedImage = ImageHandler.bitmapToImage(pictData.getData(), pictData.getType());
        // Scale the image to the paper height if it is wider in proportion than the paper, else to
        // the paper width, so it covers the page.
        int wTwips = UnitConverter.pointsToTwips(bufferedImage.getWidth());
        int hTwips = UnitConverter.pointsToTwips(bufferedImage.getHeight());
        if ((long) wTwips * sectOn.getPaperHeight().getValue() > (long) sectOn.getPaperWidth().getValue() * hTwips) {
            float rH = (float)sectOn.getPaperHeight().getValue() / hTwips;
            wTwips *= rH;
            hTwips *= rH;
        } else {
            float rW = (float)sectOn.getPaperWidth().getValue() / wTwips;
            wTwips *= rW;
            hTwips *= rW;
        }

        float dW = wTwips - sectOn.getPaperWidth().getValue(); // Watermark image width - paper width
        // A negative offset centres the scaled image on the page and lets any overflow hang off
        // both edges equally.
        int imgX = (int)(0.0f - (dW / 2.0f));
        float dH = hTwips- sectOn.getPaperHeight().getValue(); // Watermark image height - paper height
        int imgY = (int) (0.0f - (dH / 2.0f));
        PlacedImage image = new PlacedImage(pictData.getData(),pictData.getType(), imgX,imgY, hTwips, wTwips, dpi);
        PlacedImageDrawer drawer = new PlacedImageDrawer(image);
        DebugException2.breakIfDebug();
        drawer.draw(graphics);
    }


    /**
     * Returns the width of a text string; text is not measured here.
     *
     * @param charProps Current char properties.
     * @param text      string to measure width of.
     * @return Always 0.
     */
    @Override
    public int measureText(ElementChar charProps, String text) {
        return 0;
    }

    /**
    * Adds a line to (<VAR>x</VAR>,<VAR>y</VAR>) with the current stroke settings.
    *
    * @param x The <VAR>x</VAR> coordinate in points.
    * @param y The <VAR>y</VAR> coordinate in points.
    */
   @Override
   public void moveTo(float x, float y) {
      // The y value is flipped from bottom-up points to top-down before it is converted to twips.
      // Despite the method names, this adds a stroked segment, while lineTo only moves.
      float yTrans = toDeviceY(y);
      path.lineTo(UnitConverter.pointsToTwips(x),
          UnitConverter.pointsToTwips(yTrans),
          strokeWidth, strokeColor, dashEnabled, dashOn, dashOff);
   }

    /**
    * Draws the current path and starts a new one.
    */
   @Override
   public void closePath() {
      // Drawing happens only here, so segments built up after the last closePath are never
      // painted.
      path.draw(graphics);
      path = new PathBuilder();
   }

    /**
    * Moves the current point of the path to (<VAR>x</VAR>,<VAR>y</VAR>).
    *
    * @param x The <VAR>x</VAR> coordinate in points.
    * @param y The <VAR>y</VAR> coordinate in points.
    */
   @Override
   public void lineTo(float x, float y) {
      float yTrans = toDeviceY(y);
      path.moveTo(UnitConverter.pointsToTwips(x),
          UnitConverter.pointsToTwips(yTrans));
   }

   /**
    * Adds a line back to the first point of the path with the current
    * {@linkplain #setColor color} and {@link #setLineWidth line width}.
    */
   @Override
   public void stroke() {
      // The line back to the path's first point is appended, and nothing is drawn until closePath.
      path.lineTo(path.getFirstX(), path.getFirstY(), strokeWidth, strokeColor,
          dashEnabled, dashOn, dashOff);
   }

    /**
    * Filling is not done in Graphics2D output.
    */
   @Override
   public void fill() {
   }

    /**
    * Sets the width for strokes.
    *
    * @param width  specifies the line width in points; it is stored in twips.
    */
   @Override
   public void setLineWidth(float width) {
      strokeWidth = UnitConverter.pointsToTwips(width);

   }

    /**
    * Sets the color for stroking operations to the
    * {@linkplain RgbColor RGB color} specified by the <VAR>red</VAR>,
    * <VAR>green</VAR>, <VAR>blue</VAR> values.
    *
    * @param red    red component value of the RGB color.
    * @param green  green component value of the RGB color.
    * @param blue   blue component value of the RGB color.
    */
   @Override
   public void setColor(int red, int green, int blue) {
      strokeColor = new Color(red, green, blue);
   }

   /**
    * Dash patterns are not applied in Graphics2D output.
    * @param on length of dash in points.
    * @param off length of gap in point
    * @param phase phase of first dash.
    */
   @Override
   public void setRgb(float on, float off, float phase) {
   }

    /**
    * Turns off dashing; no graphics state is stacked.
    */
   @Override
   public void save() {
     // Dashing is switched off here and nothing turns it back on, so segments are always solid.
     dashEnabled = false;
   }

   @Override
   public void setFillColor(int red, int green, int blue) {
      fillColor = new Color(red, green, blue);
   }

    /**
    * Draws a rectangle with the current fill color, stroke color and stroke width,
    * starting at position (<VAR>x</VAR>,<VAR>y</VAR>), <VAR>w</VAR>
    * wide and <VAR>h</VAR> high, in points.
    *
    * @param x The x coordinate of the left side of the rectangle.
    * @param y The y coordinate of the top side of the rectangle.
    * @param w The width of the rectangle.
    * @param h The height of the rectangle.
    */
   @Override
   public void drawRectangle(float x, float y, float w, float h) {
      // The bottom edge y+h is flipped so that it becomes the top-left corner in device space.
      RectShape rect = new RectShape(UnitConverter.pointsToTwips(x),
          UnitConverter.pointsToTwips(toDeviceY(y+h)),
          UnitConverter.pointsToTwips(w), UnitConverter.pointsToTwips(h),
          fillColor, strokeColor, strokeWidth);
      rect.draw(graphics);
   }

    /**
    * Draws a rectangle filled and outlined in the given color, with no stroke width.
    *
    * @param x The x coordinate of the left side of the rectangle.
    * @param y The y coordinate of the rectangle.
    * @param w The width of the rectangle.
    * @param h The height of the rectangle.
    * @param red    red component value of the color.
    * @param green  green component value of the color.
    * @param blue   blue component value of the color.
    */
   @Override
   public void drawRoundRect(float x, float y, float w, float h, int red, int green, int blue) {
      float yTrans = toDeviceY(y + h);
      java.awt.Color color = new java.awt.Color(red, green, blue);
      // As in drawRectangle, these coordinates are converted from points to twips.
      RectShape rect = new RectShape(UnitConverter.pointsToTwips(x), UnitConverter.pointsToTwips(yTrans),
          UnitConverter.pointsToTwips(w), UnitConverter.pointsToTwips(h), color, color, 0);
      rect.draw(graphics);
   }

    /**
    * Nothing to restore; no graphics state is stacked.
    *
    * @see #save
    */
   @Override
   public void restore() {
      // Nothing to do
   }

    /**
     * Flips a y coordinate in points so it is measured from the other edge of the page.
     *
     * @param y Y in points.
     * @return The flipped y value in points (72 per inch).
     */
    private float toDeviceY(float y) {
        // The paper height is in twips and is turned into points before the subtraction; for
        // example, a 15840-twip page is 792 points, so y=0 maps to 792.
        return UnitConverter.twipsToPoints(outputBuilder.getSection().getPaperHeight().getValue()) - y;
    }

    /**
     * Indicates whether the output is empty.
     *
     * @return Always false.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }
}
