/*
 * Renders laid-out document elements onto a java.awt Graphics2D as a PageOutput. The graphics
 * field is not assigned here, and the builder arrives through setBuilder. Both must be present
 * before drawing calls, because flipY and getPageHeight read the builder's current section.
 * writeText joins a line's display text into one AttributedString, styles each span from the
 * ElementChar before it, and draws it as one TextLayout at the line baseline. Pictures and the
 * page background go through PlacedImage and PlacedImageDrawer. Path calls accumulate in a
 * PathState that captures the current stroke width, pen colour and clip flag at each moveTo, until
 * strokePath draws it and starts a fresh one. Form-field calls throw OutputLimitationException.
 */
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
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.DebugException2;
import net.evsavo.format.PageOutput;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.util.FullImage;
import net.evsavo.util.StringUtils;
import net.evsavo.util.UnitConverter;
import net.evsavo.xmlreport.ProcessGraphics2D;

public abstract class Graphics2DOutput implements PageOutput
  {
  /**
   * Document we're parsing data from.
   */
  private Document document;

  /**
   * The graphics2D we're writing to.
   */
  protected Graphics2D graphics;

  /**
   * Builder managing this.
   */
  protected Graphics2DOutputBuilder builder;

  /**
   * Stroke width (thickness) for subsequently drawn lines and paths
   */
  private float strokeWidth = 0;

  /**
   * Is a clipping area established (and not terminated)?
   */
  private boolean clipActive = false;

  /**
   * These values are handed to PathState on every moveTo, together with the current stroke width,
   * pen colour and clip flag.
   */
  private float miterLimit;
  private float flatness;

  /**
   * Color of subsequent lines and paths. Not used for fill or shapes.
   */
  private Color penColor = Color.black;

  /**
   * State of a path as it is built up. Once the path is drawn a new path is started.
   */
  private PathState pathState = new PathState();

  /**
   * Color of subsequent filled shapes.
   */
  private Color fillColor = Color.white;

  /**
   * Pages selected for rendering, indexed by page number. null if no pages were specified.
   */
  protected boolean[] renderPages = null;

  /**
   * The render extent requested by the process.
   */
  protected int renderExtent = 0;


  /**
   * The render-page list is parsed as comma-separated single pages and ranges. For example, with
   * 10 pages, "2, 5-7, 9-20" marks pages 2, 5, 6, 7, 9 and 10. A token that is not numeric throws
   * NumberFormatException.
   */
  public Graphics2DOutput(Document wrDoc, ProcessGraphics2D process) throws IOException
    {
    // The platform check comes first, so no field is set when AWT is unavailable.
    if (SystemWrapper.isAndroid())
      throw new UnsupportedOperationException("Graphics2D output is not supported on Android (no java.awt.* support)");

    document = wrDoc;
    renderExtent = process.getRenderExtent();
    if (!StringUtils.isNullOrEmpty(process.getRenderPages()))
      {
      // The array has one more slot than the page count, so a page number can be used directly as
      // an index.
      renderPages = new boolean[process.getNumPages() + 1];
      StringTokenizer tok = new StringTokenizer(process.getRenderPages(), ",");
      while (tok.hasMoreElements())
        {
        String pageNums = tok.nextToken().trim();
        if (pageNums.length() == 0)
          continue;
        int dash = pageNums.indexOf('-');
        // A single page outside 0..numPages is silently ignored.
        if (dash == -1)
          {
          int page = Integer.valueOf(pageNums.trim());
          if (0 <= page && page < renderPages.length)
            renderPages[page] = true;  // OK, we do do them out of order
          continue;
          }
        int start = Integer.valueOf(pageNums.substring(0, dash).trim());
        // A negative start is clamped to 0 and the end is clamped to the last page. A reversed
        // range such as "7-5" marks nothing, because the loop never runs.
        start = Math.max(0, start);
        int end = Integer.valueOf(pageNums.substring(dash + 1).trim());
        end = Math.min(end, renderPages.length - 1);
        if (start < renderPages.length)  // a range starting past the last page is ignored
          {
          for (int index = start; index <= end; index++)
            renderPages[index] = true;
          }
        }
      }
    }

  @Override
  public int getPageHeight()
    {
    // The paper height is in twips, the unit that flipY converts to points.
    return builder.getSection().getPaperHeight().getValue();
    }

  @Override
  public void setBuilder(PageOutputBuilder parent)
    {
    builder = (Graphics2DOutputBuilder) parent;
    }

  //======================================================================================================================
  //======================================================================================================================


  @Override
  public void startPage(int width, int height, int leftMargin, int rightMargin, int topMargin, int bottomMargin, RgbColor background)
    {
    }

  /**
   * Draws one line fragment. It makes two passes over the same elements: the first builds the text
   * and the horizontal bounds, and the second attaches character formatting to matching offsets in
   * that text.
   */
  @Override
  public void writeText(ArrayList<Element> elements, ElementSection sect, ElementMark markOn, RectangleInt crop,
                ElementPara para, ElementLine line, ElementChar chrStart, int mode, float rotation,
                ElementCell cellOn, ElementRow rowOn, ElementTable tableOn, boolean inHeader, boolean inFooter)
    {
    if (elements.isEmpty())
      return;

    StringBuilder buf = new StringBuilder();
    int left = Integer.MAX_VALUE;
    int right = Integer.MIN_VALUE;
    int rightEdge = Integer.MIN_VALUE;
    ElementChar chrOn = chrStart;
    for (Element elem : elements)
      {
      if (elem instanceof ElementChar)
        {
        chrOn = (ElementChar)elem;
        continue;
        }
      if (elem instanceof ElementDisplay)
        {
        ElementDisplay disp = (ElementDisplay) elem;
        String text = disp.getText();
        // Caps and small caps are both drawn as plain upper case.
        if (chrOn.isAllCaps() || chrOn.isSmallCaps())
          text = text.toUpperCase();

        // same as ElementText - translate the character so viewed by the font properly
        FontAttributes fa = document.getHeader().findFontByName(chrOn.getFontName());
        // For the Symbol font, each char is moved into the U+F000 private-use range. For example,
        // 'a' (0x61) becomes 0xF061.
        if (fa != null && fa.getName().equalsIgnoreCase("symbol"))
          {
          StringBuilder run = new StringBuilder();
          for (int index = 0; index < text.length(); index++)
            run.append((char)(text.charAt(index) | 0xf000));
          text = run.toString();
          }

        buf.append(text);

        // left and right span the laid-out glyph boxes. rightEdge is kept separately as the target
        // width for justification.
        left = Math.min(left, disp.getPosX());
        right = Math.max(right, disp.getPosX() + disp.getWidth());
        rightEdge = Math.max(rightEdge, disp.getRightEdge());
        }

      }
    // The line has no display text, so nothing is drawn.
    if (buf.length() == 0)
      return;

    AttributedString as = new AttributedString(buf.toString());
    int offset = 0;
    int length = 0;
    chrOn = chrStart;
    // If the fragment contains several tabs, only the last one is kept, and it decides the
    // alignment below.
    ElementTab tabOn = null;
    for (Element elem : elements)
      {
      if (elem instanceof ElementDisplay)
        {
        // This uses the raw text length, which matches the first pass's offsets as long as the
        // caps and Symbol conversions keep each string's length.
        length += ((ElementDisplay)elem).getText().length();
        continue;
        }
      if (elem instanceof ElementTab)
        {
        tabOn = (ElementTab)elem;
        continue;
        }
      if (!(elem instanceof ElementChar))
        continue;

      // A span is closed each time a new ElementChar appears. For example, with chrStart A and the
      // elements ["ab", B, "cd"], A is applied to [0,2) here and B to [2,4) after the loop.
      if (length > 0)
        applyAttributes(as, chrOn, offset, length);

      offset += length;
      length = 0;
      chrOn = (ElementChar)elem;
      }
    if (length > 0)
      applyAttributes(as, chrOn, offset, length);

    FontRenderContext frc = graphics.getFontRenderContext();
    LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(as.getIterator(), frc);
    // Since the wrap width is unlimited, the whole fragment comes back as a single layout.
    TextLayout layout = lineMeasurer.nextLayout(Integer.MAX_VALUE);

    HorzAlignProperty horiz = para.getParaProps().getAlignment();

    // if we have a tab handle our line specially (by adjusting horiz).
    if (tabOn != null)
      {
      switch (tabOn.getAttributes().getAlignment())
        {
        case 'c':
          horiz = HorzAlignProperty.CENTER_PROPERTY;
          mode = 0;
          break;
        case 'l':
          horiz = HorzAlignProperty.LEFT_PROPERTY;
          mode = 0;
          break;
        case 'r':
          horiz = HorzAlignProperty.RIGHT_PROPERTY;
          mode = 0;
          break;
        case 'd':
        default:
          horiz = HorzAlignProperty.GENERAL_PROPERTY;
          mode = 0;
        }
      }

    // move the start (or justify) to account for the rendered width differing from the laid out width
    if (!horiz.isStartAligned() && (mode == 2 || mode == 0 || mode == 4))
      {
      int renderedLength = (int) (layout.getAdvance() + 0.5F);
      int wLine = right - left;
      int adjustX = renderedLength - wLine;
      switch (horiz.getValue())
        {
        case 'c':
          left -= adjustX / 2;
          break;
        case 'j':
          if (rightEdge > left)
            layout = layout.getJustifiedLayout(rightEdge - left);
          break;
        case 'r':
          left -= adjustX;
          break;
        case 'l':
        default:
          break;
        }
      }
    // Text is drawn at the raw x and baseline with no flipY, unlike paths and rectangles.
    layout.draw(graphics, left, line.getBaseline());

    }


  /**
   * Applies one ElementChar's formatting to the span [offset, offset + length). The highlight is
   * only added when set, but the foreground is always added.
   */
  private void applyAttributes(AttributedString as, ElementChar chrOn, int offset, int length)
    {
    RgbColor clr = chrOn.getHighlightColor();
    if (clr != null)
      as.addAttribute(TextAttribute.BACKGROUND, clr.getJavaColor(), offset, offset + length);
    clr = chrOn.getForeColorRgb();
    as.addAttribute(TextAttribute.FOREGROUND, clr.getJavaColor(), offset, offset + length);

    if (chrOn.getEffectiveStrikeThrough() != 0)
      as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON, offset, offset + length);

    // Vertical-align value 1 maps to superscript and 2 to subscript. Any other value leaves the
    // baseline unchanged.
    if (chrOn.getEffectiveVertAlign() == 1)
      as.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER, offset, offset + length);
    else if (chrOn.getEffectiveVertAlign() == 2)
      as.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB, offset, offset + length);

    if (chrOn.getEffectiveUnderline().getType() != 0)
      as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, offset, offset + length);

    Map<TextAttribute, Float> attributes = new HashMap<TextAttribute, Float>();
    if (chrOn.isBold())
      attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
    if (chrOn.isItalic())
      attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);

    FontAttributes fa = document.getHeader().findFontByName(chrOn.getFontName());
    // The font name comes from the header's matching FontAttributes when there is one, otherwise
    // from the char's own name. The size is getFontSize() times 10, truncated, so 12 becomes 120.
    Font font = new Font(fa != null ? fa.getName() : chrOn.getFontName(), Font.PLAIN, (int) ((float)chrOn.getFontSize() * 10.0));
    // Bold and italic are applied by deriving the font from a plain one, not by naming a styled
    // face.
    font = font.deriveFont(attributes);
    as.addAttribute(TextAttribute.FONT, font, offset, offset + length);
    }

  @Override
  public void writeMark(ElementMark elem, int xMark, int yMark, int tocOn, String[] tocText)
    {

    }

  @Override
  public void writePicture(int height, RectangleInt crop, ElementPict elem, int defaultDPI, ElementLink linkOn, int level, boolean inHeader, boolean inFooter)
          throws IOException
    {
    // The image is cropped first, and it is placed at the element's own bounds rather than at the
    // crop rectangle passed in.
    FullImage fi = elem.getCroppedImage(document.getHeader());
    RectangleInt rectImage = elem.getBounds();
    PlacedImage img = new PlacedImage(fi.getData(), fi.getFormat(),
            rectImage.getX(), rectImage.getY(), rectImage.getHeight(), rectImage.getWidth(), defaultDPI);
    // PlacedImage takes the height before the width.
    PlacedImageDrawer drawer = new PlacedImageDrawer(img);
    drawer.draw(graphics);
    }

  @Override
  public void writeShape(ElementShape shape, Theme theme, boolean inHeader, boolean inFooter) throws IOException
    {
    }

  @Override
  public void writePdf(ElementPdf elem, ElementSection sectOn, boolean insertNewPage, Runnable handleHeaderAndFooter) throws IOException, OutputLimitationException
    {

    }


  @Override
  public boolean supportsFormFields()
    {
    return false;
    }

  @Override
  public void writeTextField(RectangleInt extent, ElementParaProps paraPropsOn, ElementChar props, String name, String text, boolean multiline, boolean enabled) throws IOException, OutputLimitationException
    {
    throw new OutputLimitationException(8, "Form fields not supported in Graphics2D output");
    }

  @Override
  public void writeComboBox(RectangleInt extent, String name, int indexSelected, String[] choices, String def, boolean enabled, ElementChar formatting)
          throws IOException, OutputLimitationException
    {
    throw new OutputLimitationException(8, "Form fields not supported in Graphics2D output");
    }

  @Override
  public void writeCheckBox(RectangleInt extent, IElementFormCheckBox element) throws IOException, OutputLimitationException
    {
    throw new OutputLimitationException(8, "Form fields not supported in Graphics2D output");
    }

  @Override
  public void writeFormText(RectangleInt extent, ElementText element) throws IOException, OutputLimitationException
    {
    throw new OutputLimitationException(8, "Form fields not supported in Graphics2D output");
    }

  @Override
  public void finishPage() throws IOException
    {

    }

  @Override
  public void writeBackgroundImage(int dpi, ElementSection sectOn) throws IOException
    {
    DebugException2.breakIfDebug();

    // The background picture is looked up by the section's picture index in the document header.
    DocHeader.PictData pictData = document.getHeader().getPicture(sectOn.getBackground().getPictureIndex());
    BufferedImage bufferedImage = ImageHandler.bitmapToImage(pictData.getData(), pictData.getType());
    // Scale so the image covers the page, then center the image. Overflow gives negative
    // offsets. For example, a 2000x1000 twip image on a 12240x15840 page becomes 31680x15840 at x
    // -9720, y 0. The int *= float steps truncate.
    int wTwips = UnitConverter.pointsToTwips(bufferedImage.getWidth());
    // The image's pixel dimensions are converted to twips as if they were points.
    int hTwips = UnitConverter.pointsToTwips(bufferedImage.getHeight());

    // scale the image to the page.
    if ((long) wTwips * sectOn.getPaperHeight().getValue() > (long) sectOn.getPaperWidth().getValue() * hTwips)
      {
      float rH = (float)sectOn.getPaperHeight().getValue() / hTwips;
      wTwips *= rH;
      hTwips *= rH;
      }
    else
      {
      float rW = (float)sectOn.getPaperWidth().getValue() / wTwips;
      wTwips *= rW;
      hTwips *= rW;
      }
    float dW = wTwips - sectOn.getPaperWidth().getValue();
    int imgX = (int) (0 - dW / 2);
    float dH = hTwips - sectOn.getPaperHeight().getValue();
    int imgY = (int) (0 - dH / 2);
    PlacedImage image = new PlacedImage(pictData.getData(), pictData.getType(), imgX, imgY, hTwips, wTwips, dpi);
    PlacedImageDrawer drawer = new PlacedImageDrawer(image);
    DebugException2.breakIfDebug();
    drawer.draw(graphics);
    }
  
  @Override
  public int getBulletWidth(ElementChar bulletChar, String text)
    {
    return 0;
    }

  @Override
  public void moveTo(float x, float y)
    {
    // y is flipped in points first, then both coordinates are converted to twips. The current pen
    // settings are captured when the subpath starts.
    float yTrans = flipY(y);
    pathState.moveTo(UnitConverter.pointsToTwips(x), UnitConverter.pointsToTwips(yTrans), strokeWidth, penColor, clipActive, miterLimit, flatness);
    }

  @Override
  public void strokePath()
    {
    // Lines added after this draw use the pen settings in force at their next moveTo.
    pathState.draw(graphics);
    pathState = new PathState();
    // start a new path - new stroke width, color, etc.: setup at first use.
    }

  @Override
  public void lineTo(float x, float y)
    {
    float yTrans = flipY(y);
    pathState.lineTo(UnitConverter.pointsToTwips(x), UnitConverter.pointsToTwips(yTrans));
    }

  @Override
  public void newSubpath()
    {
    // PathState already holds its position in twips, so the point is reused without converting
    // again. The current stroke settings are taken up again.
    pathState.moveTo(pathState.getX(), pathState.getY(), strokeWidth, penColor, clipActive, miterLimit, flatness);
    }

  @Override
  public void closePath()
    {

    }

  @Override
  public void setLineWidth(float width)
    {
    // The stroke width is stored in twips, the same unit as the path coordinates.
    strokeWidth = UnitConverter.pointsToTwips(width);
    }

  @Override
  public void setStrokeColor(int red, int green, int blue)
    {
    penColor = new Color(red, green, blue);
    }

  @Override
  public void setDash(float unitsOn, float unitsOff, float phase)
    {
    }

  @Override
  public void endClip()
    {
    // Only paths started after this call see the cleared flag. A PathState that has already begun
    // keeps the value it captured.
    clipActive = false;
    }

  @Override
  public void setFillColor(int red, int green, int blue)
    {
    fillColor = new Color(red, green, blue);
    }

  @Override
  public void drawRectangle(float x, float y, float w, float h)
    {
    // The flip is taken at y + h so that the rectangle's top edge lands in flipped space. On a
    // 792-point page with y = 100 and h = 50, the top is at 642 points. The current fill colour,
    // pen colour and stroke width are used.
    RectShape rect = new RectShape(UnitConverter.pointsToTwips(x), UnitConverter.pointsToTwips(flipY(y+h)), UnitConverter.pointsToTwips(w), UnitConverter.pointsToTwips(h), fillColor, penColor, strokeWidth);
    rect.draw(graphics);
    }

  @Override
  public void fillRectangle(float x, float y, float w, float h1, int red, int green, int blue)
    {
    float yTrans = flipY(y+h1);
    Color c = new Color(red, green, blue);
    // The given colour is used for both fill and outline, with a zero stroke width. The fillColor
    // and penColor fields stay unchanged.
    RectShape r = new RectShape(UnitConverter.pointsToTwips(x), UnitConverter.pointsToTwips(yTrans), UnitConverter.pointsToTwips(w), UnitConverter.pointsToTwips(h1), c, c, 0);
    r.draw(graphics);
    }

  @Override
  public void saveState()
    {

    }

  /**
   * Convert the y value from word to graphics2D. Word origin is the upper left. The pdf origin is the lower left.
   * This routine flips the value.
   * @param y y value to convert
   * @return flipped y value
   */
  private float flipY(float y)
    {
    // The paper height is converted from twips to points before subtracting. For example, 15840
    // twips is 792 points, so y = 72 becomes 720.
    return UnitConverter.twipsToPoints(builder.getSection().getPaperHeight().getValue()) - y;
    }

  @Override
  public boolean supportsTransparency()
    {
    return false;
    }
  }
