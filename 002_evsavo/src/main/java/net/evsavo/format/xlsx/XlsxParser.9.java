package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.drawing.RelativeFrom;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.excel.ColumnInfo;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.OpenXmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.format.ReportHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.StringUtils;
import net.evsavo.util.UnitConverter;

/**
 * Excel (xlsx) template parser.
 */
public class XlsxParser extends ReportHandler {

    /**
     * No-op callbacks. Subclasses override only the events they handle, and several just switch
     * the handler map used for child elements through setProcs.
     */
    private class ElementHandler {
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs)
                throws TemplateParseException, TinyException {
        }

        void characters(XlsxParser parser, String qName, String text) {
        }

        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
        }
    }

    public class DrawingInfo {
        public String name;  // name of the drawing file being linked to.
        /**
         * The image that goes in this position (if it is a picture, not a drawing).
         */
        public ElementPict pict = new ElementPict();
        /**
         * Top left position of the graphic (inclusive).
         */
        public PointInt topLeft;
        /**
         * Bottom right position of the graphic (not inclusive - i.e. pixel after the last one).
         */
        public PointInt bottomRight;
        /**
         * If top left and bottom right are zero, this is the width and height.
         */
        public PointInt extent;
        /**
         * If this is a drawing, not a picture.
         */
        ElementDrawing drawing;

        /**
         * All three points start at zero, which positionDrawing takes as "no anchor given", so it
         * guesses the placement. A null drawing means this entry is a picture.
         */
        public DrawingInfo() {
            pict.horizontalFrom = new HorizontalRelativeFrom((byte) 2);
            pict.verticalFrom = new RelativeFrom((byte) 2);
            pict.setCropInsets(0,0,0,0);
            topLeft = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            extent = new PointInt(0, 0);
            drawing = null;
        }
    }

    /**
     * A formula and the cell it belongs to.
     */
    private class CellFormula {
        public PointInt cell;
        public String formula;

        private CellFormula(final PointInt refCell, final String formula) {
            this.cell = refCell;
            this.formula = formula;
        }

    }

    /**
     * The package we are making a report off of.
     */
    private OpenXmlPackage zipFile;

    private Document document;

    private ElementWorksheet worksheet;

    private class FontNameHandler extends ElementHandler {
        @Override
        public void characters(final XlsxParser parser, final String qName, final String text) {
            // Appends rather than sets, because the text of one element can arrive in several
            // calls.
            parser.document.getHeader().setAuthor(parser.document.getHeader().getAuthor() + text);
        }

    }

    private class CaptionAppendHandler extends ElementHandler {
        @Override
        public void characters(final XlsxParser parser, final String qName, final String text) {
            parser.document.getHeader().setDescription(parser.document.getHeader().getDescription() + text);
        }
    }

    private class AuthorHandler extends ElementHandler {
        @Override
        public void characters(final XlsxParser parser, final String qName, final String text) {
            parser.document.getHeader().setKeywords(parser.document.getHeader().getKeywords() + text);
        }
    }

    private class FontColorHandler2 extends ElementHandler {
        @Override
        public void characters(final XlsxParser parser, final String qName, final String text) {
            parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + text);
        }
    }

    private class ContentFragmentHandler extends ElementHandler {
        @Override
        public void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs)
                throws TemplateParseException {
            try {
                parser.xmlReader.startFragment();
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }

        @Override
        void endElement(
                final XlsxParser parser,
                final String qName)
                throws TinyException, TemplateParseException {
            try {
                // The XML captured since startElement is parsed, and its root node is stored on
                // the worksheet.
                String formattingFragment = parser.xmlReader.endFragment();
                parser.worksheet.setXmlNode(XmlDocument.parse(formattingFragment).getRoot());
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }
    }

    private class FontSizeHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            // "val" is doubled and rounded to the nearest integer. For example, "11" gives 22 and
            // "10.5" gives 21.
            parser.patternIndex = (int) (Float.parseFloat(attrs.get("val")) * 2 + 0.5f);
        }

    }

    private class BooleanValueHandler extends ElementHandler {
        @Override
        public void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.underline = parseBool(attrs.get("val"));
        }
    }

    private class BorderHandler extends ElementHandler {
        @Override
        public void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(fontNameHandlers);
        }

    }

    /**
     * XML reader for the headers/footers.
     */
    private class HeaderFooterHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            // Only "1" or "true" switch the flag on. Any other value or a missing attribute leaves
            // it as it was.
            String val = attrs.get("differentOddEven");
            if (val != null && (val.equals("1") || val.equals("true")))
                parser.getDocHeader().setFacingPages(true);
            val = attrs.get("differentFirst");
            if (val != null && (val.equals("1") || val.equals("true")))
                parser.worksheet.getDifferentFirst().setValue(true);
            parser.setProcs(headerFooterHandlers);
        }
    }

    private class ImageTextHandler extends ElementHandler {
        @Override
        void characters(final XlsxParser parser, final String qName, final String text) {
            // Text can arrive in several chunks, so it is appended until the element ends.
            parser.currentText += text;
        }

        @Override
        void endElement(
                final XlsxParser parser,
                final String qName)
                throws TinyException, TemplateParseException {
            parser.worksheet.setHeaderFooter(7, parser.parseHeaderFooter(parser.currentText));
            // Reset so the next header or footer element starts from empty text.
            parser.currentText = "";
        }
    }

    private class CellFontHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs)
                throws TemplateParseException, TinyException {
            // The base call does nothing; the handler's effect is switching the child handler map.
            super.startElement(parser, qName, attrs);
            parser.setProcs(listProcs);
        }

    }

    private class ColumnListHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.columnIds = new ArrayList<Integer>();
            parser.setProcs(colBreakHandlers);
        }

        @Override
        void endElement(
                final XlsxParser parser,
                final String qName)
                throws TinyException, TemplateParseException {
            // The collected list is stored as the current table's column widths when the list
            // element closes.
            parser.currentTable.getProps().setColumnWidths(parser.columnIds);
        }
    }

    private class ColumnIdHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            String col = attrs.get("id");
            // Ids in the file are 1-based and are stored 0-based, so "3" becomes 2.
            parser.columnIds.add(Integer.parseInt(col) - 1);
        }
    }

    /**
     * Places the drawings of the linked drawing part into their anchor cells.
     */
    private class DrawingLinkHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs)
                throws TemplateParseException {
            String drawingRelId = attrs.get("r:id");
            String drawingFileName = FileUtils2.combinePath("xl/worksheet/", parser.zipFile.getRelationship(drawingRelId).getTarget());
            for (DrawingInfo drawing : parser.drawings) {
                // Drawing names are held with backslashes, so the path is converted before
                // comparing. Non-matching entries are skipped, and the loop does not stop at the
                // first match, so every matching drawing is placed.
                if (!drawing.name.equals(FileUtils2.toBackslashes(drawingFileName))) {
                    DebugException2.breakIfDebug();
                    continue;
                }

                // found it
                parser.positionDrawing(drawing);
                // positionDrawing has padded rows and columns through at least the anchor cell, so
                // this row lookup finds it.
                ElementRow row =  parser.currentTable.getRow(drawing.topLeft.getY());
                ElementCell cell = row.getCell(row.getCellIndexForColumn(drawing.topLeft.getX()));
                ListBody body = cell.getTextBody();
                // A formula in the anchor cell is moved into the body as "=" plus its text, and
                // the cell becomes a plain value, so it sits beside the drawing as content.
                if (!StringUtils.isNullOrEmpty(cell.getFormula())) {
                    body.append(new ElementText("="+cell.getFormula()));
                    cell.setFormula((String) null);
                    cell.setCellType((byte) 0);
                }
                // actual drawing if document etc (body)
                if (drawing.drawing != null) {
                    body.append(drawing.drawing);
                } else {
                    // image or OLE object
                    body.append(drawing.pict);
                }
            }

        }
    }

    /**
     * Reads the legacy (VML) drawing part of the sheet.
     */
    private class LegacyDrawingHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs)
                throws TinyException {
            String drawingRelId = attrs.get("r:id");
            String drawingFileName = FileUtils2.combinePath("xl/worksheets/", parser.zipFile.getRelationship(drawingRelId).getTarget());
            // The whole VML part is read into memory and parsed at once.
            XmlDocument vmlFile = XmlDocument.parse(new ByteArrayInputStream(parser.zipFile.getPartData(drawingFileName)));
            VmlDrawing legacyDrawing = new VmlDrawing(drawingFileName, vmlFile, drawingRelId);

            // add the relationships
            Relationships allRels = parser.zipFile.loadRelations(BaseFormat.relsPathOf(drawingFileName));
            if (allRels != null)
                for (Relationship rel : allRels)
                    legacyDrawing.addRelationship(rel);

            parser.worksheet.addDrawing(legacyDrawing);
        }
    }

    private Map<String, XlsxParser.ElementHandler> tableHandlers;
    private Map<String, XlsxParser.ElementHandler> rowHandlers;

    private ElementTable currentTable;

    private Map<String, XlsxParser.ElementHandler> fontHandlers2;

    private ArrayList<DrawingInfo> drawings;

    private Map<String, XlsxParser.ElementHandler> sheetHandlers;

    private Map<String, XlsxParser.ElementHandler> colorHandlers;

    private Map<String, XlsxParser.ElementHandler> borderHandlers;

    private ArrayList<Integer> columnIds;

    private Map<String, XlsxParser.ElementHandler> drawingHandlers;

    private Map<String, XlsxParser.ElementHandler> chartHandlers;

    private Map<String, XlsxParser.ElementHandler> listProcs;

    private Map<String, XlsxParser.ElementHandler> contentHandlers;

    private Map<String, XlsxParser.ElementHandler> sectionHandlers;

    public ArrayList<TableStyle> tableStyles2;

    public TableStyle currentStyle;

    private Map<String, XlsxParser.ElementHandler> fontProcs;

    public Relationship context;

    protected int parseFlags;

    private int lineNumber;

    private Map<String, XlsxParser.ElementHandler> colBreakHandlers;

    /**
     * Maximum number of rows in an xlsx worksheet.
     */
    private static final int MAX_SHEET_ROWS = 1048576;

    /**
     * Returns the body of the last element of the drawing's anchor cell that has one, else adds a new paragraph
     * to the cell and returns its body.
     *
     * @param drawing the drawing whose anchor cell is used.
     * @return the body to add the drawing to.
     */
    private ListBody getDrawingBody(final DrawingInfo drawing) {
        ElementRow row = currentTable.getRow(drawing.topLeft.getY());
        ElementCell cell = row.getCell(row.getCellIndexForColumn(drawing.topLeft.getX()));
        // Walks backwards so the last element that has a body is used.
        ListIterator<Element> it = cell.getBody().listIterator(cell.getBody().size());
        while (it.hasPrevious()) {
            Element element = it.previous();
            if (element instanceof IElementBody)
                return ((IElementBody) element).getContent();
            DebugException2.breakIfDebug();
        }

        // With no body found, a new paragraph holding an empty character run is added. The current
        // props' para and charRun are left pointing at them.
        currentProps().para = new ElementPara();
        cell.appendElement(currentProps().para);
        currentProps().charRun = new ElementChar();
        currentProps().para.getContent().append(currentProps().charRun);
        return currentProps().para.getContent();
    }

    /**
     * Works out the cells a drawing covers and sizes its picture to fit.
     *
     * @param drawing
     * @throws TemplateParseException
     */
    private void positionDrawing(
            final DrawingInfo drawing)
            throws TemplateParseException {
        ElementTable table = currentTable;
        currentProps().table = table;

        // Both zero means no anchor end and no size were read, so the covered cells are derived
        // from the picture's own pixel size.
        if (drawing.bottomRight.isZero() && drawing.extent.isZero()) {
            // no where to go, so guess
            int ht = drawing.pict.getPixelHeight();
            drawing.bottomRight = new PointInt(drawing.topLeft);
            drawing.extent = new PointInt();

            // figure out which rows are covered by the height (only if bottomRight is not specified)
            for (int rowOn = drawing.topLeft.getY();; rowOn++) {
                // The row must exist before getRow is called on it, because this loop can run past
                // the last row read from the sheet.
                padRows(rowOn + 1);
                // Row heights are stored negative when custom, so the absolute value is used. A
                // height of 0 falls back to the zoom level value, the same default RowHandler
                // applies when no height is given.
                int rowHt = Math.abs(table.getRow(rowOn).getRowProps().getHeight());
                if (rowHt == 0)
                    rowHt = worksheet.getZoomLevel().getValue();
                if (ht < rowHt) {
                    drawing.extent = new PointInt(drawing.extent.getX(), ht);
                    break;
                }

                // fit entire cell in
                drawing.bottomRight = new PointInt(drawing.bottomRight.getX(), drawing.bottomRight.getY() + 1);
                ht -= rowHt;
            }

            // figure out which columns are covered by the width (only if bottomRight is not specified)
            int wid = drawing.pict.getPixelWidth();
            // Same walk as for rows, over column widths. Columns past the worksheet's column count
            // use ColumnInfo.DEFAULT_WIDTH.
            for (int colOn = drawing.topLeft.getX();; colOn++) {
                padColumns(colOn + 1);
                int colWidth;
                if (colOn < worksheet.getColumnCount())
                    colWidth = worksheet.getColumnWidth(colOn);
                else
                    colWidth = ColumnInfo.DEFAULT_WIDTH;
                if (wid < colWidth) {
                    drawing.extent = new PointInt(wid, drawing.extent.getY());
                    break;
                }

                // fit entire cell in
                drawing.bottomRight = new PointInt(drawing.bottomRight.getX() + 1, drawing.bottomRight.getY());
                wid -= colWidth;
            }
        } else {
            // Rows and columns are padded through bottomRight so every row and column the loops
            // below touch exists.
            padRows(drawing.bottomRight.getY() + 1);
            padColumns(drawing.bottomRight.getX() + 1);

            // A locked anchor keeps the picture's existing extent, and only the anchor points
            // below are recorded.
            if (!drawing.pict.getAnchorLock().isLocked()) {
                // The height spans the full rows from topLeft up to, but not including,
                // bottomRight, plus the extent offset into the last row, minus the top offset. For
                // example, top offset 50, extent y 100 and two 300-high rows give 650.
                int ht = drawing.extent.getY() - drawing.pict.getTopOffset();
                for (int rowOn = drawing.topLeft.getY(); rowOn < drawing.bottomRight.getY(); rowOn++) {
                    int rowHt = Math.abs(table.getRow(rowOn).getRowProps().getHeight());
                    if (rowHt == 0)
                        rowHt = worksheet.getZoomLevel().getValue();
                    ht += rowHt;
                }

                int wid = drawing.extent.getX() - drawing.pict.getLeftOffset();
                for (int cellOn = drawing.topLeft.getX(); cellOn < drawing.bottomRight.getX(); cellOn++) {
                    if (cellOn < worksheet.getColumnCount())
                        wid += worksheet.getColumnWidth(cellOn);
                    else
                        wid += ColumnInfo.DEFAULT_WIDTH;
                }

                wid = (int) (wid * 0.9389f);

                // Size picture up/down to fit into anchor area.
                drawing.pict.setExtent(new Extent(Math.max(wid, 1), Math.max(ht, 1)));
            }

            // What follows is for pictures only, but for drawing drawing.pict just contains stuff we pass in.
            drawing.pict.origin = new PointInt(drawing.topLeft);
            drawing.pict.offset = new PointInt(drawing.bottomRight);
            drawing.pict.anchor = new PointInt(drawing.extent);
        }

        // Runs for both branches, after the extent is set.
        sizePicture(drawing.pict);
    }

    /**
     * Call this to fill in the actual pixel height/width of the image. To do this it must read into the image,
     * but we then throw away the actual image.
     *
     * @param pictOn the pict to set the values on.
     * @throws TemplateParseException cannot read in image
     */
    void sizePicture(
            final ElementPict pictOn)
            throws TinyException, TemplateParseException {
        if (!pictOn.isLegit())
            return;
        try {
            DocHeader.PictData pd = document.getHeader().getPicture(pictOn.getCacheIndex());
            final int PT_SIZE = 1440;
            if (pd.getType() == 9 || pd.getType() == 7) {
                DebugException2.breakIfDebug();
                // Scales a size held in 1/1440 units to pixels at dpi, rounding half up by adding
                // 720. For example, 1000 at 96 dpi gives (96000 + 720) / 1440 = 67. It returns
                // early, so crop and scale are left untouched for these types.
                pictOn.setPixelWidth(((pictOn.getPixelWidth() * dpi) + (PT_SIZE >> 1)) / PT_SIZE);
                pictOn.setPixelHeight(((pictOn.getPixelHeight() * dpi) + (PT_SIZE >> 1)) / PT_SIZE);
                return;
            }

            ImageInfo ii = ImageHandler.readBitmapHeader(document.getHeader().getPicture(pictOn.getCacheIndex()).getData(), pd.getType(), dpi, dpi);

            // The pixel size read from the image header replaces any earlier value. This must come
            // before cropPicture, which works from the pixel size.
            pictOn.setPixelWidth(ii.getSizeX());
            pictOn.setPixelHeight(ii.getSizeY());
            pictOn.setCrop(cropPicture(pictOn, pictOn.getCrop()));

            if (pictOn.getStretch() != null) {
                if (pictOn.getStretch().getFillRect() != null && pictOn.getStretch().getFillRect().hasAny()) {
                    DebugException2.breakIfDebug();
                    pictOn.setStretch(new ElementPict.ElementStretch(cropPicture(pictOn, pictOn.getStretch().getFillRect())));
                }
            }

            // Scale is computed only when the tag neither overrides image-size (other than with
            // "bitmap") nor sets image-crop.
            if ((pictOn.getTag() == null || !pictOn.getTag().containsAttribute("image-size") || pictOn.getTag().getAttribute("image-size").equals("bitmap")) &&
                    (pictOn.getTag() == null || !pictOn.getTag().containsAttribute("image-crop"))) {
                int width = pictOn.getPixelWidth() + pictOn.getCrop().getLeft() + pictOn.getCrop().getRight();
                // Scale is the uncropped width in 1/1440 units, times the image dpi, over the
                // image's pixel width. A dpi of -1 falls back to the parser dpi.
                float scale = ((float) width / (float) PT_SIZE) * ((float) (ii.getDpiX() == -1 ? dpi : ii.getDpiX())) / ii.getSizeX();
                pictOn.setScaleX(scale);
                int height = pictOn.getPixelHeight() + pictOn.getCrop().getTop() + pictOn.getCrop().getBottom();
                scale = ((float) height / (float) PT_SIZE) * ((float) (ii.getDpiY() == -1 ? dpi : ii.getDpiY())) / ii.getSizeY();
                pictOn.setScaleY(scale);
            }

        } catch (IOException e1) {
            throw new TemplateParseException(e1, 2, null, 0);
        }
    }

    /**
     * Converts crop to actual pixels.
     *
     * @param pictOn      Pict being cropped.
     * @param edgePercent Crop % on each side.
     * @return Edge crop in actual pixels.
     */
    private EdgeInsets cropPicture(
            final ElementPict pictOn,
            final EdgeInsets edgePercent) {
        // With no side set, the same insets object is returned unchanged.
        if (!edgePercent.hasAny())
            return edgePercent;

        Integer left = edgePercent.left;
        Integer top = edgePercent.top;
        Integer right = edgePercent.right;
        Integer bottom = edgePercent.bottom;

        // actual pixel width before crop applied.
        float cx = (int) ((float) pictOn.getPixelWidth() / (1.0f - (((float) (left == null ? 0 : left)) / 100000.0f) - (((float) (right == null ? 0 : right)) / 100000.0f)));
        float cy = (int) ((float) pictOn.getPixelHeight() / (1.0f - (((float) (top == null ? 0 : top)) / 100000.0f) - (((float) (bottom == null ? 0 : bottom)) / 100000.0f)));
        // Sides that were null stay null in the returned insets; only the sides that were set are
        // converted.
        if (left != null)
            left = (int) UnitConverter.roundHalfAway(left * cx / 100000.0f);
        if (right != null)
            right = (int) UnitConverter.roundHalfAway(right * cx / 100000.0f);
        if (top != null)
            top = (int) UnitConverter.roundHalfAway(top * cy / 100000.0f);
        if (bottom != null)
            bottom = (int) UnitConverter.roundHalfAway(bottom * cy / 100000.0f);

        return new EdgeInsets(left, top, right, bottom);
    }

    private class PushChildHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(oleObjectHandlers);
        }
    }

    private class IgnoreHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            DebugException2.breakIfDebug();
        }

    }

    private class TextContentHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs)
                throws TemplateParseException {
            try {
                parser.xmlReader.startFragment();
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }

        @Override
        void endElement(
                final XlsxParser parser,
                final String qName)
                throws TinyException, TemplateParseException {
            try {
                // The captured XML is stored as a string, not parsed.
                parser.worksheet.getDataSource().setValue(parser.xmlReader.endFragment());
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }
    }

    private class EmbeddedObjectHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs)
                throws TemplateParseException {
            startEmbeddedObject(parser);
            parser.currentObject.setProgId(attrs.get("progId"));
            parser.currentObject.setShapeId(attrs.get("shapeId"));
            parser.currentObject.setRIdObject(attrs.get("r:id"));

            parser.setProcs(objectPrHandlers);
        }

        @Override
        void endElement(
                final XlsxParser parser,
                final String qName)
                throws TinyException, TemplateParseException {
            finishEmbeddedObject(parser);
        }
    }

    private class EmbeddedPackageHandler extends ElementHandler {
        @Override
        public void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs)
                throws TemplateParseException {
            startEmbeddedObject(parser);
            parser.setProcs(hyperlinkProcs);
        }

        @Override
        void endElement(
                final XlsxParser parser,
                final String qName)
                throws TinyException, TemplateParseException {
            finishEmbeddedObject(parser);
        }
    }

    private void startEmbeddedObject(final XlsxParser parser) throws TemplateParseException {
        try {
            // Starts capturing the raw XML of the element. finishEmbeddedObject either ends the
            // capture into the object or cancels it.
            parser.xmlReader.startFragment();

            parser.currentDrawing = new DrawingInfo();
            // One new object serves as the current drawing's pict, the current object, the current
            // pict and the current block, so later handlers that set any of these all write to it.
            parser.currentObject = parser.currentDrawing.pict = parser.currentPict = new ElementObject(parser.compressionLevel);
            parser.currentBlock = parser.currentObject;
            parser.currentBlock.setZOrder(1L);
            parser.currentBlock.textWrap = new TextWrap((byte) 110);
        } catch (IOException ioe) {
            throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
        }
    }

    private void finishEmbeddedObject(final XlsxParser parser) throws TemplateParseException {
        try {
            // Positioning runs before the validity check, so rows and columns are padded even for
            // an object that is then dropped.
            parser.positionDrawing(parser.currentDrawing);
            parser.currentObject.setLegit(true);
            String xml;
            try {
                // An object without an object id, a rel id, or any width is dropped: its captured
                // XML is discarded and nothing is added to the cell.
                if (parser.currentObject.getObjectId() == null || parser.currentObject.getRelId() == null || parser.currentObject.getPixelWidth() == 0) {
                    // invalid
                    parser.xmlReader.cancelFragment();
                    return;
                }

                xml = parser.xmlReader.endFragment();
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }

            // pullout OLE object
            Relationship relation = parser.zipFile.getRelationship(parser.currentObject.getObjectId());
            String filename = FileUtils2.combinePath("xl/embeddings/", relation.getTarget());
            byte[] fileContents = parser.zipFile.getPartData(filename);
            int num = parser.document.getHeader().addEmbedding(filename, fileContents, relation);
            parser.currentObject.setEmbedIndex(num);

            // pullout OLE image
            Relationship relationship = parser.zipFile.getRelationship(parser.currentObject.getRelId());
            filename = FileUtils2.combinePath("xl/media/", relationship.getTarget());
            parser.currentObject.setName(new File(filename).getName());
            // loadImage returns the picture cache index that sizePicture later looks up.
            int pictNum = parser.loadImage(parser.currentObject.getRelId(), false, false);
            parser.currentObject.setCacheIndex(pictNum);

            parser.currentObject.setXmlObject(xml);
            // add image to the doc XML
            ListBody body = parser.getDrawingBody(parser.currentDrawing);
            body.append(parser.currentObject);
        } finally {
            parser.currentDrawing = null;
            parser.currentObject = null;
            parser.currentPict = null;
            parser.currentBlock = null;
        }
    }

    private class PushShapeHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(chartHandlers2);
        }

    }

    private class ObjectAttrHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.currentObject.setProgId(attrs.get("progId"));
            parser.currentObject.setShapeId(attrs.get("shapeId"));
            parser.currentObject.setRIdObject(attrs.get("r:id"));
            parser.setProcs(objectPrHandlers);
        }
    }

    private class ObjectRelHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.currentObject.setRelId(attrs.get("r:id"));
            parser.setProcs(anchorHandlers);
        }
    }

    private class PushContainerHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(mergeAnchorHandlers);
        }
    }

    private class TableHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            // Props are pushed before being changed, so popProps in endElement restores the outer
            // level. The finished table is then appended to the outer level's body.
            parser.pushCopy(parser.currentProps());

            parser.currentProps().table = new ElementTable();
            parser.currentProps().tableProps = parser.currentProps().table.getProps();
            parser.currentProps().cellList = new ArrayList<>();
            // Nest level is the depth before this table plus one. The depth is raised after and
            // lowered again in endElement.
            parser.currentProps().table.setNestLevel(parser.alternateDepth+1);
            parser.currentTable = parser.currentProps().table;
            parser.setProcs(fontProcs);
            parser.alternateDepth += 1;
            // Taken from the workbook when each table starts.
            parser.defaultRowHeight = parser.getWorkbook().getDefaultRowHeight();
        }

        @Override
        void endElement(
                final XlsxParser parser,
                final String qName)
                throws TinyException, TemplateParseException {
            ElementTable table = parser.currentProps().table;
            // Columns are padded to the widest row so every row can be indexed over the full
            // width.
            parser.padColumns(maxCellCount(table));

            // on the WR_DATA sheet, when auto-tagging, collect the text of the first column
            if (parser.worksheet.getName().equals("WR_DATA") && (parser.parseFlags & 1) != 0) {
                // get data for auto-tagging

                StringBuilder buf = new StringBuilder();
                for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
                    for (DocIterator it = new DocIterator(table.getRow(rowOn).getCell(0).getBody()); it.hasNext(); ) {
                        Element elem = it.advance();
                        if (elem instanceof ElementText)
                            buf.append(((ElementText) elem).getText());
                    }
                }

                if (buf.length() > 0)
                    parser.document.getHeader().setAutoTagData(buf.toString());
            }

            // Rows are renumbered while the table is still current, before the props are popped.
            table.renumberRows();
            parser.popProps();
            parser.currentProps().listBody.append(table);
            parser.alternateDepth -= 1;
        }
    }

    private class RowHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            // "r" is 1-based and rowNum 0-based, so valid rows are 0 to MAX_SHEET_ROWS - 1. A
            // missing or non-numeric "r" also ends in NumberFormatException from parseInt.
            int rowNum = Integer.parseInt(attrs.get("r")) - 1;
            if (rowNum >= MAX_SHEET_ROWS)
                throw new NumberFormatException("Row number out of range: " + attrs.get("r"));
            // Padding happens before the new row is added, so the new row follows any padded rows.
            parser.padRows(rowNum);
            parser.currentProps().row = new ElementRow(parser.currentProps().table.getEstimatedColumnCount());
            parser.currentProps().table.addRow(parser.currentProps().row);
            String ht = attrs.get("ht");
            int  height;
            if (ht != null && ht.length() > 0)
                height = (int)(Float.parseFloat(ht) * 20f);
            else
                height = parser.worksheet.getZoomLevel().getValue();

            // Custom heights are stored negative to mark them. Readers take the absolute value.
            if (isCustomHeight(attrs))
                parser.currentProps().row.getRowProps().setHeight(-height);
            else
                parser.currentProps().row.getRowProps().setHeight(height);

            // use custom format, if present
            String custFmt = attrs.get("customFormat");
            // A row style id is kept only when customFormat is "1" or "on" and "s" is non-empty.
            if (custFmt != null && (custFmt.equals("1") || custFmt.equals("on"))) {
                String style = attrs.get("s");
                if (style != null && style.length() > 0) {
                    int id = Integer.parseInt(style);
                    parser.currentProps().row.getRowProps().setStyleId(id);
                }
            }

            String hidden = attrs.get("hidden");
            if (hidden != null && hidden.length() > 0)
                parser.currentProps().row.setHidden(BaseFormat.parseBoolean(hidden));

            parser.setProcs(cellHandlers);
        }

        private boolean isCustomHeight(final BaseFormat.NamespaceAttributes attrs) {
            // Only the exact value "1" counts; "true" does not.
            if (!attrs.contains("customHeight"))
                return false;
            else if (!attrs.get("customHeight").equals("1"))
                return false;
            return true;
        }

        @Override
        void endElement(
                final XlsxParser parser,
                final String qName) {
            // Clears the row so no row stays current after the row element closes.
            parser.currentProps().row = null;
        }
    }
}
