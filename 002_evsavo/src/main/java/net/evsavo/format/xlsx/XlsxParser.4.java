package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.evsavo.document.FontProperty;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.excel.ConditionalFormatRange;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlReader;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.BaseFormat.NamespaceAttributes;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.format.ReportHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.AssertException;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.LocaleParser;
import net.evsavo.util.SpreadsheetRefs;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Parser for xlsx templates. Element handlers are registered by element name and receive this parser.
 */
public class XlsxParser extends ReportHandler {

    private Map<String, ElementHandler> cellHandlers2;
    private Map<String, ElementHandler> textHandlers;
    private Map<String, ElementHandler> rowHandlers;
    private Map<String, ElementHandler> fontHandlers2;
    private Map<String, ElementHandler> colorStyleHandlers;
    private Map<String, ElementHandler> fillColorHandlers;
    /**
     * Paragraph style for the table being parsed.
     */
    private ParaStyle paraStyle;
    /**
     * Properties of the table being parsed.
     */
    private TableStyleProps tableStyleProps;
    public ArrayList<TableStyle> tableStyles2;
    /**
     * A table style.
     */
    public TableStyle currentStyle;
    private XmlReader xmlReader;
    /**
     * Currently being parsed sheet.
     */
    private ElementWorksheet worksheet;
    private ArrayList<Integer> columnIndexes;
    /**
     * Reported in every TemplateParseException raised while capturing xml.
     */
    private int lineNumber;
    /**
     * Set once conditional formatting rules were added to the current worksheet.
     */
    private boolean formatsAdded = false;
    private Integer pendingInteger;
    /**
     * Optional parsing flags.
     */
    protected int parseFlags;
    private ProcessReport report;
    /**
     * The current object.
     */
    private ElementObject currentObject;
    private float defaultWidth = 49.72F;

    /**
     * Base handler whose callbacks do nothing, so subclasses override only the events they use.
     */
    private class ElementHandler {
        /**
         * Called when an xml element start is seen (ie, &lt;c&gt;).
         *
         * @param parser the parser.
         * @param qName  name of element.
         * @param attrs  list of attributes.
         * @throws TemplateParseException .
         * @throws TinyException .
         */
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {}

        /**
         * Called when String elements are seen.
         *
         * @param parser the parser.
         * @param qName  name of element associated with the value.
         * @param value  value.
         */
        void characters(XlsxParser parser, String qName, String value) {}

        /**
         * Called when an xml element end is seen (ie, &lt;/c&gt;).
         *
         * @param parser the parser.
         * @param qName  name of element.
         * @throws TinyException .
         * @throws TemplateParseException .
         */
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {}
    }

    /**
     * Pairs a sheet cell with its formula text.
     */
    private class CellFormula {
        /**
         * The cell in the sheet this formula is for.
         */
        public PointInt cell;
        /**
         * The formula.
         */
        public String formula;

        /**
         * Constructor.
         *
         * @param refCell The cell in the sheet this formula is for.
         * @param formula The formula.
         */
        private CellFormula(PointInt refCell, String formula) {
            this.cell = refCell;
            this.formula = formula;
        }
    }

    private int pendingFormulaLine;

    /**
     * Picks the region for a run. A left-to-right Times New Roman run whose primary and secondary
     * font names are equal is forced to region 0. Otherwise the region is detected from the text,
     * with EN-US and CP1252 as defaults.
     */
    public int pickRegion(String text, ElementChar charOn) {
        FontProperty font = charOn.resolveFont();
        int region;
        if (charOn.ltr && font.getFontName() != null && font.getFontName().equals("Times New Roman") && (font.getPrimaryFont() != null) && (font.getSecondaryFont() != null) && (font.getPrimaryFont().equals(font.getSecondaryFont())))
            region = 0;
        else
            region = LocaleParser.detectRegion(text, charOn.ltr, font.getCharset(), "EN-US", "CP1252");
        // The detected region is kept only if the character has a non-empty font name for it.
        // Otherwise this falls back to 0 when a primary font name is set, then to 1 when a
        // secondary one is set, and only then to the detected region.
        if (charOn.fontNameForRegion(region) != null && charOn.fontNameForRegion(region).length() > 0)
            return region;
        if (font.getPrimaryFont() != null && font.getPrimaryFont().length() > 0)
            return 0;
        if (font.getSecondaryFont() != null && font.getSecondaryFont().length() > 0)
            return 1;
        return region;
    }

    /**
     * A table definition: reads its range and its header and totals rows into the table style properties.
     */
    private class TableDefHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
            super.startElement(parser, qName, attrs);
            // Child elements of the table go to the table handlers, and every table definition
            // gets a fresh paragraph style.
            parser.setProcs(XlsxParser.this.tableHandlers);
            parser.paraStyle = ParaStyle.create(parser.getDocHeader(), 1);
            String location = attrs.get("ref");
            // A2:B8
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));
            String value = attrs.get("headerRowCount");
            // Both flags stay null unless an attribute sets them. An absent headerRowCount means a
            // header row; when the attribute is given, firstRow stays null whatever its value.
            Boolean firstRow = null;
            Boolean lastRow = null;
            if (value == null)
                firstRow = true;
            value = attrs.get("totalsRowCount");
            // Only a positive totalsRowCount sets lastRow, and a non-numeric value throws
            // NumberFormatException.
            if (value != null && Integer.parseInt(value) > 0)
                lastRow = true;
            parser.tableStyleProps = new TableStyleProps(firstRow, lastRow, SpreadsheetRefs.CellRef.parsePoint(startp),
                    SpreadsheetRefs.CellRef.parsePoint(endp));
        }
    }

    /**
     * Appends the element's text to the font name property.
     */
    private class FontNameHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String value) {
            // The text may arrive in several pieces; each is appended to what the property already
            // holds.
            parser.document.getProperties().setFontName(parser.document.getProperties().getFontName() + value);
        }
    }


    /**
     * Appends the element's text to the author property.
     */
    private class AuthorHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String value) {
            parser.document.getProperties().setAuthor(parser.document.getProperties().getAuthor() + value);
        }
    }

    /**
     * Appends the element's text to the caption property.
     */
    private class CaptionAppendHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String value) {
            parser.document.getProperties().setCaption(parser.document.getProperties().getCaption() + value);
        }
    }

    /**
     * Appends the element's text to the font color property.
     */
    private class FontColorHandler2 extends ElementHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String value) {
            parser.document.getProperties().setFontColor(parser.document.getProperties().getFontColor() + value);
        }
    }

    /**
     * Collects the element's text and adds it to the worksheet at the end of the element.
     */
    private class CellValueHandler extends ElementHandler {
        @Override
        void characters(XlsxParser parser, String qName, String value) {
            // Text can arrive in several pieces, which are joined until the element ends.
            parser.currentText = parser.currentText + value;
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            parser.worksheet.addEntry(parser.getDocHeader().usesAltFormat() ? 6 : 4, parser.convertText(parser.currentText));
            // Reset so the next value starts empty.
            parser.currentText = "";
        }
    }

    /**
     * A legacy (VML) drawing of the worksheet.
     */
    private class LegacyDrawingHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TinyException {
            String drawingRelId = attrs.get("r:id");
            // The relationship target is resolved against xl/worksheets/.
            String drawingFileName = FileUtils2.combinePath("xl/worksheets/", parser.zipFile.getRelationship(drawingRelId).getTarget());
            XmlDocument vmlFile = XmlDocument.parse(new ByteArrayInputStream(parser.zipFile.readEntry(drawingFileName)));
            VmlDrawing legacyDrawing = new VmlDrawing(drawingFileName, vmlFile, drawingRelId);
            Relationships allRels = parser.zipFile.getRelationships(BaseFormat.relsPathOf(drawingFileName));
            // When allRels is null, the drawing is added without relationships.
            if (allRels != null)
                for (Relationship rel : allRels)
                    legacyDrawing.addRelationship(rel);
            parser.worksheet.addVmlDrawing(legacyDrawing);
        }

    }

    /**
     * A drawing.
     */
    private class DrawingHandler2 extends ElementHandler
    {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
            // The workbook takes this parser's output mode before any drawing children are
            // handled.
            parser.getWorkbook().setOutputMode(XlsxParser.this.outputMode);
            parser.setProcs(XlsxParser.this.drawingHandlers2);
        }

    }
    private class ItalicHandler2 extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
            super.startElement(parser, qName, attrs);
            parser.cellPending = true;
            // Each element gets a new list of bodies, and cellPending is true only between its
            // start and end.
            parser.listBodies = new ArrayList<>();
            parser.setProcs(XlsxParser.this.footerHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            super.endElement(parser, qName);
            parser.cellPending = false;
        }
    }

    private class CellFontHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
            super.startElement(parser, qName, attrs);
            parser.setProcs(XlsxParser.this.listProcs);
        }
    }

    /**
     * Handles character data sections.
     */
    private class CharacterDataHandler extends ElementHandler {
        private StringBuffer textBuffer;


        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            // The buffer is reused for every element and emptied here, so text from a previous
            // element never carries into the next.
            if (textBuffer == null)
                textBuffer = new StringBuffer();
            else
                textBuffer.delete(0, textBuffer.length());
        }

        @Override
        void characters(XlsxParser parser, String qName, String value) {
            textBuffer.append(value);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            AssertException._assert(parser.currentState().depth != 2);

            String text = textBuffer.toString();

            // A new run character is needed only outside text, and only when the field character
            // differs from the base character. It starts as a copy of the base, set left to right.
            if (!parser.currentState().inText && !(parser.currentState().fieldChar.equals(parser.currentState().baseChar))) {
                parser.currentState().fieldChar = new ElementChar(parser.currentState().baseChar);
                parser.currentState().fieldChar.ltr = true;
                Element elem = parser.getLastElement();
                // 3 is a char element
                if (elem != null && elem.getType() == 3) {
                    ((ElementChar) elem).copyFrom(parser.currentState().fieldChar);
                    parser.currentState().fieldChar = parser.currentState().spanChar = (ElementChar) elem;
                }
                else
                    parser.currentState().listBody.add(parser.currentState().fieldChar);
                parser.currentState().spanChar = parser.currentState().fieldChar;
            }

            Element endElem = parser.getLastElement();
            ElementChar charOn = parser.currentState().fieldChar;
            ElementText elemText;
            // 9 is a text element
            if (endElem != null && endElem.getType() == 9) {
                elemText = (ElementText) endElem;
                elemText.appendText(text);
                text = elemText.getText();
            } else {
                elemText = new ElementText(text);
                parser.currentState().listBody.add(elemText);
            }

            // The charset of the run receives the region picked for the merged text.
            charOn.setCharset(XlsxParser.this.pickRegion(text, charOn));

            // With no line break the single text element is already complete.
            if (text.indexOf('\n') == -1)
                return;
            // Splits the merged text at each run of line breaks. Example: "ab\n\ncd" leaves "ab"
            // in the current text element, adds two ElementEoln(1), then a new text element "cd".
            // A trailing break adds no empty text element after it, and a leading break leaves the
            // current element holding "".
            while (true) {
                int pos = text.indexOf('\n');
                if (pos == -1)
                    return;
                // keep the text leading up to the line break in the current text element
                elemText.setText(text.substring(0, pos));
                text = text.substring(pos);
                // add a line break for each \n
                while (text.length() > 0 && text.charAt(0) == '\n') {
                    parser.currentState().listBody.add(new ElementEoln(1));
                    text = text.substring(1);
                }
                if (text.length() == 0)
                    return;
                elemText = new ElementText(text);
                parser.currentState().listBody.add(elemText);
            }
        }
    }

    private class ConditionalFormatHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
            try {
                // Captures the raw xml of the whole element so it can be reparsed when the element
                // ends.
                parser.xmlReader.startCapture();
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }
        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            try {
                String formattingFragment = parser.xmlReader.endCapture();
                parser.getCurrentWorksheet().addFormatRules(toRules(formattingFragment));
                // This is set only after the rules were added; an IOException from the capture
                // leaves it unchanged.
                parser.formatsAdded = true;
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }

        /**
         * One rule for each range in the fragment's sqref attribute.
         */
        private List<ConditionalFormatRange> toRules(String formattingFragment) {
            XmlDocument ruleXml = XmlDocument.parse(formattingFragment);
            XmlElement2 root = ruleXml.getRoot();
            // sqref must be present and holds space-separated ranges. Example: "A1:A5 C1:C5" gives
            // two rules over the same fragment with indexes 0 and 1, while a single range gives
            // one rule without an index.
            String[] rangeParts = root.getAttribute("sqref").split(" ");

            if (rangeParts.length <= 1){
                // Collections.singletonList returns an immutable list.
                return Collections.singletonList(new ConditionalFormatRange(formattingFragment));
            } else {
                List<ConditionalFormatRange> rules = new ArrayList<>();
                for (int i = 0; i < rangeParts.length; i++) {
                    rules.add(new ConditionalFormatRange(formattingFragment, i));
                }
                return rules;
            }
        }
    }

    private class ContentFragmentHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
            try {
                parser.xmlReader.startCapture();
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }
        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            try {
                String formattingFragment = parser.xmlReader.endCapture();
                // The captured fragment is parsed, and its root element is stored on the
                // worksheet.
                parser.worksheet.setXmlNode(XmlDocument.parse(formattingFragment).getRoot());
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }
    }

    private class SheetDataHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(XlsxParser.this.textHandlers);
        }
    }

    private class HyperlinkHandler3 extends ElementHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.worksheet.addId(attrs.get("r:id"));
        }
    }

    private class TableRangeHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            // A paragraph style is created only if no earlier handler made one, unlike
            // TableDefHandler, which always replaces it.
            if(parser.paraStyle==null)
                parser.paraStyle = ParaStyle.create(parser.getDocHeader(), 1);
            String location = attrs.get("ref");
            // A2:B8
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp=location.substring(0,location.indexOf(":"));
            PointInt ptStart=SpreadsheetRefs.CellRef.parsePoint(startp);
            PointInt ptEnd=SpreadsheetRefs.CellRef.parsePoint(endp);
            // Existing properties keep their flags and take the new corners through withPoints.
            if(parser.tableStyleProps == null) {
                parser.tableStyleProps= new TableStyleProps(ptStart,ptEnd);
            }else
                parser.tableStyleProps = parser.tableStyleProps.withPoints(ptStart,ptEnd);
        }
    }

    private class TableRangeHandler2 extends ElementHandler
    {
        /**
         * Behaves the same as TableRangeHandler.
         */
        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            if (parser.paraStyle == null)
                parser.paraStyle = ParaStyle.create(parser.getDocHeader(), 1);
            String location = attrs.get("ref");
            // A2:B8
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));
            PointInt ptStart = SpreadsheetRefs.CellRef.parsePoint(startp);
            PointInt ptEnd = SpreadsheetRefs.CellRef.parsePoint(endp);
            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(ptStart, ptEnd);
            else
                parser.tableStyleProps = parser.tableStyleProps.withPoints(ptStart, ptEnd);
        }
    }

    private class TableStyleInfoHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.currentTable.getStyle().setName(new StringProperty(attrs.get("name")));
            // Each flag stays null when its attribute is absent, so it is passed on as unset
            // rather than as false.
            Boolean firstCol=null;
            Boolean lastCol=null;
            Boolean bandHorz=null;
            Boolean bandVert=null;
            String value;
            value=attrs.get("showFirstColumn");
            if(value!=null)
                firstCol= BaseFormat.parseBoolean(value);
            value=attrs.get("showLastColumn");
            if(value!=null)
                lastCol=BaseFormat.parseBoolean(value);
            value=attrs.get("showRowStripes");
            if(value!=null)
                bandHorz=BaseFormat.parseBoolean(value);
            value=attrs.get("showColumnStripes");
            if(value!=null)
                bandVert=BaseFormat.parseBoolean(value);
            // The name attribute serves both as the style name and as the style id.
            String styleId = attrs.get("name");
            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(firstCol,lastCol,bandHorz,bandVert,styleId);
            else
                parser.tableStyleProps = parser.tableStyleProps.withOverrides(firstCol, null, lastCol, null, bandHorz, bandVert, styleId);
            parser.currentTable.getStyle().setProps(parser.tableStyleProps);
            // Reset once attached to the table, so the next table starts without these properties.
            parser.tableStyleProps = null;
        }
    }

    /**
     * If a codeName is given, record it as the workbook's code name.
     */
    private class CodeNameHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            String codeName = attrs.get("codeName");
            // An empty codeName leaves the workbook code name unchanged.
            if ((codeName != null) && (codeName.length() > 0)) {
                parser.getWorkbook().getCodeName().setValue(codeName);
            }
        }
    }

    private class AlignmentHandler2 extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(XlsxParser.this.pagesetupHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            // Clamping turns -1 into 0. After this element, WorkbookViewHandler, which acts only
            // while choiceDepth is -1, picks no further view.
            parser.choiceDepth = Math.max(0, parser.choiceDepth);
        }
    }

    /**
     * The first visible workbook view sets the first sheet and the active tab.
     */
    private class WorkbookViewHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            // This is counted before the checks, so hidden views and views after the chosen one
            // still advance the position.
            parser.anchorColOffset++;
            if (parser.choiceDepth != -1) return;
            String value = attrs.get("visibility");
            if ("hidden".equals(value)) return;
            // choiceDepth holds the zero-based position of the first visible view, and -1 means
            // none has been chosen yet. Example: a hidden view followed by a visible one gives
            // anchorColOffset 2 and choiceDepth 1.
            parser.choiceDepth = parser.anchorColOffset - 1;
            value = attrs.get("firstSheet");
            // Empty values are ignored, and a non-numeric value throws NumberFormatException.
            if (value != null && value.length() > 0)
                parser.firstSheetIndex = Integer.parseInt(value);
            value = attrs.get("activeTab");
            if (value != null && value.length() > 0)
                parser.lastSheetIndex = Integer.parseInt(value);
        }
    }

    private class SheetPropsHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(XlsxParser.this.autoFilterHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) {
            // At the end, the saved handler set is restored.
            parser.setProcs(parser.document.getProperties().getSavedProcs());
        }
    }

    /**
     * Workbook.xml sheet entry (one sheet val).
     */
     private class SheetEntryHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            // The name attribute must be present; a missing one makes equals throw
            // NullPointerException.
            String name = attrs.get("name");
            // a sheet named WR_DATA is skipped unless parse flag 1 is set; the sheet indexes after it shift down
            if(name.equals("WR_DATA") && (parser.parseFlags & 1) == 0) {
                // colIndex records the position of the skipped sheet so DefinedNamesHandler can
                // shift local sheet ids. Example: with WR_DATA at index 2 and an activeTab of 3,
                // lastSheetIndex becomes 2, while a firstSheet of 1 stays 1.
                parser.colIndex = parser.sheetIndex;
                if (parser.firstSheetIndex >= parser.colIndex)
                    parser.firstSheetIndex--;
                if (parser.lastSheetIndex >= parser.colIndex)
                    parser.lastSheetIndex--;
                return;
            }
            // Only the exact state "hidden" marks the sheet hidden; any other state counts as
            // visible. sheetId must be numeric.
            boolean isHidden = (attrs.get("state") != null) && attrs.get("state").equals("hidden");
            parser.getWorkbook().addSheet(name, Integer.parseInt(attrs.get("sheetId")), attrs.get("r:id") , isHidden);
        }
    }

    /**
     * Container for defined names (workbook.xml).
     */
     private class DefinedNamesHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(XlsxParser.this.cellHandlers2);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            // A colIndex of -1 leaves the local sheet ids as they were read.
            if (parser.colIndex == -1)
                return;
            Iterator<ElementWorkbook.DefinedName> it = parser.getWorkbook().getDefinedNames();
            while (it.hasNext()) {
                ElementWorkbook.DefinedName dn = it.next();
                // Example: with the skipped sheet at 2, a localSheetId of 4 becomes 3, and ids
                // below 2 are unchanged.
                if (dn.getLocalSheetId().isSet() && (dn.getLocalSheetId().getValue() >= parser.colIndex))
                    dn.getLocalSheetId().setValue(dn.getLocalSheetId().getValue() - 1);  // a sheet was skipped, so shift back all sheet numbers above it by 1
            }
        }
    }

    /**
     * A defined name (workbook.xml).
     */
    private class DefinedNameHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.currentDefinedName = new ElementWorkbook.DefinedName(attrs.get("name"));
            String value = attrs.get("localSheetId");
            if (value != null)
                parser.currentDefinedName.getLocalSheetId().setValue(Integer.parseInt(value));
            value = attrs.get("hidden");
            // Only "1" or "true" sets hidden. Any other given value clears it, and an absent
            // attribute leaves it as constructed.
            if (value != null)
                parser.currentDefinedName.hidden = value.equals("1") || value.equals("true");
            // The name is registered before its formula text arrives, and characters() then fills
            // the same object in place.
            parser.getWorkbook().addDefinedName(parser.currentDefinedName);
        }

        @Override
        void characters(XlsxParser parser, String qName, String value) {
            // The formula text may arrive in several pieces; each is appended.
            parser.currentDefinedName.setFormula(parser.currentDefinedName.getFormula() + value);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            // Cleared so the next defined name starts from a new object.
            parser.currentDefinedName = null;
        }
    }

    /**
     * Captures the element's xml and stores it on the workbook.
     */
    private class EmbeddedBlobHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
            try {
                parser.xmlReader.startCapture();
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            try {
                // The captured xml is stored as is, without parsing.
                parser.getWorkbook().getRawXml().setValue(parser.xmlReader.endCapture());
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }
    }

    private class ExternalLinkHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(XlsxParser.this.pivotCacheHandlers);
        }
    }

    private class PivotCacheRefHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            // <pivotCache cacheId="4" r:id="rId1"/>
            int cacheId = Integer.parseInt(attrs.get("cacheId"));
            String rId = attrs.get("r:id");
            ElementWorkbook wkb = parser.getWorkbook();
            // cacheId must be numeric, or parseInt throws NumberFormatException.
            wkb.addPivotCache(new PivotCache(cacheId, rId));
        }
    }

    /**
     * Captures the drawing's xml and passes it on at the end of the element.
     */
    private class DrawingHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
            // Child elements go to the alternate content handlers while the whole drawing xml is
            // captured.
            parser.setProcs(XlsxParser.this.alternateContentHandlers);
            try {
                parser.xmlReader.startCapture();
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            try {
                parser.addDrawingXml(parser.xmlReader.endCapture());
                // Cleared so no state from this drawing carries into the next one.
                parser.currentDrawing = null;
                parser.currentBlock = parser.currentPict = null;
                parser.currentChart = null;
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }

        }
    }

    private class ViewHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(XlsxParser.this.listProcs);
        }
    }

    private class ShapeAnchorHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
            parser.setProcs(XlsxParser.this.pictureFromHandlers);
            parser.currentDrawing = new ParseDrawingInfo();
            parser.currentDrawing.name = parser.zipFile.getCurrentPath();
            parser.currentBlock = parser.currentPict = parser.currentDrawing.pict;
            parser.currentBlock.setFlags(1L);
            parser.currentBlock.textWrap = new TextWrap((byte) 110);
            // A capture starts only when markupCompatState is 0. In any other state no capture is
            // open, and the end handler does not touch the reader.
            if (parser.markupCompatState == 0) {
                try {
                    parser.xmlReader.startCapture();
                } catch (IOException ioe) {
                    throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
                }
            }
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            try {
                // A chart takes precedence over a picture. When the drawing is kept as an object,
                // the open capture is cancelled; otherwise its raw xml is passed on. Each capture
                // opened at the start is closed exactly once here.
                if (parser.currentChart != null) {
                    if (parser.markupCompatState == 0)
                        parser.xmlReader.cancelCapture();
                    parser.currentDrawing.pict = parser.currentChart;
                    parser.drawings.add(parser.currentDrawing);
                } else if (parser.currentPict.isLegit()) {
                    if (parser.markupCompatState == 0)
                        parser.xmlReader.cancelCapture();
                    parser.drawings.add(parser.currentDrawing);
                } else if (parser.markupCompatState == 0) {
                    parser.addDrawingXml(parser.xmlReader.endCapture());
                }
                // State is cleared only when markupCompatState is 0; otherwise the drawing state
                // outlives this element. With a nonzero state and neither a chart nor a legit
                // picture, nothing is added.
                if (parser.markupCompatState == 0) {
                    parser.currentDrawing = null;
                    parser.currentBlock = parser.currentPict = null;
                    parser.currentChart = null;
                }
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }
    }

    private class ChartAnchorHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
            // Follows the same flow as ShapeAnchorHandler, except that child elements go to the
            // graphic frame handlers.
            parser.setProcs(XlsxParser.this.graphicFrameHandlers);
            parser.currentDrawing = new ParseDrawingInfo();
            parser.currentDrawing.name = parser.zipFile.getCurrentPath();
            parser.currentBlock = parser.currentPict = parser.currentDrawing.pict;
            parser.currentBlock.setFlags(1L);
            parser.currentBlock.textWrap = new TextWrap((byte) 110);
            if (parser.markupCompatState == 0) {
                try {
                    parser.xmlReader.startCapture();
                } catch (IOException ioe) {
                    throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
                }
            }
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException
        {
            try {
                if (parser.currentChart != null)
                {
                    if (parser.markupCompatState == 0)
                        parser.xmlReader.cancelCapture();
                    parser.currentDrawing.pict = parser.currentChart;
                    parser.drawings.add(parser.currentDrawing);
                }
                else if (parser.currentPict.isLegit())
                {
                    if (parser.markupCompatState == 0)
                        parser.xmlReader.cancelCapture();
                    parser.drawings.add(parser.currentDrawing);
                }
                else if (parser.markupCompatState == 0)
                {
                    parser.addDrawingXml(parser.xmlReader.endCapture());
                }
                if (parser.markupCompatState == 0)
                {
                    parser.currentDrawing = null;
                    parser.currentBlock = parser.currentPict = null;
                    parser.currentChart = null;
                }
            }
            catch (IOException ioe)
            {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }
    }
    
}
