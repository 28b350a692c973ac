package net.evsavo.format.xlsx;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.ListBody;
import net.evsavo.document.PageHeader;
import net.evsavo.document.PointInt;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableStyle;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.drawing.RelativeFrom;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementFieldNumPages;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.document.element.field.ElementFieldPrintDate;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.FormatContext;
import net.evsavo.format.OpenXmlPackage;
import net.evsavo.format.ReportHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.AssertException;
import net.evsavo.util.SpreadsheetRefs;

/**
 * Parses an xlsx package through tables of element handlers. A handler can switch the active table
 * with setProcs so that nested elements are handled by another set.
 */
public class XlsxParser extends ReportHandler {
    private Map<String, ElementHandler> workbookHandlers;
    private Map<String, ElementHandler> fontHandlers2;
    private Map<String, ElementHandler> sheetHandlers;
    private Map<String, ElementHandler> sheetDataHandlers;
    private Map<String, ElementHandler> cellHandlers;
    private Map<String, ElementHandler> stylesHandlers;
    private Map<String, ElementHandler> numberFormatHandlers;
    private Map<String, ElementHandler> fillHandlers;
    private Map<String, ElementHandler> hyperlinkHandlers;
    private Map<String, ElementHandler> colorProcs;
    private Map<String, ElementHandler> cellFormatHandlers;
    private Map<String, ElementHandler> pageSetupHandlers;
    private Map<String, ElementHandler> sharedStringHandlers;
    public ArrayList<TableStyle> tableStyles;
    /**
     * When non-null, gradient stops are written to this style instead of the workbook background.
     */
    public TableStyle currentStyle;
    private Document document;
    private ElementWorksheet worksheet;
    private ElementTable currentTable;
    public FormatContext formatContext;
    private int sheetIndex;
    protected int parseFlags;
    private OpenXmlPackage zipFile;

    /**
     * Base handler whose callbacks do nothing, so subclasses override only the events they need.
     */
    private class ElementHandler {
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) throws TemplateParseException, TinyException {
        }

        void characters(final XlsxParser parser, final String qName, final String str) {
        }

        void endElement(final XlsxParser parser, final String qName) throws TinyException, TemplateParseException {
        }
    }

    public class DrawingInfo {
        public String name;
        public ElementPict pict;
        public PointInt topLeft;
        public PointInt bottomRight;
        public PointInt extent;
        ElementDrawing drawing;

        /**
         * Starts with zero margins, a zero position and a zero extent; drawing stays null until it
         * is assigned.
         */
        public DrawingInfo() {
            pict = new ElementPict();
            pict.horzRelativeFrom = new HorizontalRelativeFrom((byte) 2);
            pict.vertRelativeFrom = new RelativeFrom((byte) 2);
            pict.setMargins(0, 0, 0, 0);
            topLeft = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            extent = new PointInt(0, 0);
            drawing = null;
        }

    }

    private class CellFormula {
        public PointInt cell;
        public String formula;

        private CellFormula(final PointInt refCell, final String form) {
            cell = refCell;
            formula = form;
        }
    }


    private class FontNameHandler extends ElementHandler {
        @Override
        public void characters(final XlsxParser parser, final String qName, final String str) {
            // Text can arrive in several chunks for one element, so each chunk is appended to the
            // stored value. The value must be empty when the element starts, or earlier text stays
            // in front.
            parser.document.getHeader().setFontName(parser.document.getHeader().getFontName() + str);
        }
    }

    private class CaptionAppendHandler extends ElementHandler {
        @Override
        public void characters(final XlsxParser parser, final String qName, final String str) {
            // Chunks are appended the same way as for the font name.
            parser.document.getHeader().setCaption(parser.document.getHeader().getCaption() + str);
        }
    }

    private class AuthorHandler extends ElementHandler {
        @Override
        public void characters(final XlsxParser parser, final String qName, final String str) {
            // Chunks are appended the same way as for the font name.
            parser.document.getHeader().setAuthor(parser.document.getHeader().getAuthor() + str);
        }
    }

    private class FontColorHandler2 extends ElementHandler {
        @Override
        public void characters(final XlsxParser parser, final String qName, final String str) {
            // Chunks are appended the same way as for the font name.
            parser.document.getHeader().setFontColor(parser.document.getHeader().getFontColor() + str);
        }
    }

    private class FontIndexHandler extends ElementHandler {
        @Override
        public void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            // the value is hex except when compressionLevel is 9 or 11
            parser.currentFont.setCharSet(Integer.parseInt(attrs.get("val"),
                (parser.compressionLevel == 9 || parser.compressionLevel == 11) ? 10 : 16));
        }
    }

    private class BoldHandler2 extends ElementHandler {
        @Override
        public void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.currentProps().fieldChar.setBold(ToggleProp.ON);
        }
    }

    private class AxisHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(graphicDataHandlers);
        }
    }

    private class CellStyleHandler2 extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(fontHandlers2);
        }
    }

    private class BooleanValueHandler extends ElementHandler {
        @Override
        public void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.underline = parseBool(attrs.get("val"));
        }
    }

    private class GradientStopHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            // Stops go to the current table style when one is set, otherwise to the workbook
            // background.
            Background background;
            if (parser.currentStyle != null)
                background = parser.currentStyle.getBackground();
            else
                background = parser.getWorkbook().getBackground();
            String attr = attrs.get("position");
            List<Background.GradientStop> stops = background.getGradientStops();
            // The new stop starts white. A position is required, since Double.parseDouble throws
            // on null.
            stops.add(new Background.GradientStop(Double.parseDouble(attr), ColorProperty.whiteColor));
            if (parser.currentStyle != null) {
                parser.currentStyle.getCellProps().setBackground(parser.currentStyle.getCellProps().getBackground().copyWith(null, null, null, null, null, null,
                                stops, null, null, null, null, null, null));
            } else
                parser.getWorkbook().setBackground(parser.getWorkbook().getBackground().copyWith(null, null, null, null, null, null,
                                stops, null, null, null, null, null, null));
            // The stop's nested elements are handled by colorStyleHandlers from here on.
            parser.setProcs(colorStyleHandlers);
        }
    }

    private class BorderHandler extends ElementHandler {
        @Override
        public void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(fontNameHandlers);
        }
    }

    /**
     * Sets inDrawing for the span of this element and clears it when the element ends. Meanwhile
     * its children are handled by rowHandlers.
     */
    private class FlagScopeHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) throws TemplateParseException, TinyException {
            super.startElement(parser, qName, attrs);

            parser.inDrawing = true;
            parser.setProcs(XlsxParser.this.rowHandlers);
        }

        @Override
        void endElement(final XlsxParser parser, final String qName) throws TinyException, TemplateParseException {
            super.endElement(parser, qName);

            parser.inDrawing = false;
        }

    }


    /**
     * Parse header/footer text.
     *
     * @param text header or footer text with its formatting codes.
     * @return corresponding PageHeader.
     */
    private PageHeader parseHeaderFooter(final String text) {
        PageHeader hdr = new PageHeader(worksheet);
        hdr.setFirst(true);

        ListBody listBody = hdr.getBody();

        ElementParaProps paraProps = new ElementParaProps(document.getHeader());
        ElementPara para = new ElementPara(paraProps);
        listBody.append(para);
        para.getListBody().append(new ElementChar(paraProps));
        ElementPara paraOn = (ElementPara) hdr.getBody().getFirst();
        List<TabAttributes> tabs = new ArrayList<TabAttributes>();
        // The center tab is at half the text width and the right tab at the full width. With a
        // text width of 10000 they sit at 5000 and 10000.
        tabs.add(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' '));
        tabs.add(new TabAttributes(worksheet.getTextWidth(), 'r', ' '));
        paraOn.getParaProps().setTabs(tabs);


        ElementChar charOn = (ElementChar) paraOn.getListBody().getFirst();

        // position tracks the current section: -1 none yet, 0 left, 1 center, 2 right. It only
        // moves forward, so an "&L" after "&C" never returns to the left section.
        int pos = 0;
        int position = -1;
        for (; ; ) {
            int offset = text.indexOf('&', pos);
            DebugException2.breakIf(offset >= text.length() - 1);
            // Text that does not open with &L, &C or &R goes to the center section, as does text
            // with no '&' at all. This runs at most once because position becomes 1.
            if (position == -1 && (offset != 0
                            || text.length() > 1 && text.charAt(1) != 'L' && text.charAt(1) != 'C' && text.charAt(1) != 'R')) {
                hdr.addElement(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                hdr.addElement(charOn = new ElementChar());
                position = 1;
            }
            // Stops when no '&' remains or when the '&' is the last character. The remainder,
            // including such a trailing '&', is added as text after the loop.
            if (offset == -1 || offset >= text.length() - 1)
                break;
            // Literal text before the code is emitted, followed by a new ElementChar built from
            // the current one. The next codes then only affect text after this point.
            if (pos < offset) {
                if (position == -1) {
                    hdr.addElement(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                    position = 1;
                }
                hdr.addElement(new ElementText(text.substring(pos, offset)));
                hdr.addElement(charOn = new ElementChar(charOn));
            }
            boolean handled = false;
            ++offset;
            switch (text.charAt(offset)) {
                case 'L':
                    if (position < 0)
                        position = 0;
                    ++offset;
                    handled = true;
                    break;
                case 'R':
                    if (position < 2) {
                        hdr.addElement(new ElementTab(new TabAttributes(worksheet.getTextWidth(), 'r', ' ')));
                        hdr.addElement(charOn = new ElementChar());
                        position = 2;
                    }
                    ++offset;
                    handled = true;
                    break;
                case 'C':
                    if (position < 1) {
                        hdr.addElement(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                        hdr.addElement(charOn = new ElementChar());
                        position = 1;
                    }
                    ++offset;
                    handled = true;
                    break;
                case '"':
                    // font name and style up to the closing quote
                    {
                        // The quoted form is "name,style", and a closing quote is required. A name
                        // of one character or less after trimming is ignored, but the style is
                        // still applied.
                        int end = text.indexOf('"', offset + 1);
                        String fontname = text.substring(offset + 1, end).trim();
                        int comma = fontname.indexOf(',');
                        String attr;
                        if (comma != -1) {
                            attr = fontname.substring(comma + 1);
                            fontname = fontname.substring(0, comma).trim();
                            if (fontname.length() <= 1)
                                fontname = null;
                        } else
                            attr = null;

                        if (fontname != null) {
                            FontAttributes font = document.getHeader().findFont(fontname);
                            if (font == null) {
                                font = new FontAttributes();
                                font.setName(fontname);
                                font = document.getHeader().addFont(font);
                            }
                            charOn.setFontNames(font.getDisplayName(), null, null, null, null, null, null, null, null);
                        }

                        if (attr != null) {
                            attr = attr.toLowerCase();
                            // Only these four styles, matched ignoring case, change bold and
                            // italic. Any other value leaves both as they are.
                            switch (attr) {
                                case "regular":
                                    charOn.setBold(ToggleProp.OFF);
                                    charOn.setItalic(ToggleProp.OFF);
                                    break;
                                case "bold":
                                    charOn.setBold(ToggleProp.ON);
                                    charOn.setItalic(ToggleProp.OFF);
                                    break;
                                case "italic":
                                    charOn.setBold(ToggleProp.OFF);
                                    charOn.setItalic(ToggleProp.ON);
                                    break;
                                case "bold italic":
                                    charOn.setBold(ToggleProp.ON);
                                    charOn.setItalic(ToggleProp.ON);
                                    break;
                                default:
                                    break;
                            }
                        }
                        handled = true;
                        offset = end + 1;
                    }
                    break;

                case 'B':
                    charOn.setBold(ToggleProp.ON);
                    ++offset;
                    handled = true;
                    break;
                case 'U':
                    charOn.setUnderline(new UnderlineProperty(12));
                    ++offset;
                    handled = true;
                    break;
                case 'E':
                    DebugException2.breakIfDebug();
                    charOn.setUnderline(new UnderlineProperty(11));
                    ++offset;
                    handled = true;
                    break;
                case 'I':
                    DebugException2.breakIfDebug();
                    charOn.setItalic(ToggleProp.ON);
                    ++offset;
                    handled = true;
                    break;
                case 'K':
                    {
                        DebugException2.breakIfDebug();
                        // The color is the next six characters, so "&KFF0000" gives "FF0000". When
                        // those six have a '+' at position 2, no color is set, but the K and all
                        // six characters are still consumed. Six characters must follow the K.
                        String color = text.substring(offset + 1, offset + 7);
                        if (color.indexOf('+') != 2)
                            charOn.setColor(new ColorProperty(text.substring(offset + 1, offset + 7)));
                        handled = true;
                        offset += 7;
                    }
                    break;
                case 'S':
                    // Strike-through toggles, so a second "&S" turns it off again.
                    charOn.setStrikeThrough(charOn.getStrikeThrough() == 0 ? 1 : 0);
                    ++offset;
                    handled = true;
                    break;
                case 'X':
                    // Repeating "&X" toggles the vertical alignment between 0 and 1.
                    if (charOn.getVertAlign() == 1)
                        charOn.setVertAlign(0);
                    else
                        charOn.setVertAlign(1);
                    ++offset;
                    handled = true;
                    break;
                case 'Y':
                    if (charOn.getVertAlign() == 1)
                        charOn.setVertAlign(0);
                    else
                        charOn.setVertAlign(2);
                    ++offset;
                    handled = true;
                    break;
                case 'P':
                    // Page and page-count fields carry "1" as their result text.
                    ListBody body = new ListBody();
                    body.append(new ElementText("1"));
                    hdr.addElement(new ElementFieldPage(true, "PAGE", body));
                    ++offset;
                    handled = true;
                    break;
                case 'N':
                    ListBody body2 = new ListBody();
                    body2.append(new ElementText("1"));
                    hdr.addElement(new ElementFieldNumPages(true, "NUMPAGES", body2));
                    ++offset;
                    handled = true;
                    break;
                case 'D':
                    // Date and time are print-date fields with a fixed sample result text. The
                    // display format is part of the field code.
                    ElementFieldPrintDate date = new ElementFieldPrintDate(true,
                                    "PRINTDATE  \\@ \"M/d/yyyy\"  \\* MERGEFORMAT", null);
                    date.getListBody().append(new ElementText("01/01/2007"));
                    hdr.addElement(date);
                    ++offset;
                    handled = true;
                    break;
                case 'T':
                    ElementFieldPrintDate time = new ElementFieldPrintDate(true,
                                    "PRINTDATE  \\@ \"h:mm:ss am/pm\"  \\* MERGEFORMAT", null);
                    time.getListBody().append(new ElementText("1:01:01 AM"));
                    hdr.addElement(time);
                    ++offset;
                    handled = true;
                    break;
                case 'A':
                    // The sheet name is inserted as plain text taken at parse time, not as a
                    // field.
                    hdr.addElement(new ElementText(worksheet.getName()));
                    ++offset;
                    handled = true;
                    break;
                // codes that are skipped
                case 'F':
                case 'G':
                case 'O':
                case 'H':
                case 'Z':
                    ++offset;
                    handled = true;
                    break;
                default:
                    break;
            }
            // An unknown code leaves offset on the character after the '&', so that character is
            // kept as literal text: "&Q" shows "Q". A run of digits instead sets the font size,
            // doubled: "&12" stores 24.
            if (!handled && Character.isDigit(text.charAt(offset))) {
                // read font size till first non-number.
                int end = offset + 1;
                while (end < text.length()) {
                    if (!Character.isDigit(text.charAt(end)))
                        break;
                    ++end;
                }
                charOn.setFontSize(Integer.parseInt(text.substring(offset, end)) * 2);
                offset = end;
            }


            pos = offset;
        }
        if (pos < text.length())
            hdr.addElement(new ElementText(text.substring(pos)));

        // remove last format item as nothing needs formatting after it.
        while (hdr.getBody().size() > 0 && hdr.getBody().getLast() instanceof ElementChar)
            hdr.getBody().removeLast();

        return hdr;
    }


    private class ListProcsHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(hyperlinkHandlers);
        }
    }

    private class HyperlinkHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            ElementCell targetCell;
            String refVal = attrs.get("ref");
            // For a range, only the top-left cell receives the link. The target row must already
            // exist in currentTable.
            if (refVal.indexOf(':') != -1) {
                SpreadsheetRefs.CellRef[] points = SpreadsheetRefs.parseCells(refVal);
                ElementRow targetRow = parser.currentTable.getRow(points[0].getRow().getIndex());
                targetCell = targetRow.getCellForColumn(points[0].getColumn().getIndex());
            } else {
                PointInt point = new SpreadsheetRefs.CellRef(refVal).toPoint();
                ElementRow targetRow = parser.currentTable.getRow(point.getY());
                targetCell = targetRow.getCellForColumn(point.getX());
            }
            String display = attrs.get("display");
            String tooltip = attrs.get("tooltip");
            String location = attrs.get("location");
            // A location inside the workbook wins over the r:id relationship. Only when there is
            // no location is the relationship target looked up in the package.
            if (location != null && location.length() > 0) {
                targetCell.setHyperlink(new Hyperlink(3, location, display, tooltip));
                return;
            }
            String id = attrs.get("r:id");
            String hlink = parser.zipFile.getRelationship(id).getTarget();
            targetCell.setHyperlink(new Hyperlink(3, hlink, display, tooltip));
        }
    }

    private class NumberProcsHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(colorProcs);
        }
    }

    /**
     * Merges a rectangular range given by a ref such as "A1:C3". The horizontal pass runs first
     * for every row, so the vertical pass then finds one widened cell at the start column of each
     * row. For A1:C3, numHoriz and numVert are both 2: each row's first cell gains two columns of
     * span, and the A1 cell gets a vertical merge span of 3.
     */
    private class MergeCellsHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            SpreadsheetRefs.CellRef[] ref = SpreadsheetRefs.parseCells(attrs.get("ref"));
            // Only relative references are accepted; a ref with absolute parts such as "$A$1"
            // trips the assertion.
            AssertException._assert(!ref[0].isAnyAbsolute() && !ref[1].isAnyAbsolute());
            PointInt ptStart = ref[0].toPoint();
            PointInt ptEnd = ref[1].toPoint();

            int numHoriz = ptEnd.getX() - ptStart.getX();
            if (numHoriz > 0) {
                for (int rowOn = ptStart.getY(); rowOn <= ptEnd.getY(); ++rowOn) {
                    ElementRow row = parser.currentTable.getRow(rowOn);
                    // Earlier merges may already have removed cells from this row, so the cell
                    // index is found by summing column spans until the start column is reached. If
                    // cell 0 spans 3 columns, column 3 is at index 1.
                    int cellOn = 0;
                    int index = 0;
                    while (cellOn < ptStart.getX()) {
                        cellOn += row.getCell(index).getColSpan();
                        ++index;
                    }
                    ElementCell cell = row.getCell(index);
                    // The cell gets a new props object built from its current one before its
                    // styles, width and borders are changed.
                    cell.setProps(new ElementCellProps(cell, cell.getProps()));
                    cell.setColSpan(cell.getColSpan() + numHoriz);
                    // The cell styles of the absorbed cells are kept in slots 1..numHoriz of the
                    // merged cell. This has to happen before those cells are removed below.
                    for (int childStyleIndex = 1; childStyleIndex <= numHoriz; ++childStyleIndex) {
                        Integer cellStyle = row.getCell(index + childStyleIndex).getProps().getCellStyle(0);
                        cell.getProps().setCellStyle(childStyleIndex, cellStyle);
                    }

                    // Fix merges widths and borders.
                    if (row.getCellCount() > index + numHoriz) {
                        for (int c = index + 1; c < index + 1 + numHoriz; ++c)
                            cell.getProps().resolveProperty(null, cell.getProps().getWidth().getValue() + row.getCell(c).getProps().getWidth().getValue());
                    } else
                        if (parser.worksheet.getColumnCount() > index + numHoriz) {
                            DebugException2.breakIfDebug();
                            for (int c = index + 1; c < index + 1 + numHoriz; ++c)
                                cell.getProps().resolveProperty(null, cell.getProps().getWidth().getValue() + parser.worksheet.getColumnWidth(c));
                        } else
                            AssertException._assert(false);
                    // Left, top and bottom borders stay those of the first cell; the right border
                    // comes from the last absorbed cell.
                    ElementCell endCell = row.getCell(index + numHoriz);
                    cell.getProps().borderIndex(cell.getProps().getBorderProperty().getLeft(), cell.getProps().getBorderProperty().getTop(),
                                    endCell.getProps().getBorderProperty().getRight(), cell.getProps().getBorderProperty().getBottom());

                    // Removal is capped at the number of cells that actually follow the merged one
                    // in this row.
                    int num = Math.min(numHoriz, row.getCellCount() - index - 1);
                    if (num > 0)
                        row.removeCells(index + 1, num);
                }
            }

            int numVert = ptEnd.getY() - ptStart.getY();
            if (numVert > 0) {
                ElementCell parent = null;
                for (int rowOn = ptStart.getY(); rowOn <= ptEnd.getY(); ++rowOn) {
                    ElementRow row = parser.currentTable.getRow(rowOn);
                    int cellOn = 0;
                    int index = 0;
                    while (cellOn < ptStart.getX()) {
                        cellOn += row.getCell(index).getColSpan();
                        ++index;
                    }
                    ElementCell cell = row.getCell(index);
                    cell.setProps(new ElementCellProps(cell, cell.getProps()));
                    // The first row's cell becomes the parent and holds the full vertical span.
                    // Later cells lose their contents and point to that parent.
                    if (parent == null) {
                        cell.setVertMergeSpan(numVert + 1);
                        parent = cell;
                    } else {
                        cell.getContents().clear();
                        cell.setVertMergeParent(parent);
                        // Only the bottom cell is flagged. The parent takes that cell's bottom
                        // border so the block gets a single outline.
                        if (rowOn == ptEnd.getY()) {
                            cell.setVertMerge(true);
                            parent.getProps().borderIndex(parent.getProps().getBorderProperty().getLeft(), parent.getProps().getBorderProperty().getTop(),
                                            parent.getProps().getBorderProperty().getRight(), cell.getProps().getBorderProperty().getBottom());
                        }
                    }
                }
            }


        }
    }

    private class PageMarginsHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            // Values are inches, converted to twips at 1440 per inch and rounded half up: "0.75"
            // gives 1080 and "0.3" gives 432. A missing or empty attribute leaves that margin
            // unchanged.
            String num = attrs.get("left");
            if (num != null && num.length() > 0)
                parser.worksheet.setMarginLeft((int) ((Float.parseFloat(num) * 1440.0F) + 0.5));
            num = attrs.get("top");
            if (num != null && num.length() > 0)
                parser.worksheet.setMarginTop((int) ((Float.parseFloat(num) * 1440.0F) + 0.5));
            num = attrs.get("right");
            if (num != null && num.length() > 0)
                parser.worksheet.setMarginRight((int) ((Float.parseFloat(num) * 1440.0F) + 0.5));
            num = attrs.get("bottom");
            if (num != null && num.length() > 0)
                parser.worksheet.setMarginBottom((int) ((Float.parseFloat(num) * 1440.0F) + 0.5));
            num = attrs.get("header");
            if (num != null && num.length() > 0)
                parser.worksheet.setMarginHeader((int) ((Float.parseFloat(num) * 1440.0F) + 0.5));
            num = attrs.get("footer");
            if (num != null && num.length() > 0)
                parser.worksheet.setMarginFooter((int) ((Float.parseFloat(num) * 1440.0F) + 0.5));
        }
    }

    /**
     * Each entry is a width/height pair in twips at the same index in both arrays, and index + 1
     * is the paper size number. Entries 1 and 2 are identical, as are 9 and 10, so the search
     * never returns 2 or 10.
     */
    private static final int PAPER_WIDTHS[] = {
        12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906,
    };
    private static final int PAPER_HEIGHTS[] = {
        15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838,
    };

    /**
     * Find the closest paper size of those defined (first entry with smallest difference).
     *
     * @param width  width of selected paper in twips.
     * @param height height of selected paper in twips.
     * @return 1-based index of the closest paper size.
     */
    public static int findPaperSize(final int width, final int height) {
        int rtn = 1;
        int diff = Integer.MAX_VALUE;
        // The distance is the sum of the width and height differences. Ties keep the earlier
        // entry, and an exact match returns at once. For 12300 x 15800 the distance to entry 1 is
        // 60 + 40 = 100. Width and height are compared as given, never swapped.
        for (int ind = 0; ind < PAPER_HEIGHTS.length; ++ind) {
            int d = Math.abs(width - PAPER_WIDTHS[ind]) + Math.abs(height - PAPER_HEIGHTS[ind]);
            if (d == 0)
                return ind + 1;
            if (d < diff) {
                diff = d;
                rtn = ind + 1;
            }
        }
        return rtn;
    }

    private class PageSetupHandler2 extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            // orientation is read first because the paperSize branch below swaps width and height
            // when landscape is already set. Landscape alone sets a 15840 x 12240 page, which a
            // valid paperSize then replaces.
            String str = attrs.get("orientation");
            if (str != null && str.equals("landscape")) {
                parser.worksheet.getLandscape().setValue(true);
                parser.worksheet.getPageWidth().setValue(15840);
                parser.worksheet.getPageHeight().setValue(12240);
            }
            str = attrs.get("pageOrder");
            // Stores true only for "downThenOver"; any other value stores false.
            if (str != null)
                parser.worksheet.isVisible().setValue(str.equals("downThenOver"));
            str = attrs.get("fitToWidth");
            if (str != null) {
                // Integer.parseInt throws NumberFormatException on a non-numeric value.
                int numPages = Integer.parseInt(str);
                parser.worksheet.getFirstPage().setValue(numPages);
            }
            str = attrs.get("fitToHeight");
            if (str != null) {
                int numPages = Integer.parseInt(str);
                parser.worksheet.getScale().setValue(numPages);
            }
            str = attrs.get("scale");
            if (str != null)
                parser.worksheet.getPageScale().setValue(Integer.parseInt(str));
            str = attrs.get("paperSize");
            if (str != null && str.length() > 0) {
                int num = Integer.parseInt(str);
                // Sizes outside 1..10 keep the current page size and only break in debug builds.
                if (1 <= num && num <= PAPER_HEIGHTS.length)
                    if (!parser.worksheet.getLandscape().getValue()) {
                        parser.worksheet.getPageWidth().setValue(PAPER_WIDTHS[num - 1]);
                        parser.worksheet.getPageHeight().setValue(PAPER_HEIGHTS[num - 1]);
                    } else {
                        parser.worksheet.getPageWidth().setValue(PAPER_HEIGHTS[num - 1]);
                        parser.worksheet.getPageHeight().setValue(PAPER_WIDTHS[num - 1]);
                    }
                else
                    DebugException2.breakIfDebug();
            }

        }
    }

    private class ColumnHandler3 extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            parser.setProcs(XlsxParser.this.rowBreakHandlers);
        }
    }

    private class RowHiddenHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final BaseFormat.NamespaceAttributes attrs) {
            String idAttr = attrs.get("id");
            int rowIndex = Integer.parseInt(idAttr);
            // The row index comes from the id attribute, which is required and numeric.
            --rowIndex;   // ids are 1-based.
            // Ids past the last row are ignored, so id "5" on a 3-row table does nothing.
            int lastRowIndex = parser.currentTable.getRowCount() - 1;
            if (rowIndex <= lastRowIndex) {
                ElementRow row = parser.currentTable.getRow(rowIndex);
                row.setBreakAfter(1);
            }
        }
    }

}
