package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.Border;
import net.evsavo.document.Document;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.drawing.VerticalRelativeFrom;
import net.evsavo.document.element.excel.CellAlignment;
import net.evsavo.document.element.excel.CellNumberFormat;
import net.evsavo.document.element.excel.CellProtection;
import net.evsavo.document.element.excel.CellStyle;
import net.evsavo.document.element.excel.ColumnInfo;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.OpenXmlPackage;
import net.evsavo.format.ReportHandler;
import net.evsavo.format.Relationship;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.SpreadsheetRefs;
import net.evsavo.util.SpreadsheetRefs.CellRef;

/**
 * Parses an xlsx package by dispatching each XML element to an ElementHandler looked up by name in
 * one of the handler tables below. A handler that calls setProcs in startElement chooses which
 * table is passed on for the elements nested inside it, so the order and nesting of those calls
 * decide which handler sees each child element.
 */
public class XlsxParser extends ReportHandler {

    private Map<String, ElementHandler> workbookHandlers;
    private Map<String, ElementHandler> sheetHandlers;
    private Map<String, ElementHandler> sheetDataHandlers;
    private Map<String, ElementHandler> rowHandlers;
    private Map<String, ElementHandler> cellHandlers;
    private Map<String, ElementHandler> cellTextHandlers;
    private Map<String, ElementHandler> sharedStringHandlers;
    private Map<String, ElementHandler> drawingHandlers;
    private Map<String, ElementHandler> cellStyleHandlers;
    private Map<String, ElementHandler> borderHandlers;
    private Map<String, ElementHandler> fillHandlers;
    private Map<String, ElementHandler> borderHandlers2;
    private Map<String, ElementHandler> commentHandlers;
    private Map<String, ElementHandler> relsHandlers;
    private Map<String, ElementHandler> tableStyleHandlers;
    private Map<String, ElementHandler> stylesHandlers;
    private Map<String, ElementHandler> fontHandlers;
    private Map<String, ElementHandler> chartHandlers;
    private Map<String, ElementHandler> fontNameHandlers;
    private Map<String, ElementHandler> dxfHandlers;
    private TableStyles tableStyles;
    public ArrayList<TableStyle> tableStyles2;
    public TableStyle currentStyle;
    private Document document;
    private ParaStyle currentParaStyle;
    private ArrayList<SheetEntry> sheetEntries;
    private boolean inCellStyleXf;
    public Relationship relationship;
    private boolean inRichText;
    private Border currentBorder;
    private Border defaultBorder;
    private Boolean date1904;
    private ListWrapper currentList;
    protected int sheetNumber;
    private OpenXmlPackage zipFile;

    /**
     * Every event is a no-op by default, so a subclass overrides only the events it needs and all
     * others are ignored.
     */
    private class ElementHandler {
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) throws TemplateParseException, TinyException {
        }

        void characters(XlsxParser parser, String qName, String ch) {
        }

        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
        }
    }

    private class NamedProcs {
        public String name;
        public Map<String, ElementHandler> procs;

        public NamedProcs(String name) {
            this.name = name;
            // procs starts null and is not given a table by this constructor.
            this.procs = null;
        }
    }

    public class DrawingInfo {
        public String name;
        public ElementPict pict = new ElementPict();
        public PointInt topLeft;
        public PointInt bottomRight;
        public PointInt extent;
        ElementDrawing drawing;

        /**
         * Positions start at the origin with no crop, and no drawing is attached until one is
         * assigned.
         */
        public DrawingInfo() {
            this.pict.horzRelativeFrom = new HorizontalRelativeFrom((byte) 2);
            this.pict.vertRelativeFrom = new VerticalRelativeFrom((byte) 2);
            this.pict.setCropInsets(0, 0, 0, 0);
            this.topLeft = new PointInt(0, 0);
            this.bottomRight = new PointInt(0, 0);
            this.extent = new PointInt(0, 0);
            this.drawing = null;
        }
    }

    private class TitleHandler extends ElementHandler {
        private TitleHandler() {
        }

        @Override
        public void characters(XlsxParser parser, String qName, String ch) {
            // Appends because the character data of one element can be delivered in several calls.
            parser.document.getHeader().setTitle(parser.document.getHeader().getTitle() + ch);
        }
    }

    private class AuthorHandler extends ElementHandler {
        private AuthorHandler() {
        }

        @Override
        public void characters(XlsxParser parser, String qName, String ch) {
            parser.document.getHeader().setAuthor(parser.document.getHeader().getAuthor() + ch);
        }
    }

    private class SubjectHandler extends ElementHandler {
        private SubjectHandler() {
        }

        @Override
        public void characters(XlsxParser parser, String qName, String ch) {
            parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + ch);
        }
    }

    private class TableStylesHandler extends ElementHandler {
        private TableStylesHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(tableStyleHandlers);
        }
    }

    private class TableRangeHandler2 extends ElementHandler {
        private TableRangeHandler2() {
        }

        @Override
        public void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            // The paragraph style is created once and kept for all later ranges.
            if (parser.paraStyle == null)
                parser.paraStyle = ParaStyle.create(parser.getDocHeader(), 1);

            // ref must be a range such as "B2:D10", giving start B2 and end D10. Without a ':'
            // indexOf returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
            String location = attrs.getValue("ref");
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));
            PointInt ptStart = CellRef.parsePoint(startp);
            PointInt ptEnd = CellRef.parsePoint(endp);

            // The first range creates the props; each later range is added to them through
            // addRange.
            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(ptStart, ptEnd);
            else
                parser.tableStyleProps = parser.tableStyleProps.addRange(ptStart, ptEnd);
        }
    }

    private class NumFmtHandler extends ElementHandler {
        private NumFmtHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            // Inside an open dxf style the format belongs to that style only; otherwise it is
            // registered workbook-wide under its id. A non-integer numFmtId throws
            // NumberFormatException.
            if (parser.currentStyle != null) {
                int id = Integer.parseInt(attrs.getValue("numFmtId"));
                String format = attrs.getValue("formatCode");
                CellNumberFormat numberFormat = new CellNumberFormat(id, format);
                parser.currentStyle.setNumberFormat(numberFormat);
            } else
                parser.getWorkbook().addNumberFormat(Integer.parseInt(attrs.getValue("numFmtId")), attrs.getValue("formatCode"));
        }
    }

    private class FontNameHandler3 extends ElementHandler {
        private FontNameHandler3() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            parser.defaultFont.setFontName(attrs.getValue("val"));
        }
    }

    private class ColumnIdHandler extends ElementHandler {
        private ColumnIdHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            String col = attrs.getValue("id");
            // ids are 1-based and stored 0-based, so id "3" is kept as 2.
            parser.columnIds.add(Integer.parseInt(col) - 1);
        }
    }

    private class CellFontHandler extends ElementHandler {
        private CellFontHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) throws TemplateParseException, TinyException {
            super.startElement(parser, qName, attrs);
            parser.setProcs(listProcs);
        }
    }

    private class AlignmentHandler extends ElementHandler {
        private AlignmentHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            // Each value stays null when its attribute is absent, so an unspecified setting can be
            // told apart from an explicit false or 0.
            HorzAlignProperty horizontal = null;
            VertAlignProperty vertical = null;
            Integer indent = null;
            Integer relativeIndent = null;
            Integer textRotation = null;
            Integer readingOrder = null;
            Boolean shrinkToFit = null;
            Boolean wrapText = null;
            Boolean justifyLastLine = null;

            String str = attrs.getValue("horizontal");
            if (str != null)
                horizontal = new HorzAlignProperty(HorzAlignProperty.parseSpreadsheetAlign(str));

            str = attrs.getValue("vertical");
            if (str != null)
                vertical = new VertAlignProperty(VertAlignProperty.parseSpreadsheetAlign(str));

            str = attrs.getValue("indent");
            if (str != null)
                indent = Integer.valueOf(str);

            str = attrs.getValue("relativeIndent");
            if (str != null)
                relativeIndent = Integer.valueOf(str);

            str = attrs.getValue("textRotation");
            if (str != null)
                textRotation = Integer.valueOf(str);

            str = attrs.getValue("readingOrder");
            if (str != null)
                readingOrder = Integer.valueOf(str);

            str = attrs.getValue("shrinkToFit");
            if (str != null)
                shrinkToFit = BaseFormat.parseBoolean(str);

            str = attrs.getValue("wrapText");
            if (str != null)
                wrapText = BaseFormat.parseBoolean(str);

            str = attrs.getValue("justifyLastLine");
            if (str != null)
                justifyLastLine = BaseFormat.parseBoolean(str);

            CellAlignment prop = new CellAlignment(horizontal, vertical,
                    indent, relativeIndent, textRotation, readingOrder, shrinkToFit, wrapText, justifyLastLine);

            // The alignment is stored in exactly one place. The cell style xf flag wins, then an
            // open dxf style, and otherwise the current cell xf.
            if (parser.inCellStyleXf)
                parser.getWorkbook().getCellStyleXf().alignment = prop;
            else if (parser.currentStyle != null)
                parser.currentStyle.excelProps = prop;
            else
                parser.getWorkbook().getCellXf().alignment = prop;

        }
    }

    private class ProtectionHandler2 extends ElementHandler {
        private ProtectionHandler2() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            CellProtection protProp;

            // Protection is changed in place on the existing object, so only the attributes
            // present overwrite earlier values. An open dxf style is never the target here, unlike
            // alignment.
            if (parser.inCellStyleXf)
                protProp = parser.getWorkbook().getCellStyleXf().getProtection();
            else
                protProp = parser.getWorkbook().getCellXf().getProtection();

            String str = attrs.getValue("hidden");
            if (str != null)
                protProp.hidden = BaseFormat.parseBoolean(str);

            str = attrs.getValue("locked");
            if (str != null)
                protProp.locked = BaseFormat.parseBoolean(str);
        }
    }

    private class CellStyleXfHandler extends ElementHandler {
        private CellStyleXfHandler() {
        }

        @Override
        public void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            // Every style read here is appended in document order on endElement, so its position
            // in tableStyles2 is the index that DxfHandler later resolves a dxfId against. This
            // list must be filled before any table style refers to it; a dxfId past its end makes
            // get throw IndexOutOfBoundsException.
            if (parser.tableStyles2 == null)
                parser.tableStyles2 = new ArrayList<TableStyle>();

            parser.currentStyle = new TableStyle(parser.document, "Normal");

            parser.setProcs(borderHandlers2);
        }

        @Override
        void endElement(XlsxParser parser, String qName) {
            parser.tableStyles2.add(parser.currentStyle);
            // The same style goes to the workbook's dxf list as well, keeping both lists the same
            // length and order.
            parser.getWorkbook().addDxf(parser.currentStyle);
        }
    }

    private class NumFmtsHandler extends ElementHandler {
        private NumFmtsHandler() {
        }

        @Override
        public void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(dxfHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) {
        }
    }

    private class BorderHandler extends ElementHandler {
        private BorderHandler() {
        }

        @Override
        public void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(fontNameHandlers);
        }
    }

    private class NamedStyleHandler extends ElementHandler {
        private NamedStyleHandler() {
        }

        @Override
        public void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            String name = attrs.getValue("name");

            parser.currentParaStyle = ParaStyle.create(parser.document, "Normal", 3);
            parser.currentParaStyle.setDisplayName(name);

            // A fresh TableStyles per named style, so the dxf mappings DxfHandler adds while this
            // element is open attach only to this style.
            parser.tableStyles = new TableStyles();
        }

        /**
         * The cast requires ParaStyle.create(..., 3) to return a TableStyle; any other ParaStyle
         * throws ClassCastException here.
         */
        @Override
        void endElement(XlsxParser parser, String qName) {
            ((TableStyle) parser.currentParaStyle).setTableStyles(parser.tableStyles);
            parser.tableStyles.setParaStyle(parser.currentParaStyle);
            parser.currentParaStyle.setHeader(parser.document.getHeader().getStyleHeader());
            parser.document.getHeader().addStyle(parser.currentParaStyle);
        }
    }

    private class DxfHandler extends ElementHandler {
        private DxfHandler() {
        }

        @Override
        public void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            // Entries without dxfId are skipped; the type attribute names the table part that the
            // referenced dxf style applies to.
            String v = attrs.getValue("dxfId");
            if (v != null) {
                int val = Integer.parseInt(attrs.getValue("dxfId"));
                parser.tableStyles.setElementStyle(attrs.getValue("type"), parser.tableStyles2.get(val));
            }
        }

        @Override
        void endElement(XlsxParser parser, String qName) {
        }
    }

    private class DxfsHandler extends ElementHandler {
        private DxfsHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(cellStyleHandlers);
        }
    }

    private class CellStyleHandler extends ElementHandler {
        private CellStyleHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            String name = attrs.getValue("name");
            int id = Integer.parseInt(attrs.getValue("xfId"));
            String builtNum = attrs.getValue("builtinId");
            // builtinId is optional and becomes -1 when absent; xfId is required and must be an
            // integer.
            int builtInId = builtNum == null ? -1 : Integer.parseInt(builtNum);

            parser.getWorkbook().addCellStyle(new CellStyle(name, id, builtInId));
        }
    }

    private class BordersHandler extends ElementHandler {
        private BordersHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(borderHandlers);
        }
    }

    private class FillsHandler extends ElementHandler {
        private FillsHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(fillHandlers);
        }
    }

    private class RgbColorHandler extends ElementHandler {
        private RgbColorHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            String rgb = attrs.getValue("rgb");
            // A color given without an rgb attribute adds no entry to the indexed colors.
            if (rgb == null)
                return;
            // drop the alpha byte of an ARGB value
            if (rgb.length() > 6)
                rgb = rgb.substring(rgb.length() - 6);
            // Example: "FF336699" is cut to "336699", giving red 0x33, green 0x66, blue 0x99.
            int val = Integer.parseInt(rgb, 16);
            parser.getWorkbook().addIndexedColor(new RgbColor((val >> 16) & 0xff, (val >> 8) & 0xff, val & 0xff));
        }
    }

    private class ParagraphHandler2 extends ElementHandler {
        private ParagraphHandler2() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(commentHandlers);

            parser.currentProps().paragraph = new ElementPara();
            parser.currentProps().runChar = new ElementChar();
            // The run font is applied before the copy below, so fieldChar starts with the same
            // font as runChar.
            parser.applyFormatFont(parser.currentProps().runChar, 0);
            parser.currentProps().fieldChar = new ElementChar(parser.currentProps().runChar);
            // spanChar is the same object as fieldChar, not a copy; a change made through either
            // is seen by both.
            parser.currentProps().spanChar = parser.currentProps().fieldChar;
            parser.currentProps().listBody = new ListBody();
            // Each paragraph's list body is also kept in listBodies.
            parser.listBodies.add(parser.currentProps().listBody);
            parser.currentProps().inText = true;
        }
    }

    private class ColorsHandler extends ElementHandler {
        private ColorsHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(pageSetupPrHandlers);
        }
    }

    private class FitToPageHandler extends ElementHandler {
        private FitToPageHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            String val = attrs.getValue("fitToPage");
            // Only "1" or "true" turn the setting on; an absent attribute or any other value sets
            // it to false rather than leaving it unchanged.
            parser.worksheet.getFitToPage().setValue(val != null && (val.equals("1") || val.equals("true")));
        }
    }

    private class SheetViewsHandler extends ElementHandler {
        private SheetViewsHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(sheetViewsHandlers);
            // The count restarts for each sheetViews element, so the index chosen below is
            // relative to this element.
            parser.sheetViewCount = 0;
        }
    }

    private class SheetViewHandler extends ElementHandler {
        private SheetViewHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            // only the sheet view at the wanted index is read
            parser.sheetViewCount++;
            // Only the view at the 0-based sheetViewIndex is applied. With index 0 the first view
            // is used, and any other view returns before setProcs is called.
            if (parser.sheetViewCount - 1 != parser.sheetViewIndex) {
                return;
            }

            // Get all attributes
            Boolean showFormulas = readBoolAttr(attrs, "showFormulas");
            Boolean showGridLines = readBoolAttr(attrs, "showGridLines");
            Boolean showOutlineSymbols = readBoolAttr(attrs, "showOutlineSymbols");
            Boolean showRowColHeaders = readBoolAttr(attrs, "showRowColHeaders");
            Boolean showRuler = readBoolAttr(attrs, "showRuler");
            Boolean showWhiteSpace = readBoolAttr(attrs, "showWhiteSpace");
            Boolean showZeros = readBoolAttr(attrs, "showZeros");
            String str = attrs.getValue("topLeftCell");
            CellRef topLeftCell;
            if (str != null)
                topLeftCell = new CellRef(str);
            else
                topLeftCell = null;
            str = attrs.getValue("zoomScale");
            Integer zoomScale;
            if (str != null)
                zoomScale = Integer.parseInt(str);
            else
                zoomScale = null;

            // A SheetView is built only if at least one attribute is present. A bare sheetView
            // element leaves the worksheet's view as it was, possibly null, and PaneHandler then
            // creates one.
            if (showFormulas != null || showGridLines != null || showOutlineSymbols != null || showRowColHeaders != null || showRuler != null ||
                    showWhiteSpace != null || showZeros != null || topLeftCell != null || zoomScale != null)
                parser.worksheet.setSheetView(new ElementWorksheet.SheetView(showFormulas, showGridLines, showOutlineSymbols, showRowColHeaders,
                        showRuler, showWhiteSpace, showZeros, topLeftCell, zoomScale, null));

            parser.setProcs(sheetViewHandlers);

        }

        private Boolean readBoolAttr(BaseFormat.NamespaceAttributes attrs, String name) {
            String attrValue = attrs.getValue(name);
            // Returns null rather than false when the attribute is absent, so an unset flag stays
            // distinct from an explicit false.
            return (attrValue == null ? null : Boolean.valueOf(XlsxParser.this.isTrue(attrValue)));
        }
    }

    private class PaneHandler extends ElementHandler {
        private PaneHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            // Get all attributes
            String activePane = attrs.getValue("activePane");
            String state = attrs.getValue("state");
            String str = attrs.getValue("topLeftCell");
            CellRef topLeftCell;
            if (str != null)
                topLeftCell = new CellRef(str);
            else
                topLeftCell = null;
            str = attrs.getValue("xSplit");
            Float xSplit;
            // An empty split value is treated the same as an absent one.
            if (str == null || str.length() == 0)
                xSplit = null;
            else
                xSplit = Float.parseFloat(str);
            str = attrs.getValue("ySplit");
            Float ySplit;
            if (str == null || str.length() == 0)
                ySplit = null;
            else
                ySplit = Float.parseFloat(str);

            ElementWorksheet.SheetView.Pane pane = new ElementWorksheet.SheetView.Pane(activePane, state, topLeftCell, xSplit, ySplit);
            // The view is rebuilt rather than changed, copying every earlier field and adding the
            // pane. Attributes read from the sheetView element therefore survive only if that
            // element was handled before its pane.
            ElementWorksheet.SheetView sheetView = parser.worksheet.getSheetView();
            if (sheetView == null)
                parser.worksheet.setSheetView(new ElementWorksheet.SheetView(null, null, null, null,
                        null, null, null, null, null, pane));
            else
                parser.worksheet.setSheetView(new ElementWorksheet.SheetView(sheetView.showFormulas, sheetView.showGridLines,
                        sheetView.showOutlineSymbols, sheetView.showRowColHeaders, sheetView.showRuler, sheetView.showWhiteSpace,
                        sheetView.showZeros, sheetView.topLeftCell, sheetView.zoomScale, pane));
        }
    }

    private class SheetFormatHandler extends ElementHandler {
        private SheetFormatHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            if (attrs.hasAttribute("defaultColWidth"))
                parser.worksheet.setDefaultColWidth(Double.parseDouble(attrs.getValue("defaultColWidth")));
            if (attrs.hasAttribute("baseColWidth"))
                parser.worksheet.setBaseColWidth(Integer.parseInt(attrs.getValue("baseColWidth")));
            // points to twips
            if (attrs.hasAttribute("defaultRowHeight"))
                parser.worksheet.getDefaultRowHeight().setValue((int) (Float.parseFloat(attrs.getValue("defaultRowHeight")) * 20));
        }
    }

    private class ColsHandler extends ElementHandler {
        private ColsHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(colHandlers);
        }
    }

    private class ColumnHandler2 extends ElementHandler {
        private ColumnHandler2() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            ColumnInfo column = new ColumnInfo.ColumnBuilder()
                    .setMinColumn(attrs.getValue("min"))
                    .setMaxColumn(attrs.getValue("max"))
                    .setWidth(attrs.getValue("width"))
                    .setStyle(attrs.getValue("style"))
                    .setHidden(attrs.getValue("hidden"))
                    .setBestFit(attrs.getValue("bestFit"))
                    .setCustomWidth(attrs.getValue("customWidth"))
                    .setPhonetic(attrs.getValue("phonetic"))
                    .setOutlineLevel(attrs.getValue("outlineLevel"))
                    .setCollapsed(attrs.getValue("collapsed"))
                    .build();

            parser.worksheet.getColumns2().add(column);
        }
    }

    private class DimensionHandler extends ElementHandler {
        private DimensionHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            String dimen = attrs.getValue("ref");
            // "A1:D20" sets the two corners from the two cells. If parseCells returns null neither
            // corner changes.
            if (dimen.indexOf(':') != -1) {
                CellRef[] ref = SpreadsheetRefs.parseCells(dimen);
                if (ref != null) {
                    parser.worksheet.setUpperLeft(ref[0].toPoint());
                    parser.worksheet.setLowerRight(ref[1].toPoint());
                }
                return;
            }

            // A single cell such as "C3" makes the upper-left and lower-right corners the same
            // point.
            PointInt ref = (new CellRef(dimen)).toPoint();
            parser.worksheet.setUpperLeft(ref);
            parser.worksheet.setLowerRight(ref);
        }
    }

    private class HeaderFooterHandler extends ElementHandler {
        private HeaderFooterHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
            String val = attrs.getValue("differentOddEven");
            // These flags are set on the start tag, before the header and footer text children
            // end, so the differentOddEven choice made in their endElement already sees the flag.
            // An absent or false attribute leaves a flag that was set earlier.
            if (val != null && (val.equals("1") || val.equals("true")))
                parser.getDocHeader().setDifferentOddEven(true);
            val = attrs.getValue("differentFirst");
            if (val != null && (val.equals("1") || val.equals("true")))
                parser.worksheet.getDifferentFirst().setValue(true);

            parser.setProcs(headerFooterHandlers);
        }
    }

    private class HeaderTextHandler extends ElementHandler {
        private HeaderTextHandler() {
        }

        @Override
        void characters(XlsxParser parser, String qName, String ch) {
            // Text can arrive in several chunks, so it is accumulated until endElement.
            parser.currentText += ch;
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            parser.worksheet.setPageHeader(parser.getDocHeader().isDifferentOddEven() ? 2 : 0, parser.parseHeaderFooter(parser.currentText));
            // Cleared after use so the next header or footer element starts from empty text
            // instead of appending to this one.
            parser.currentText = "";
        }
    }

    private class CenterTextHandler extends ElementHandler {
        private CenterTextHandler() {
        }

        @Override
        void characters(XlsxParser parser, String qName, String ch) {
            parser.currentText += ch;
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            DebugException2.breakIfDebug();
            parser.worksheet.setPageHeader(3, parser.parseHeaderFooter(parser.currentText));
            parser.currentText = "";
        }
    }

    private class LeftTextHandler extends ElementHandler {
        private LeftTextHandler() {
        }

        @Override
        void characters(XlsxParser parser, String qName, String ch) {
            parser.currentText += ch;
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            DebugException2.breakIfDebug();
            parser.worksheet.setPageHeader(1, parser.parseHeaderFooter(parser.currentText));
            parser.currentText = "";
        }
    }

    private class CellValueHandler extends ElementHandler {
        private CellValueHandler() {
        }

        @Override
        void characters(XlsxParser parser, String qName, String ch) {
            parser.currentText += ch;
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            parser.worksheet.setPageHeader(parser.getDocHeader().isDifferentOddEven() ? 6 : 4, parser.parseHeaderFooter(parser.currentText));
            parser.currentText = "";
        }
    }

    private class ImageTextHandler extends ElementHandler {
        private ImageTextHandler() {
        }

        @Override
        void characters(XlsxParser parser, String qName, String ch) {
            parser.currentText += ch;
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            parser.worksheet.setPageHeader(7, parser.parseHeaderFooter(parser.currentText));
            parser.currentText = "";
        }
    }

    private class ImageRightTextHandler extends ElementHandler {
        private ImageRightTextHandler() {
        }

        @Override
        void characters(XlsxParser parser, String qName, String ch) {
            parser.currentText += ch;
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            parser.worksheet.setPageHeader(5, parser.parseHeaderFooter(parser.currentText));
            parser.currentText = "";
        }
    }

}
