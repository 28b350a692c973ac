/*
 * Builds the sortable entries for one rendered page and paints the non-text decorations they stand
 * for: section, paragraph, cell and textbox borders, shading and backgrounds, plus text runs,
 * pictures, lines and shapes handed on to DocumentRenderer. A RenderItem wraps one drawable object
 * with a numeric type and a long position, and compareTo orders items by type first and position
 * second, so a sorted list paints lower-typed items first. Each nested drawable keeps the document
 * elements it needs and does its work in paint, taking the page height to flip y values and
 * scaling coordinates down by 20 before calling the renderer. Border outlines go through
 * BorderPainter, which merges collinear edges into runs and caches width, dash and color between
 * edges, while BorderDrawer adds double-line and style 8 handling using static maxRow and
 * maxColumn that TableBorders fills and resets around each table.
 */
package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.PageHeader;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugException2;
import net.evsavo.env.OutputLimitationException;

/** items on a page that need to be rendered, sortable by type and then by position. */
    public class RenderItem implements Comparable
    {
    /**
     * The constructor gives cell shading 21, paragraph shading 22, a textbox background 23, a
     * plain block 24, a text run 25, a line drawing 26, table borders 27, a paragraph border 28, a
     * textbox border 29, a wrap type 110 block 30, a block under a type 59 parent 35 and a
     * behind-document block 20 (TYPE_SECTION and TYPE_BLOCK are both 20). Header items are lowered
     * by 20, so a header item tops out at 15 and sorts before every body item of type 20 or more.
     */
    public static final int
      TYPE_UNSET    = Integer.MIN_VALUE,
      /** blocks flagged by getRtlFlag; also subtracted from the type of header items. */
      TYPE_SECTION  = 20,
      TYPE_NEG_SECTION = -TYPE_SECTION,
      /** base value of the item types below. */
      TYPE_BLOCK    = 20,
      /** cell shading. */
      TYPE_PARA     = TYPE_BLOCK  + 1,
      /** paragraph shading. */
      TYPE_CHAR     = TYPE_PARA + 1,
      /** textbox background. */
      TYPE_LINE     = TYPE_PARA + 2,
      /** default for a block. */
      TYPE_PICT     = TYPE_PARA + 3,
      /** inline text run. */
      TYPE_TEXTBOX  = TYPE_PARA + 4,
      /** line drawing. */
      TYPE_SHAPE    = TYPE_PARA + 5,
      /** table borders. */
      TYPE_CELL     = TYPE_PARA + 6,
      /** paragraph border. */
      TYPE_ROW      = TYPE_PARA + 7,
      /** textbox border. */
      TYPE_TABLE    = TYPE_PARA + 8,
      /** block whose style type is 110. */
      TYPE_HEADER   = TYPE_BLOCK + 10,
      /** block inside a parent of type 59. */
      TYPE_FIELD    = TYPE_BLOCK + 15;

    /**
     * Secondary sort key: the block's position value, 0 with no block, or a value near
     * Integer.MIN_VALUE for a block behind the text.
     */
    private long position;
    /**
     * Primary sort key; with no block and no recognised target it keeps Java's default 0, or -20
     * for a header item.
     */
    private int type;
    /**
     * The drawable this item stands for; its class is what chose the type.
     */
    private Object object;
    /**
     * The type is worked out in passes that each override the one before: the block's own flags,
     * then the class of target, then a type 59 ancestor, and isHeader is applied last.
     */
    public RenderItem(ElementBlock elemBlock, Object target, boolean isHeader)
    {
      object = target;
      position = (elemBlock == null ? 0 : elemBlock.getPosition().getValue());
      if (elemBlock != null)
      {
        if (elemBlock.getBehindDoc().getValue())
        {
          // sorted by the number of parents within this type
          type = TYPE_SECTION;
          // Blocks behind the text are keyed near Integer.MIN_VALUE so they sort ahead of every
          // ordinary position of the same type. For example, 3 parents gives MIN_VALUE + 20*20 + 3
          // = MIN_VALUE + 403, so items with fewer parents come first.
          position = Integer.MIN_VALUE + (type * 20) + (elemBlock.getNumParents());
        }
        else if (elemBlock.getWrap().getType() == 110)
          type = RenderItem.TYPE_HEADER;
        else
          type = RenderItem.TYPE_PICT;
      }
      // Target classes win over the block flags: a TextRun for a block behind the text ends with
      // type 25, though its position keeps the low behind-document value.
      if (target instanceof CellShading)
        type = RenderItem.TYPE_PARA;
      else if (target instanceof TableBorders)
        type = RenderItem.TYPE_CELL;
      else if (target instanceof ParaBorder)
        type = RenderItem.TYPE_ROW;
      else if (target instanceof ParaShading)
        type = RenderItem.TYPE_CHAR;
      else if (target instanceof TextboxBorder)
        type = RenderItem.TYPE_TABLE;
      else if (target instanceof TextboxBackground)
        type = RenderItem.TYPE_LINE;
      else if (target instanceof TextRun)
        type = RenderItem.TYPE_TEXTBOX;
      else if (target instanceof LineDrawing)
        type = RenderItem.TYPE_SHAPE;
      // A type 59 ancestor outranks every earlier choice, giving 35 whatever the target's class;
      // it is only checked when there is a block.
      if ((elemBlock != null) && (elemBlock.getParentOfType(59) != null))
        type = RenderItem.TYPE_FIELD;
      // Example: paragraph shading in a header becomes 22 - 20 = 2, and a behind-document header
      // block becomes 0.
      if (isHeader)
        type -= RenderItem.TYPE_SECTION;
      }

    /**
     * Draws a section's page border as one clockwise outline whose sides sit at each side's offset
     * in from the paper edge, only on the pages the border's display setting allows.
     */
    public static void drawSectionBorders(Theme theme, DocumentRenderer pageWriter, int height, ElementSection sectOn, ElementField.FieldData fieldData)
    {
      BorderProperty border = sectOn.getBorderProperty();
      // Skipped when the property has no borders, on page 1 when display is notFirstPage, and on
      // any other page when it is firstPage; every other display value draws on every page.
      if ((!border.hasNoBorders()) &&
          !(((fieldData.getPageNum() == 1) && ("notFirstPage".equals(border.getDisplay())))
          || ((fieldData.getPageNum() != 1) && ("firstPage".equals(border.getDisplay())))))
        {
        Border left = border.getLeft();
        Border right = border.getRight();
        Border top = border.getTop();
        Border bottom = border.getBottom();
        int x1 = left.getOffset();
        int y1 = top.getOffset();
        // Example: paper width 12240 and right offset 480 give x2 = 11760; y2 comes the same way
        // from the paper height and the bottom offset.
        int x2 = sectOn.getPaperWidth().getValue() - right.getOffset();
        int y2 = sectOn.getPaperHeight().getValue() - bottom.getOffset();

        // push the borders away from the header/footer when they are not to surround them
        DocHeader docHdr = sectOn.findDocHeader();
        if (docHdr.isBordersDoNotSurroundHeader())
        {
          // The header for this page is picked from the field data's page index and new-page flag;
          // a single-paragraph header leaves y1 as it was, otherwise y1 moves down to the header's
          // lower edge if that lies lower.
          int hdr = sectOn.resolvePageType(fieldData.getIndex(), true, fieldData.isNewPage());
          PageHeader header = sectOn.getHeader(hdr);
          if (!header.isSingleParagraph())
            y1 = Math.max(y1, sectOn.getHeaderY() + header.getHeight());
        }
        if (docHdr.isBordersDoNotSurroundFooter())
        {
          // Example: paper height 15840, footer y 720 and footer height 600 give a limit of 15840
          // - 1320 = 14520; Math.min lets y2 only move up, never down.
          int ftr = sectOn.resolvePageType(fieldData.getIndex(), false, fieldData.isNewPage());
          PageHeader footer = sectOn.getHeader(ftr);
          if (!footer.isSingleParagraph())
            y2 = Math.min(y2, sectOn.getPaperHeight().getValue() - (sectOn.getFooterY() + footer.getHeight()));
        }

        // The path starts top-left and runs top, right, bottom, left back to the start, so with
        // all four sides visible BorderPainter sees a closed loop; a hidden side breaks the
        // outline at that edge.
        BorderPainter ib = new BorderPainter(theme, pageWriter, height);
        ib.moveTo(x1, y1);
        ib.drawEdge(top, x2, y1);
        ib.drawEdge(right, x2, y2);
        ib.drawEdge(bottom, x1, y2);
        ib.drawEdge(left, x1, y1);
        ib.finish();
        }
      }
    public int getType()
      {
      return type;
      }
    public Object getObject()
      {
      return object;
      }

    /**
     * compares elements so we can sort them properly before rendering to output.
     */
    @Override
    public int compareTo(Object obj)
      {
      // Anything that is not a RenderItem compares as equal.
      if (!(obj instanceof RenderItem))
        return 0;
      // Lower type sorts first; the constructor only produces types between -20 and 35, so the
      // subtraction cannot overflow.
      RenderItem po = (RenderItem)obj;
      // elements should be in the order drawn
      int rtn = type - po.type;
      if (rtn != 0)
        return rtn;

      // The long positions are compared directly, so their sign is kept.
      rtn = Long.compare(position, po.position);
      // Items with equal type and position compare as equal.
      if (rtn != 0)
        return rtn;
      return 0;
      }

    /** inline text item.*/
    public static class TextRun
      {
      /**
       * Mode values are passed through to renderElements unchanged; the constructor acts only on
       * MODE_NORMAL and MODE_FOURTH.
       */
      @SuppressWarnings("WeakerAccess")
      public static final int
        MODE_NORMAL = 0,
        MODE_FIRST = 1,
        MODE_SECOND = 2,
        MODE_THIRD = 3,
        MODE_FOURTH = 4,
        MODE_FIFTH = 5,
        MODE_SIXTH = 6;

      /**
       * Shallow copy of the caller's list made in the constructor, so later adds or removes on
       * that list do not reach this run.
       */
      private ArrayList<Element> elements;
      private ElementSection section;
      private ElementMark mark;
      private RectangleInt crop;
      private ElementPara para;
      private ElementLine line;
      private ElementChar chr;
      private ElementCell cell;
      private ElementRow row;
      private ElementTable table;
      private boolean inHeader;
      private boolean inFooter;
      private int mode;
      private float rotation;
      /**
       * para and line are dereferenced before anything is stored, so neither may be null; a mode
       * other than MODE_NORMAL is never altered.
       */
      public TextRun(ArrayList<Element> elements, ElementSection sect, ElementMark markOn,
                     RectangleInt crop, ElementPara para, ElementLine line,
                     ElementChar chrOn, int mode, float rotation, ElementCell cellOn,
                     ElementRow rowOn, ElementTable tableOn, boolean inHeader, boolean inFooter)
        {
        // if paragraph and line share a reference id and the paragraph is kept together, normal mode
        // becomes MODE_FOURTH.
        if ((para.getReferenceId() == line.getReferenceId()) && para.getParaProps().isKeepLines() && (mode == MODE_NORMAL))
          mode = MODE_FOURTH;
        this.elements = new ArrayList<>(elements);
        section = sect;
        mark = markOn;
        this.crop = crop;
        this.para = para;
        this.line = line;
        chr = chrOn;
        this.mode = mode;
        this.rotation = rotation;
        cell = cellOn;
        row = rowOn;
        table = tableOn;
        this.inHeader = inHeader;
        this.inFooter = inFooter;
        }

      /**
       * This renders the text run to the output using the pageWriter.
       *
       * @param pageWriter    Writer for the page to draw onto.
       * @throws IOException           Catch all for problems writing to file.
       * @throws OutputLimitationException If output restrictions were exceeded.
       */
      public void paint(DocumentRenderer pageWriter) throws IOException, OutputLimitationException
        {
        // Hands every stored value to renderElements in one call; the run does no drawing of its
        // own.
        pageWriter.renderElements(elements, section, mark, crop, para, line, chr, mode, rotation, cell, row,
            table, inHeader, inFooter);
        }

      /**
       * Returns the mode after the keep-lines switch, which may differ from the value the caller
       * passed in.
       */
      public int getMode()
        {
        return mode;
        }

      public ElementPara getPara()
        {
        return para;
        }
      }

    /** inline picture.*/
    public static class PictureItem
      {
      private ElementPict pict;
      private ElementLink link;
      private RectangleInt crop;
      private boolean inHeader;
      private boolean inFooter;

      public PictureItem(ElementPict pict, ElementLink link, RectangleInt crop,
                         boolean inHeader, boolean inFooter)
        {
        this.pict = pict;
        this.link = link;
        this.crop = crop;
        this.inHeader = inHeader;
        this.inFooter = inFooter;
        }

      /**
       * height and dpi come with each paint call, while crop, link and the header and footer flags
       * are the values stored at construction.
       */
      public void paint(DocumentRenderer pageWriter, int height, int dpi) throws IOException,
        OutputLimitationException
        {
        // Pictures that belong to a PPTX shape tree (getSpTree set) are passed -1 instead of 0.
        pageWriter.drawPicture(height, crop, pict, dpi, link, pict.getSpTree() != null ? -1 : 0, inHeader, inFooter);
        }

      public ElementPict getPict()
        {
        return pict;
        }
      }

    /** a border around an paragraph (from something other than a table).*/
    @SuppressWarnings("WeakerAccess")
    public static class ParaBorder extends BorderDrawer
      {
      /**
       * borderPara supplies the rectangle and the four border sides; followingPara is only
       * compared with it to spot a lone paragraph.
       */
      private ElementPara borderPara;
      private ElementPara followingPara;
      private Theme theme;
      public ParaBorder(Theme theme, ElementPara borderPara, ElementPara followingPara)
        {
        this.theme = theme;
        this.borderPara = borderPara;
        this.followingPara = followingPara;
        }

      /**
       * Grows the paragraph rectangle outward on each visible side and draws it through drawBox
       * with every side marked as a paragraph border, so each counts as an outer edge in the
       * draw*Side methods.
       */
      public void paint(DocumentRenderer pageWriter, int height)
        {
        if (borderPara == null)
          return;
        // skip a lone paragraph whose only child is a char element and that is followed by a section
        if ((borderPara == followingPara) && (borderPara.getListBody().size() == 1) &&
            (borderPara.getListBody().get(0).getType() == Element.TYPE_CHAR) &&
            (borderPara.getNext() != null) && (borderPara.getNext().getType() == Element.TYPE_SECTION))
          return;

        RectangleInt borderParaRect = borderPara.getRect();
        Border top = borderPara.getParaProps().getBorderProperty().getTop();
        Border bottom = borderPara.getParaProps().getBorderProperty().getBottom();
        Border right = borderPara.getParaProps().getBorderProperty().getRight();
        Border left = borderPara.getParaProps().getBorderProperty().getLeft();
        // A visible side moves out by its space plus half its width, or half its width when space
        // is null; a hidden side adds nothing. Example: x 1440, left space 80, width 25 gives x1 =
        // 1440 - (80 + 12) = 1348, as integer halving drops the odd unit.
        int x1 = borderParaRect.x;
        if (!left.isHidden())
        {
          if (left.getSpace() != null)
            x1 -= (left.getSpace() + (left.getWidth() / 2));
          else
            x1 -= left.getWidth() / 2;
        }
        int y1 = borderParaRect.y;
        if (!top.isHidden())
        {
          if (top.getSpace() != null)
            y1 -= (top.getSpace() + (top.getWidth() / 2));
          else
            y1 -= top.getWidth() / 2;
        }
        int x2 = borderParaRect.x + borderParaRect.width;
        if (!right.isHidden())
        {
          if (right.getSpace() != null)
            x2 += (right.getSpace() + (right.getWidth() / 2));
          else
            x2 += right.getWidth() / 2;
        }
        int y2 = borderParaRect.y + borderParaRect.height;
        if (!bottom.isHidden())
        {
          if (bottom.getSpace() != null)
            y2 += (bottom.getSpace() + (bottom.getWidth() / 2));
          else
            y2 += bottom.getWidth() / 2;
        }

        // Width and height are taken from the grown edges, so a 1440-wide paragraph grown by 92 on
        // each side becomes 1624 wide.
        RectangleInt rect = new RectangleInt(x1, y1, x2 - x1, y2 - y1);
        drawBox(theme, pageWriter, height, rect, new SideBorder(top, true), new SideBorder(right, true), new SideBorder(bottom, true), new SideBorder(left, true));
        }

      } // end ParaBorder

    /** background shading to an paragraph (from something other than a table).*/
    @SuppressWarnings("WeakerAccess")
    public static class ParaShading
      {
      /**
       * First and last paragraph of a shaded run; paraEnd only supplies the bottom of the area, so
       * it must be non-null whenever paraStart is.
       */
      private ElementPara paraStart;
      private ElementPara paraEnd;
      private Theme theme;
      public ParaShading(Theme theme, ElementPara paraStart, ElementPara paraEnd)
        {
        this.theme = theme;
        this.paraStart = paraStart;
        this.paraEnd = paraEnd;
        }

      public void paint(DocumentRenderer pageWriter, int height)
        {
        if (paraStart == null)
          return;

        RectangleInt topRect = paraStart.getRect();
        RectangleInt botRect = paraEnd.getRect();

        // Only the first paragraph's background decides whether anything is shaded and which
        // color, and the color is resolved against its first character.
        if (!paraStart.getParaProps().getBackground().isTransparent())
        {
          final ElementChar firstChar = Element.getFirstChar(paraStart);
          RgbColor clr = paraStart.getParaProps().getBackground().resolve(theme, firstChar);
          // put down the shading (that is the interior of the rectangle)
          float left = (topRect.x - paraStart.getParaProps().getBorderProperty().getLeft().getOffset()) / 20f;
          // Width is the first paragraph's own rectangle width; the left border offset moves the
          // left edge out but does not widen the fill.
          float width = topRect.width / 20f;
          // y is flipped against the page height, so a larger document y gives a smaller output y;
          // the top border's width and offset move the top edge down.
          float yTop = (height -(topRect.y + paraStart.getParaProps().getBorderProperty().getTop().getWidth() + paraStart.getParaProps().getBorderProperty().getTop().getOffset())) / 20f;
          float yBottom = (height - (botRect.y + botRect.height + paraStart.getParaProps().getBorderProperty().getBottom().getWidth() + paraStart.getParaProps().getBorderProperty().getBottom().getOffset())) / 20f;
          // For one paragraph the height is its rectangle height plus both borders' width and
          // offset: 300 + 20 + 40 + 20 + 40 = 420, or 21 after scaling. For several paragraphs it
          // is the span from yBottom up to yTop.
          float paraHeight = (paraStart == paraEnd) ?
              (paraStart.getRect().height + paraStart.getParaProps().getBorderProperty().getTop().getWidth() +
                  paraStart.getParaProps().getBorderProperty().getTop().getOffset() +
                  paraStart.getParaProps().getBorderProperty().getBottom().getWidth() +
                  paraStart.getParaProps().getBorderProperty().getBottom().getOffset()) / 20f
            : yTop - yBottom;
          // The rounded rectangle is placed by its lower edge yBottom, because output y grows
          // upward.
          pageWriter.drawRoundRect(left, yBottom, width, paraHeight, clr.getRed(), clr.getGreen(), clr.getBlue());
        }
        }

      } // end ParaShading

    /** a border around an textbox.*/
    public static class TextboxBorder
      {
      private ElementTextbox textbox;
      private Theme theme;
      public TextboxBorder(Theme theme, ElementTextbox textbox)
        {
        this.theme = theme;
        this.textbox = textbox;
        }

      /**
       * Textboxes whose parent is an ElementShape are skipped here.
       */
      public void paint(DocumentRenderer pageWriter, int height)
        {
        if (textbox.getParent() instanceof ElementShape)
          return;

        // Coordinates are scaled down by 20 and y is flipped against the page height, so yTop is
        // the larger of the two output values.
        float xLeft = (float)textbox.getPosX() / 20f;
        float xRight = (float)(textbox.getPosX() + textbox.getWidth()) / 20f;
        float yTop = (float)(height - textbox.getPosY()) / 20f;
        float yBottom = (height - (textbox.getPosY() + textbox.getHeight())) / 20f;
        Border border = textbox.getBorder();
        if ((border == null) || border.isHidden())
          return;
        pageWriter.setLineWidth(border.getWidth() / 20f);
        // A missing color, or one that resolves to null, falls back to black.
        RgbColor clr = (border.getColor() == null) ? null : border.getColor().resolve(theme, null);
        if (clr == null)
          clr = RgbColor.BLACK;
        pageWriter.setColor(clr.getRed(), clr.getGreen(), clr.getBlue());
        // The corners are issued top-left, top-right, bottom-right, bottom-left, then the path is
        // stroked and closed.
        pageWriter.lineTo(xLeft, yTop);
        pageWriter.moveTo(xRight, yTop);
        pageWriter.moveTo(xRight, yBottom);
        pageWriter.moveTo(xLeft, yBottom);
        pageWriter.stroke();
        pageWriter.closePath();
        }

      } // end TextboxBorder

    /** background to an textbox.*/
    public static class TextboxBackground
      {
      private ElementTextbox textbox;
      private Theme theme;
      public TextboxBackground(Theme theme,  ElementTextbox textbox)
        {
        this.theme = theme;
        this.textbox = textbox;
        }

      public void paint(DocumentRenderer pageWriter, int height)
        {
        if (textbox.getParent() instanceof ElementShape)
          return;

        float xLeft = (float)textbox.getPosX() / 20f;
        float xRight = (float)(textbox.getPosX() + textbox.getWidth()) / 20f;
        float yTop = (float)(height - textbox.getPosY()) / 20f;
        float yBottom = (height - (textbox.getPosY() + textbox.getHeight())) / 20f;
        Background background = textbox.getBackground();
        // Nothing is drawn for a missing or transparent background or one without a color, so
        // resolve is only reached when a color is set.
        if ((background == null) || background.isTransparent() || (background.getColor() == null))
          return;
        RgbColor clr = background.resolve(theme);
        pageWriter.setLineWidth(0f);
        pageWriter.setFillColor(clr.getRed(), clr.getGreen(), clr.getBlue());
        pageWriter.setColor(clr.getRed(), clr.getGreen(), clr.getBlue());
        // The rectangle is given by its lower-left corner (xLeft, yBottom) with positive width and
        // height, filled, and then restore is called.
        pageWriter.drawRectangle(xLeft, yBottom, xRight - xLeft, yTop - yBottom);
        pageWriter.fill();
        pageWriter.restore();
        }

      } // end TextboxBackground

    /** shading behind a cell.*/
    public static class CellShading
      {
      /**
       * Row and cell index are kept instead of the cell, so the cell and its rectangle are looked
       * up from the table when painting.
       */
      private Theme theme;
      private ElementTable table;
      private int rowIndex;
      private int cellIndex;
      public CellShading(Theme theme, ElementTable table, int rowIndex, int cellIndex)
        {
        this.theme = theme;
        this.table = table;
        this.rowIndex = rowIndex;
        this.cellIndex = cellIndex;
        }

      public void paint(DocumentRenderer pageWriter, int height)
        {
        ElementCell cell = table.getRow(rowIndex).getCell(cellIndex);
        // The fill covers the cell's BORDER rectangle from the table, and its color is resolved
        // against the cell's first character.
        RectangleInt rect = table.getCellRect(rowIndex, cellIndex, ElementTable.RECT_AREA.BORDER);
        final ElementChar firstChar = Element.getFirstChar(cell);
        RgbColor clr = cell.getProps().getBackground().resolve(theme, firstChar);
        // The beginArtifact/endMarkedSequence pair brackets the fill.
        pageWriter.beginArtifact();
        pageWriter.setLineWidth(0f);
        pageWriter.setFillColor(clr.getRed(), clr.getGreen(), clr.getBlue());
        pageWriter.setColor(clr.getRed(), clr.getGreen(), clr.getBlue());
        // Example: rect y 1000, height 300 and page height 15840 give a bottom of 1300 and an
        // output y of (15840 - 1300) / 20 = 727, the lower edge of the fill.
        pageWriter.drawRectangle(rect.x / 20f, (height - rect.getBottom()) / 20f, rect.width / 20f, rect.height / 20f);
        pageWriter.fill();
        pageWriter.endMarkedSequence();
        }

      } // end CellShading

    /** line.*/
    public static class LineDrawing
      {
      private Theme theme;
      private Border line;
      private PointInt start;
      private PointInt end;
      public LineDrawing(Theme theme, Border line, PointInt start, PointInt end)
        {
        this.theme = theme;
        this.line = line;
        this.start = start;
        this.end = end;
        }

      /**
       * One edge from start to end; a slanted line goes through BorderPainter's branch for
       * segments that are neither vertical nor horizontal.
       */
      public void paint(DocumentRenderer pageWriter, int height)
        {
        BorderPainter ib = new BorderPainter(theme, pageWriter, height);
        ib.moveTo(start.getX(), start.getY());
        ib.drawEdge(line, end.getX(), end.getY());
        ib.finish();
        }

      } // end LineDrawing

    /** table border.*/
    public static class TableBorders extends BorderDrawer
      {
      private Theme theme;
      private ElementTable table;
      public TableBorders(Theme theme, ElementTable table)
        {
        this.theme = theme;
        this.table = table;
        }

      /**
       * Draws in up to three passes: with cell spacing the outer box first, then each styled
       * cell's own box, then the outer box again when there is spacing or an edge cell has
       * unstyled borders. maxRow and maxColumn are filled while collecting, read while drawing and
       * reset at the end, so the drawing loop must follow the collection loop.
       */
      public void paint(DocumentRenderer pageWriter, int height)
        {
      if (table.getProps().getCellSpacingValue() > 0)
      {
        BorderProperty border = table.getProps().getBorderProperty();
        // The box runs from the first row's spacing rectangle down to the last row's bottom; for a
        // table nested in a cell the bottom is raised to that cell's bottom when the cell ends
        // higher.
        RectangleInt rect = table.getRowRect(0, ElementTable.RECT_AREA.SPACING);
        RectangleInt lastRect = table.getRowRect(table.getRowCount() - 1, ElementTable.RECT_AREA.SPACING);
        int bottom = lastRect.getBottom();
        rect.setBottom(bottom);
        if (table.getParent() instanceof ElementCell)
        {
          RectangleInt parentCellRect = ((ElementCell) table.getParent()).getBounds();
          if (parentCellRect != null)
          {
            int parentCellBottom = parentCellRect.getBottom();
            if (parentCellBottom < bottom)
              rect.setBottom(parentCellBottom);
          }
        }
        drawBox(theme, pageWriter, height, rect, new SideBorder(border.getTop(), false),
            new SideBorder(border.getRight(), false), new SideBorder(border.getBottom(), false), new SideBorder(border.getLeft(), false));
      }
      // collect the cell borders to draw, then draw them
      ArrayList<CellBorder> cellBorders = new ArrayList<>();
      // Set when a cell with unstyled borders sits on row 0, at grid column 0, or at the column
      // equal to the table's cell count.
      boolean missingEdgeBorder = false;
      int numRows = table.getRowCount();
      for (int rowIndex = 0; rowIndex < numRows; rowIndex++)
        {
        ElementRow prevRow = (rowIndex == 0) ? null : table.getRow(rowIndex - 1);
        ElementRow row = table.getRow(rowIndex);
        ElementRow nextRow = (rowIndex == numRows - 1) ? null : table.getRow(rowIndex + 1);
        if (row.isHidden())
          continue;
        // columnIndex is the grid column, advanced by colspan, while cellIndex counts cells: cells
        // spanning 2 and 1 columns sit at columns 0 and 2. The grid column is what finds the cells
        // above and below.
        int columnIndex = 0;
        int numCells = row.getCellCount();
        for (int cellIndex = 0; cellIndex < numCells; cellIndex++)
          {
          ElementCell cell = row.getCell(cellIndex);
          BorderProperty border = cell.getProps().getBorderProperty();
          // An unstyled cell gets no box of its own and is left out of maxRow and maxColumn.
          if (border.isUnstyled())
            {
            if ((columnIndex == 0) || (columnIndex == table.getCellCount()) || (rowIndex == 0) ||
                (rowIndex == table.getRowCount()))
              // the border around an edge MUST be drawn but this one is not - so we draw the whole table
              missingEdgeBorder = true;
            columnIndex += cell.getColSpan();
            continue;
            }
          CellBorder cellBorder = new CellBorder();
          cellBorder.cell = cell;
          cellBorder.rect = table.getCellRect(rowIndex, cellIndex, ElementTable.RECT_AREA.BORDER);
          // The rect is moved down by half the top width and its bottom extended by half the
          // bottom width (into the next row's top border); the last row's bottom is moved up by
          // half, so its border stays in the space the layout keeps for it, as the top one does.
          cellBorder.rect.setTop(cellBorder.rect.y + (border.getTop().getWidth() / 2));
          cellBorder.rect.setBottom(cellBorder.rect.getBottom() + (nextRow == null ? -1 : 1) * (border.getBottom().getWidth() / 2));
          boolean useBorder = true;
          int spacing = table.getProps().getCellSpacingValue();
          // determine if this border does draw depending on borders to top
          if (cell.isMerged() && !cell.isVertMergeStart())
            useBorder = false;
          else
          {
            // A merged cell that is not the first of a vertical merge never draws a top. Otherwise
            // the top is drawn on row 0, where prevRow is null and the -1 index ends the test
            // before prevRow is used, when the row above has no cell at this column, when this top
            // dominates the bottom above, or when cells are spaced.
            int prevCellIndex = (prevRow == null) ? -1 : prevRow.getCellIndexForColumn(columnIndex);
            useBorder = (prevCellIndex == -1) || (prevCellIndex == prevRow.getCellCount()) ||
                cell.isBorderDominant("top", prevRow.getCellForColumn(columnIndex), "bottom") || (spacing > 0);
          }
          // setRow and setColumn record row and cell index; drawTopSide and drawLeftSide compare
          // them with 0, drawBottomSide and drawRightSide with maxRow and maxColumn.
          cellBorder.top = useBorder ? new SideBorder(border.getTop(), false) : new SideBorder(Border.NONE, false);
          cellBorder.top.setRow(rowIndex);
          cellBorder.top.setColumn(cellIndex);

          // determine if this border does draw depending on borders to bottom
          if (cell.isMerged() && !cell.isVertMergeLast() && !cell.isLastOnPage())
            useBorder = false;
          else
          {
            // Inside a vertical merge the bottom is skipped unless this cell is the merge's last
            // or the last on the page. Otherwise it is drawn with no row or cell below, when the
            // cell below does not dominate it, when it dominates, or with spacing; with no
            // dominance either way the upper cell draws the shared edge.
            int nextCellIndex = (nextRow == null) ? -1 : nextRow.getCellIndexForColumn(columnIndex);
            useBorder = (nextCellIndex == -1) || (nextCellIndex >= nextRow.getCellCount()) ||
                !nextRow.getCellForColumn(columnIndex).isBorderDominant("top", cell, "bottom") ||
                cell.isBorderDominant("bottom", nextRow.getCellForColumn(columnIndex), "top") ||
                (spacing > 0);
          }
          cellBorder.bottom = useBorder ? new SideBorder(border.getBottom(), false) : new SideBorder(Border.NONE, false);
          cellBorder.bottom.setRow(rowIndex);
          cellBorder.bottom.setColumn(cellIndex);

          // determine if this border does draw depending on borders to left
          useBorder = (cellIndex == 0) || !row.getCell(cellIndex - 1).isBorderDominant("right", cell, "left") ||
              (spacing > 0);
          cellBorder.left = useBorder ? new SideBorder(border.getLeft(), false) : new SideBorder(Border.NONE, false);
          cellBorder.left.setRow(rowIndex);
          cellBorder.left.setColumn(cellIndex);

          // determine if this border does draw depending on borders to right
          useBorder = (cellIndex == numCells - 1) ||
              cell.isBorderDominant("right", row.getCell(cellIndex + 1), "left") || (spacing > 0);
          // Without spacing, exactly one cell draws a shared vertical edge: if the left cell's
          // right dominates, that cell draws it and the right cell skips its left; otherwise the
          // left cell skips and the right cell draws its left.
          cellBorder.right = useBorder ? new SideBorder(border.getRight(), false) : new SideBorder(Border.NONE, false);
          cellBorder.right.setRow(rowIndex);
          cellBorder.right.setColumn(cellIndex);
          
          // Highest row and cell index over all styled cells, including ones dropped below as
          // hidden, so drawing knows which cells are on the last row and column.
          maxRow = Math.max(rowIndex,  maxRow);
          maxColumn = Math.max (cellIndex,  maxColumn);
          
          // A cell whose four sides are all hidden after the dominance checks gets no box.
          if (!cellBorder.isHidden())
            cellBorders.add(cellBorder);

          columnIndex += cell.getColSpan();
          }
        }
      for (CellBorder cellBorder : cellBorders)
        drawBox(theme, pageWriter, height, cellBorder.rect, cellBorder.top, cellBorder.right, cellBorder.bottom, cellBorder.left);
      
      // This later outer box is not clipped to a parent cell's bottom.
      if ((table.getProps().getCellSpacingValue() > 0) || missingEdgeBorder)
      {
        BorderProperty border = table.getProps().getBorderProperty();
        RectangleInt rect = table.getRowRect(0, ElementTable.RECT_AREA.SPACING);
        RectangleInt lastRect = table.getRowRect(table.getRowCount() - 1, ElementTable.RECT_AREA.SPACING);
        rect.setBottom(lastRect.getBottom());
        drawBox(theme, pageWriter, height, rect, new SideBorder(border.getTop(), false),
          new SideBorder(border.getRight(), false), new SideBorder(border.getBottom(), false), new SideBorder(border.getLeft(), false));
      }
      // Reset so the next table collects from -1 again.
      maxColumn = -1;
      maxRow = -1;
      }

      } // end TableBorders

    /**
     * Drawing helpers shared by ParaBorder and TableBorders.
     */
    public static class BorderDrawer
      {
      // highest column and row index seen while collecting the cell borders of a table
      protected static int maxColumn = -1;
      /**
       * Static, so every BorderDrawer shares them; outside a TableBorders.paint they hold -1.
       */
      protected static int maxRow  = -1;

      /**
       * A copy of a Border that also records whether it belongs to a paragraph and its row and
       * cell index; row and column start at 0, so a side built without setRow or setColumn counts
       * as first row and first column.
       */
      @SuppressWarnings("WeakerAccess")
      protected static class SideBorder extends Border
        {
        private boolean paraBorder;
        private int row;
        private int column;
        public SideBorder(Border src, boolean isParaBorder)
          {
          super(src);
          paraBorder = isParaBorder;
          }
        public int getRow()
          {
          return row;
          }
        public void setRow(int row)
          {
          this.row = row;
          }
        public int getColumn()
          {
          return column;
          }
        public boolean isParaBorder()
          {
          return paraBorder;
          }
        public void setColumn(int column)
          {
          this.column = column;
          }
        /**
         * Writes the inherited style field directly, so the draw*Side methods can switch a double
         * side to style 1 and drawBox can put the old style back.
         */
        @Override
        public void setStyle(int type)
          {
          style = type;
          }
        public void setParaBorder(boolean isParaBorder)
          {
          paraBorder = isParaBorder;
          }

        } // end SideBorder

      /** reduce rectangle by the thickness of the border.
       * @param rect  rectangle to be reduced.
       * @param brdr  borders to reduce by.
       */
      protected static void insetByBorders(RectangleInt rect, BorderProperty brdr)
        {
        rect.setLeft(rect.x + (brdr.getLeft().getWidth() / 2));
        rect.setTop(rect.y + (brdr.getTop().getWidth() / 2));
        rect.setRight(rect.getRight() - (brdr.getRight().getWidth() / 2));
        rect.setBottom(rect.getBottom() - (brdr.getBottom().getWidth() / 2));
        }

      /**
       * Chooses between one continuous outline and per-side drawing; hasVisibleBorder, which is
       * true when any side is double, picks the per-side way.
       */
      protected static void drawBox(Theme theme, DocumentRenderer pageWriter, int height, RectangleInt rect, SideBorder top, SideBorder right, SideBorder bottom, SideBorder left)
        {
        // With no double side the box is one clockwise BorderPainter path from the top-left
        // corner, so collinear edges merge and a full loop ends at its start.
        if (!hasVisibleBorder(top, right, left, bottom))
          {
          BorderPainter ib = new BorderPainter(theme, pageWriter, height);
          ib.moveTo(rect.x, rect.y);
          ib.drawEdge(top, rect.getRight(), rect.y);
          ib.drawEdge(right, rect.getRight(), rect.getBottom());
          ib.drawEdge(bottom, rect.x, rect.getBottom());
          ib.drawEdge(left, rect.x, rect.y);
          ib.finish();
          return;
          }

        // remember the styles, drawing the sides may change them
        int prevTop = top.getStyle();
        int prevRight = right.getStyle();
        int prevBottom = bottom.getStyle();
        int prevLeft = left.getStyle();

        // Each side is its own path, drawn clockwise: the bottom runs right to left and the left
        // runs bottom to top.
        drawTopSide(theme, pageWriter, top, height, rect.x, rect.y, rect.getRight(), rect.y);
        drawRightSide(theme, pageWriter, right, height, rect.getRight(), rect.y, rect.getRight(), rect.getBottom());
        drawBottomSide(theme, pageWriter, bottom, height, rect.getRight(), rect.getBottom(), rect.x, rect.getBottom());
        drawLeftSide(theme, pageWriter, left, height, rect.x, rect.getBottom(), rect.x, rect.y);

        // sides with style 8 get an extra offset line
        if (prevTop == 8)
          {
          BorderPainter ib = new BorderPainter(theme, pageWriter, height);
          ib.moveTo(rect.x - 35, rect.y - 40);
          ib.drawEdge(top, rect.getRight() + 35, rect.y - 40);
          ib.finish();
          }
        if (prevRight == 8)
          {
          BorderPainter ib = new BorderPainter(theme, pageWriter, height);
          ib.moveTo(rect.getRight() + 35, rect.y - 40);
          ib.drawEdge(right, rect.getRight() + 35, rect.getBottom() + 40);
          ib.finish();
          }
        if (prevBottom == 8)
          {
          BorderPainter ib = new BorderPainter(theme, pageWriter, height);
          ib.moveTo(rect.getRight() + 35, rect.getBottom() + 40);
          ib.drawEdge(bottom, rect.x - 35, rect.getBottom() + 40);
          ib.finish();
          }
        if (prevLeft == 8)
          {
          BorderPainter ib = new BorderPainter(theme, pageWriter, height);
          ib.moveTo(rect.x - 35, rect.getBottom() + 40);
          ib.drawEdge(left, rect.x - 35, rect.y - 40);
          ib.finish();
          }

        // Puts back the styles, undoing the switch of double sides to style 1, so the same
        // SideBorder objects can be drawn again.
        top.setStyle(prevTop);
        right.setStyle(prevRight);
        bottom.setStyle(prevBottom);
        left.setStyle(prevLeft);
        }

      protected static void drawTopSide(Theme theme, DocumentRenderer pageWriter, SideBorder top, int height, int sx, int sy, int ex, int ey)
        {
        if (top.isParaBorder() || (top.getRow() == 0))
          {    
          if (top.isDouble()) 
            {
            top.setStyle(1);
            drawBorderLine(theme, pageWriter, top, height, sx - 20, sy - 20, ex + 20, ey - 20);
            }
          drawBorderLine(theme, pageWriter, top, height, sx, sy, ex, ey);
          } 
        else 
          {
          if (top.isDouble()) 
            {
            top.setStyle(1);
            drawBorderLine(theme, pageWriter, top, height, sx, sy - 10, ex, ey - 10);
            drawBorderLine(theme, pageWriter, top, height, sx, sy + 10, ex, ey + 10);
            } 
          else
            drawBorderLine(theme, pageWriter, top, height, sx, sy, ex, ey);
          }
        } // end drawTopSide

      protected static void drawRightSide(Theme theme, DocumentRenderer pageWriter, SideBorder right, int height, int sx, int sy, int ex, int ey)
        {
        if (right.isParaBorder() || (right.getColumn() == maxColumn))
          {
          if (right.isDouble()) 
            {
            right.setStyle(1);
            drawBorderLine(theme, pageWriter, right, height, sx + 20, sy - 20, ex + 20, ey + 10);
            }
          drawBorderLine(theme, pageWriter, right, height, sx, sy, ex, ey - 10);
          } 
        else 
          {
          if (right.isDouble()) 
            {
            right.setStyle(1);
            drawBorderLine(theme, pageWriter, right, height, sx + 10, sy, ex + 10, ey);
            drawBorderLine(theme, pageWriter, right, height, sx - 10, sy, ex - 10, ey);
            } 
          else
            drawBorderLine(theme, pageWriter, right, height, sx, sy, ex, ey);
          }
        } // end drawRightSide

      /**
       * Runs right to left; outer when a paragraph border or on row maxRow. The outer main line,
       * double or not, sits 10 above the edge, and a double adds one 10 below it stretched 20 past
       * each end. An inner double sits 10 on each side.
       */
      protected static void drawBottomSide(Theme theme, DocumentRenderer pageWriter, SideBorder bottom, int height, int sx, int sy, int ex, int ey)
        {
        if (bottom.isParaBorder() || (bottom.getRow() == maxRow))
          {
          if (bottom.isDouble()) 
            {
            bottom.setStyle(1);
            drawBorderLine(theme, pageWriter, bottom, height, sx + 20, sy + 10, ex - 20, ey + 10);
            }
          drawBorderLine(theme, pageWriter, bottom, height, sx, sy - 10, ex, ey - 10);
          } 
        else 
          {
          if (bottom.isDouble()) 
            {
            bottom.setStyle(1);
            drawBorderLine(theme, pageWriter, bottom, height, sx, sy + 10, ex, ey + 10);
            drawBorderLine(theme, pageWriter, bottom, height, sx, sy - 10, ex, ey - 10);
            } 
          else
            drawBorderLine(theme, pageWriter, bottom, height, sx, sy, ex, ey);
          }
        } // end drawBottomSide

      protected static void drawLeftSide(Theme theme, DocumentRenderer pageWriter, SideBorder left, int height, int sx, int sy, int ex, int ey)
        {
        if (left.isParaBorder() || (left.getColumn() == 0))
          {
          if (left.isDouble()) 
            {
            left.setStyle(1);
            drawBorderLine(theme, pageWriter, left, height, sx - 20, sy + 10, ex - 20, ey - 20);
            }
          drawBorderLine(theme, pageWriter, left, height, sx, sy - 10, ex, ey);
          } 
        else 
          {
          if (left.isDouble()) 
            {
            left.setStyle(1);
            drawBorderLine(theme, pageWriter, left, height, sx - 10, sy, ex - 10, ey);
            drawBorderLine(theme, pageWriter, left, height, sx + 10, sy, ex + 10, ey);
            } 
          else
            drawBorderLine(theme, pageWriter, left, height, sx, sy, ex, ey);
          }
        } // end drawLeftSide

      /**
       * Each call is a separate BorderPainter path, so each line gets its own artifact markers
       * from moveTo and finish.
       */
      protected static void drawBorderLine(Theme theme, DocumentRenderer pageWriter, Border border, int height, int sx, int sy, int ex, int ey)
        {
        BorderPainter ib = new BorderPainter(theme,  pageWriter,  height);
        ib.moveTo(sx, sy);
        ib.drawEdge(border, ex, ey);
        ib.finish();
        }

      /**
       * True when any side is double; all four are treated alike, so the argument order drawBox
       * uses makes no difference.
       */
      public static boolean hasVisibleBorder(Border top, Border right, Border bottom, Border left)
        {
        if (!top.isDouble() && !right.isDouble() && !bottom.isDouble() && !left.isDouble())
          return false;
        return true;
        }

      /** cell border details.*/
      protected static class CellBorder
        {
        ElementCell cell;
        /**
         * The cell's border rectangle after the half-width moves made in TableBorders.paint.
         */
        RectangleInt rect;
        SideBorder top;
        SideBorder right;
        SideBorder bottom;
        SideBorder left;

        public boolean isHidden()
          {
          return top.isHidden() && right.isHidden() && bottom.isHidden() && left.isHidden();
          }

        } // end CellBorder

      } // end BorderDrawer

    /** shape or line.*/
    public static class ShapeItem
      {
      private ElementShape shape;
      private Theme theme;
      private boolean inHeader;
      private boolean inFooter;

      public ShapeItem(ElementShape shape, Theme theme, boolean inHeader, boolean inFooter)
        {
        this.shape = shape;
        this.theme = theme;
        this.inHeader = inHeader;
        this.inFooter = inFooter;
        }

      public void paint(DocumentRenderer pageWriter, int height) throws IOException, OutputLimitationException
        {
        pageWriter.drawShape(shape, theme, inHeader, inFooter);
        }

      }

    /**
     * Turns a chain of edges, each from the current point to a new one, into renderer path calls.
     * It keeps one pending straight run, extending it while edges stay on the same vertical or
     * horizontal line and sending its end only when the direction changes, and re-sends width,
     * dash and color only when they change.
     */
    private static class BorderPainter
      {
      private Theme theme;
      private DocumentRenderer pageWriter;
      /**
       * Last width, dash lengths and color sent to the renderer; the -1 and null starting values
       * make the first visible edge send all three.
       */
      private int width = -1;
      private int unitsOn = -1;
      private int unitsOff = -1;
      private ColorProperty color = null;
      /**
       * True when the next visible edge must first send the path's start point: after moveTo,
       * after flush, or after a hidden edge.
       */
      private boolean pathOpen;
      /**
       * Start of the current path; finish compares the last run's end with it to detect a closed
       * loop.
       */
      private int startX = 0;
      private int startY = 0;
      /**
       * End point of the pending run not yet sent, or -1 when there is none.
       */
      private int runStartX = -1;
      private int runStartY = -1;
      private int curX = 0;
      private int curY = 0;
      /**
       * Direction of the pending run: 1 when x stayed the same, 2 when y did, 0 for none.
       */
      private int lastMode = 0;
      private int height;

      public BorderPainter(Theme theme, DocumentRenderer pageWriter, int height)
        {
        this.theme = theme;
        this.pageWriter = pageWriter;
        this.height = height;
        }

      /**
       * Starts an outline at a point without drawing and opens the artifact that finish closes, so
       * each moveTo needs a matching finish.
       */
      public void moveTo(int x, int y)
        {
        pageWriter.beginArtifact();
        curX = x;
        startX = x;
        curY = y;
        startY = y;
        pathOpen = true;
        }

      /**
       * When a path has been started, sends the pending run's end and closes the path; in every
       * case it clears the run and marks the next edge as a fresh start.
       */
      private void flush()
        {
        // ends the pending run and resets the run state
        if (!pathOpen)
          {
          if (runStartX != -1)
            pageWriter.moveTo(runStartX / 20f, (float)(height - runStartY) / 20f);
          pageWriter.closePath();
          }
        pathOpen = true;
        runStartY = -1;
        runStartX = -1;
        lastMode = 0;
        }

      /**
       * 1 when x is unchanged from the current point, 2 when only y is unchanged, 0 for a slanted
       * step; a zero-length step counts as 1.
       */
      private int locate(float x, float y)
        {
        if (curX == x)
          return 1;
        else if (curY == y)
          return 2;
        else
          return 0;
        }

      public void drawEdge(Border brdr, int x, int y)
        {
        // A hidden or missing side leaves a gap: the path so far is closed and the next visible
        // edge starts a new path at (x, y).
        if ((brdr == null) || brdr.isHidden())
          {
          flush();
          curX = x;
          startX = x;
          curY = y;
          startY = y;
          return;
          }
        // 32000 on with 0 off marks a solid line. Style 4 gives dashes and gaps one width long,
        // style 5 four widths each, style 20 four widths on and one off; any other style is solid.
        int brdrUnitsOn = 32000;
        int brdrUnitsOff = 0;
        switch (brdr.getStyle())
          {
          case 4:
            brdrUnitsOn = brdrUnitsOff = brdr.getWidth();
            break;

          case 5:
            brdrUnitsOn = brdrUnitsOff = brdr.getWidth() * 4;
            break;

          case 20:
            brdrUnitsOn = brdr.getWidth() * 4;
            brdrUnitsOff = brdr.getWidth();
            break;

          default:
            break;
          }

        // we can build on this as long as the width, dash and color haven't changed
        if (!pathOpen && ((brdr.getWidth() != width) || (brdrUnitsOff != unitsOff) || (brdrUnitsOn != unitsOn) ||
            (color == null) || (!color.equals(brdr.getColor()))))
          {
          // resolve the path and move forward
          flush();
          // A started path whose width, dash or color differs is closed, and a new one begins at
          // the current point, so the settings below start with the new path.
          startX = curX;
          startY = curY;
          }

        if (brdr.getWidth() != width)
          {
          width = brdr.getWidth();
          pageWriter.setLineWidth(width / 20f);
          }

        if ((brdrUnitsOff != unitsOff) || (brdrUnitsOn != unitsOn))
          {
          unitsOn = brdrUnitsOn;
          unitsOff = brdrUnitsOff;
          // Solid lines call save; dashed ones pass the on and off lengths, scaled down by 20 and
          // at least 1, to setRgb. Example: width 10 in style 20 gives on 40 and off 10, sent as 2
          // and 1.
          if (unitsOn == 32000)
            pageWriter.save();
          else
            {
            float on = Math.max(1f, (unitsOn / 20f));
            float off = Math.max(1f, (unitsOff / 20f));
            pageWriter.setRgb(on, off, 0f);
            }
          }

        if ((color == null) || (!color.equals(brdr.getColor())))
          {
          color = brdr.getColor();
          // A null color draws black and stays null, so every later edge counts as a color change
          // and closes the path before it.
          if (color == null)
            pageWriter.setColor(0, 0, 0);
          else
            {
            RgbColor rgb = color.resolve(theme, null);
            pageWriter.setColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
            }
          }

        if (pathOpen)
          {
          // Sends the path's start point once, on the first visible edge after moveTo or flush.
          pageWriter.lineTo(startX / 20f, (float)(height - startY) / 20);
          pathOpen = false;
          }

        // Example: from (0,0), an edge to (100,0) becomes the pending run; a further edge to
        // (200,0) only moves the run's end; an edge down to (200,50) sends (200,0) and makes
        // (200,50) the new run.
        int testMode = locate(x, y);
        if ((testMode != 0) && (runStartX == -1))
          {
          curX = x;
          runStartX = x;
          curY = y;
          runStartY = y;
          lastMode = testMode;
          return;
          }

        // A vertical run is extended by replacing its end, with nothing sent.
        if ((runStartX == x) && (lastMode == 1) && (testMode == 1))
          {
          // this next segment is vertical and the one before is vertical
          curX = x;
          runStartX = x;
          curY = y;
          runStartY = y;
          return;
          }

        if ((runStartY == y) && (lastMode == 2) && (testMode == 2))
          {
          // this next segment is horizontal and the one before is horizontal
          curX = x;
          runStartX = x;
          curY = y;
          runStartY = y;
          return;
          }

        // The direction changed, so the old run's end is sent before the new edge is handled.
        if (runStartX != -1)
          pageWriter.moveTo(runStartX / 20f, (float)(height - runStartY) / 20f);

        // A slanted edge is sent at once and leaves no pending run, so the next edge starts a
        // fresh one.
        if (testMode == 0)
          {
          DebugException2.breakIfDebug(); // segment is neither vertical nor horizontal
          pageWriter.moveTo(x / 20f, (float)(height - y) / 20.0f);
          curX = x;
          curY = y;
          runStartY = -1;
          runStartX = -1;
          lastMode = 0;
          return;
          }

        // init the next run with this one
        curX = x;
        runStartX = x;
        curY = y;
        runStartY = y;
        lastMode = testMode;
        }

      /**
       * When the last run ends where the path began, as after the four edges of a box, the path is
       * stroked; otherwise the run's end is sent, and then the path is closed.
       */
      public void finish()
        {
        if (!pathOpen)
          {
          if (runStartX != -1)
            {
            if ((runStartX == startX) && (runStartY == startY))
              pageWriter.stroke();
            else
              pageWriter.moveTo(runStartX / 20f, (float)(height - runStartY) / 20f);
            }
          pageWriter.closePath();
          }
        // Every painter ends with save, restore and endMarkedSequence, whether or not anything was drawn.
        pageWriter.save();
        pageWriter.restore();
        pageWriter.endMarkedSequence();
        }

      } // end BorderPainter

    /**
     * Pairs one coordinate with the Border drawn there.
     */
    private static class CoordBorder
      {
      int coord;
      Border border;

      private CoordBorder(int coord, Border border)
        {
        this.coord = coord;
        this.border = border;
        }

      }

    } // end RenderItem
