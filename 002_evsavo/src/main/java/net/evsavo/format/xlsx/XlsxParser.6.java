package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.excel.CellBorders;
import net.evsavo.document.element.excel.CellFormat;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.BaseFormat.NamespaceAttributes;
import net.evsavo.format.ReportHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.StringUtils;
import net.evsavo.util.CellRef;

public class XlsxParser extends ReportHandler {
    private Map<String, ElementHandler> numFmtHandlers;
    private Map<String, ElementHandler> fontHandlers2;
    private Map<String, ElementHandler> sheetHandlers;
    private Map<String, ElementHandler> fillHandlers2;
    private Map<String, ElementHandler> borderProcs;
    private Map<String, ElementHandler> fillColorHandlers;
    private Map<String, ElementHandler> chartHandlers3;
    private Map<String, ElementHandler> colorStyleHandlers;
    private Map<String, ElementHandler> pageSetupPrHandlers;
    private Map<String, ElementHandler> colHandlers;
    private Map<String, ElementHandler> cellChildHandlers;
    public TableStyle currentStyle;
    private int compressionLevel;
    private boolean cellFormatApplied;
    private ListWrapper bodyList = new ListWrapper();
    private ElementWorksheet worksheet;
    private int sheetIndex;
    private String fontName;
    private Integer alignmentIndex;
    protected int parseFlags;

    /**
     * This is the base for all element handlers. Every callback does nothing by default, so a
     * subclass overrides only the events it reacts to.
     */
    private class ElementHandler {
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) throws TinyException, TemplateParseException {
        }

        void characters (XlsxParser _parser, String uri, String characters) {
        }

        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
        }
    }

    private class CellFormula {
        public PointInt cell;
        public String formula;

        private CellFormula(PointInt refCell, String formula) {
            this.cell = refCell;
            this.formula = formula;
        }
    }

    private class FontNameHandler extends ElementHandler {
        @Override
        public void characters (XlsxParser _parser, String uri, String characters) {
            // Text is appended rather than replaced, so content delivered in several pieces ends
            // up joined.
            _parser.document.getWorkbook().setTitle(_parser.document.getWorkbook().getTitle() + characters);
        }
    }

    private class CaptionAppendHandler extends ElementHandler {
        @Override
        public void characters (XlsxParser _parser, String uri, String characters) {
            // Text is appended rather than replaced, so content delivered in several pieces ends
            // up joined.
            _parser.document.getWorkbook().setSubject(_parser.document.getWorkbook().getSubject() + characters);
        }
    }

    private class FontColorHandler2 extends ElementHandler {
        @Override
        public void characters (XlsxParser _parser, String uri, String characters) {
            // Text is appended rather than replaced, so content delivered in several pieces ends
            // up joined.
            _parser.document.getWorkbook().setDescription(_parser.document.getWorkbook().getDescription() + characters);
        }
    }

    private class BoldHandler2 extends ElementHandler {
        @Override
        public void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.currentProps().font.setToggle(ToggleProp.ON);
        }
    }

    private class FontSizeHandler2 extends ElementHandler {
        @Override
        public void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            // A missing val attribute makes parseFloat throw NullPointerException, and a
            // non-numeric value throws NumberFormatException.
            float sz = Float.parseFloat(attributes.get("val"));
            // Doubled only at these two levels, before rounding: 10.5 becomes 21.
            if (_parser.compressionLevel == 9 || _parser.compressionLevel == 11)
                sz *= 2;
            // Rounds half up for the non-negative sizes expected here: 10.5 becomes 11 and 10.4
            // becomes 10.
            _parser.currentProps().font.setFontSize((int) (sz + 0.5));
        }
    }

    private class TableRangeHandler2 extends ElementHandler {
        @Override
        public void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            // The paragraph style is created only once, on first use, and reused after that.
            if (_parser.paraStyle == null)
                _parser.paraStyle = ParaStyle.create(_parser.getDocHeader(), 1);
            String location = attributes.get("ref");
            // The ref is split at the first colon: "B2:D10" gives end "D10" and start "B2". With
            // no colon, endp becomes the whole string and the substring on the next line throws
            // StringIndexOutOfBoundsException.
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));
            PointInt ptStart = CellRef.parsePoint(startp);
            PointInt ptEnd = CellRef.parsePoint(endp);
            // Reusing the existing props through withPoints changes only the corner points. A new
            // TableStyleProps is built only the first time.
            if (_parser.tableStyleProps == null)
                _parser.tableStyleProps = new TableStyleProps(ptStart, ptEnd);
            else
                _parser.tableStyleProps = _parser.tableStyleProps.withPoints(ptStart, ptEnd);
        }
    }

    private class AlignmentHandler2 extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.setProcs(pageSetupHandlers);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            // This keeps choiceDepth from going below zero.
            _parser.choiceDepth = Math.max(0, _parser.choiceDepth);
        }
    }

    private class BordersHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.setProcs(XlsxParser.this.borderHandlers);
        }
    }

    private class ItalicHandler2 extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) throws TemplateParseException, TinyException {
            super.startElement(_parser, uri, attributes);
            // cellPending is true only between this element's start and end. Each element also
            // starts with a fresh listBodies list.
            _parser.cellPending = true;
            _parser.listBodies = new ArrayList<>();
            _parser.setProcs(footerHandlers);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            super.endElement(_parser, uri);
            _parser.cellPending = false;
        }
    }

    private class CellFontHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) throws TemplateParseException, TinyException {
            super.startElement(_parser, uri, attributes);
            _parser.setProcs(listProcs);
        }
    }

    private class WorksheetHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) throws TemplateParseException, TinyException {
            super.startElement(_parser, uri, attributes);
            // setupDefaults runs only for the first worksheet, because the flag is cleared right
            // after.
            if (_parser.autoSize) {
                _parser.setupDefaults();
                _parser.autoSize = false;
            }
            _parser.currentProps().styles = _parser.document.getStyles();
            // sheetIndex selects the workbook sheet entry whose id and name the new worksheet
            // takes. The worksheet is registered with the styles before it is added to the
            // workbook.
            ElementWorkbook.Sheet _sheet = _parser.document.getWorkbook().getSheets().getSheet(_parser.sheetIndex);
            _parser.worksheet = new ElementWorksheet(_parser.document.getWorkbook(), _sheet.getId());
            _parser.worksheet.setName(_sheet.getName());
            _parser.currentProps().styles.addWorksheet(_parser.worksheet);
            _parser.document.getWorkbook().addWorksheet(_parser.worksheet);
            _parser.setProcs(sheetFormatHandlers);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            // Format rules are applied only once the whole worksheet element has been read,
            // against whatever currentTable holds at that point.
            _parser.worksheet.applyFormatRules(_parser.currentTable);
        }
    }

    private class FontNameHandler2 extends ElementHandler {
        @Override
        public void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.fontName = attributes.get("val");
        }
    }

    private class FontFamilyHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            // A missing or non-numeric val throws NumberFormatException.
            _parser.alignmentIndex = Integer.parseInt(attributes.get("val"));
        }
    }

    private class ProtectionHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.setProcs(fillHandlers2);
        }
    }

    private class PatternFillHandler2 extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            // Without a table style, the workbook default background is reset to a fresh
            // Background(0) before the fill's children are read.
            if (_parser.currentStyle == null)
                _parser.getWorkbook().setDefaultBackground(new Background(0));
            _parser.setProcs(borderProcs);
        }
    }

    private class SolidFillHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.setProcs(fillColorHandlers);
            String type = attributes.get("patternType");
            if (_parser.currentStyle != null) {
                // The "solid" default applies only to a table style. The workbook path passes a
                // null type through.
                if (type == null)
                    type = "solid";
                _parser.currentStyle.getCellProps().setBackground(new Background(type));
            }
            else
                _parser.getWorkbook().setBackgroundStyle(new Background(type));
        }
    }

    private class GradientFillHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            // Each numeric attribute that is absent becomes null rather than 0. A present but
            // non-numeric one throws NumberFormatException.
            Background bkgnd = new Background(
                    attributes.get("type"),
                    attributes.get("degree") == null ? null : Double.valueOf(Double.parseDouble(attributes.get("degree"))),
                    attributes.get("left") == null ? null : Double.valueOf(Double.parseDouble(attributes.get("left"))),
                    attributes.get("top") == null ? null : Double.valueOf(Double.parseDouble(attributes.get("top"))),
                    attributes.get("right") == null ? null : Double.valueOf(Double.parseDouble(attributes.get("right"))),
                    attributes.get("bottom") == null ? null : Double.valueOf(Double.parseDouble(attributes.get("bottom"))));
            if (_parser.currentStyle != null)
                _parser.currentStyle.getCellProps().setBackground(bkgnd);
            else
                _parser.getWorkbook().setBackgroundStyle(bkgnd);
            _parser.setProcs(chartHandlers3);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) {
            Background b1;
            if (_parser.currentStyle != null)
                b1 = _parser.currentStyle.getBackground();
            else
                b1 = _parser.getWorkbook().getDefaultBackground();
            // This is checked only when assertions are enabled. Otherwise a null background fails
            // on the next line with NullPointerException.
            assert null != b1;
            // Only the pair's first color survives. It goes into the second slot, which
            // applyColorAttrs uses for the background color, and every other slot is passed as
            // null.
            b1 = b1.withColors(null, b1.getColorPair().getFirstColor(), null, null, null, null);
            if (_parser.currentStyle != null)
                _parser.currentStyle.getCellProps().setBackground(b1);
            else
                _parser.getWorkbook().setBackgroundStyle(b1);
        }
    }

    private class GradientStopHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            Background b1;
            if (_parser.currentStyle != null)
                b1 = _parser.currentStyle.getBackground();
            else
                b1 = _parser.getWorkbook().getDefaultBackground();
            String attr = attributes.get("position");
            List<Background.GradientStop> stops = b1.getGradientStops();
            // A new stop starts out white. GradientStopColorHandler later replaces that color on
            // the last stop in the list, so each stop must be added before its color child is
            // read.
            stops.add(new Background.GradientStop(Double.parseDouble(attr), ColorProperty.whiteColor));
            if (_parser.currentStyle != null)
                _parser.currentStyle.getCellProps().setBackground(_parser.currentStyle.getCellProps().getBackground().withGradient(null, null, null, null, null, null, stops, null, null, null, null, null, null));
            else
                _parser.getWorkbook().setBackgroundStyle(_parser.getWorkbook().getDefaultBackground().withGradient(null, null, null, null, null, null, stops, null, null, null, null, null, null));
            _parser.setProcs(colorStyleHandlers);
        }
    }

    private class GradientStopColorHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            DebugException2.breakIfDebug();
            Background b1;
            if (_parser.currentStyle != null)
                b1 = _parser.currentStyle.getBackground();
            else
                b1 = _parser.getWorkbook().getDefaultBackground();
            List<Background.GradientStop> stops = b1.getGradientStops();
            RgbProperty rgb = null;
            String themeColor = null;
            Integer[] tintShade = {null, null};

            // Precedence: a theme index sets rgb and themeColor, and a later rgb attribute
            // replaces the rgb but keeps themeColor. An indexed attribute ignores all of these,
            // including tint.
            String attr = attributes.get("theme");
            if (!StringUtils.isNullOrEmpty(attr)) {
                int i = Integer.parseInt(attr);
                rgb = new RgbProperty(_parser.getTheme().getThemeColor(i));
                themeColor = attr;
            }

            attr = attributes.get("tint");
            if (!StringUtils.isNullOrEmpty(attr))
                tintShade = ColorProperty.parseTintPair(attr);

            attr = attributes.get("rgb");
            if (!StringUtils.isNullOrEmpty(attr)) {
                // The last six characters are kept, so an eight-digit ARGB value such as
                // "FF4472C4" becomes "4472C4". A value shorter than six characters makes substring
                // throw StringIndexOutOfBoundsException.
                attr = attr.substring(attr.length() - 6);
                rgb = new RgbProperty(attr);
            }

            ColorProperty color;
            attr = attributes.get("indexed");
            if (!StringUtils.isNullOrEmpty(attr)) {
                int index = Integer.parseInt(attr);
                RgbColor rgbColor = _parser.getWorkbook().getIndexedColor(index);
                color = new ColorProperty(rgbColor, index);
            }
            else
                color = new ColorProperty(rgb, themeColor, tintShade[0], tintShade[1]);

            attr = attributes.get("auto");
            // The auto attribute only triggers a debug break. It does not affect the color.
            DebugException2.breakIf(attr != null);

            // the color belongs to the stop added last
            stops.set(stops.size() - 1, new Background.GradientStop(stops.get(stops.size() - 1).getPosition(), color));
            if (_parser.currentStyle != null)
                _parser.currentStyle.getCellProps().setBackground(_parser.currentStyle.getCellProps().getBackground().withGradient(null, null, null, null, null, null, stops, null, null, null, null, null, null));
            else
                _parser.getWorkbook().setBackgroundStyle(_parser.getWorkbook().getDefaultBackground().withGradient(null, null, null, null, null, null, stops, null, null, null, null, null, null));
        }
    }

    private class PatternFillHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.setProcs(fillColorHandlers);
            String type = attributes.get("patternType");
            Background lastFill = new Background(type);
            // This handler requires currentStyle to be set. With no table style, this line throws
            // NullPointerException.
            _parser.currentStyle.getCellProps().setBackground(lastFill);
        }
    }

    private class FillColorHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            Background bkgnd = _parser.currentStyle != null ? _parser.currentStyle.getCellProps().getBackground() : _parser.getWorkbook().getDefaultBackground();
            bkgnd = _parser.applyColorAttrs(attributes, bkgnd, true);
            // A null result means no color attribute applied, so the stored background is left as
            // it was.
            if (bkgnd != null) {
                if (_parser.currentStyle != null)
                    _parser.currentStyle.getCellProps().setBackground(bkgnd);
                else
                    _parser.getWorkbook().setBackgroundStyle(bkgnd);
            }
        }
    }

    private class BackgroundColorHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            Background bkgnd = _parser.currentStyle != null ? _parser.currentStyle.getCellProps().getBackground() : _parser.getWorkbook().getDefaultBackground();
            bkgnd = _parser.applyColorAttrs(attributes, bkgnd, false);
            if (bkgnd != null) {
                if (_parser.currentStyle != null)
                    _parser.currentStyle.getCellProps().setBackground(bkgnd);
                else
                    _parser.getWorkbook().setBackgroundStyle(bkgnd);
            }
        }
    }

    // Returns the background with the foreground or background color from the attributes, or null if none applies.
    private Background applyColorAttrs (NamespaceAttributes attributes, Background background, boolean foreground) {
        String tintamt;
        tintamt = attributes.get("tint");
        String theme = attributes.get("theme");
        if (theme != null && theme.length() > 0) {
            // A non-numeric theme index throws NumberFormatException.
            int ind = Integer.parseInt(theme);
            RgbColor clr = getDocHeader().getTheme().getThemeColor(ind);
            Integer[] tintShade;
            if (tintamt != null)
                tintShade = ColorProperty.parseTintPair(tintamt);
            else
                tintShade = new Integer[]{null, null};
            ColorProperty color = new ColorProperty(new RgbProperty(clr), theme, tintShade[0], tintShade[1]);
            return background.withColors(foreground ? color : null, foreground ? null : color, null, null, null, null);
        }
        else {
            String rgb = attributes.get("rgb");
            if (rgb != null && rgb.length() > 0) {
                ColorProperty color;
                // "auto" is not hex, so it is kept as the literal text rather than getting the
                // "0x" prefix.
                if (rgb.equals("auto")) {
                    DebugException2.breakIfDebug();
                    color = new ColorProperty(new RgbProperty(rgb));
                }
                else {
                    // Only values longer than six characters are trimmed: "FF00B050" becomes
                    // "00B050", while "00B050" is used as given.
                    if (rgb.length() > 6)
                        rgb = rgb.substring(rgb.length() - 6);
                    color = new ColorProperty(new RgbColor("0x" + rgb));
                }
                return background.withColors(foreground ? color : null, foreground ? null : color, null, null, null, null);
            }
            else {
                String indexed = attributes.get("indexed");
                if (indexed != null) {
                    int val = Integer.parseInt(indexed);
                    RgbColor clr = getWorkbook().getIndexedColor(val);
                    if (clr != null) {
                        ColorProperty color = new ColorProperty(clr, val);
                        return background.withColors(foreground ? color : null, foreground ? null : color, null, null, null, null);
                    }
                }
            }
        }
        DebugException2.breakIfDebug();
        return null;
    }

    private class ColumnHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.setProcs(borderChildHandlers);
        }
    }

    private class BorderSetHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.setProcs(borderHandlers3);
            // All seven slots are cleared so that a side missing from this border set stays null
            // instead of keeping the previous set's border.
            _parser.defaultBorder = _parser.bottomBorder = _parser.leftBorder = _parser.currentBorder = _parser.diagonalBorder = _parser.insideHBorder = _parser.insideVBorder = null;
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            super.endElement(_parser, uri);
            // The two targets take different slots. The style gets six borders plus a trailing
            // null and never insideVBorder. The workbook CellBorders gets five and never
            // diagonalBorder or insideHBorder.
            if (_parser.currentStyle != null)
                _parser.currentStyle.getCellProps().setBorders(_parser.defaultBorder, _parser.bottomBorder, _parser.leftBorder, _parser.currentBorder, _parser.diagonalBorder, _parser.insideHBorder, null);
            else
                _parser.getWorkbook().addBorders(new CellBorders(_parser.defaultBorder, _parser.bottomBorder, _parser.leftBorder, _parser.currentBorder, _parser.insideVBorder));
        }
    }

    private class LeftBorderHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            // Each side handler clears the shared border state, reads the style, and at the end
            // stores one Border into the slot that BorderSetHandler.endElement reads. This one
            // fills defaultBorder.
            _parser.resetBorderState();
            if (_parser.currentStyle != null)
                _parser.parseBorderStyle(attributes);
            else
                _parser.parseBorderStyle(attributes);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            // When a style name was read, the name-based constructor is used. Otherwise the width
            // and style left by resetBorderState are used.
            if (_parser.currentName != null)
                _parser.defaultBorder = new Border(_parser.currentName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.defaultBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);
        }
    }

    private class RightBorderHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.resetBorderState();
            if (_parser.currentStyle != null)
                _parser.parseBorderStyle(attributes);
            else
                _parser.parseBorderStyle(attributes);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            if (_parser.currentName != null)
                _parser.bottomBorder = new Border(_parser.currentName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.bottomBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);
        }
    }

    private class TopBorderHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.resetBorderState();
            if (_parser.currentStyle != null)
                _parser.parseBorderStyle(attributes);
            else
                _parser.parseBorderStyle(attributes);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            if (_parser.currentName != null)
                _parser.leftBorder = new Border(_parser.currentName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.leftBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);
        }
    }

    private class BottomBorderHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.resetBorderState();
            if (_parser.currentStyle != null)
                _parser.parseBorderStyle(attributes);
            else
                _parser.parseBorderStyle(attributes);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            if (_parser.currentName != null)
                _parser.currentBorder = new Border(_parser.currentName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.currentBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);
        }
    }

    private class DiagonalBorderHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.resetBorderState();
            if (_parser.currentStyle != null)
                _parser.parseBorderStyle(attributes);
            else
                _parser.parseBorderStyle(attributes);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            if (_parser.currentName != null)
                _parser.insideHBorder = new Border(_parser.currentName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.insideHBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);

        }
    }

    private class VerticalBorderHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.resetBorderState();
            if (_parser.currentStyle != null)
                _parser.parseBorderStyle(attributes);
            else
                _parser.parseBorderStyle(attributes);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            if (_parser.currentName != null)
                _parser.diagonalBorder = new Border(_parser.currentName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.diagonalBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);
        }
    }

    private class HorizontalBorderHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.resetBorderState();
            if (_parser.currentStyle != null)
                _parser.parseBorderStyle(attributes);
            else
                _parser.parseBorderStyle(attributes);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            if (_parser.currentName != null)
                _parser.insideVBorder = new Border(_parser.currentName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.insideVBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);
        }
    }

    /**
     * These are the values a side keeps when its element has no style attribute, because
     * parseBorderStyle returns early then. With no name, the end handler builds a width 0, style 1
     * border in white. This must run before parseBorderStyle.
     */
    private void resetBorderState () {
        currentColor = ColorProperty.whiteColor;
        borderWidth = 0;
        borderStyle = 1;
        currentName = null;
    }

    // Maps the border's style name to a width and line style.
    private void parseBorderStyle (NamespaceAttributes attributes) {
        setProcs(colorHandlers);
        String style = attributes.get("style");
        if (style == null)
            return;
        currentName = style;
        borderWidth = 1;
        borderStyle = 24;
        // Every named style gets width 1 except "double", which gets width 3. The line style is 19
        // for "thin", 57 for "thick", 24 for "double" and 29 for every other name.
        switch (style) {
            case "thin":
                borderStyle = 19;
                break;
            case "thick":
                borderStyle = 57;
                break;
            case "double":
                borderWidth = 3;
                break;
            default:
                borderStyle = 29;
                break;
        }
    }

    private class BorderColorHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            String theme = attributes.get("theme");
            if (theme != null && theme.length() > 0) {
                int ind = Integer.parseInt(theme);
                RgbColor clr = _parser.getDocHeader().getTheme().getThemeColor(ind);
                Integer[] tintShade;
                String tint = attributes.get("tint");
                if (tint != null)
                    tintShade= ColorProperty.parseTintPair(tint);
                else
                    tintShade = new Integer[]{null, null};
                _parser.currentColor = new ColorProperty(new RgbProperty(clr), theme, tintShade[0], tintShade[1]);
            } else {
                String rgb = attributes.get("rgb");
                if (rgb != null && rgb.length() != 0) {
                    if (rgb.length() > 6)
                        rgb = rgb.substring(rgb.length() - 6);
                    RgbColor clr = new RgbColor("0x" + rgb);
                    _parser.currentColor = new ColorProperty(clr);
                }
            }
        }
    }

    private class CellXfStartHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            // This stays true only until the element ends or a CellXfHandler element clears it.
            _parser.inCellStyleXf = true;
            _parser.setProcs(cellXfHandlers);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            _parser.inCellStyleXf = false;
        }
    }

    private class CellXfHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.inCellStyleXf = false;
            _parser.setProcs(cellXfHandlers);
        }
    }

    private class CellFormatHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            CellFormat xcf = new CellFormat();
            setIntAttrApplied(attributes, "numFmtId", "applyNumberFormat", xcf.getNumFormatId());
            setIntAttrApplied(attributes, "fontId", "applyFont", xcf.getFontId());
            setIntAttrApplied(attributes, "fillId", "applyFill", xcf.getFillId());
            setIntAttrApplied(attributes, "borderId", "applyBorder", xcf.getBorderId());
            setIntAttr(attributes, "xfId", xcf.getParentId());
            setBoolAttr(attributes, "applyProtection", xcf.getLocked());
            setBoolAttr(attributes, "quotePrefix", xcf.getVisible());
            setBoolAttr(attributes, "applyAlignment", xcf.getQuotePrefix());

            // The flag set by CellXfStartHandler decides which workbook list receives this format,
            // so the enclosing element must already have been handled.
            if (_parser.inCellStyleXf)
                _parser.getWorkbook().addCellStyleXf(xcf);
            else
                _parser.getWorkbook().addCellFormat(xcf);
            _parser.setProcs(cellXfChildHandlers);
        }

        // An id of 0 without its apply flag is stored without marking the property dirty.
        private void setIntAttrApplied(NamespaceAttributes attributes, String attrName, String applyName, IntProperty prop) {
            String num = attributes.get(attrName);
            if (num == null) {
                DebugException2.breakIfDebug();
                return;
            }
            int id = Integer.parseInt(num);
            // An absent apply flag is handled by BaseFormat.parseBoolean. The no-dirty path is
            // taken only when that call returns false and the id is 0.
            String set = attributes.get(applyName);
            if (!BaseFormat.parseBoolean(set) && id == 0)
                prop.setValueNoDirty(id);
            else
                prop.setValue(id);
        }

        private void setBoolAttr(NamespaceAttributes attributes, String attrName, BoolProperty prop) {
            String str = attributes.get(attrName);
            if (str != null)
                prop.setValue(BaseFormat.parseBoolean(str));
        }

        private void setIntAttr(NamespaceAttributes attributes, String attrName, IntProperty prop) {
            String str = attributes.get(attrName);
            if (str != null)
                prop.setValue(Integer.parseInt(str));
        }
    }
}
