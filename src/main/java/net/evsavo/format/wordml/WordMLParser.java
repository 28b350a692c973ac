package net.evsavo.format.wordml;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocBody;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IElementBody;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.Document;
import net.evsavo.document.EmbeddedFont;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.Property;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.Theme;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.drawing.Borders;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.drawing.ImageProperty;
import net.evsavo.document.element.drawing.RelativeFrom;
import net.evsavo.document.element.drawing.ShapeProperties;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.table.TableWidthProperty;
import net.evsavo.document.element.word.ColumnProperties;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteEnd;
import net.evsavo.document.element.word.ElementFootnoteRef;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.VerticalAlignment;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.document.element.word.FootnoteSettings;
import net.evsavo.document.element.word.NumberingFormat;
import net.evsavo.env.Log;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.SaxAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.OpenXmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.Picture;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.UnitConverter;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Reads the WordprocessingML parts of a package (styles, headers, footers, footnotes and the main
 * document) into a Document. The package calls it once per part, with the part's content type set
 * before the part is parsed; parts of other types are read past.
 * <p>
 * The body is built as the flat element stream DocBody expects: a paragraph is an ElementPara,
 * then per run an ElementChar and its text, tabs, breaks and pictures, then an ElementParaEnd;
 * tables, rows and cells open and close the same way. Text is kept as it stands, so text tags
 * such as &lt;wr:out select='...'/&gt; stay in the ElementText runs for the report processor.
 */
public class WordMLParser extends BaseFormat {
    private static final Log log = Log.getLogger(WordMLParser.class);

    static final String CT_DOCUMENT = "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml";
    static final String CT_DOCUMENT_MACRO = "application/vnd.ms-word.document.macroEnabled.main+xml";
    static final String CT_HEADER = "application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml";
    static final String CT_FOOTER = "application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml";
    static final String CT_STYLES = "application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml";
    static final String CT_NUMBERING = "application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml";
    static final String CT_SETTINGS = "application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml";
    static final String CT_FOOTNOTES = "application/vnd.openxmlformats-officedocument.wordprocessingml.footnotes+xml";
    static final String CT_FONT_TABLE = "application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml";

    /** Part kinds. */
    private static final int PART_OTHER = 0;
    private static final int PART_BODY = 1;
    private static final int PART_STYLES = 2;
    private static final int PART_SETTINGS = 3;
    private static final int PART_NUMBERING = 4;
    private static final int PART_FONTS = 5;

    protected Document document;
    /**
     * The package being parsed. Relationship lookups made while a part is read resolve against
     * that part's relationships.
     */
    protected OpenXmlPackage templatePackage;
    protected int parseFlags;
    /** The template type the parser was made for (8 DOCX, 12 DOCM). */
    protected int templateType;
    private ProcessReport report;
    protected XmlSaxHandler xmlReader;

    /**
     * One of the PART_ kinds, set for each part in startDocument.
     */
    private int partKind;
    private int elementCount;
    /** Names of the open elements, outermost first. */
    private final LinkedList<String> path = new LinkedList<String>();
    /** Depth of an element whose content is read past (mc:Fallback); 0 when none. */
    private int skipDepth;

    /** Where the elements of the current part go. */
    private DocBody body;
    private PageHeader pageHeader;
    private ElementSection section;
    /**
     * The section a following section without its own headers and footers takes them from.
     */
    private ElementSection previousSection;
    /** The w:col columns of the w:sectPr being read, each with its own width and space. */
    private List<ColumnProperties.Column> sectionColumns;

    private ElementPara para;
    private ParaStyle paraStyle;
    /**
     * Set by a w:sectPr in a paragraph's w:pPr. The new section starts only after that paragraph
     * ends.
     */
    private boolean sectionPending;
    private ElementChar runChar;
    /**
     * Whether runChar has gone into the current body yet. It is cleared whenever elements start
     * going to another body, so the first element there is again preceded by the run's properties.
     */
    private boolean runCharAdded;
    /**
     * Open only between the start and end of w:t, w:instrText or wp:posOffset.
     */
    private StringBuilder text;
    private final LinkedList<ElementTable> tables = new LinkedList<ElementTable>();
    /** Grid positions of the open tables, parallel to tables. */
    private final LinkedList<TableGrid> grids = new LinkedList<TableGrid>();
    private final LinkedList<ElementRow> rows = new LinkedList<ElementRow>();
    private final LinkedList<ElementCell> cells = new LinkedList<ElementCell>();
    /**
     * Open bookmarks by w:id, until their w:bookmarkEnd.
     */
    private final Map<String, ElementMark> bookmarks = new HashMap<String, ElementMark>();
    /**
     * One entry per open w:hyperlink. It is true only when an ElementLink was added, so only such
     * a link gets an ElementLinkEnd.
     */
    private final LinkedList<Boolean> links = new LinkedList<Boolean>();
    private ElementPict pict;
    /** A chart read from the current drawing, which then stands in for the picture. */
    private ElementChartBase chart;
    /** The shapes and shape groups open in the current drawing, innermost last. */
    private final LinkedList<ElementPict> shapes = new LinkedList<ElementPict>();
    /** The text box being read, and the paragraph and run it stands in, which go on after it. */
    private ElementTextbox textbox;
    private ElementPara outerPara;
    private ParaStyle outerParaStyle;
    private ElementChar outerRunChar;
    /** Open fields, innermost last. */
    private final LinkedList<FieldState> fields = new LinkedList<FieldState>();
    /** Open content controls (w:sdt), innermost last; null for one that is read past. */
    private final LinkedList<ControlState> controls = new LinkedList<ControlState>();
    /** The footnote being read from footnotes.xml. */
    private ElementFootnote footnote;

    /** The style being read from styles.xml. */
    private ParaStyle style;
    /** The conditional part (w:tblStylePr) of the table style being read; null outside one. */
    private TableStyle stylePart;
    /** The list, list level and list instance being read from numbering.xml. */
    private ParaList numList;
    private ParaSubList numLevel;
    private ParaListIndex numIndex;
    /** The font being read from fontTable.xml. */
    private FontAttributes font;

    private final List<EmbeddedFont> embeddedFonts = new ArrayList<EmbeddedFont>();

    public WordMLParser(OpenXmlPackage docxFile, int templateType, int parseFlags, ReportProperties properties) {
        super(properties);
        this.templatePackage = docxFile;
        this.templateType = templateType;
        this.parseFlags = parseFlags;
        document = new Document();
        document.getHeader().setFormat(templateType);
        // The first section is the document header's own. Each w:sectPr inside a paragraph starts
        // the next one.
        section = document.getHeader().getSection();
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public void setReport(ProcessReport proc) {
        report = proc;
    }

    @Override
    public ProcessReport getReport() {
        return report;
    }

    @Override
    public OpenXmlPackage getPackage() {
        return templatePackage;
    }

    @Override
    public Theme getTheme() {
        return document.getHeader().getTheme();
    }

    @Override
    public int addImage(String filename, int bitmapType, byte[] data, boolean isLink) {
        // A part already stored under this name is reused.
        int ind = document.getHeader().indexOfPicture(filename);
        if (ind != -1)
            return ind;
        return document.getHeader().addPicture(filename, HtmlImage.stringToTypeNoError(filename), data, isLink);
    }

    @Override
    public void parseTemplate(InputStream in) throws TemplateParseException, IOException {
        // While the template parses, the package being loaded stands in templatePackage, so
        // relationship and part lookups made from the callbacks go to it. finally puts back the
        // package the parser was made with, also on failure.
        OpenXmlPackage existing = templatePackage;
        try {
            OpenXmlPackage loading = new OpenXmlPackage(templateType, in, getProperties());
            templatePackage = loading;
            loading.parse(this);
            loading.clear();
        } catch (TinyException te) {
            // A TemplateParseException raised in a callback arrives wrapped in a TinyException
            // (see startElement) and is rethrown unchanged.
            if (te.getCause() instanceof TemplateParseException)
                throw (TemplateParseException) te.getCause();
            // The path and the element count at the point of failure locate the error in the part.
            throw new TemplateParseException(te, 2, getCurrentPath(), getElementCount());
        } finally {
            templatePackage = existing;
        }
    }

    @Override
    public void cleanup() {
        path.clear();
        tables.clear();
        grids.clear();
        rows.clear();
        cells.clear();
        links.clear();
        bookmarks.clear();
    }

    @Override
    public String getCurrentPath() {
        // For example "w:document/w:body/w:p/" while a paragraph of the body is open.
        StringBuilder buf = new StringBuilder();
        for (String name : path)
            buf.append(name).append('/');
        return buf.toString();
    }

    @Override
    public int getElementCount() {
        return elementCount;
    }

    /**
     * Keeps an embedded font of the template, read from word/fonts.
     */
    public void addFontData(String rId, byte[] fontData, String target) {
        embeddedFonts.add(new EmbeddedFont(fontData, target, rId));
    }

    public List<EmbeddedFont> getEmbeddedFonts() {
        return embeddedFonts;
    }

    // ------------------------------------------------------------------ XmlListener

    @Override
    public void startDocument(XmlSaxHandler saxHandler) throws TinyException {
        xmlReader = saxHandler;
        String contentType = getContentType();
        skipDepth = 0;
        if (CT_DOCUMENT.equals(contentType) || CT_DOCUMENT_MACRO.equals(contentType)) {
            partKind = PART_BODY;
            pageHeader = null;
            body = new DocBody(document);
        } else if (CT_HEADER.equals(contentType) || CT_FOOTER.equals(contentType)) {
            // Headers and footers are read before the main document; each is kept under its
            // relationship id until the section that refers to it is read.
            partKind = PART_BODY;
            pageHeader = new PageHeader(section);
            body = new DocBody(pageHeader.getBody(), document.getHeader());
        } else if (CT_FOOTNOTES.equals(contentType)) {
            // each footnote goes to the document header's footnotes, its paragraphs into it
            partKind = PART_BODY;
            pageHeader = null;
            body = new DocBody(document.getHeader().getFootnotes());
        } else if (CT_STYLES.equals(contentType)) {
            partKind = PART_STYLES;
        } else if (CT_NUMBERING.equals(contentType)) {
            partKind = PART_NUMBERING;
        } else if (CT_SETTINGS.equals(contentType)) {
            partKind = PART_SETTINGS;
        } else if (CT_FONT_TABLE.equals(contentType)) {
            partKind = PART_FONTS;
        } else {
            partKind = PART_OTHER;
        }
    }

    @Override
    public void endDocument() throws TinyException {
        // Only header and footer parts set pageHeader, so only they are stored, where
        // w:headerReference finds them by relationship id.
        if (pageHeader != null)
            templatePackage.storePageHeader(pageHeader);
        pageHeader = null;
        body = null;
        partKind = PART_OTHER;
        // The type of the part just read is cleared.
        setContentType("");
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws TinyException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws TinyException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, SaxAttributes attributes) throws TinyException {
        String name = qualifyName(uri, localName);
        path.add(name);
        elementCount++;
        // Inside a skipped mc:Fallback the depth counts nested elements. Only the end of the
        // mc:Fallback itself brings it back to 0. The path is still kept for every element.
        if (skipDepth > 0) {
            skipDepth++;
            return;
        }
        // Of the alternatives, the first choice is read and the fallback is not, so its content
        // does not appear twice.
        if (name.equals("mc:Fallback")) {
            skipDepth = 1;
            return;
        }
        try {
            NamespaceAttributes attrs = new NamespaceAttributes(attributes);
            switch (partKind) {
                case PART_BODY:
                    startBodyElement(name, attrs);
                    break;
                case PART_STYLES:
                    startStyleElement(name, attrs);
                    break;
                case PART_NUMBERING:
                    startNumberingElement(name, attrs);
                    break;
                case PART_SETTINGS:
                    if (name.equals("w:evenAndOddHeaders"))
                        document.getHeader().setFacingPages(isOn(attrs));
                    else if (name.equals("w:footnote") && isParent("w:footnotePr"))
                        // the special footnotes (separators) of the document, by id
                        document.getHeader().getFootnoteSettings().addFootnoteId(Integer.parseInt(attrs.get("w:id")));
                    else if (isParent("w:footnotePr"))
                        applyFootnoteProperty(document.getHeader().getFootnoteSettings(), name, attrs);
                    break;
                case PART_FONTS:
                    // each w:font listed in the header, with the name to use where it is not installed and its family
                    if (name.equals("w:font"))
                        font = document.getHeader().addFontCopy(new FontAttributes(attrs.get("w:name")));
                    else if (name.equals("w:altName"))
                        font.setAltName(attrs.get("w:val"));
                    else if (name.equals("w:family")) {
                        String val = attrs.get("w:val");
                        font.setFamily("roman".equals(val) ? FontAttributes.FAMILY_ROMAN : "swiss".equals(val) ? FontAttributes.FAMILY_SWISS
                                : "modern".equals(val) ? FontAttributes.FAMILY_MODERN : "script".equals(val) ? FontAttributes.FAMILY_SCRIPT
                                : "decorative".equals(val) ? FontAttributes.FAMILY_DECOR : FontAttributes.FAMILY_UNKNOWN);
                    }
                    break;
            }
        } catch (TemplateParseException e) {
            // Wrapped so it can pass through the SAX callback, which throws only TinyException;
            // parseTemplate unwraps it again.
            throw new TinyException(e);
        } catch (IOException e) {
            throw new TinyException(e.getMessage(), e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws TinyException {
        String name = qualifyName(uri, localName);
        if (skipDepth > 0) {
            path.removeLast();
            skipDepth--;
            return;
        }
        // The element stays on the path while its end is handled, as while its start was.
        try {
            switch (partKind) {
                case PART_BODY:
                    endBodyElement(name);
                    break;
                case PART_NUMBERING:
                    endNumberingElement(name);
                    break;
                case PART_STYLES:
                    // The style is added only at its end, once all its properties have been read.
                    if (name.equals("w:style") && style != null) {
                        document.getHeader().addStyleAutoId(style);
                        style = null;
                    } else if (name.equals("w:tblStylePr")) {
                        stylePart = null;
                    }
                    break;
            }
        } catch (IOException e) {
            throw new TinyException(e.getMessage(), e);
        } finally {
            // The name is popped in finally, so the path stays in step with startElement even when
            // handling the end fails.
            path.removeLast();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws TinyException {
        // Character data is kept only while text is open and nothing is being skipped. Data
        // anywhere else is dropped.
        if (skipDepth == 0 && text != null)
            text.append(ch, start, length);
    }

    // ------------------------------------------------------------------ document, header, footer

    private void startBodyElement(String name, NamespaceAttributes attrs) throws TemplateParseException, IOException {
        // The branches are tried in order and the first match wins. A w:rPr start and the children
        // of w:numPr and w:pPr are taken before run properties. A w:tab in w:tabs goes to the
        // paragraph before a run's tab is considered.
        if (name.equals("w:p")) {
            para = new ElementPara();
            paraStyle = null;
            body.addElement(para);
        } else if (name.equals("w:pStyle") && isIn("w:pPr")) {
            paraStyle = document.getHeader().getStyleOrDefault(attrs.get("w:val"), ParaStyle.TYPE_PARAGRAPH);
            if (para != null)
                para.getParaProps().setStyle(attrs.get("w:val"));
        } else if (name.equals("w:r")) {
            // A run starts from the paragraph's style; its own w:rPr is applied over it.
            runChar = paraStyle != null ? new ElementChar(paraStyle) : new ElementChar();
            runCharAdded = false;
        } else if (name.equals("w:rPr")) {
            // Only a run's own properties; the paragraph mark's properties in w:pPr are not a run.
            if (isIn("w:r"))
                xmlReader.startFragment();
        } else if (para != null && isParent("w:numPr") && isIn("w:pPr")) {
            applyNumbering(para.getParaProps(), name, attrs);
        } else if (para != null && (isParent("w:pPr") || (isParent("w:tabs") || isParent("w:pBdr")) && isIn("w:pPr")) && !name.equals("w:sectPr")) {
            applyParaProperty(para.getParaProps(), name, attrs);
        } else if (runChar != null && isIn("w:rPr") && isIn("w:r")) {
            applyRunProperty(runChar, name, attrs);
        } else if (name.equals("w:t")) {
            text = new StringBuilder();
        } else if (name.equals("w:tab") && isIn("w:r")) {
            addRunElement(new ElementTab());
        } else if (name.equals("w:softHyphen") || name.equals("w:noBreakHyphen")) {
            addRunElement(new ElementSymbol(name.equals("w:softHyphen") ? ElementSymbol.SYMBOL_FIRST : ElementSymbol.SYMBOL_HYPHEN));
        } else if (name.equals("w:sym") && runChar != null) {
            // a symbol font's character (w:char, in its private use range F0xx) in a copy of the run
            // set to that font, as a check box's; the run's own properties follow it again
            ElementChar symChar = new ElementChar(paraStyle, runChar);
            symChar.setFontNames(attrs.get("w:font"), attrs.get("w:font"), null, null, null, null, null, null, null);
            document.getHeader().findOrAddFont(new FontAttributes(attrs.get("w:font")));
            body.addElement(symChar);
            // w:char is read as hexadecimal, and its value becomes one UTF-16 character.
            body.addElement(new ElementText(String.valueOf((char) Integer.parseInt(attrs.get("w:char"), 16))));
            runCharAdded = false;
        } else if (name.equals("w:footnote")) {
            footnote = new ElementFootnote(Integer.parseInt(attrs.get("w:id")));
            footnote.setTypeName(attrs.get("w:type"));
            body.addElement(footnote);
        } else if (name.equals("w:footnoteReference")) {
            addRunElement(new ElementFootnoteReference(Integer.parseInt(attrs.get("w:id"))));
        } else if (name.equals("w:footnoteRef") && footnote != null) {
            addRunElement(new ElementFootnoteRef(footnote.getId()));
        } else if (name.equals("w:br")) {
            String type = attrs.get("w:type");
            if ("page".equals(type))
                addRunElement(new ElementBreak(ElementBreak.hardPage));
            else if ("column".equals(type))
                addRunElement(new ElementBreak(ElementBreak.hardColumn));
            else
                addRunElement(new ElementEoln(ElementEoln.breakHard));
        } else if (name.equals("w:cr")) {
            addRunElement(new ElementEoln(ElementEoln.breakHard));
        } else if (name.equals("w:fldChar")) {
            fieldChar(attrs.get("w:fldCharType"));
        } else if (name.equals("w:ffData")) {
            // a form field's name, default and settings, kept as XML for its element
            xmlReader.startFragment();
        } else if (name.equals("w:instrText")) {
            text = new StringBuilder();
        } else if (name.equals("w:sdt")) {
            // a content control in a paragraph (mode 2) or around paragraphs (mode 0); one around
            // table rows or cells is read past, its content kept
            if (!isParent("w:tbl") && !isParent("w:tr"))
                controls.add(new ControlState(isIn("w:p") ? 2 : 0));
            else
                controls.add(null);
        } else if ((name.equals("w:sdtPr") || name.equals("w:sdtEndPr")) && controls.getLast() != null) {
            // The fragment is started and ended (at the w:sdtPr or w:sdtEndPr end) under the same
            // test, so each start has its end.
            xmlReader.startFragment();
        } else if (name.equals("w:text") && isParent("w:sdtPr") && controls.getLast() != null) {
            controls.getLast().multiLine = "1".equals(attrs.get("w:multiLine")) || "true".equals(attrs.get("w:multiLine"));
        } else if (name.equals("w:sdtContent") && controls.getLast() != null) {
            controls.getLast().startContent();
        } else if (name.equals("w:fldSimple")) {
            FieldState field = new FieldState(attrs.get("w:instr"), runChar);
            fields.add(field);
            // A simple field has no separate: its child runs are its result from the start.
            field.startResult();
        } else if (name.equals("w:tbl")) {
            ElementTable table = new ElementTable();
            // The nest level is the number of tables already open: 0 for a table in the body, 1
            // for one in a cell of it.
            table.setNestLevel(tables.size());
            tables.add(table);
            grids.add(new TableGrid());
            body.addElement(table);
        } else if (name.equals("w:tblPr") || name.equals("w:tblGrid") || name.equals("w:tcPr")) {
            // The raw XML is kept whole. Its children still come through startElement, so the
            // branches below also read single properties from it.
            xmlReader.startFragment();
        } else if (name.equals("w:tblHeader") && isIn("w:trPr") && !rows.isEmpty()) {
            // a heading row, repeated on each page
            rows.getLast().getRowProps().setHeader(isOn(attrs));
        } else if (name.equals("w:tr")) {
            ElementRow row = new ElementRow();
            rows.add(row);
            // Rows and cells always go to the grid of the innermost open table.
            grids.getLast().startRow();
            body.addElement(row);
        } else if (name.equals("w:tc")) {
            ElementCell cell = new ElementCell();
            cells.add(cell);
            body.addElement(cell);
            // The grid column is fixed when the cell opens, because its w:vMerge is read before
            // endCell moves the position on. After a cell at column 0 with w:gridSpan 2, the next
            // cell is at column 2.
            grids.getLast().column = grids.getLast().position;
        } else if (name.equals("w:gridSpan") && isIn("w:tcPr") && !cells.isEmpty()) {
            cells.getLast().setColSpan(Integer.parseInt(attrs.get("w:val")));
        } else if (name.equals("w:vMerge") && isIn("w:tcPr") && !cells.isEmpty()) {
            // "restart" starts a merged run of cells; no value continues the one above.
            grids.getLast().vertMerge(cells.getLast(), "restart".equals(attrs.get("w:val")));
        } else if (name.equals("w:trHeight") && isIn("w:trPr") && !rows.isEmpty()) {
            // w:val in twips, kept negative for an exact height and 0 for auto
            int height = Integer.parseInt(attrs.get("w:val"));
            // An exact height of 300 is kept as -300. An atLeast height, or one with no w:hRule,
            // is kept as 300.
            rows.getLast().getRowProps().setRowHeight("exact".equals(attrs.get("w:hRule")) ? -height : "auto".equals(attrs.get("w:hRule")) ? 0 : height);
        } else if (name.equals("w:shd") && isParent("w:tcPr") && !cells.isEmpty()) {
            cells.getLast().getProps().setBackground(readShading(attrs));
        } else if (name.equals("w:vAlign") && isParent("w:tcPr") && !cells.isEmpty()) {
            cells.getLast().getProps().setVerticalAlignment(new VertAlignProperty(VertAlignProperty.parseWordAlign(attrs.get("w:val"))));
        } else if (name.equals("w:jc") && isParent("w:tblPr") && !tables.isEmpty()) {
            // the table's alignment on the page
            tables.getLast().getProps().setAlignment(new HorzAlignProperty(HorzAlignProperty.parseWordAlign(attrs.get("w:val"))));
        } else if (name.equals("w:tblInd") && isParent("w:tblPr") && !tables.isEmpty()) {
            // the table's indent from the margin, in twips
            tables.getLast().getProps().setLeftMargin(intAttr(attrs, "w:w"));
        } else if (name.equals("w:gridCol") && isIn("w:tblGrid") && !tables.isEmpty()) {
            tables.getLast().getProps().addColumnWidth(Integer.parseInt(attrs.get("w:w")));
        } else if (name.equals("w:tblW") && isIn("w:tblPr") && !tables.isEmpty()) {
            TableWidthProperty width = readWidth(attrs);
            tables.getLast().getProps().setWidthSpec(width.getType(), width.getWidth());
        } else if (name.equals("w:tcW") && isIn("w:tcPr") && !cells.isEmpty()) {
            TableWidthProperty width = readWidth(attrs);
            cells.getLast().getProps().setWidthSpec(width.getType(), width.getWidth());
        } else if (name.equals("w:tblStyle") && isParent("w:tblPr") && !tables.isEmpty()) {
            tables.getLast().getProps().setStyle(attrs.get("w:val"));
        } else if (name.equals("w:tblLook") && isParent("w:tblPr") && !tables.isEmpty()) {
            // which conditional parts of the table's style apply: its attributes, or the bits of w:val
            int look = attrs.get("w:val") == null ? 0 : Integer.parseInt(attrs.get("w:val"), 16);
            // w:val is read as hexadecimal. "04A0" is 0x400 | 0x80 | 0x20, so noVBand, firstColumn
            // and firstRow are on and the others off. A flag given as its own attribute wins over
            // its bit.
            tables.getLast().getProps().tableStyle = new TableStyleProps(isLook(attrs, "w:firstColumn", look, 0x80), isLook(attrs, "w:firstRow", look, 0x20),
                    isLook(attrs, "w:lastColumn", look, 0x100), isLook(attrs, "w:lastRow", look, 0x40), isLook(attrs, "w:noHBand", look, 0x200),
                    isLook(attrs, "w:noVBand", look, 0x400));
        } else if ((isParent("w:tblBorders") || isParent("w:tblCellMar")) && !tables.isEmpty() || (isParent("w:tcBorders") || isParent("w:tcMar")) && !cells.isEmpty()) {
            // A cell border or margin goes to the cell's props, and a table one to the table's. A
            // cell is open only inside a table, so tables is not empty then.
            applyTableProperty(tables.getLast().getProps(), cells.isEmpty() ? null : cells.getLast().getProps(), name, attrs);
        } else if (name.equals("w:bookmarkStart")) {
            ElementMark mark = new ElementMark(attrs.get("w:name"));
            // Start and end are paired by w:id. A w:bookmarkEnd whose start was not read adds
            // nothing.
            bookmarks.put(attrs.get("w:id"), mark);
            body.addElement(mark);
        } else if (name.equals("w:bookmarkEnd")) {
            ElementMark mark = bookmarks.remove(attrs.get("w:id"));
            if (mark != null)
                body.addElement(new ElementMarkEnd(mark));
        } else if (name.equals("w:permStart")) {
            // a range given users or groups may edit; its location is 1 in a paragraph, 0 between them
            ElementPermStart perm = new ElementPermStart(isIn("w:p") ? 1 : 0);
            perm.getPermissionId().setValue(Integer.parseInt(attrs.get("w:id")));
            if (attrs.get("w:edGrp") != null)
                perm.getGroupName().setValue(attrs.get("w:edGrp"));
            if (attrs.get("w:ed") != null)
                perm.getUserName().setValue(attrs.get("w:ed"));
            body.addElement(perm);
        } else if (name.equals("w:permEnd")) {
            body.addElement(new ElementPermEnd(isIn("w:p") ? 1 : 0));
        } else if (name.equals("w:hyperlink")) {
            startLink(attrs);
        } else if (name.equals("w:sectPr")) {
            // A section property inside a paragraph ends its section at that paragraph; the one
            // at the end of the body describes the last section. Its footnotes start from the
            // document's settings (settings.xml), which its own w:footnotePr overrides.
            if (isIn("w:pPr"))
                sectionPending = true;
            // one column, 720 twips spacing: what a w:cols without w:num or w:space, or no w:cols, sets
            section.setColumns(new ColumnProperties(null, 1, null, 720, null));
            // The w:col entries are collected here until the w:sectPr ends.
            sectionColumns = new ArrayList<ColumnProperties.Column>();
            section.getLineNumbers().assign(document.getHeader().getFootnoteSettings(), Property.MODE_ASSIGN);
        } else if (isIn("w:sectPr")) {
            applySectionProperty(name, attrs);
        } else if (name.equals("wp:inline") || name.equals("wp:anchor")) {
            pict = new ElementPict();
            // Only "1" puts the picture behind the text.
            pict.getBehindDoc().setValue("1".equals(attrs.get("behindDoc")));
        } else if (name.equals("w:pict")) {
            pict = new ElementPict();
        } else if (name.equals("w:object")) {
            // an embedded object: its XML is kept to write back, its v:shape preview is the picture
            xmlReader.startFragment();
            pict = new ElementObject(templateType);
        } else if (name.equals("o:OLEObject") && pict instanceof ElementObject) {
            ElementObject object = (ElementObject) pict;
            object.setType(attrs.get("Type"));
            object.setProgId(attrs.get("ProgID"));
            object.setShapeId(attrs.get("ShapeID"));
            object.setObjectId(attrs.get("ObjectID"));
            object.setRIdObject(attrs.get("r:id"));
        } else if (name.equals("v:shape") && pict != null) {
            // a VML picture: its size is in the style, such as "width:100pt;height:50pt"
            Integer width = vmlLength(attrs.get("style"), "width");
            Integer height = vmlLength(attrs.get("style"), "height");
            // Without both a width and a height the extent stays as it was. Sizes below 1 twip are
            // raised to 1.
            if (width != null && height != null)
                pict.setExtent(new Extent(Math.max(width, 1), Math.max(height, 1)));
            // its fill, which a text box in it takes
            if (attrs.get("fillcolor") != null)
                pict.background = new Background(Background.SOLID, new ColorProperty(new RgbColor(Picture.Shape.makeColor(attrs.get("fillcolor"), Color.WHITE))), null);
        } else if (name.equals("v:imagedata") && pict != null) {
            loadPicture(attrs.get("r:id"));
        } else if ((name.equals("wps:wsp") || name.equals("wpg:wgp")) && pict != null) {
            // a Word shape or shape group in place of the picture; a shape of a group is placed by its own a:xfrm
            ElementPict shape = name.equals("wps:wsp") ? new ElementShape(pict, null) : new ElementGroupShape(pict);
            // Only a single shape takes the theme; a group's own properties come from wpg:grpSpPr.
            if (shape instanceof ElementShape)
                ((ElementShape) shape).setTheme(getTheme());
            shapes.add(shape);
            addRunElement(shape);
        } else if ((name.equals("wps:spPr") || name.equals("wps:style") || name.equals("wpg:grpSpPr")) && !shapes.isEmpty()) {
            xmlReader.startFragment();
        } else if (name.equals("a:ext") && isParent("a:xfrm") && isIn("wps:spPr") && !shapes.isEmpty()) {
            shapes.getLast().setExtent(new Extent(Math.max(UnitConverter.emuStringToTwips(attrs.get("cx")), 1), Math.max(UnitConverter.emuStringToTwips(attrs.get("cy")), 1)));
        } else if (name.equals("wps:bodyPr") && !shapes.isEmpty() && ((ElementShape) shapes.getLast()).getTextbox() != null) {
            // where the text of the shape's text box stands in it, read after the text box
            ((ElementShape) shapes.getLast()).getTextbox().verticalAlign = new VerticalAlignment(VerticalAlignment.parseAnchor(attrs.get("anchor")));
        } else if ((name.equals("wps:txbx") && !shapes.isEmpty()) || (name.equals("v:textbox") && pict != null)) {
            // A text box of a shape or a VML one: its paragraphs are read into it as into the
            // body, and the paragraph and run holding it go on after it.
            textbox = new ElementTextbox(name.equals("wps:txbx") ? shapes.getLast() : pict);
            // a VML one stands in the line as its picture does
            if (name.equals("v:textbox"))
                textbox.msoWrap = pict.getWrap();
            addRunElement(textbox);
            // The outer paragraph, style and run are saved because the text box's own paragraphs
            // overwrite para, paraStyle and runChar.
            outerPara = para;
            outerParaStyle = paraStyle;
            outerRunChar = runChar;
        } else if (pict != null) {
            startPictureElement(name, attrs);
        }
    }

    private void endBodyElement(String name) throws IOException, TinyException {
        if (name.equals("w:t")) {
            if (text != null && runChar != null)
                addRunElement(new ElementText(text.toString()));
            text = null;
        } else if (name.equals("wp:posOffset") && pict != null) {
            // The offset under wp:positionH is the left, the one under wp:positionV the top. The
            // text holds EMU and was opened at the wp:posOffset start.
            if (isParent("wp:positionH"))
                pict.left = UnitConverter.emuStringToTwips(text.toString().trim());
            else
                pict.top = UnitConverter.emuStringToTwips(text.toString().trim());
            text = null;
        } else if (name.equals("w:instrText")) {
            // w:instrText after separate belongs to no instruction and is dropped.
            if (text != null && !fields.isEmpty() && !fields.getLast().inResult)
                fields.getLast().instruction.append(text);
            text = null;
        } else if (name.equals("w:fldSimple")) {
            endField();
        } else if (name.equals("w:sdtPr") && controls.getLast() != null) {
            controls.getLast().sdtPr = xmlReader.endFragment();
        } else if (name.equals("w:sdtEndPr") && controls.getLast() != null) {
            controls.getLast().sdtEndPr = xmlReader.endFragment();
        } else if (name.equals("w:sdt")) {
            // Every w:sdt pushed one entry, null for a control that is read past, so this pops the
            // entry of its own control.
            ControlState control = controls.removeLast();
            if (control != null)
                control.end();
        } else if (name.equals("w:ffData")) {
            String xml = xmlReader.endFragment();
            if (!fields.isEmpty())
                fields.getLast().ffData = xml;
        } else if (name.equals("w:footnote")) {
            body.addElement(new ElementFootnoteEnd(footnote));
            footnote = null;
        } else if (name.equals("w:rPr")) {
            // The same test as at the start, so every fragment begun is ended. The run's
            // properties are kept as the parsed w:rPr element.
            if (isIn("w:r")) {
                runChar.setRunProps(XmlDocument.parse(xmlReader.endFragment()).getRoot());
            }
        } else if (name.equals("w:r")) {
            runChar = null;
        } else if (name.equals("w:p")) {
            // A field running on past its paragraph (a table of contents, say) is not kept as a
            // field: what was read of its result stays as plain content of the paragraph.
            while (!fields.isEmpty())
                dropField();
            // An empty paragraph still gets a run, so it has the height of a line.
            if (para != null && para.getListBody().size() == 0) {
                body.addElement(paraStyle != null ? new ElementChar(paraStyle) : new ElementChar());
                body.addElement(new ElementText(""));
            }
            body.addElement(new ElementParaEnd(para));
            para = null;
            // The section begun by a w:sectPr in this paragraph's properties starts after the
            // paragraph end. The current section is kept as the one to inherit headers from.
            if (sectionPending) {
                sectionPending = false;
                previousSection = section;
                section = new ElementSection(document.getHeader());
                body.addElement(section);
            }
        } else if (name.equals("w:tblPr")) {
            String xml = xmlReader.endFragment();
            if (!tables.isEmpty())
                tables.getLast().setTableProperties(XmlDocument.parse(xml).getRoot());
        } else if (name.equals("w:tblGrid")) {
            String xml = xmlReader.endFragment();
            if (!tables.isEmpty())
                tables.getLast().setTableGrid(XmlDocument.parse(xml).getRoot());
        } else if (name.equals("w:tcPr")) {
            String xml = xmlReader.endFragment();
            if (!cells.isEmpty())
                cells.getLast().setTcPr(XmlDocument.parse(xml).getRoot());
        } else if (name.equals("w:tc")) {
            ElementCell cell = cells.removeLast();
            // The grid records the cell at its column before the cell end goes out.
            grids.getLast().endCell(cell);
            body.addElement(new ElementCellEnd(cell));
        } else if (name.equals("w:tr")) {
            ElementRow row = rows.removeLast();
            body.addElement(new ElementRowEnd(row));
        } else if (name.equals("w:tbl")) {
            ElementTable table = tables.removeLast();
            // Merge ends are marked and column widths resolved only once all rows have been read.
            grids.removeLast().endTable();
            table.resolveGridWidths();
            body.addElement(new ElementTableEnd(table));
        } else if (name.equals("w:hyperlink")) {
            if (!links.isEmpty() && links.removeLast())
                body.addElement(new ElementLinkEnd());
        } else if (name.equals("w:sectPr")) {
            // A section without its own header or footer shows the one of the section before.
            if (pageHeader == null)
                section.inheritHeaders(previousSection);
            // the w:col columns as given, else w:num equal ones sharing the text width
            section.setColumns(section.getColumns().withValues(null, null, null, null, sectionColumns).withCalculatedColumns(section.getTextWidth()));
        } else if (name.equals("wps:spPr") && !shapes.isEmpty()) {
            ShapeProperties props = new ShapeProperties();
            props.setXml(xmlReader.endFragment());
            ((ElementShape) shapes.getLast()).setShapeProps(props);
        } else if (name.equals("wps:style") && !shapes.isEmpty()) {
            Borders style = new Borders();
            style.setXml(xmlReader.endFragment());
            ((ElementShape) shapes.getLast()).setStyle(style);
        } else if (name.equals("wpg:grpSpPr") && !shapes.isEmpty()) {
            ImageProperty props = new ImageProperty();
            props.setXml(xmlReader.endFragment());
            ((ElementGroupShape) shapes.getLast()).setGroupShapeProps(props);
        } else if ((name.equals("wps:txbx") || name.equals("v:textbox")) && textbox != null) {
            // The text box element goes into the body only when it closes, after its content was
            // read into it.
            body.addElement(textbox.getElement());
            textbox = null;
            para = outerPara;
            paraStyle = outerParaStyle;
            runChar = outerRunChar;
            // The outer run's properties went in before the text box, so they are not added again.
            runCharAdded = true;
        } else if ((name.equals("wps:wsp") || name.equals("wpg:wgp")) && !shapes.isEmpty()) {
            // A shape is added at its end, once its properties, style and text box have been read
            // into it.
            body.addElement(((IElementBody) shapes.removeLast()).getElement());
        } else if (name.equals("w:pict")) {
            // isLegit is set by loadPicture, and only once the image part's data was found.
            if (pict != null && pict.isLegit())
                addRunElement(pict);
            pict = null;
        } else if (name.equals("w:object")) {
            ElementObject object = (ElementObject) pict;
            object.setXmlObject(xmlReader.endFragment());
            // the object's own part (word/embeddings), kept in the document header
            Relationship rel = object.getRIdObject() == null ? null : templatePackage.getRelationship(object.getRIdObject());
            // With no r:id or no such relationship the object gets no embed index, but it is still
            // added if it is legit.
            if (rel != null) {
                String filename = FileUtils2.combinePath("word", rel.getTarget());
                object.setEmbedIndex(document.getHeader().addEmbed(filename, templatePackage.getPartData(filename), rel));
            }
            if (object.isLegit())
                addRunElement(object);
            pict = null;
        } else if (name.equals("w:drawing")) {
            // A chart read from the drawing takes the place of the picture.
            if (chart != null)
                addRunElement(chart);
            else if (pict != null && pict.isLegit())
                addRunElement(pict);
            // Both are cleared so the next drawing starts without them.
            pict = null;
            chart = null;
        }
    }

    /**
     * Adds an element of a run, after the run's character properties when it is the first.
     */
    private void addRunElement(net.evsavo.document.element.Element elem) {
        if (runChar != null && !runCharAdded) {
            body.addElement(runChar);
            runCharAdded = true;
        }
        body.addElement(elem);
    }

    /**
     * A complex field: begin, the instruction text, separate, the result runs, end.
     */
    private void fieldChar(String type) throws TinyException {
        if ("begin".equals(type)) {
            fields.add(new FieldState("", runChar));
        } else if ("separate".equals(type)) {
            if (!fields.isEmpty() && !fields.getLast().inResult)
                fields.getLast().startResult();
        } else if ("end".equals(type)) {
            if (!fields.isEmpty())
                endField();
        }
    }

    /**
     * Ends the innermost field and adds it, with its result, where it began.
     */
    private void endField() throws TinyException {
        FieldState field = fields.removeLast();
        field.endResult();
        // A field inside the instruction of another one is part of that instruction only.
        if (!fields.isEmpty() && !fields.getLast().inResult)
            return;
        String instruction = field.instruction.toString();
        // A field with a blank instruction keeps its result as plain content.
        if (instruction.trim().length() == 0) {
            field.addResultTo(body);
            return;
        }
        try {
            net.evsavo.document.element.Element[] elems = ElementField.parseField(document.getHeader(), field.charField, null,
                    field.simple, field.ffData, instruction, field.result);
            // The run's properties precede the field, unless they were already added.
            if (runChar != null && !runCharAdded && elems.length > 0) {
                body.addElement(runChar);
                runCharAdded = true;
            }
            for (net.evsavo.document.element.Element elem : elems) {
                body.addElement(elem);
                // Each ElementField is followed at once by its ElementFieldEnd.
                if (elem instanceof ElementField)
                    body.addElement(new ElementFieldEnd((ElementField) elem));
            }
        } catch (TemplateParseException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Gives up the innermost field, keeping what was read of its result.
     */
    private void dropField() {
        FieldState field = fields.removeLast();
        field.endResult();
        field.addResultTo(body);
    }

    /**
     * A field being read. While its result is read, the elements go to the result body.
     */
    private class FieldState {
        final StringBuilder instruction;
        final ElementChar charField;
        final ListBody result = new ListBody();
        final boolean simple;
        /** The form field data (w:ffData) of a form field, else null. */
        String ffData;
        boolean inResult;
        private DocBody savedBody;

        FieldState(String instruction, ElementChar chr) {
            this.instruction = new StringBuilder(instruction == null ? "" : instruction);
            // The field keeps a copy of the run it began in. With no run open it takes the default
            // properties.
            this.charField = chr != null ? new ElementChar(chr) : new ElementChar();
            // Only w:fldSimple passes an instruction. A complex field begins with none and
            // collects it from w:instrText.
            this.simple = instruction != null && instruction.length() > 0;
        }

        void startResult() {
            inResult = true;
            savedBody = body;
            body = new DocBody(result);
            // the result starts with the properties of the run it is in
            runCharAdded = false;
        }

        void endResult() {
            // A complex field ended without a separate never switched the body, so there is
            // nothing to restore.
            if (savedBody != null) {
                body = savedBody;
                savedBody = null;
            }
            // The first run element after the field repeats the run's properties.
            runCharAdded = false;
        }

        void addResultTo(DocBody target) {
            for (Object elem : result)
                target.addElement((net.evsavo.document.element.Element) elem);
        }
    }

    /**
     * A content control being read: its properties, then its content (w:sdtContent), which goes to
     * the control's body; at its end the control is added where it began, as a field is.
     */
    private class ControlState {
        final int mode;
        final ListBody content = new ListBody();
        String sdtPr;
        String sdtEndPr;
        boolean multiLine;
        private DocBody savedBody;

        ControlState(int mode) {
            this.mode = mode;
        }

        void startContent() {
            savedBody = body;
            body = new DocBody(content);
            runCharAdded = false;
        }

        void end() {
            // A control without w:sdtContent never switched the body and is dropped.
            if (savedBody == null)
                return;
            body = savedBody;
            runCharAdded = false;
            ElementContentControl control = ElementContentControl.create(mode, multiLine, sdtPr, sdtEndPr, content);
            body.addElement(control);
            body.addElement(new ElementContentControlEnd(control));
        }
    }

    /**
     * A w:tblW or w:tcW width: w:w in the unit of w:type (dxa when there is none).
     */
    private static TableWidthProperty readWidth(NamespaceAttributes attrs) {
        // A missing w:type counts as dxa (twips). A missing w:w gives a null width.
        String type = attrs.get("w:type");
        String w = attrs.get("w:w");
        return new TableWidthProperty(type == null ? "dxa" : type, w == null ? null : Integer.valueOf(w));
    }

    /**
     * A side of a w:pBdr, w:tblBorders or w:tcBorders: w:val's line style, w:sz in eighths of a point,
     * w:color (auto as no color), and the given space to the text.
     */
    private static Border readBorder(NamespaceAttributes attrs, Integer space) {
        String val = attrs.get("w:val"), color = attrs.get("w:color"), sz = attrs.get("w:sz");
        // w:sz is in eighths of a point; times 5/2 it is twips (20 per point). So sz 4, half a
        // point, gives 10. Integer division rounds down, so sz 3 gives 7. Any line style other
        // than nil, none or double is kept as single.
        return new Border(null, "nil".equals(val) || "none".equals(val) ? Border.STYLE_NIL : "double".equals(val) ? Border.STYLE_DOUBLE : Border.STYLE_SINGLE,
                color == null || "auto".equals(color) ? null : new ColorProperty(new RgbColor("0x" + color)), sz == null ? 0 : Integer.parseInt(sz) * 5 / 2, space, null);
    }

    /**
     * A w:shd shading: its pattern (w:val), the pattern's color (w:color) and the fill behind it
     * (w:fill), auto as no color.
     */
    private static Background readShading(NamespaceAttributes attrs) {
        String color = attrs.get("w:color"), fill = attrs.get("w:fill");
        return new Background(attrs.get("w:val"), color == null || "auto".equals(color) ? null : new ColorProperty(new RgbColor("0x" + color)),
                fill == null || "auto".equals(fill) ? null : new ColorProperty(new RgbColor("0x" + fill)));
    }

    /**
     * The grid columns of the cells of a table, to join vertically merged cells: the first cell of
     * a merge carries the number of rows merged, the cells below it point to it, and the last of
     * them closes the merge.
     */
    private static class TableGrid {
        /** Cells of the previous and of the current row, by grid column. */
        Map<Integer, ElementCell> previousRow = new HashMap<Integer, ElementCell>();
        Map<Integer, ElementCell> currentRow = new HashMap<Integer, ElementCell>();
        /** The last cell merged into each merge start. */
        Map<ElementCell, ElementCell> lastMerged = new HashMap<ElementCell, ElementCell>();
        /**
         * position is the grid column where the row's next cell starts; column is the grid column
         * of the open cell.
         */
        int position;
        int column;

        void startRow() {
            // The finished row is kept for the vMerge lookups of the row now starting.
            previousRow = currentRow;
            currentRow = new HashMap<Integer, ElementCell>();
            position = 0;
        }

        void vertMerge(ElementCell cell, boolean restart) {
            if (restart) {
                // A restart cell counts itself, and each continuation below adds one. Three merged
                // rows give a span of 3.
                cell.setVertMergeSpan(1);
                return;
            }
            // Cells are matched by grid column, not by their index in the row.
            ElementCell above = previousRow.get(column);
            if (above == null)
                return;
            // The cell above may itself continue a merge, so its merge start is followed. Every
            // continuation then adds to the one start cell instead of chaining to the cell above
            // it.
            ElementCell start = above.hasVertMergeParent() ? above.getVertMergeParent() : above;
            // A continuation with nothing to join stays unmerged: either the cell above is
            // missing, or its chain does not begin at a "restart" cell.
            if (!start.isVertMergeStart())
                return;
            cell.setVertMergeParent(start);
            start.setVertMergeSpan(start.getVertMergeSpan() + 1);
            lastMerged.put(start, cell);
        }

        void endCell(ElementCell cell) {
            currentRow.put(column, cell);
            // A span of 0 or less still takes one column, so two cells of a row never share a
            // column.
            position += Math.max(cell.getColSpan(), 1);
        }

        void endTable() {
            // Only the lowest cell of each merge gets the closing flag. lastMerged is overwritten
            // row by row, so it holds that cell.
            for (ElementCell last : lastMerged.values())
                last.setVertMerge(true);
        }
    }

    private void startLink(NamespaceAttributes attrs) {
        String rId = attrs.get("r:id");
        String anchor = attrs.get("w:anchor");
        ElementLink link = null;
        if (rId != null) {
            Relationship rel = templatePackage.getRelationship(rId);
            if (rel != null)
                link = new ElementLink(rel.getTarget(), rId);
        } else if (anchor != null) {
            // a link to a bookmark of this document
            link = new ElementLink(anchor, ElementLink.bookmarkLinkType);
        }
        links.add(link != null);
        if (link != null)
            body.addElement(link);
    }

    /**
     * Run properties of w:rPr (also used for the run properties of a style).
     */
    private void applyRunProperty(ElementChar chr, String name, NamespaceAttributes attrs) {
        if (name.equals("w:b")) {
            chr.setBold(new ToggleProp(isOn(attrs)));
        } else if (name.equals("w:bCs")) {
            chr.setBoldCs(new ToggleProp(isOn(attrs)));
        } else if (name.equals("w:i")) {
            chr.setItalic(new ToggleProp(isOn(attrs)));
        } else if (name.equals("w:iCs")) {
            chr.setItalicCs(new ToggleProp(isOn(attrs)));
        } else if (name.equals("w:caps")) {
            chr.setAllCaps(new ToggleProp(isOn(attrs)));
        } else if (name.equals("w:smallCaps")) {
            chr.setSmallCaps(new ToggleProp(isOn(attrs)));
        } else if (name.equals("w:vanish")) {
            chr.setHidden(new ToggleProp(isOn(attrs)));
        } else if (name.equals("w:u")) {
            String val = attrs.get("w:val");
            // No w:val, or "none", is no underline. A style not listed here, such as dotted or
            // wave, is kept as single.
            int under = 0;
            if ("single".equals(val))
                under = UnderlineProperty.SINGLE;
            else if ("double".equals(val))
                under = UnderlineProperty.DOUBLE;
            else if ("thick".equals(val))
                under = UnderlineProperty.THICK;
            else if ("words".equals(val))
                under = UnderlineProperty.WORDS;
            else if (val != null && !"none".equals(val))
                under = UnderlineProperty.SINGLE;
            chr.setUnderline(new UnderlineProperty(under));
        } else if (name.equals("w:strike")) {
            // w:strike and w:dstrike share one value: 1 single, 2 double. Whichever comes last
            // wins, and an off value clears both.
            chr.setStrikeThrough(Integer.valueOf(isOn(attrs) ? 1 : 0));
        } else if (name.equals("w:dstrike")) {
            chr.setStrikeThrough(Integer.valueOf(isOn(attrs) ? 2 : 0));
        } else if (name.equals("w:sz")) {
            // half points, as the document model keeps them
            chr.setFontSize(Integer.valueOf(attrs.get("w:val")));
        } else if (name.equals("w:szCs")) {
            chr.setFontSizeCs(Integer.valueOf(attrs.get("w:val")));
        } else if (name.equals("w:color")) {
            String val = attrs.get("w:val");
            if (val != null && !"auto".equals(val)) {
                RgbColor clr = new RgbColor("0x" + val);
                // The color is also entered in the header's color table.
                document.getHeader().findOrAddColor(clr);
                chr.setForeColor(new ColorProperty(clr));
            }
        } else if (name.equals("w:rFonts")) {
            chr.setFontNames(attrs.get("w:ascii"), attrs.get("w:hAnsi"), attrs.get("w:cs"), attrs.get("w:eastAsia"),
                    attrs.get("w:asciiTheme"), attrs.get("w:hAnsiTheme"), attrs.get("w:cstheme"), attrs.get("w:eastAsiaTheme"), null);
            // the font listed in the header (as the default font is), where the font table may lack it
            if (chr.getFont().getName() != null)
                document.getHeader().findOrAddFont(new FontAttributes(chr.getFont().getName()));
        } else if (name.equals("w:vertAlign")) {
            String val = attrs.get("w:val");
            // 1 superscript, 2 subscript, 0 (baseline) for any other value.
            chr.setVertAlign(Integer.valueOf("superscript".equals(val) ? 1 : "subscript".equals(val) ? 2 : 0));
        } else if (name.equals("w:rStyle")) {
            chr.setStyle(attrs.get("w:val"));
        } else if (name.equals("w:highlight")) {
            chr.setHighlight(new RgbProperty(attrs.get("w:val"), RgbProperty.WORD_HIGHLIGHT_COLOR_MAP));
        } else if (name.equals("w:shd")) {
            chr.setBackground(readShading(attrs));
        }
    }

    /**
     * Paragraph properties of w:pPr (also used for the paragraph properties of a style).
     */
    private static void applyParaProperty(ElementParaProps props, String name, NamespaceAttributes attrs) {
        if (name.equals("w:jc")) {
            props.setAlignment(new HorzAlignProperty(HorzAlignProperty.parseWordAlign(attrs.get("w:val"))));
        } else if (name.equals("w:spacing")) {
            String rule = attrs.get("w:lineRule");
            // Without w:lineRule the rule stays null. A rule that is neither exact nor atLeast
            // counts as auto.
            Integer lineRule = rule == null ? null
                    : rule.equals("exact") ? Integer.valueOf(SpacingProperty.LINE_RULE_EXACT)
                    : rule.equals("atLeast") ? Integer.valueOf(SpacingProperty.LINE_RULE_AT_LEAST)
                    : Integer.valueOf(SpacingProperty.LINE_RULE_AUTO);
            props.setSpacing(intAttr(attrs, "w:before"), intAttr(attrs, "w:line"), lineRule, intAttr(attrs, "w:after"));
        } else if (name.equals("w:ind")) {
            Integer left = intAttr(attrs, "w:left");
            // w:start and w:end serve only where w:left and w:right are missing.
            if (left == null)
                left = intAttr(attrs, "w:start");
            Integer right = intAttr(attrs, "w:right");
            if (right == null)
                right = intAttr(attrs, "w:end");
            props.setIndent(left, right, intAttr(attrs, "w:firstLine"), intAttr(attrs, "w:hanging"));
        } else if (name.equals("w:keepNext")) {
            props.setKeepNext(Boolean.valueOf(isOn(attrs)));
        } else if (name.equals("w:keepLines")) {
            props.setKeepLines(Boolean.valueOf(isOn(attrs)));
        } else if (name.equals("w:pageBreakBefore")) {
            props.setPageBreakBefore(Boolean.valueOf(isOn(attrs)));
        } else if (name.equals("w:contextualSpacing")) {
            props.setContextualSpacing(Boolean.valueOf(isOn(attrs)));
        } else if (name.equals("w:bidi")) {
            props.setRtl(Boolean.valueOf(isOn(attrs)));
        } else if (name.equals("w:outlineLvl")) {
            props.setOutlineLevel(intAttr(attrs, "w:val"));
        } else if (name.equals("w:tab")) {
            // a tab stop of w:tabs (w:pos in twips), its alignment and leader by name
            props.addTab(new TabAttributes(Integer.parseInt(attrs.get("w:pos")), TabAttributes.alignmentFromName(attrs.get("w:val")), TabAttributes.leaderFromName(attrs.get("w:leader"))));
        } else if (name.equals("w:shd")) {
            props.setBackground(readShading(attrs));
        } else if (Arrays.asList("w:left", "w:top", "w:right", "w:bottom").contains(name)) {
            // a side of w:pBdr with its space to the text (w:space) in points
            Border border = readBorder(attrs, attrs.get("w:space") == null ? 0 : Integer.parseInt(attrs.get("w:space")) * 20);
            props.setBorders(name.equals("w:left") ? border : null, name.equals("w:top") ? border : null, name.equals("w:right") ? border : null,
                    name.equals("w:bottom") ? border : null, null, null, null);
        }
    }

    /**
     * The list of a paragraph (w:numPr): w:numId is the list instance, 0 for none, and w:ilvl the
     * level in it.
     */
    private static void applyNumbering(ElementParaProps props, String name, NamespaceAttributes attrs) {
        if (name.equals("w:ilvl")) {
            props.setListLevel(Integer.parseInt(attrs.get("w:val")));
        } else if (name.equals("w:numId")) {
            int numId = Integer.parseInt(attrs.get("w:val"));
            // An explicit 0 is kept as a property of its own, not as list index 0.
            props.setListIndex(numId == 0 ? new ListIndexProperty(true) : new ListIndexProperty(numId));
        }
    }

    // ------------------------------------------------------------------ numbering

    /**
     * An abstract numbering (w:abstractNum) becomes a ParaList with one ParaSubList per level, and
     * a numbering instance (w:num) a ParaListIndex: the list index is the w:numId paragraphs refer
     * to, and the list id is the w:abstractNumId plus one (list ids start at 1).
     */
    private void startNumberingElement(String name, NamespaceAttributes attrs) {
        if (name.equals("w:abstractNum")) {
            numList = new ParaList(document.getHeader());
            // abstractNumId 0 gives list id 1. A w:num naming abstractNumId 0 gets the same id
            // below.
            numList.setListId(Integer.parseInt(attrs.get("w:abstractNumId")) + 1);
        } else if (name.equals("w:num")) {
            numIndex = new ParaListIndex();
            numIndex.setIndex(Integer.parseInt(attrs.get("w:numId")));
        } else if (numIndex != null) {
            // Inside w:num only w:abstractNumId is read; its other children, such as
            // w:lvlOverride, are not.
            if (name.equals("w:abstractNumId"))
                numIndex.setListId(Integer.parseInt(attrs.get("w:val")) + 1);
        } else if (numList == null) {
            // Outside an abstract numbering and a numbering instance nothing is read.
            return;
        } else if (name.equals("w:lvl")) {
            numLevel = new ParaSubList(numList, Integer.parseInt(attrs.get("w:ilvl")));
            numLevel.setListId(numList.getListId());
        } else if (numLevel == null) {
            // Before the first w:lvl, only the style links of the abstract numbering are read.
            if (name.equals("w:numStyleLink"))
                numList.setNumStyleLink(attrs.get("w:val"));
            else if (name.equals("w:styleLink"))
                numList.setStyleLink(attrs.get("w:val"));
        } else if (name.equals("w:start")) {
            numLevel.getStart().setValue(Integer.parseInt(attrs.get("w:val")));
        } else if (name.equals("w:numFmt")) {
            String fmt = attrs.get("w:val");
            numLevel.numFormat = new NumberingFormat(fmt);
            // Bullet levels and levels without a number format are not numbered.
            numLevel.getNumbered().setValue(!"bullet".equals(fmt) && !"none".equals(fmt));
        } else if (name.equals("w:lvlRestart")) {
            numLevel.getRestart().setValue(Integer.parseInt(attrs.get("w:val")));
        } else if (name.equals("w:lvlText")) {
            // Each %N becomes one placeholder character whose index is a position: formatText
            // replaces it by the level's count (positions map to the levels ending at this one).
            StringBuilder text = new StringBuilder(attrs.get("w:val"));
            int[] pos = new int[0];
            // Deleting the '%' pulls the character after it into that index, and the index is
            // recorded as the placeholder's position. The next search starts past that character.
            // "%1.%2." becomes "1.2." with positions {0, 2}. A '%' that is the last character
            // stays in the text.
            for (int ind = text.indexOf("%"); ind >= 0 && ind + 1 < text.length(); ind = text.indexOf("%", ind + 1)) {
                text.deleteCharAt(ind);
                pos = java.util.Arrays.copyOf(pos, pos.length + 1);
                pos[pos.length - 1] = ind;
            }
            numLevel.setBulletText(text.toString());
            numLevel.setPositions(pos);
        } else if (name.equals("w:lvlJc")) {
            numLevel.align = new HorzAlignProperty(HorzAlignProperty.parseWordAlign(attrs.get("w:val")));
        } else if (name.equals("w:pStyle")) {
            numLevel.setStyle(attrs.get("w:val"));
        } else if (name.equals("w:ind") && isIn("w:pPr")) {
            Integer left = intAttr(attrs, "w:left");
            if (left == null)
                left = intAttr(attrs, "w:start");
            Integer right = intAttr(attrs, "w:right");
            if (right == null)
                right = intAttr(attrs, "w:end");
            numLevel.setIndent(left, right, intAttr(attrs, "w:firstLine"), intAttr(attrs, "w:hanging"));
        } else if (isIn("w:rPr")) {
            applyRunProperty(numLevel.getElementChar(), name, attrs);
        }
    }

    private void endNumberingElement(String name) {
        if (name.equals("w:lvl") && numLevel != null) {
            // A level joins its list only when the level ends.
            numList.addSubList(numLevel);
            numLevel = null;
        } else if (name.equals("w:abstractNum") && numList != null) {
            document.getHeader().addParaList(numList);
            numList = null;
        } else if (name.equals("w:num") && numIndex != null) {
            document.getHeader().addParaListIndex(numIndex);
            numIndex = null;
        }
    }

    private static Integer intAttr(NamespaceAttributes attrs, String name) {
        String val = attrs.get(name);
        return val == null ? null : Integer.valueOf(val);
    }

    private void applySectionProperty(String name, NamespaceAttributes attrs) {
        if (name.equals("w:pgSz")) {
            // An attribute not given keeps the section's current value.
            if (attrs.contains("w:w"))
                section.getPaperWidth().setValue(Integer.parseInt(attrs.get("w:w")));
            if (attrs.contains("w:h"))
                section.getPaperHeight().setValue(Integer.parseInt(attrs.get("w:h")));
        } else if (name.equals("w:pgMar")) {
            if (attrs.contains("w:left"))
                section.setMarginLeft(Integer.parseInt(attrs.get("w:left")));
            if (attrs.contains("w:right"))
                section.setMarginRight(Integer.parseInt(attrs.get("w:right")));
            // The sign is dropped: a top margin of -1440 is kept as 1440.
            if (attrs.contains("w:top"))
                section.setMarginTop(Math.abs(Integer.parseInt(attrs.get("w:top"))));
            if (attrs.contains("w:bottom"))
                section.setMarginBottom(Math.abs(Integer.parseInt(attrs.get("w:bottom"))));
            if (attrs.contains("w:header"))
                section.setHeaderY(Integer.parseInt(attrs.get("w:header")));
        } else if (name.equals("w:cols")) {
            section.setColumns(section.getColumns().withValues(null, intAttr(attrs, "w:num"), parseBoolean(attrs.get("w:sep")), intAttr(attrs, "w:space"), null));
        } else if (name.equals("w:col")) {
            Integer space = intAttr(attrs, "w:space");
            sectionColumns.add(new ColumnProperties.Column(Integer.parseInt(attrs.get("w:w")), space != null ? space : 0));
        } else if (name.equals("w:titlePg")) {
            section.getTitlePage().setValue(isOn(attrs));
        } else if (name.equals("w:type")) {
            // how the section starts; nextColumn, which the layout has no break for, starts a page as nextPage does
            String type = attrs.get("w:val");
            section.setPageBreak("continuous".equals(type) ? ElementSection.BREAK_NONE : "evenPage".equals(type) ? ElementSection.BREAK_EVEN
                    : "oddPage".equals(type) ? ElementSection.BREAK_ODD : ElementSection.BREAK_PAGE);
        } else if (name.equals("w:headerReference") || name.equals("w:footerReference")) {
            PageHeader hdr = templatePackage.getPageHeader(attrs.get("r:id"));
            // A reference to a header or footer that was not stored is ignored.
            if (hdr == null)
                return;
            // headers are 0-3, the matching footers 4-7: default 0, first page 1, even pages 3
            String type = attrs.get("w:type");
            int ind = "first".equals(type) ? 1 : "even".equals(type) ? 3 : 0;
            if (name.equals("w:footerReference"))
                ind += 4;
            // The facing-pages test below sees settings.xml only as far as that part was read
            // before this one.
            section.setHeader(ind, hdr);
            // with different odd and even pages, the default one is used on odd pages
            if ((ind == 0 || ind == 4) && document.getHeader().isFacingPages())
                section.setHeader(ind + 2, hdr);
        } else if (isParent("w:footnotePr")) {
            applyFootnoteProperty(section.getLineNumbers(), name, attrs);
        }
    }

    /**
     * A child of w:footnotePr, in settings.xml or a w:sectPr: the number format (named as a list
     * level's w:numFmt), the start number and where numbering restarts.
     */
    private static void applyFootnoteProperty(FootnoteSettings settings, String name, NamespaceAttributes attrs) {
        if (name.equals("w:numFmt"))
            settings.numberFormat = new NumberingFormat(attrs.get("w:val"));
        else if (name.equals("w:numStart"))
            settings.getStartNumber().setValue(Integer.parseInt(attrs.get("w:val")));
        else if (name.equals("w:numRestart"))
            settings.setRestartName(attrs.get("w:val"));
    }

    private void startPictureElement(String name, NamespaceAttributes attrs) throws TemplateParseException {
        if (name.equals("wp:extent")) {
            long cx = Long.parseLong(attrs.get("cx"));
            long cy = Long.parseLong(attrs.get("cy"));
            // cx and cy are in EMU, 914400 to the inch, so 914400 gives 1440 twips. A zero or tiny
            // size is raised to 1 twip.
            pict.setExtent(new Extent(Math.max(UnitConverter.emuToTwips((float) cx), 1), Math.max(UnitConverter.emuToTwips((float) cy), 1)));
        } else if (name.equals("wp:positionH")) {
            // an anchored picture's place: its offsets (wp:posOffset, in EMU) are from what it is relative to
            pict.horzRelativeFrom = HorizontalRelativeFrom.parseFull(attrs.get("relativeFrom"));
        } else if (name.equals("wp:positionV")) {
            pict.vertRelativeFrom = RelativeFrom.parseFull(attrs.get("relativeFrom"));
        } else if (name.equals("wp:posOffset")) {
            text = new StringBuilder();
        } else if (name.startsWith("wp:wrap") && isParent("wp:anchor")) {
            // wp:wrapNone, wp:wrapSquare, wp:wrapTight, wp:wrapThrough or wp:wrapTopAndBottom
            pict.msoWrap = new TextWrap(Character.toLowerCase(name.charAt(7)) + name.substring(8));
        } else if (name.equals("wp:docPr")) {
            pict.setName(attrs.get("name"));
            String desc = attrs.get("descr");
            pict.setDescription(desc);
            // A description that holds a tag makes the picture a tagged one (a bitmap out tag).
            if (desc != null && (desc.startsWith("<wr:") || desc.startsWith("</wr:"))) {
                try {
                    // A description that does not parse as a tag fails the whole template, with
                    // the element's path.
                    BaseTag tag = BaseTag.factory(desc, 0, true);
                    tag.reduceToObjectAttributes();
                    pict.setTag(tag);
                } catch (TagException te) {
                    throw new TemplateParseException(te, 2, getCurrentPath(), elementCount);
                }
            }
        } else if (name.equals("c:chart")) {
            // The chart part is read by the chart loader, made for parsers that can hold charts.
            if (chartRef != null && attrs.contains("r:id"))
                chart = chartRef.buildChart(pict, attrs);
        } else if (name.equals("a:blip")) {
            loadPicture(attrs.get("r:embed"));
        }
    }

    /**
     * Reads the image part of a relationship of the current part into the document header and
     * points the current picture at it.
     */
    private void loadPicture(String rId) {
        if (rId == null)
            return;
        Relationship rel = templatePackage.getRelationship(rId);
        if (rel == null)
            return;
        String filename = FileUtils2.combinePath("word", rel.getTarget());
        byte[] data = templatePackage.getPartData(filename);
        if (data == null) {
            log.warn("Picture part " + filename + " is missing from the template.");
            return;
        }
        // A part name already stored gives its existing index, so a picture used twice shares one
        // entry.
        int ind = addImage(filename, HtmlImage.stringToTypeNoError(filename), data, false);
        pict.setCacheIndex(ind);
        // the bitmap's own size, which the picture is scaled from
        try {
            // If the header cannot be read the picture is still kept, without a pixel size.
            ImageInfo info = ImageHandler.readBitmapHeader(data, HtmlImage.stringToTypeNoError(filename));
            pict.setPixelWidth(info.getSizeX());
            pict.setPixelHeight(info.getSizeY());
        } catch (IOException e) {
            log.warn("Picture part " + filename + " is not a readable image.");
        }
        pict.setRelId(rId);
        pict.setLegit(true);
    }

    /**
     * A length of a VML style in twips, such as width:100pt (2000) or width:1in (1440); null when
     * the style does not give it.
     */
    private static Integer vmlLength(String style, String property) {
        if (style == null)
            return null;
        for (String item : style.split(";")) {
            int ind = item.indexOf(':');
            if (ind == -1 || !item.substring(0, ind).trim().equals(property))
                continue;
            String val = item.substring(ind + 1).trim();
            double factor;
            // Each factor turns the unit into twips: 20 per point, 1440 per inch, 1440/2.54 (about
            // 566.9) per cm, 144/2.54 per mm, and 15 per pixel at 96 pixels to the inch. "2.5cm"
            // gives 1417. Every unit is two letters, which the parse below strips. A value without
            // one of these units gives null.
            if (val.endsWith("pt"))
                factor = 20;
            else if (val.endsWith("in"))
                factor = 1440;
            else if (val.endsWith("cm"))
                factor = 1440 / 2.54;
            else if (val.endsWith("mm"))
                factor = 144 / 2.54;
            else if (val.endsWith("px"))
                factor = 15;
            else
                return null;
            try {
                return Integer.valueOf((int) Math.round(Double.parseDouble(val.substring(0, val.length() - 2)) * factor));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A property of a table's w:tblPr or a cell's w:tcPr, of the document or of a table style, into
     * the table's or the cell's props.
     */
    private void applyTableProperty(ElementCellProps tableProps, ElementCellProps cellProps, String name, NamespaceAttributes attrs) {
        if (isParent("w:tblBorders") || isParent("w:tcBorders")) {
            // a side of the table's or the cell's borders (w:sz in eighths of a point), into the
            // border model the cells resolve theirs from: left, top, right, bottom, insideH, insideV
            int side = Arrays.asList("w:left", "w:top", "w:right", "w:bottom", "w:insideH", "w:insideV").indexOf(name.replace("w:start", "w:left").replace("w:end", "w:right"));
            // Only the side just read is set; every other side is passed as null.
            Border[] sides = new Border[7];
            if (side < 0)
                return;
            sides[side] = readBorder(attrs, null);
            (isParent("w:tcBorders") ? cellProps : tableProps).setBorders(sides[0], sides[1], sides[2], sides[3], sides[4], sides[5], null);
        } else if (isParent("w:tblCellMar") || isParent("w:tcMar")) {
            // a side of the table's or the cell's margins (w:w in twips), into the padding the
            // cells resolve theirs from: left, top, right, bottom
            int side = Arrays.asList("w:left", "w:top", "w:right", "w:bottom").indexOf(name.replace("w:start", "w:left").replace("w:end", "w:right"));
            Integer[] sides = new Integer[4];
            // A margin without w:w is ignored.
            if (side < 0 || attrs.get("w:w") == null)
                return;
            sides[side] = Integer.valueOf(attrs.get("w:w"));
            (isParent("w:tcMar") ? cellProps : tableProps).setPaddingSides(sides[0], sides[1], sides[2], sides[3]);
        } else if (name.equals("w:shd") && isParent("w:tcPr")) {
            cellProps.setBackground(readShading(attrs));
        }
    }

    /**
     * A flag of w:tblLook: its attribute, or else its bit of the w:val bit mask.
     */
    private static Boolean isLook(NamespaceAttributes attrs, String name, int look, int bit) {
        return attrs.get(name) != null ? parseBoolean(attrs.get(name)) : (look & bit) != 0;
    }

    // ------------------------------------------------------------------ styles

    private void startStyleElement(String name, NamespaceAttributes attrs) {
        if (name.equals("w:style")) {
            String type = attrs.get("w:type");
            // A missing or unknown w:type makes a paragraph style.
            int styleType = "character".equals(type) ? ParaStyle.TYPE_CHARACTER
                    : "table".equals(type) ? ParaStyle.TYPE_TABLE
                    : "numbering".equals(type) ? ParaStyle.TYPE_LIST
                    : ParaStyle.TYPE_PARAGRAPH;
            style = ParaStyle.create(document, attrs.get("w:styleId"), styleType);
            style.setDefaultStyle(parseBoolean(attrs.get("w:default")));
            // a table style's conditional parts (firstRow, band1Horz, ...) and band sizes
            if (style instanceof TableStyle)
                ((TableStyle) style).setTableStyles(new TableStyles());
        } else if (style == null) {
            // the document's default font size (half points); the default run and paragraph properties
            if (name.equals("w:sz") && isIn("w:rPrDefault"))
                document.getHeader().getDefaultFontSizeProp().setValue(Integer.parseInt(attrs.get("w:val")));
            // So a w:sz in w:rPrDefault sets both the default font size and the default run's
            // size.
            if (isIn("w:rPrDefault"))
                applyRunProperty(document.getHeader().getDefaultChar(), name, attrs);
            else if (isParent("w:pPr") && isIn("w:pPrDefault"))
                applyParaProperty(document.getHeader().getParaProps(), name, attrs);
        } else if (name.equals("w:name") && isParent("w:style")) {
            style.setDisplayName(attrs.get("w:val"));
        } else if (name.equals("w:basedOn")) {
            style.setBasedOn(attrs.get("w:val"));
        } else if (name.equals("w:link")) {
            style.setLinkStyle(attrs.get("w:val"));
        } else if (name.equals("w:uiPriority")) {
            style.setUiPriority(attrs.get("w:val"));
        } else if (name.equals("w:tblStylePr")) {
            // The conditional part is filed under its w:type (firstRow, band1Horz, ...). Its
            // properties go to stylePart until it ends.
            stylePart = new TableStyle(document, style.getStyleId());
            ((TableStyle) style).getTableStyles().add(attrs.get("w:type"), stylePart);
        } else if (isIn("w:rPr")) {
            // Inside a w:tblStylePr, run, paragraph and table properties go to that part; outside
            // it they go to the style.
            applyRunProperty((stylePart != null ? stylePart : style).getCharProps(), name, attrs);
        } else if (isParent("w:pPr") || isParent("w:tabs") || isParent("w:pBdr")) {
            applyParaProperty((stylePart != null ? stylePart : style).getParaProps(), name, attrs);
        } else if (isParent("w:numPr")) {
            // Numbering always applies to the style itself, never to a conditional part.
            applyNumbering(style.getParaProps(), name, attrs);
        } else if (name.equals("w:tblStyleRowBandSize")) {
            ((TableStyle) style).getTableStyles().setRowBandSize(Integer.parseInt(attrs.get("w:val")));
        } else if (name.equals("w:tblStyleColBandSize")) {
            ((TableStyle) style).getTableStyles().setColBandSize(Integer.parseInt(attrs.get("w:val")));
        } else if (isIn("w:tblPr") || isIn("w:tcPr")) {
            TableStyle target = stylePart != null ? stylePart : (TableStyle) style;
            applyTableProperty(target.getTableProps(), target.getCellProps(), name, attrs);
        }
    }

    // ------------------------------------------------------------------ helpers

    /**
     * An on/off property: no w:val, or a val of true, on or 1, is on.
     */
    private static boolean isOn(NamespaceAttributes attrs) {
        String val = attrs.get("w:val");
        return val == null || parseBoolean(val);
    }

    /**
     * True if an enclosing element (not the current one) has this name.
     */
    private boolean isIn(String name) {
        // The search starts at the parent, since the current element is last on the path.
        for (int i = path.size() - 2; i >= 0; i--) {
            if (path.get(i).equals(name))
                return true;
        }
        return false;
    }

    private boolean isParent(String name) {
        // The parent is second to last, the current element being last.
        return path.size() >= 2 && path.get(path.size() - 2).equals(name);
    }
}
