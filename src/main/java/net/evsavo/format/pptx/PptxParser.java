package net.evsavo.format.pptx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.chart.ChartColor;
import net.evsavo.chart.chartml.chartparts.ChartPartLoader;
import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.Theme;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.ElementPptxConnectorShape;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.drawing.RelativeFrom;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.VerticalAlignment;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.xml.SaxAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttribute2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.OpenXmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringUtils;
import net.evsavo.util.UnitConverter;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Besides the SAX callbacks, it gives the shared handlers and callers the package, document,
 * report, theme, current path and element count through the BaseFormat overrides. Every handler
 * callback receives this object, and the handlers read and write its fields.
 */
public class PptxParser extends BaseFormat {
    private static Log log = Log.getLogger(PptxParser.class);

    /**
     * Keyed by part content type. The map stored under a type holds only the handler for that
     * part's root element. initContentTypeHandlers fills it at class load, before the per-element
     * maps are built.
     */
    private static Map<String, Map<String, ElementHandler>> contentTypeHandlers;
    /**
     * Per-element dispatch maps from a qualified element name to its handler. A handler attaches
     * one of them to its element's frame with setHandlers, and the map then decides which children
     * get a handler. All of them are static, built once in the static block below and shared by
     * every parser instance.
     */
    static Map<String, ElementHandler> coreHandlers;
    static Map<String, ElementHandler> picHandlers;
    static Map<String, ElementHandler> picNvHandlers;
    static Map<String, ElementHandler> blipHandlers;
    static Map<String, ElementHandler> duotoneHandlers;
    static Map<String, ElementHandler> schemeClrHandlers;
    static Map<String, ElementHandler> picLocksHandlers;
    static Map<String, ElementHandler> fillRectHandlers;
    static Map<String, ElementHandler> presentationHandlers;
    static Map<String, ElementHandler> extHandlers;
    static Map<String, ElementHandler> sectionListHandlers;
    static Map<String, ElementHandler> sectionHandlers;
    static Map<String, ElementHandler> spHandlers;
    static Map<String, ElementHandler> cSldHandlers;
    static Map<String, ElementHandler> layoutCSldHandlers;
    static Map<String, ElementHandler> recentColorHandlers;
    static Map<String, ElementHandler> runPropHandlers;
    static Map<String, ElementHandler> viewCSldHandlers;
    static Map<String, ElementHandler> viewHandlers;
    static Map<String, ElementHandler> guideHandlers;
    static Map<String, ElementHandler> cViewHandlers;
    static Map<String, ElementHandler> restoredHandlers;
    static Map<String, ElementHandler> scaleHandlers;
    static Map<String, ElementHandler> cSldViewHandlers;
    static Map<String, ElementHandler> viewPrHandlers;
    static Map<String, ElementHandler> spLocksHandlers;
    static Map<String, ElementHandler> placeholderHandlers;
    static Map<String, ElementHandler> masterBgHandlers;
    static Map<String, ElementHandler> bgHandlers;
    static Map<String, ElementHandler> colorHandlers;

    static Map<String, ElementHandler> fillHandlers;
    static Map<String, ElementHandler> nvSpHandlers;
    static Map<String, ElementHandler> spNvHandlers;
    static Map<String, ElementHandler> txBodyHandlers;
    static Map<String, ElementHandler> titleLvlHandlers;
    static Map<String, ElementHandler> styleHandlers;
    static Map<String, ElementHandler> bodyLvlHandlers;
    static Map<String, ElementHandler> otherLvlHandlers;
    static Map<String, ElementHandler> defaultLvlHandlers;
    static Map<String, ElementHandler> listStyleHandlers;
    static Map<String, ElementHandler> defRPrHandlers;
    static Map<String, ElementHandler> bulletHandlers;
    static Map<String, ElementHandler> rPrHandlers;
    static Map<String, ElementHandler> spacingHandlers;
    static Map<String, ElementHandler> shapeTreeHandlers;
    static Map<String, ElementHandler> grpSpNvHandlers;
    static Map<String, ElementHandler> runHandlers;
    static Map<String, ElementHandler> paraPropHandlers;
    static Map<String, ElementHandler> rPrRunHandlers;
    static Map<String, ElementHandler> textHandlers;
    static Map<String, ElementHandler> fieldHandlers;
    static Map<String, ElementHandler> xfrmHandlers;
    static Map<String, ElementHandler> originHandlers;
    static Map<String, ElementHandler> shapeSpPrHandlers;
    static Map<String, ElementHandler> effectRefHandlers;
    static Map<String, ElementHandler> colorRefHandlers;
    static Map<String, ElementHandler> defStyleHandlers;
    static Map<String, ElementHandler> avLstHandlers;
    static Map<String, ElementHandler> geomHandlers;
    static Map<String, ElementHandler> ahHandlers;
    static Map<String, ElementHandler> posHandlers;
    static Map<String, ElementHandler> ahXYPosHandlers;
    static Map<String, ElementHandler> gdHandlers;
    static Map<String, ElementHandler> avLstGdHandlers;
    static Map<String, ElementHandler> cxnHandlers;
    static Map<String, ElementHandler> cxnPosHandlers;
    static Map<String, ElementHandler> pathHandlers;
    static Map<String, ElementHandler> ptHandlers;
    static Map<String, ElementHandler> colorChoiceHandlers;
    static Map<String, ElementHandler> slideCSldHandlers;
    static Map<String, ElementHandler> xfrmOffsetHandlers;
    static Map<String, ElementHandler> phHandlers;
    static Map<String, ElementHandler> graphicFrameHandlers;
    static Map<String, ElementHandler> grpSpHandlers;

    static Map<String, ElementHandler> alternateContentHandlers;
    static Map<String, ElementHandler> cxnSpPrHandlers;
    static Map<String, ElementHandler> cxnNvHandlers;
    static Map<String, ElementHandler> cxnSpLocksHandlers;
    static Map<String, ElementHandler> clrMapOvrHandlers;
    static Map<String, ElementHandler> effectHandlers;
    static Map<String, ElementHandler> srgbSchemeHandlers;
    static Map<String, ElementHandler> gradHandlers;
    static Map<String, ElementHandler> cameraHandlers;
    static Map<String, ElementHandler> scene3dHandlers;
    static Map<String, ElementHandler> rotHandlers;
    static Map<String, ElementHandler> lightRigRotHandlers;
    static Map<String, ElementHandler> sp3dHandlers;
    static Map<String, ElementHandler> ahPolarHandlers;
    static Map<String, ElementHandler> ahXYHandlers;
    static Map<String, ElementHandler> gradStopHandlers;
    static Map<String, ElementHandler> pathCmdHandlers;
    static Map<String, ElementHandler> gsHandlers;
    static Map<String, ElementHandler> colorModHandlers;
    static Map<String, ElementHandler> colorTransformHandlers;
    static Map<String, ElementHandler> autofitHandlers;
    static Map<String, ElementHandler> clrMruColorHandlers;
    static Map<String, ElementHandler> tcStyleHandlers2;
    static Map<String, ElementHandler> tblStyleHandlers;
    static Map<String, ElementHandler> tblPartHandlers;
    static Map<String, ElementHandler> tcStyleHandlers;
    static Map<String, ElementHandler> tcTxStyleHandlers;
    static Map<String, ElementHandler> borderHandlers;
    static Map<String, ElementHandler> tcBorderHandlers;
    static Map<String, ElementHandler> fontRefHandlers;
    static Map<String, ElementHandler> cellFillHandlers;
    static Map<String, ElementHandler> lnHandlers;
    static Map<String, ElementHandler> graphicFrameHandlers2;
    static Map<String, ElementHandler> graphicDataHandlers;
    static Map<String, ElementHandler> tcHandlers;
    static Map<String, ElementHandler> bgFieldHandlers;
    static Map<String, ElementHandler> tcBodyHandlers;
    static Map<String, ElementHandler> paraHandlers;
    static Map<String, ElementHandler> rPrTextHandlers;
    static Map<String, ElementHandler> paraRunHandlers;
    static Map<String, ElementHandler> tcPrHandlers;
    static Map<String, ElementHandler> tblPrHandlers;
    static Map<String, ElementHandler> nvFrameHandlers;
    static Map<String, ElementHandler> frameLocksHandlers;
    static Map<String, ElementHandler> tblStyleIdHandlers;
    static Map<String, ElementHandler> tblDataHandlers;
    static Map<String, ElementHandler> gridColHandlers;
    static Map<String, ElementHandler> linePropHandlers;
    static Map<String, ElementHandler> cNvSpHandlers;
    static Map<String, ElementHandler> tabHandlers;
    static Map<String, ElementHandler> schemeClrHandlers2;
    static Map<String, ElementHandler> tagHandlers;


    /**
     * List of default table styles.
     */
    static final TableStyles defaultTableStyles = new TableStyles();

    static {
        // Only the name is set here, once at class load. Each constructor then adds its own
        // wholeTable entry through addDefaultTableStyle.
        defaultTableStyles.setName("evsavo-default");
    }

    /**
     * These values define the single border that addDefaultTableStyle puts on the default
     * wholeTable style. The colour is passed to RgbProperty with an "0x" prefix, so "7F7F7F"
     * becomes "0x7F7F7F".
     */
    private static final int BORDER_WIDTH = 30;
    private static final int BORDER_TYPE = 1;
    private static final String BORDER_COLOR = "7F7F7F";

    /**
     * Builds a wholeTable style on the given header and gives its cells one border object for each
     * of the six border slots, with null for the seventh. The style is registered in the static
     * defaultTableStyles, which every parser instance shares.
     */
    private static void addDefaultTableStyle(DocHeader hdr) {
        TableStyle wholeTable = new net.evsavo.document.TableStyle(hdr);
        wholeTable.setDisplayName("wholeTable");
        defaultTableStyles.add("wholeTable", wholeTable);
        Border border = new Border(BORDER_TYPE, BORDER_WIDTH, new ColorProperty(new RgbProperty("0x" + BORDER_COLOR)));
        wholeTable.getCellProps().setBorders(border, border, border, border, border, border, null);
    }

    /**
     * Read from the default.image.dpi report property in the constructor.
     */
    int defaultDpi;

    /**
     * Source of the temporary ids given to lists created by applyListItem and applyListItemProps.
     * It is incremented once per new list.
     */
    int listCount = 0;
    /**
     * The package that parts and images are read from. parseTemplate swaps in the template's
     * package for one call and restores this one afterwards.
     */
    protected OpenXmlPackage openXmlPackage;
    /**
     * Collects text fragments for the header's auto tag data. flushTextBuffer joins them and then
     * sets the field to null, so it takes effect at most once.
     */
    protected List<String> textBuffer;
    /**
     * The elements open at this moment, outermost first. Each one is also attached to its parent,
     * so a closed element stays reachable in the tree for later queries by handlers and inGroups.
     */
    protected net.evsavo.util.xml.XmlElement.ElementPath elementPath;
    /**
     * The nodes handlers are capturing (ElementHandler.pushElement / popFragment), innermost last.
     */
    LinkedList<net.evsavo.util.xml.XmlElement> fragments = new LinkedList<net.evsavo.util.xml.XmlElement>();

    Document document = null;
    ProcessReport report = null;

    /**
     * Counts every started element except v: ones. Parse errors report it together with
     * getCurrentPath.
     */
    int elementCount = 0;
    /**
     * One frame per open element, after a first frame named by the part's content type. A frame's
     * map, when set, dispatches the children of that frame's element.
     */
    LinkedList<TagFrame> frames = null;
    /**
     * Handler of the most recently started element. Any startElement that finds no handler clears
     * it, and so does every endElement. characters delivers text only to this handler.
     */
    ElementHandler currentHandler = null;
    /**
     * Name of the element whose handler is in currentHandler. It is passed to characters so that a
     * shared handler knows which element the text belongs to.
     */
    String currentName;

    XmlSaxHandler handler;
    /**
     * Stack of parse states, innermost last. The first entry is created by the constructor, points
     * at the document body and is what rootBody returns.
     */
    LinkedList<ParseState> states;
    /**
     * The header's section. applySlide writes slide backgrounds to it, and getSlideFilename caches
     * the layout filename in its section name.
     */
    ElementSection section = null;

    /**
     * Fonts created for this document, keyed by typeface, so each typeface is added to the header
     * once through createFont.
     */
    Map<String, FontAttributes> fontsByName = new HashMap<String, FontAttributes>();

    public PresentationParts getStyleSheet() {
        return parts;
    }

    /**
     * Masters, layouts and presentation defaults collected during the parse. The inheritance
     * lookups and the default font size and left margin come from here.
     */
    PresentationParts parts = new PresentationParts();
    int currentListId = -1;
    boolean pendingFlag;
    /**
     * When it is 1, applySlide also copies a slide's background colour to the document header's
     * background.
     */
    int bgMode = 0;
    /**
     * The part being read. Its kind (a slide, a layout, or otherwise a master) decides which
     * inheritance chain the alignment, indent and list helpers use.
     */
    PptxPart currentPart;
    SlidePart currentSlide;
    SlideLayout currentLayout;
    SlideMaster currentMaster;
    ElementTextbox textbox;
    ElementField field;
    ElementPptxConnectorShape connectorShape;
    SpTreeWrapper spTree;
    /**
     * The shape being read. The list, indent, alignment and run helpers read it, and those that
     * cast it to LevelShapeBase need it to be one.
     */
    ShapeBase shape;
    int shapeDepth = 0;

    TableStyleProps tableStyleProps;
    boolean inTable;
    /**
     * The paragraph element (a:p) being read. The list, alignment, indent and level lookups query
     * its a:pPr child and derive the level tag from it.
     */
    XmlElement2 node;
    /**
     * The run element being read. finishRun and applyRunColors look up its a:rPr child.
     */
    XmlElement2 runNode;
    boolean runStarted;
    int picIndex = 0;
    int pendingType;
    /**
     * Tables seen so far; gives the nest level of the next one.
     */
    int tableCounter;
    /**
     * Ids given to the shapes output: shapeIdCounter for shapes at the top of a shape tree,
     * groupIdCounter while useGroupIds is set for the shapes of a group.
     */
    int shapeIdCounter = 1;
    int groupIdCounter;
    boolean useGroupIds;
    /**
     * Where the next picture goes in the current body; -1 until the first is inserted.
     */
    int insertIndex = -1;
    /**
     * Set while the text of a field is read; fieldText is the text the field shows.
     */
    boolean inField;
    String fieldText;
    /**
     * 0 normally; negative after a run marked err="1", positive when a field ends.
     */
    int errorFlag;
    boolean slideActive;
    int slideNumber;
    int slideIndex;
    ElementPict pict;
    int tempCount;
    int tempIndex;
    boolean inHyperlink;
    ElementLink link;
    boolean linkPending = false;
    String colorMapName;
    /**
     * Maps bg1, bg2, tx1 and tx2 to the scheme colour names that getSchemeColor then looks up in
     * the theme.
     */
    Map<String, String> colorMap = new HashMap<String, String>();
    /**
     * Used to resolve scheme colours and typefaces, and to resolve image relationship ids while an
     * a:theme element is open.
     */
    PptxTheme theme;

    public void setTheme(PptxTheme theme) {
        this.theme = theme;
    }

    TableStyles tableStyles;
    TableStyle tableStyle;
    Border border;
    boolean borderSet;
    boolean inBorderLine;
    boolean lineFillSet;
    BgRefInfo bgRef;
    ColorProperty colorProp;

    boolean skipFlag = false;
    List<Integer> columnIndexes = new ArrayList<Integer>();

    /**
     * The background fill styles of the theme being read, in document order; p:bgRef indexes
     * above 1000 select one of them.
     */
    LinkedList<BgFillStyle> bgFillStyles = new LinkedList<BgFillStyle>();

    /**
     * Where the handlers last put the parse: one of the STATE_ values below. It records the
     * construct being read for the handlers and for debugging; dispatch itself goes by the frame
     * maps.
     */
    int state = STATE_START;

    /**
     * The STATE_ values are distinct and run from 1 to 79 in the alphabetical order of their
     * names; none of them is 0. STATE_START (60) is the starting value.
     */
    static final int STATE_AFTER_DUOTONE = 1;
    static final int STATE_AFTER_MASTER = 2;
    static final int STATE_AFTER_RUN_START = 3;
    static final int STATE_AFTER_SKIP = 4;
    static final int STATE_AFTER_SLIDE = 5;
    static final int STATE_AFTER_STATE_SWITCH = 6;
    static final int STATE_AFTER_TABLE_STYLES = 7;
    static final int STATE_AFTER_THEME = 8;
    static final int STATE_ANCHOR = 9;
    static final int STATE_BETWEEN_PARAGRAPHS = 10;
    static final int STATE_BLIP_FILL = 11;
    static final int STATE_BLUR = 12;
    static final int STATE_BORDER = 13;
    static final int STATE_BORDER_LINE = 14;
    static final int STATE_BREAK = 15;
    static final int STATE_CANVAS = 16;
    static final int STATE_CHART = 17;
    static final int STATE_CXN_SP = 18;
    static final int STATE_CXN_SP_INIT = 19;
    static final int STATE_DEFAULT_TABLE_STYLE = 20;
    static final int STATE_EFFECT_LIST = 21;
    static final int STATE_EMBEDDED_EXT_LST = 22;
    static final int STATE_END_PARA_RPR = 23;
    static final int STATE_EXT_LST = 24;
    static final int STATE_FIELD = 25;
    static final int STATE_FILL = 26;
    static final int STATE_FILL_STYLE = 27;
    static final int STATE_FILL_STYLE_LIST = 28;
    static final int STATE_GRADIENT_FILL = 29;
    static final int STATE_GRAPHIC_DATA = 30;
    static final int STATE_GRAPHIC_FRAME = 31;
    static final int STATE_GRAPH_DATA_EXT = 32;
    static final int STATE_GRID_COL = 33;
    static final int STATE_GRP_SP = 34;
    static final int STATE_GRP_SP_START = 35;
    static final int STATE_LANG = 36;
    static final int STATE_LINE = 37;
    static final int STATE_LINE_FILL = 38;
    static final int STATE_LINE_PROPS = 39;
    static final int STATE_OLE = 40;
    static final int STATE_PARAGRAPH = 41;
    static final int STATE_PARAGRAPH_END = 42;
    static final int STATE_PARA_END = 43;
    static final int STATE_PARA_ITEM = 44;
    static final int STATE_PICTURE = 45;
    static final int STATE_PICTURE_STRETCH = 46;
    static final int STATE_PRESENTATION = 47;
    static final int STATE_PRES_PROPS = 48;
    static final int STATE_RUN = 49;
    static final int STATE_RUN_PROPS = 50;
    static final int STATE_SDT = 51;
    static final int STATE_SHAPE = 52;
    static final int STATE_SHAPE_BODY = 53;
    static final int STATE_SHAPE_OBJECT = 54;
    static final int STATE_SHAPE_TREE = 55;
    static final int STATE_SKIP = 56;
    static final int STATE_SLIDE_FRAGMENT = 57;
    static final int STATE_SLIDE_PART = 58;
    static final int STATE_SP_PR = 59;
    static final int STATE_START = 60;
    static final int STATE_TABLE = 61;
    static final int STATE_TABLE_CELL = 62;
    static final int STATE_TABLE_CELL_PROPS = 63;
    static final int STATE_TABLE_GRID = 64;
    static final int STATE_TABLE_PART_STYLE = 65;
    static final int STATE_TABLE_PROPS = 66;
    static final int STATE_TABLE_STYLE = 67;
    static final int STATE_TABLE_STYLE_PART = 68;
    static final int STATE_TABLE_STYLE_PROPS = 69;
    static final int STATE_TC_PR = 70;
    static final int STATE_TEXTBOX = 71;
    static final int STATE_TEXT_BODY = 72;
    static final int STATE_TEXT_PROPS = 73;
    static final int STATE_TEXT_RUN = 74;
    static final int STATE_TP = 75;
    static final int STATE_TXBODY = 76;
    static final int STATE_TX_BODY = 77;
    static final int STATE_TX_BODY_PARAS = 78;
    static final int STATE_XFRM = 79;

    /**
     * Overwrites the current value and keeps no history.
     */
    void setState(int state) {
        this.state = state;
    }

    /**
     * Enters a state for the element being read and its children.
     */
    void pushState(int state) {
        // Unlike pushState(ParseState), nothing is stacked here: the earlier value is lost and no
        // pop restores it.
        setState(state);
    }

    /**
     * Creates the document and its root ParseState, registers the default table style on the new
     * header and keeps the package. parseTemplate may later replace the package for a single call.
     */
    public PptxParser(OpenXmlPackage zipFile, ReportProperties properties) {
        super(properties);
        document = new Document();
        frames = new LinkedList<TagFrame>();
        textBuffer = new ArrayList<String>();
        elementPath = new net.evsavo.util.xml.XmlElement.ElementPath();

        // This must come after the Document is created, because the style is built on its header.
        addDefaultTableStyle(document.getHeader());

        openXmlPackage = zipFile;
        chartRef = new ChartPartLoader(this);

        document.getHeader().setFormat(10);
        document.getHeader().setWidowControl(true);

        section = document.getHeader().getSection();

        // The root state's body is the document body. Handlers push copies of states on top of it,
        // so rootBody reaches this entry as long as pushes and pops stay balanced.
        ParseState pos = new ParseState(document.getHeader());
        states = new LinkedList<ParseState>();
        states.add(pos);
        pos.body = document.getBody();

        defaultDpi = properties.getInt("default.image.dpi");

        ElementSection sect = document.getHeader().getSection();
        // slides are laid out without left and top margins
        sect.setMarginLeft(0);
        sect.setMarginTop(0);
    }

    /**
     * Cleanup.
     */
    @Override
    public void cleanup() {
        // Clears both stacks, including the root ParseState. No code here recreates that state, so
        // a parse started after cleanup has no currentState to work with.
        section = null;
        states.clear();
        frames.clear();
    }

    /**
     * Returns the package in use. During parseTemplate this is the template's package.
     */
    @Override
    public OpenXmlPackage getPackage() {
        return openXmlPackage;
    }

    /**
     * The picture type comes from the filename via HtmlImage.stringToTypeNoError, not from
     * bitmapType. The picture is always added with false as its last argument, whatever isLink
     * says.
     */
    @Override
    public int addImage(String filename, int bitmapType, byte[] data, boolean isLink) {
        return document.getHeader().addPicture(filename, HtmlImage.stringToTypeNoError(filename), data, false);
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

    /**
     * Parses a template stream as a whole package, with this parser receiving every SAX event of
     * its parts. The package that was active before is restored in all cases.
     */
    @Override
    public void parseTemplate(InputStream in) throws TemplateParseException, IOException {
        OpenXmlPackage existingParser = openXmlPackage;
        try {
            DebugException2.breakIfDebug();
            // The template package drives the parse and calls back into this parser. clear runs
            // only when the parse succeeds; the finally block runs either way.
            OpenXmlPackage loadingTemplate = new OpenXmlPackage(10, in, getProperties());
            openXmlPackage = loadingTemplate;
            loadingTemplate.parse(this);
            loadingTemplate.clear();
        } catch (TinyException te) {
            // The SAX methods wrap a TemplateParseException raised by a handler in a
            // TinyException. Here it is unwrapped and rethrown as it was. Any other cause is
            // wrapped with the current path and element count.
            if (te.getCause() instanceof TemplateParseException)
                throw (TemplateParseException) te.getCause();
            throw new TemplateParseException(te, 2, getCurrentPath(), getElementCount());
        } finally {
            openXmlPackage = existingParser;
        }
    }

    /**
     * Joins the frame names, each followed by a slash. For frames [content type, p:sld, p:cSld]
     * the result is "<content type>/p:sld/p:cSld/".
     */
    @Override
    public String getCurrentPath() {
        StringBuilder path = new StringBuilder();
        for (TagFrame frame : frames)
            path.append(frame.name).append('/');
        return path.toString();
    }

    @Override
    public int getElementCount() {
        return elementCount;
    }

    /**
     * Returns the theme stored on the document header, not the theme field set through setTheme.
     */
    @Override
    public Theme getTheme() {
        return document.getHeader().getTheme();
    }

    /**
     * Pushes a frame named after the part's content type and gives it that type's map, so the map
     * dispatches the part's root element. An unknown type pushes no frame. If no frames are left
     * from earlier parts, the elements that follow are still counted and placed on the path, but
     * no handler runs for them.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void startDocument(XmlSaxHandler handler) {
        this.handler = handler;
        String contentType = getContentType();
        if (contentTypeHandlers.containsKey(contentType)) {
            frames.add(new TagFrame(contentType));
            setHandlers(contentTypeHandlers.get(contentType));
        } else {
            DebugException2.breakIfDebug();
            log.error(String.format("Do not know how to parse [%s].", contentType));
        }
    }

    /**
     * Pops the content-type frame only if startDocument pushed one. Because the same lookup is
     * repeated here, the content type must not change while the part is parsed. The content type
     * is then cleared.
     */
    @Override
    public void endDocument() {
        String contentType = getContentType();
        if (contentTypeHandlers.containsKey(contentType)) {
            frames.remove(frames.size() - 1);
        }
        setContentType("");
    }

    @Override
    public void startElement(String namespaceURI, String lName, String qName, SaxAttributes attrs) throws TinyException {
        try {
            String name = qualifyName(namespaceURI, lName);
            // VML elements get no frame, no path entry and no count, and endElement skips them the
            // same way, so the stacks stay balanced. Their children with other prefixes are still
            // processed normally.
            if (name.startsWith("v:"))  // vml
                return;

            elementCount++;
            // Taken before this element's own frame is pushed, because the parent's frame holds
            // the map that chooses this element's handler.
            TagFrame previousFrame = frames.isEmpty() ? null : frames.getLast();

            // The new frame is pushed before the handler runs. This lets setHandlers, called
            // from the handler's startElement, attach a map to this element's frame, and that map
            // then governs the element's children.
            frames.add(new TagFrame(name));
            // Cleared so that characters cannot reach a stale handler when this element has none.
            currentHandler = null;

            // The attributes are wrapped once and shared by the recorded element and the handler
            // call.
            net.evsavo.format.NamespaceAttributes officeAttr = new net.evsavo.format.NamespaceAttributes(attrs);


            net.evsavo.util.xml.XmlElement pptxElem = new net.evsavo.util.xml.XmlElement(name);
            pptxElem.addAttributes(officeAttr);

            // Read before this element is added to the path, so it is the enclosing element, or
            // null when nothing is open.
            net.evsavo.util.xml.XmlElement parentElem = null;
            if (elementPath.size() > 0)
                parentElem = elementPath.getLast();

            elementPath.add(pptxElem);

            // With no parent frame (no known content type), the element stays on the path but is
            // attached to no parent.
            if (previousFrame == null)
                return;

            // A parent frame without a map means no handler chose to govern these children. The
            // element is still attached so the subtree can be queried, and because no handler runs
            // for it, its own frame gets no map and its descendants are only recorded as well.
            if (previousFrame.handlers == null) {
                if (parentElem != null)
                    parentElem.addChild(pptxElem);
                return;
            }

            // Every element is added as a child of the parent node, handled or not, so a handler
            // can later query the subtree with selectSingleNode (./a:pPr/a:buChar, ./a:lumMod,
            // .//p:ph).
            if (parentElem != null)
                parentElem.addChild(pptxElem);

            // Looks up the qualified name in the parent's map. A missing name leaves
            // currentHandler null and the element unhandled.
            currentHandler = (ElementHandler) previousFrame.handlers.get(name);
            if (currentHandler != null) {
                currentName = name;
                currentHandler.startElement(this, name, officeAttr);
            }


        } catch (TemplateParseException e1) {
            throw new TinyException(e1);
        }
    }

    /**
     * Pops the element from the path, then runs the end callback of the handler chosen from the
     * parent's map, then pops the frame. A TemplateParseException is wrapped in a TinyException,
     * as in startElement.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void endElement(String namespaceURI, String lName, String qName) throws TinyException {
        try {
            String name = qualifyName(namespaceURI, lName);
            // Elements with the v: prefix were never framed or recorded on start, so nothing is
            // popped for them.
            if (name.startsWith("v:"))  // vml
                return;

            // Removes the closing element from the path only. It stays attached to its parent in
            // the tree, where later queries can still find it.
            elementPath.remove(elementPath.size() - 1);

            // The iterator starts just before the last frame, so previous() returns the parent's
            // frame, the same frame whose map dispatched this element at its start. For frames
            // [type, p:sld, p:cSld], closing p:cSld reads p:sld's map. With a single frame there
            // is no previous one, and no handler runs.
            ListIterator iterator = frames.listIterator(frames.size() - 1);

            if (iterator.hasPrevious()) {
                TagFrame frame = (TagFrame) iterator.previous();

                if (frame.handlers != null) {
                    ElementHandler handler = (ElementHandler) frame.handlers.get(name);
                    if (handler != null)
                        handler.endElement(this, name);
                }

            }

            // The closing element's frame is removed after its handler has run, so a map attached
            // to it lasts exactly as long as the element.
            frames.remove(frames.size() - 1);
            // Because this reset happens at every end, text that follows a closed child is not
            // delivered to the enclosing element's handler.
            currentHandler = null;
        } catch (TemplateParseException e1) {
            throw new TinyException(e1);
        }
    }


    /**
     * Text goes only to the handler of the latest started element, and only until the next start
     * or end. The SAX reader may split one text node across several calls.
     */
    @Override
    public void characters(char ch[], int start, int length) throws TinyException {
        try {
            if (currentHandler != null)
                currentHandler.characters(this, currentName, new String(ch, start, length));
        } catch (TemplateParseException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Prefix mapping events are ignored. Elements are matched by the name that qualifyName
     * returns.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws TinyException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws TinyException {
    }

    static {
        // Runs first in the static block, so contentTypeHandlers is filled before any other map is
        // built.
        initContentTypeHandlers();

        // Children of p:presentation: the slide size, the default text style, the extension list
        // and the slide id list.
        presentationHandlers = new HashMap<String, ElementHandler>();
        presentationHandlers.put("p:sldSz", new SlideSizeTag());
        presentationHandlers.put("p:defaultTextStyle", new DefaultTextStyleHandler());
        presentationHandlers.put("p:extLst", new PresentationExtLstHandler());
        presentationHandlers.put("p:sldIdLst", new NoopHandler());

        extHandlers = new HashMap<String, ElementHandler>();
        extHandlers.put("p:ext", new TextBodyHandler());

        sectionListHandlers = new HashMap<String, ElementHandler>();
        sectionListHandlers.put("p14:sectionLst", new SectionListHandler());

        sectionHandlers = new HashMap<String, ElementHandler>();
        sectionHandlers.put("p14:section", new NoopHandler());


        coreHandlers = new HashMap<String, ElementHandler>();

        coreHandlers.put("dc:creator", new CreatorHandler());

        coreHandlers.put("dc:description", new DescriptionHandler());

        coreHandlers.put("cp:keywords", new KeywordsHandler());

        coreHandlers.put("dc:subject", new SubjectHandler());

        coreHandlers.put("dc:title", new TitleHandler());

        // Recent colours: the p:clrMru list, whose a:srgbClr children go to a
        // FallbackElementHandler through clrMruColorHandlers.
        recentColorHandlers = new HashMap<String, ElementHandler>();
        recentColorHandlers.put("p:clrMru", new RecentColorsHandler());

        clrMruColorHandlers = new HashMap<String, ElementHandler>();
        clrMruColorHandlers.put("a:srgbClr", new FallbackElementHandler());


        // Root-child maps for masters, slides and layouts. The master map reads p:txStyles and
        // p:clrMap, while slides and layouts read p:clrMapOvr instead; all three send p:cSld to
        // LayoutShapesHandler.
        cSldHandlers = new HashMap<String, ElementHandler>();
        cSldHandlers.put("p:cSld", new LayoutShapesHandler());

        cSldHandlers.put("p:txStyles", new TxStylesHandler());

        cSldHandlers.put("p:clrMap", new NodeAttrHandler());

        slideCSldHandlers = new HashMap<String, ElementHandler>();

        slideCSldHandlers.put("p:cSld", new LayoutShapesHandler());

        slideCSldHandlers.put("p:clrMapOvr", new ColorMapHandler());

        layoutCSldHandlers = new HashMap<String, ElementHandler>();

        layoutCSldHandlers.put("p:cSld", new LayoutShapesHandler());

        layoutCSldHandlers.put("p:clrMapOvr", new ColorMapHandler());

        // A colour map override is either a:masterClrMapping or a:overrideClrMapping, each with
        // its own handler.
        clrMapOvrHandlers = new HashMap<String, ElementHandler>();

        clrMapOvrHandlers.put("a:masterClrMapping", new NoopHandler());

        clrMapOvrHandlers.put("a:overrideClrMapping", new EmptyBlockHandler());

        // Children of a slide's common data: the background, an extension list and the shape tree.
        masterBgHandlers = new HashMap<String, ElementHandler>();

        masterBgHandlers.put("p:bg", new BgHandler());
        masterBgHandlers.put("p:extLst", new NoopHandler());
        masterBgHandlers.put("p:spTree", new SpTreeHandler());

        // A background is either a p:bgRef reference, whose index can select one of bgFillStyles,
        // or explicit p:bgPr properties.
        bgHandlers = new HashMap<String, ElementHandler>();

        bgHandlers.put("p:bgRef", new BgRefHandler());

        bgHandlers.put("p:bgPr", new BgPrHandler());

        // This map and the other colour-choice maps send every colour kind they accept to its own
        // FallbackElementHandler instance.
        colorHandlers = new HashMap<String, ElementHandler>();
        colorHandlers.put("a:sysClr", new FallbackElementHandler());

        colorHandlers.put("a:srgbClr", new FallbackElementHandler());

        colorHandlers.put("a:schemeClr", new FallbackElementHandler());

        // Fill kinds inside a background's properties, plus its effect list. Pattern fills go to
        // EmptyStartHandler.
        fillHandlers = new HashMap<String, ElementHandler>();
        fillHandlers.put("a:solidFill", new SolidFillHandler());
        fillHandlers.put("a:gradFill", new GradientFillHandler());
        fillHandlers.put("a:blipFill", new BgFillHandler());
        fillHandlers.put("a:noFill", new NoFillHandler());
        fillHandlers.put("a:pattFill", new EmptyStartHandler());
        fillHandlers.put("a:effectLst", new EffectListHandler());


        // The shape tree and grpSpHandlers hold the same eight names with handlers of the same
        // classes, so a group accepts everything a top-level tree does, nested groups and
        // alternate content included.
        shapeTreeHandlers = new HashMap<String, ElementHandler>();
        shapeTreeHandlers.put("p:sp", new SpHandler());
        shapeTreeHandlers.put("p:nvGrpSpPr", new NvGroupShapePropsHandler());
        shapeTreeHandlers.put("p:grpSpPr", new GroupShapePropsHandler());
        shapeTreeHandlers.put("p:pic", new ShapeElementHandler());
        shapeTreeHandlers.put("p:graphicFrame", new GraphicFrameHandler());
        shapeTreeHandlers.put("p:grpSp", new GroupShapeHandler());
        shapeTreeHandlers.put("p:cxnSp", new CxnSpHandler());
        shapeTreeHandlers.put("mc:AlternateContent", new AlternateContentHandler());

        // Style references of a shape's p:style: effect, fill, font and line, each with its own
        // handler class.
        effectRefHandlers = new HashMap<String, ElementHandler>();

        effectRefHandlers.put("a:effectRef", new EffectRefHandler());

        effectRefHandlers.put("a:fillRef", new FillRefHandler());

        effectRefHandlers.put("a:fontRef", new FontRefHandler());

        effectRefHandlers.put("a:lnRef", new LineRefHandler());

        colorRefHandlers = new HashMap<String, ElementHandler>();

        colorRefHandlers.put("a:schemeClr", new FallbackElementHandler());

        colorRefHandlers.put("a:scrgbClr", new FallbackElementHandler());

        colorRefHandlers.put("a:sysClr", new FallbackElementHandler());

        colorRefHandlers.put("a:srgbClr", new FallbackElementHandler());

        colorRefHandlers.put("a:prstClr", new FallbackElementHandler());

        colorRefHandlers.put("a:hslClr", new FallbackElementHandler());

        // Inside a:tblStyleLst, each a:tblStyle defines one table style.
        tblStyleHandlers = new HashMap<String, ElementHandler>();
        tblStyleHandlers.put("a:tblStyle", new TableStyleDefHandler());

        // The table-style parts (whole table, horizontal and vertical bands, first and last row
        // and column) each have their own handler class.
        tblPartHandlers = new HashMap<String, ElementHandler>();
        tblPartHandlers.put("a:wholeTbl", new TableStyleTag());
        tblPartHandlers.put("a:band1H", new BandStyleHandler());
        tblPartHandlers.put("a:band2H", new BandStyleHorz2Handler());
        tblPartHandlers.put("a:band1V", new BandStyleVertHandler());
        tblPartHandlers.put("a:band2V", new BandStyleVert2Handler());
        tblPartHandlers.put("a:lastCol", new LastColStyleHandler());
        tblPartHandlers.put("a:firstCol", new FirstColHandler());
        tblPartHandlers.put("a:lastRow", new LastRowStyleHandler());
        tblPartHandlers.put("a:firstRow", new FirstRowHandler());

        // The three a:tcStyle/a:tcTxStyle maps hold the same two names mapped to the same handler
        // classes; only the insertion order differs, and a HashMap does not keep it.
        tcStyleHandlers = new HashMap<String, ElementHandler>();
        tcStyleHandlers.put("a:tcStyle", new TcStyleHandler());
        tcStyleHandlers.put("a:tcTxStyle", new TcTxStyleHandler());

        tcTxStyleHandlers = new HashMap<String, ElementHandler>();
        tcTxStyleHandlers.put("a:tcStyle", new TcStyleHandler());
        tcTxStyleHandlers.put("a:tcTxStyle", new TcTxStyleHandler());

        tcStyleHandlers2 = new HashMap<String, ElementHandler>();
        tcStyleHandlers2.put("a:tcTxStyle", new TcTxStyleHandler());
        tcStyleHandlers2.put("a:tcStyle", new TcStyleHandler());

        tcBorderHandlers = new HashMap<String, ElementHandler>();
        tcBorderHandlers.put("a:fill", new CellFillHandler());
        tcBorderHandlers.put("a:tcBdr", new ParagraphEndHandler());

        // The six cell-edge borders of a table style part, each with its own handler class.
        borderHandlers = new HashMap<String, ElementHandler>();
        borderHandlers.put("a:left", new LeftEdgeBorderHandler());
        borderHandlers.put("a:right", new BorderPropsHandler());
        borderHandlers.put("a:top", new TableStyleBorderTag());
        borderHandlers.put("a:bottom", new BottomBorderHandler());
        borderHandlers.put("a:insideH", new InsideHBorderHandler());
        borderHandlers.put("a:insideV", new InsideVBorderHandler());

        fontRefHandlers = new HashMap<String, ElementHandler>();
        fontRefHandlers.put("a:fontRef", new FontRefHandler());
        fontRefHandlers.put("a:schemeClr", new FallbackElementHandler());
        fontRefHandlers.put("a:srgbClr", new FallbackElementHandler());
        fontRefHandlers.put("a:sysClr", new FallbackElementHandler());

        // A style cell fill is either solid or none.
        cellFillHandlers = new HashMap<String, ElementHandler>();
        cellFillHandlers.put("a:solidFill", new SolidFillHandler());
        cellFillHandlers.put("a:noFill", new NoFillHandler());

        lnHandlers = new HashMap<String, ElementHandler>();
        lnHandlers.put("a:ln", new LineHandler());

        // A graphic frame's children: its non-visual properties, its position and size in p:xfrm,
        // and the a:graphic element.
        graphicFrameHandlers2 = new HashMap<String, ElementHandler>();
        graphicFrameHandlers2.put("p:nvGraphicFramePr", new NvGraphicFramePropsHandler());
        graphicFrameHandlers2.put("p:xfrm", new ShapeExtentHandler());
        graphicFrameHandlers2.put("a:graphic", new GraphicHandler());

        nvFrameHandlers = new HashMap<String, ElementHandler>();
        nvFrameHandlers.put("p:cNvPr", new NonVisualPropsHandler());
        nvFrameHandlers.put("p:cNvGraphicFramePr", new CNvGraphicFramePropsHandler());
        nvFrameHandlers.put("p:nvPr", new NvPropsHandler());

        frameLocksHandlers = new HashMap<String, ElementHandler>();
        frameLocksHandlers.put("a:graphicFrameLocks", new NoopHandler());

        graphicDataHandlers = new HashMap<String, ElementHandler>();
        graphicDataHandlers.put("a:graphicData", new GraphicDataHandler());

        // Graphic data holds either a table or a chart.
        tblDataHandlers = new HashMap<String, ElementHandler>();
        tblDataHandlers.put("a:tbl", new TableHandler());
        tblDataHandlers.put("c:chart", new ChartHandler());

        // Table children: the properties, the column grid and the rows.
        tblPrHandlers = new HashMap<String, ElementHandler>();
        tblPrHandlers.put("a:tblPr", new TableStylePropsHandler());
        tblPrHandlers.put("a:tblGrid", new TableGridHandler());
        tblPrHandlers.put("a:tr", new TableRowTag());

        tblStyleIdHandlers = new HashMap<String, ElementHandler>();
        tblStyleIdHandlers.put("a:tableStyleId", new TextContentHandler());

        gridColHandlers = new HashMap<String, ElementHandler>();
        gridColHandlers.put("a:gridCol", new GridColumnHandler());

        tcHandlers = new HashMap<String, ElementHandler>();
        tcHandlers.put("a:tc", new TableCellTag());

        // A table cell holds a text body and cell properties. Cell text is read through its own
        // paragraph, run, run-property and text handlers, not through the shape text maps.
        tcBodyHandlers = new HashMap<String, ElementHandler>();
        tcBodyHandlers.put("a:txBody", new CellTextBodyHandler());
        tcBodyHandlers.put("a:tcPr", new TableCellBordersTag());

        paraHandlers = new HashMap<String, ElementHandler>();
        paraHandlers.put("a:p", new CellParagraphHandler());

        paraRunHandlers = new HashMap<String, ElementHandler>();
        paraRunHandlers.put("a:pPr", new ParagraphPropsHandler());
        paraRunHandlers.put("a:r", new CellRunHandler());
        paraRunHandlers.put("a:endParaRPr", new EndParaRunPropsHandler());

        rPrTextHandlers = new HashMap<String, ElementHandler>();

        rPrTextHandlers.put("a:rPr", new CellRunPropsHandler());

        rPrTextHandlers.put("a:t", new CellRunTextHandler());

        // Cell properties: the six border lines share one handler class, and the cell fill is
        // either solid or none.
        tcPrHandlers = new HashMap<String, ElementHandler>();

        tcPrHandlers.put("a:lnL", new CellBorderLineHandler());

        tcPrHandlers.put("a:lnR", new CellBorderLineHandler());

        tcPrHandlers.put("a:lnT", new CellBorderLineHandler());

        tcPrHandlers.put("a:lnB", new CellBorderLineHandler());

        tcPrHandlers.put("a:lnTlToBr", new CellBorderLineHandler());

        tcPrHandlers.put("a:lnBlToTr", new CellBorderLineHandler());

        tcPrHandlers.put("a:solidFill", new SolidFillHandler());

        tcPrHandlers.put("a:noFill", new NoFillHandler());

        // Children of a line's properties: fill kinds, dash, joins and line ends.
        linePropHandlers = new HashMap<String, ElementHandler>();
        linePropHandlers.put("a:bevel", new BevelHandler());
        linePropHandlers.put("a:custDash", new NoopHandler());
        linePropHandlers.put("a:gradFill", new GradientFillHandler());
        linePropHandlers.put("a:headEnd", new NoopHandler());
        linePropHandlers.put("a:miter", new NoopHandler());
        linePropHandlers.put("a:noFill", new NoFillHandler());
        linePropHandlers.put("a:pattFill", new EmptyStartHandler());
        linePropHandlers.put("a:prstDash", new NoopHandler());
        linePropHandlers.put("a:round", new RoundHandler());
        linePropHandlers.put("a:solidFill", new SolidFillHandler());
        linePropHandlers.put("a:tailEnd", new NoopHandler());

        // A picture's children: its non-visual properties, its image fill and its shape
        // properties, the last read by PictureHandler.
        picHandlers = new HashMap<String, ElementHandler>();

        picHandlers.put("p:nvPicPr", new NvPicturePropsHandler());

        picHandlers.put("p:blipFill", new BgFillHandler());

        picHandlers.put("p:spPr", new PictureHandler());


        picNvHandlers = new HashMap<String, ElementHandler>();
        picNvHandlers.put("p:cNvPr", new AttributeMapHandler());
        picNvHandlers.put("p:cNvPicPr", new CNvPicturePropsHandler());
        picNvHandlers.put("p:nvPr", new NvPropsHandler());

        picLocksHandlers = new HashMap<String, ElementHandler>();

        picLocksHandlers.put("a:picLocks", new SkippedTagHandler());

        // Children of an image fill: the image reference, stretch, source rectangle and tile.
        blipHandlers = new HashMap<String, ElementHandler>();
        blipHandlers.put("a:blip", new BlipEmbedHandler());
        blipHandlers.put("a:stretch", new PictureStretchHandler());
        blipHandlers.put("a:srcRect", new SrcRectHandler());
        blipHandlers.put("a:tile", new TileHandler());

        duotoneHandlers = new HashMap<String, ElementHandler>();

        duotoneHandlers.put("a:duotone", new DuotoneHandler());

        schemeClrHandlers = new HashMap<String, ElementHandler>();

        schemeClrHandlers.put("a:schemeClr", new FallbackElementHandler());

        fillRectHandlers = new HashMap<String, ElementHandler>();

        fillRectHandlers.put("a:fillRect", new FillRectHandler());

        grpSpNvHandlers = new HashMap<String, ElementHandler>();

        grpSpNvHandlers.put("p:cNvPr", new NonVisualPropsHandler());

        grpSpNvHandlers.put("p:cNvGrpSpPr", new NoopHandler());

        grpSpNvHandlers.put("p:nvPr", new NvPropsHandler());

        spLocksHandlers = new HashMap<String, ElementHandler>();

        spLocksHandlers.put("a:spLocks", new NoopHandler());

        placeholderHandlers = new HashMap<String, ElementHandler>();

        phHandlers = new HashMap<String, ElementHandler>();

        phHandlers.put("p:ph", new PlaceholderRefHandler());

        phHandlers.put("p:custDataLst", new NoopHandler());

        grpSpHandlers = new HashMap<String, ElementHandler>();

        grpSpHandlers.put("p:cxnSp", new CxnSpHandler());

        grpSpHandlers.put("p:graphicFrame", new GraphicFrameHandler());

        grpSpHandlers.put("p:grpSp", new GroupShapeHandler());

        grpSpHandlers.put("p:grpSpPr", new GroupShapePropsHandler());

        grpSpHandlers.put("p:nvGrpSpPr", new NvGroupShapePropsHandler());

        grpSpHandlers.put("p:pic", new ShapeElementHandler());

        grpSpHandlers.put("p:sp", new SpHandler());

        grpSpHandlers.put("mc:AlternateContent", new AlternateContentHandler());

        // Alternate content is read through mc:Fallback with the group handler. mc:Choice has no
        // entry in this map.
        alternateContentHandlers = new HashMap<String, ElementHandler>();

        alternateContentHandlers.put("mc:Fallback", new GroupShapeHandler());

        // A connector's children: non-visual properties, shape properties and style.
        cxnSpPrHandlers = new HashMap<String, ElementHandler>();

        cxnSpPrHandlers.put("p:nvCxnSpPr", new NvConnectorPropsHandler());

        cxnSpPrHandlers.put("p:spPr", new ShapePropsHandler());

        cxnSpPrHandlers.put("p:style", new ShapeStyleHandler());

        cxnNvHandlers = new HashMap<String, ElementHandler>();

        cxnNvHandlers.put("p:cNvPr", new NonVisualPropsHandler());

        cxnNvHandlers.put("p:cNvCxnSpPr", new CNvConnectorPropsHandler());

        cxnNvHandlers.put("p:nvPr", new NvPropsHandler());

        cxnSpLocksHandlers = new HashMap<String, ElementHandler>();

        cxnSpLocksHandlers.put("a:spLocks", new NoopHandler());

        xfrmHandlers = new HashMap<String, ElementHandler>();

        xfrmHandlers.put("a:xfrm", new RotationFlipHandler());

        // Children of p:sp: the text body, non-visual properties, shape properties and style.
        nvSpHandlers = new HashMap<String, ElementHandler>();

        nvSpHandlers.put("p:txBody", new TextboxShapeHandler());

        nvSpHandlers.put("p:nvSpPr", new NvShapePropsHandler());

        nvSpHandlers.put("p:spPr", new ShapePropsHandler());

        nvSpHandlers.put("p:style", new ShapeStyleHandler());

        spNvHandlers = new HashMap<String, ElementHandler>();

        spNvHandlers.put("p:cNvPr", new NonVisualPropsHandler());

        spNvHandlers.put("p:cNvSpPr", new CNvShapePropsHandler());

        spNvHandlers.put("p:nvPr", new NvPropsHandler());

        // A shape's p:spPr: transform, outline, geometry, fills, effects and 3-D settings.
        shapeSpPrHandlers = new HashMap<String, ElementHandler>();

        shapeSpPrHandlers.put("a:xfrm", new RotationFlipHandler());

        shapeSpPrHandlers.put("a:ln", new LineHandler());

        shapeSpPrHandlers.put("a:prstGeom", new PresetGeometryHandler());

        shapeSpPrHandlers.put("a:custGeom", new CustomGeometryHandler());

        shapeSpPrHandlers.put("a:noFill", new NoFillHandler());

        shapeSpPrHandlers.put("a:effectLst", new EffectListHandler());

        shapeSpPrHandlers.put("a:gradFill", new GradientFillHandler());

        shapeSpPrHandlers.put("a:solidFill", new SolidFillHandler());

        shapeSpPrHandlers.put("a:blipFill", new BgFillHandler());

        shapeSpPrHandlers.put("a:scene3d", new Scene3dHandler());

        shapeSpPrHandlers.put("a:sp3d", new Sp3dHandler());

        avLstHandlers = new HashMap<String, ElementHandler>();

        avLstHandlers.put("a:avLst", new AdjustValueListHandler());

        // Children of a custom geometry: adjust values, adjust handles, connection sites, guides,
        // paths and the text rectangle.
        geomHandlers = new HashMap<String, ElementHandler>();

        geomHandlers.put("a:avLst", new AdjustValueListHandler());

        geomHandlers.put("a:ahLst", new AdjustHandleListHandler());

        geomHandlers.put("a:cxnLst", new ConnectionSiteListHandler());

        geomHandlers.put("a:gdLst", new GuideListHandler());

        geomHandlers.put("a:pathLst", new StartStateHandler());

        geomHandlers.put("a:rect", new RectHandler());

        ahHandlers = new HashMap<String, ElementHandler>();

        ahHandlers.put("a:ahPolar", new AhPolarHandler());

        ahHandlers.put("a:ahXY", new AhXYHandler());

        posHandlers = new HashMap<String, ElementHandler>();

        posHandlers.put("a:pos", new IgnoreStartHandler());

        ahXYPosHandlers = new HashMap<String, ElementHandler>();

        ahXYPosHandlers.put("a:pos", new IgnoreStartHandler());

        gdHandlers = new HashMap<String, ElementHandler>();

        gdHandlers.put("a:gd", new NoopHandler());

        avLstGdHandlers = new HashMap<String, ElementHandler>();

        avLstGdHandlers.put("a:gd", new NoopHandler());

        cxnHandlers = new HashMap<String, ElementHandler>();

        cxnHandlers.put("a:cxn", new ConnectionSiteHandler());

        cxnPosHandlers = new HashMap<String, ElementHandler>();

        cxnPosHandlers.put("a:pos", new IgnoreStartHandler());

        pathHandlers = new HashMap<String, ElementHandler>();

        pathHandlers.put("a:path", new StateSkipHandler());

        // Path commands. Cubic curves, lines and moves have their own handler classes, and
        // quadratic curves go to TextPropsStartHandler.
        pathCmdHandlers = new HashMap<String, ElementHandler>();

        pathCmdHandlers.put("a:fillToRect", new NoopHandler());

        pathCmdHandlers.put("a:arcTo", new NoopHandler());

        pathCmdHandlers.put("a:close", new NoopHandler());

        pathCmdHandlers.put("a:cubicBezTo", new CubicBezierHandler());

        pathCmdHandlers.put("a:lnTo", new LineToHandler());

        pathCmdHandlers.put("a:moveTo", new MoveToHandler());

        pathCmdHandlers.put("a:quadBezTo", new TextPropsStartHandler());

        ptHandlers = new HashMap<String, ElementHandler>();

        ptHandlers.put("a:pt", new PassthroughHandler());

        defStyleHandlers = new HashMap<String, ElementHandler>();

        defStyleHandlers.put("a:solidFill", new SolidFillHandler());

        defStyleHandlers.put("a:noFill", new NoopHandler());

        defStyleHandlers.put("a:miter", new NoopHandler());

        defStyleHandlers.put("a:headEnd", new NoopHandler());

        defStyleHandlers.put("a:tailEnd", new TailEndHandler());

        defStyleHandlers.put("a:prstDash", new NoopHandler());

        defStyleHandlers.put("a:gradFill", new GradientFillHandler());

        defStyleHandlers.put("a:round", new RoundHandler());

        colorChoiceHandlers = new HashMap<String, ElementHandler>();

        colorChoiceHandlers.put("a:schemeClr", new FallbackElementHandler());

        colorChoiceHandlers.put("a:srgbClr", new FallbackElementHandler());

        // The four transform children are matched by instances of the base ElementHandler class
        // itself, not a subclass.
        xfrmOffsetHandlers = new HashMap<String, ElementHandler>();

        xfrmOffsetHandlers.put("a:off", new ElementHandler());

        xfrmOffsetHandlers.put("a:ext", new ElementHandler());

        xfrmOffsetHandlers.put("a:chOff", new ElementHandler());

        xfrmOffsetHandlers.put("a:chExt", new ElementHandler());

        // A text body's children: paragraphs, body properties and the list style.
        txBodyHandlers = new HashMap<String, ElementHandler>();

        txBodyHandlers.put("a:p", new ParagraphHandler());

        txBodyHandlers.put("a:bodyPr", new BodyPropsHandler());

        txBodyHandlers.put("a:lstStyle", new NoopHandler());

        autofitHandlers = new HashMap<String, ElementHandler>();

        autofitHandlers.put("a:normAutofit", new NoopHandler());

        autofitHandlers.put("a:scene3d", new Scene3dHandler());

        autofitHandlers.put("a:sp3d", new Sp3dHandler());

        autofitHandlers.put("a:prstTxWarp", new FillStartHandler());

        autofitHandlers.put("a:spAutoFit", new NoopHandler());

        // A master's p:txStyles: the title, body and other styles, each reading its levels through
        // a level map.
        styleHandlers = new HashMap<String, ElementHandler>();

        styleHandlers.put("p:titleStyle", new TitleStyleHandler());

        styleHandlers.put("p:bodyStyle", new BodyStyleHandler());

        styleHandlers.put("p:otherStyle", new OtherStyleHandler());

        // The title, body, other, default and list-style level maps all repeat the nine lvl1pPr to
        // lvl9pPr entries. The default and list-style maps add a:defPPr, and every one except the
        // default map accepts a:extLst.
        titleLvlHandlers = new HashMap<String, ElementHandler>();

        titleLvlHandlers.put("a:lvl1pPr", new LevelParaPropsHandler());

        titleLvlHandlers.put("a:lvl2pPr", new LevelParaPropsHandler());

        titleLvlHandlers.put("a:lvl3pPr", new LevelParaPropsHandler());

        titleLvlHandlers.put("a:lvl4pPr", new LevelParaPropsHandler());

        titleLvlHandlers.put("a:lvl5pPr", new LevelParaPropsHandler());

        titleLvlHandlers.put("a:lvl6pPr", new LevelParaPropsHandler());

        titleLvlHandlers.put("a:lvl7pPr", new LevelParaPropsHandler());

        titleLvlHandlers.put("a:lvl8pPr", new LevelParaPropsHandler());

        titleLvlHandlers.put("a:lvl9pPr", new LevelParaPropsHandler());

        titleLvlHandlers.put("a:extLst", new NoopHandler());

        bodyLvlHandlers = new HashMap<String, ElementHandler>();

        bodyLvlHandlers.put("a:lvl1pPr", new LevelParaPropsHandler());

        bodyLvlHandlers.put("a:lvl2pPr", new LevelParaPropsHandler());

        bodyLvlHandlers.put("a:lvl3pPr", new LevelParaPropsHandler());

        bodyLvlHandlers.put("a:lvl4pPr", new LevelParaPropsHandler());

        bodyLvlHandlers.put("a:lvl5pPr", new LevelParaPropsHandler());

        bodyLvlHandlers.put("a:lvl6pPr", new LevelParaPropsHandler());

        bodyLvlHandlers.put("a:lvl7pPr", new LevelParaPropsHandler());

        bodyLvlHandlers.put("a:lvl8pPr", new LevelParaPropsHandler());

        bodyLvlHandlers.put("a:lvl9pPr", new LevelParaPropsHandler());

        bodyLvlHandlers.put("a:extLst", new NoopHandler());

        otherLvlHandlers = new HashMap<String, ElementHandler>();

        otherLvlHandlers.put("a:lvl1pPr", new LevelParaPropsHandler());

        otherLvlHandlers.put("a:lvl2pPr", new LevelParaPropsHandler());

        otherLvlHandlers.put("a:lvl3pPr", new LevelParaPropsHandler());

        otherLvlHandlers.put("a:lvl4pPr", new LevelParaPropsHandler());

        otherLvlHandlers.put("a:lvl5pPr", new LevelParaPropsHandler());

        otherLvlHandlers.put("a:lvl6pPr", new LevelParaPropsHandler());

        otherLvlHandlers.put("a:lvl7pPr", new LevelParaPropsHandler());

        otherLvlHandlers.put("a:lvl8pPr", new LevelParaPropsHandler());

        otherLvlHandlers.put("a:lvl9pPr", new LevelParaPropsHandler());

        otherLvlHandlers.put("a:extLst", new NoopHandler());

        defaultLvlHandlers = new HashMap<String, ElementHandler>();

        defaultLvlHandlers.put("a:lvl1pPr", new LevelParaPropsHandler());

        defaultLvlHandlers.put("a:lvl2pPr", new LevelParaPropsHandler());

        defaultLvlHandlers.put("a:lvl3pPr", new LevelParaPropsHandler());

        defaultLvlHandlers.put("a:lvl4pPr", new LevelParaPropsHandler());

        defaultLvlHandlers.put("a:lvl5pPr", new LevelParaPropsHandler());

        defaultLvlHandlers.put("a:lvl6pPr", new LevelParaPropsHandler());

        defaultLvlHandlers.put("a:lvl7pPr", new LevelParaPropsHandler());

        defaultLvlHandlers.put("a:lvl8pPr", new LevelParaPropsHandler());

        defaultLvlHandlers.put("a:lvl9pPr", new LevelParaPropsHandler());

        defaultLvlHandlers.put("a:defPPr", new DefaultParaPropsHandler());

        listStyleHandlers = new HashMap<String, ElementHandler>();

        listStyleHandlers.put("a:lvl1pPr", new LevelParaPropsHandler());

        listStyleHandlers.put("a:lvl2pPr", new LevelParaPropsHandler());

        listStyleHandlers.put("a:lvl3pPr", new LevelParaPropsHandler());

        listStyleHandlers.put("a:lvl4pPr", new LevelParaPropsHandler());

        listStyleHandlers.put("a:lvl5pPr", new LevelParaPropsHandler());

        listStyleHandlers.put("a:lvl6pPr", new LevelParaPropsHandler());

        listStyleHandlers.put("a:lvl7pPr", new LevelParaPropsHandler());

        listStyleHandlers.put("a:lvl8pPr", new LevelParaPropsHandler());

        listStyleHandlers.put("a:lvl9pPr", new LevelParaPropsHandler());

        listStyleHandlers.put("a:defPPr", new DefaultParaPropsHandler());

        listStyleHandlers.put("a:extLst", new NoopHandler());

        // A paragraph-properties default holds one a:defRPr with the run defaults.
        defRPrHandlers = new HashMap<String, ElementHandler>();

        defRPrHandlers.put("a:defRPr", new DefaultRunPropsHandler());

        // Children of a level's paragraph properties in a text style: bullet settings, spacing and
        // the run defaults.
        bulletHandlers = new HashMap<String, ElementHandler>();

        bulletHandlers.put("a:buNone", new NoopHandler());

        bulletHandlers.put("a:defRPr", new LevelDefaultRunPropsHandler());

        bulletHandlers.put("a:spcBef", new SpcBefHandler());

        bulletHandlers.put("a:spcAft", new SpcAftHandler());

        bulletHandlers.put("a:buFont", new NoopHandler());

        bulletHandlers.put("a:buChar", new NoopHandler());

        bulletHandlers.put("a:buClr", new BulletColorHandler());

        bulletHandlers.put("a:buSzPct", new NoopHandler());

        bulletHandlers.put("a:buFontTx", new NoopHandler());

        // Run-property children: fill, script fonts, outline and effects.
        rPrHandlers = new HashMap<String, ElementHandler>();

        rPrHandlers.put("a:solidFill", new SolidFillHandler());

        rPrHandlers.put("a:latin", new NoopHandler());

        rPrHandlers.put("a:ea", new NoopHandler());

        rPrHandlers.put("a:cs", new NoopHandler());

        rPrHandlers.put("a:ln", new LineHandler());

        rPrHandlers.put("a:effectLst", new EffectListHandler());

        spacingHandlers = new HashMap<String, ElementHandler>();

        spacingHandlers.put("a:spcPct", new NoopHandler());

        spacingHandlers.put("a:spcPts", new NoopHandler());

        // Paragraph children in shape text: runs, end-of-paragraph run properties, paragraph
        // properties, fields and breaks.
        runHandlers = new HashMap<String, ElementHandler>();

        runHandlers.put("a:r", new ShapeRunHandler());

        runHandlers.put("a:endParaRPr", new EndParaRunPropsHandler());

        runHandlers.put("a:pPr", new ParagraphPropsHandler());

        runHandlers.put("a:fld", new FieldHandler());

        runHandlers.put("a:br", new BreakHandler());

        // A paragraph's own a:pPr children. Automatic numbering, spacing, tab lists and run
        // defaults have handler classes other than NoopHandler.
        paraPropHandlers = new HashMap<String, ElementHandler>();

        paraPropHandlers.put("a:buFont", new NoopHandler());

        paraPropHandlers.put("a:buAutoNum", new BuAutoNumHandler());

        paraPropHandlers.put("a:buChar", new NoopHandler());

        paraPropHandlers.put("a:lnSpc", new NoopHandler());

        paraPropHandlers.put("a:spcBef", new SpcBefHandler());

        paraPropHandlers.put("a:spcAft", new SpcAftHandler());

        paraPropHandlers.put("a:buClrTx", new NoopHandler());

        paraPropHandlers.put("a:buSzTx", new NoopHandler());

        paraPropHandlers.put("a:buFontTx", new NoopHandler());

        paraPropHandlers.put("a:buNone", new NoopHandler());

        paraPropHandlers.put("a:tabLst", new TabLstHandler());

        paraPropHandlers.put("a:defRPr", new LevelDefaultRunPropsHandler());

        rPrRunHandlers = new HashMap<String, ElementHandler>();

        rPrRunHandlers.put("a:rPr", new RunPropertiesHandler());

        schemeClrHandlers2 = new HashMap<String, ElementHandler>();

        schemeClrHandlers2.put("a:schemeClr", new FallbackElementHandler());

        tabHandlers = new HashMap<String, ElementHandler>();

        tabHandlers.put("a:tab", new NoopHandler());

        // Children of a run: its text and its properties.
        textHandlers = new HashMap<String, ElementHandler>();

        textHandlers.put("a:t", new TextRunHandler());

        textHandlers.put("a:rPr", new RunPropertiesHandler());

        // Field children are the same as run children, plus a:pPr.
        fieldHandlers = new HashMap<String, ElementHandler>();

        fieldHandlers.put("a:t", new TextRunHandler());

        fieldHandlers.put("a:rPr", new RunPropertiesHandler());
        fieldHandlers.put("a:pPr", new ParagraphPropsHandler());

        // cNvSpHandlers and runPropHandlers share six entries; cNvSpHandlers also accepts
        // a:hlinkClick and a:sym.
        cNvSpHandlers = new HashMap<String, ElementHandler>();

        cNvSpHandlers.put("a:latin", new NoopHandler());

        cNvSpHandlers.put("a:cs", new NoopHandler());

        cNvSpHandlers.put("a:solidFill", new SolidFillHandler());

        cNvSpHandlers.put("a:ln", new LineHandler());

        cNvSpHandlers.put("a:noFill", new NoFillHandler());

        cNvSpHandlers.put("a:effectLst", new EffectListHandler());

        cNvSpHandlers.put("a:hlinkClick", new NoopHandler());

        cNvSpHandlers.put("a:sym", new NoopHandler());

        runPropHandlers = new HashMap<String, ElementHandler>();

        runPropHandlers.put("a:latin", new NoopHandler());

        runPropHandlers.put("a:cs", new NoopHandler());

        runPropHandlers.put("a:solidFill", new SolidFillHandler());

        runPropHandlers.put("a:ln", new LineHandler());

        runPropHandlers.put("a:noFill", new NoFillHandler());

        runPropHandlers.put("a:effectLst", new EffectListHandler());

        // Effects: outer shadow and fill overlay.
        effectHandlers = new HashMap<String, ElementHandler>();

        effectHandlers.put("a:outerShdw", new OuterShadowHandler());

        effectHandlers.put("a:fillOverlay", new FillOverlayHandler());

        gradHandlers = new HashMap<String, ElementHandler>();

        gradHandlers.put("a:gradFill", new GradientFillHandler());

        srgbSchemeHandlers = new HashMap<String, ElementHandler>();

        srgbSchemeHandlers.put("a:srgbClr", new FallbackElementHandler());

        srgbSchemeHandlers.put("a:schemeClr", new FallbackElementHandler());

        // A 3-D scene's camera and light rig; rotHandlers and lightRigRotHandlers each accept
        // a:rot.
        cameraHandlers = new HashMap<String, ElementHandler>();

        cameraHandlers.put("a:camera", new CameraHandler());

        cameraHandlers.put("a:lightRig", new LightRigHandler());

        scene3dHandlers = new HashMap<String, ElementHandler>();

        scene3dHandlers.put("a:avLst", new AdjustValueListHandler());

        rotHandlers = new HashMap<String, ElementHandler>();

        rotHandlers.put("a:rot", new RotHandler());

        lightRigRotHandlers = new HashMap<String, ElementHandler>();

        lightRigRotHandlers.put("a:rot", new RotHandler());

        // A 3-D shape's top and bottom bevels and its contour and extrusion colours.
        sp3dHandlers = new HashMap<String, ElementHandler>();

        sp3dHandlers.put("a:bevelT", new BevelTHandler());

        sp3dHandlers.put("a:bevelB", new BevelBHandler());

        sp3dHandlers.put("a:contourClr", new ContourColorHandler());

        sp3dHandlers.put("a:extrusionClr", new ExtrusionColorHandler());

        ahPolarHandlers = new HashMap<String, ElementHandler>();

        ahPolarHandlers.put("a:schemeClr", new FallbackElementHandler());

        ahPolarHandlers.put("a:srgbClr", new FallbackElementHandler());

        ahPolarHandlers.put("a:sysClr", new FallbackElementHandler());

        ahXYHandlers = new HashMap<String, ElementHandler>();

        ahXYHandlers.put("a:schemeClr", new FallbackElementHandler());

        ahXYHandlers.put("a:srgbClr", new FallbackElementHandler());

        ahXYHandlers.put("a:sysClr", new FallbackElementHandler());

        // Gradient children: the stop list, a linear or path shade and the tile rectangle; each
        // a:gs stop has its own handler.
        gradStopHandlers = new HashMap<String, ElementHandler>();

        gradStopHandlers.put("a:gsLst", new GradientStopListHandler());

        gradStopHandlers.put("a:lin", new NoopHandler());

        gradStopHandlers.put("a:path", new StateSkipHandler());

        gradStopHandlers.put("a:tileRect", new NoopHandler());

        gsHandlers = new HashMap<String, ElementHandler>();

        gsHandlers.put("a:gs", new GradientStopHandler());

        colorModHandlers = new HashMap<String, ElementHandler>();

        colorModHandlers.put("a:schemeClr", new FallbackElementHandler());

        colorModHandlers.put("a:scrgbClr", new FallbackElementHandler());

        colorModHandlers.put("a:sysClr", new FallbackElementHandler());

        colorModHandlers.put("a:srgbClr", new FallbackElementHandler());

        colorModHandlers.put("a:prstClr", new FallbackElementHandler());

        colorModHandlers.put("a:hslClr", new FallbackElementHandler());

        // Of the colour transforms, only red, redMod, redOff, sat and tint have handler classes of
        // their own; all the others share NoopHandler.
        colorTransformHandlers = new HashMap<String, ElementHandler>();

        colorTransformHandlers.put("a:alpha", new NoopHandler());

        colorTransformHandlers.put("a:alphaMod", new NoopHandler());

        colorTransformHandlers.put("a:alphaOff", new NoopHandler());

        colorTransformHandlers.put("a:blue", new NoopHandler());

        colorTransformHandlers.put("a:blueMod", new NoopHandler());

        colorTransformHandlers.put("a:blueOff", new NoopHandler());

        colorTransformHandlers.put("a:comp", new NoopHandler());

        colorTransformHandlers.put("a:gamma", new NoopHandler());

        colorTransformHandlers.put("a:gray", new NoopHandler());

        colorTransformHandlers.put("a:green", new NoopHandler());

        colorTransformHandlers.put("a:greenMod", new NoopHandler());

        colorTransformHandlers.put("a:greenOff", new NoopHandler());

        colorTransformHandlers.put("a:hue", new NoopHandler());

        colorTransformHandlers.put("a:hueMod", new NoopHandler());

        colorTransformHandlers.put("a:hueOff", new NoopHandler());

        colorTransformHandlers.put("a:inv", new NoopHandler());

        colorTransformHandlers.put("a:invGamma", new NoopHandler());

        colorTransformHandlers.put("a:lum", new NoopHandler());

        colorTransformHandlers.put("a:lumMod", new NoopHandler());

        colorTransformHandlers.put("a:lumOff", new NoopHandler());

        colorTransformHandlers.put("a:red", new RedHandler());

        colorTransformHandlers.put("a:redMod", new RedModHandler());

        colorTransformHandlers.put("a:redOff", new RedOffHandler());

        colorTransformHandlers.put("a:sat", new SatHandler());

        colorTransformHandlers.put("a:satMod", new NoopHandler());

        colorTransformHandlers.put("a:satOff", new NoopHandler());

        colorTransformHandlers.put("a:shade", new NoopHandler());

        colorTransformHandlers.put("a:tint", new ColorTintHandler());

        // View properties: grid spacing, the normal, slide and notes-text views, and their common
        // view and guide children.
        viewPrHandlers = new HashMap<String, ElementHandler>();

        viewPrHandlers.put("p:gridSpacing", new NoopHandler());

        viewPrHandlers.put("p:normalViewPr", new NormalViewPropsHandler());

        viewPrHandlers.put("p:slideViewPr", new SlideViewPropsHandler());

        viewPrHandlers.put("p:notesTextViewPr", new NotesTextViewPropsHandler());

        cSldViewHandlers = new HashMap<String, ElementHandler>();

        cSldViewHandlers.put("p:cSldViewPr", new CommonSlideViewPropsHandler());

        viewHandlers = new HashMap<String, ElementHandler>();

        viewHandlers.put("p:cViewPr", new CommonViewPropsHandler());

        viewHandlers.put("p:guideLst", new ViewGuideListHandler());

        originHandlers = new HashMap<String, ElementHandler>();

        originHandlers.put("p:origin", new NoopHandler());

        originHandlers.put("p:scale", new ScaleHandler());

        guideHandlers = new HashMap<String, ElementHandler>();

        guideHandlers.put("p:guide", new NoopHandler());

        scaleHandlers = new HashMap<String, ElementHandler>();

        scaleHandlers.put("a:sx", new NoopHandler());

        scaleHandlers.put("a:sy", new NoopHandler());

        restoredHandlers = new HashMap<String, ElementHandler>();

        restoredHandlers.put("p:restoredLeft", new NoopHandler());

        restoredHandlers.put("p:restoredTop", new NoopHandler());

        cViewHandlers = new HashMap<String, ElementHandler>();

        cViewHandlers.put("p:cViewPr", new CommonViewPropsHandler());

        viewCSldHandlers = new HashMap<String, ElementHandler>();

        viewCSldHandlers.put("p:cSldViewPr", new CommonSlideViewPropsHandler());

        tagHandlers = new HashMap<String, ElementHandler>();

        tagHandlers.put("p:tag", new NoopHandler());

    }


    /**
     * Initialize content type to handler map.
     */
    private static void initContentTypeHandlers() {
        // Each content-type map holds only the root element of its part. The root's handler
        // installs the maps used below it.
        Map<String, ElementHandler> presentation = new HashMap<String, ElementHandler>();
        presentation.put("p:presentation", new PresentationHandler());

        Map<String, ElementHandler> coreFileProperties = new HashMap<String, ElementHandler>();
        coreFileProperties.put("cp:coreProperties", new CorePropertiesHandler());

        Map<String, ElementHandler> tags = new HashMap<String, ElementHandler>();
        tags.put("p:tagLst", new TagListHandler());

        Map<String, ElementHandler> tableStyles = new HashMap<String, ElementHandler>();
        tableStyles.put("a:tblStyleLst", new TableStyleHandler());

        Map<String, ElementHandler> presProps = new HashMap<String, ElementHandler>();
        presProps.put("p:presentationPr", new PresPropsHandler());

        Map<String, ElementHandler> viewProps = new HashMap<String, ElementHandler>();
        viewProps.put("p:viewPr", new ViewPrHandler());

        Map<String, ElementHandler> slideMaster = new HashMap<String, ElementHandler>();
        slideMaster.put("p:sldMaster", new SldMasterHandler());

        Map<String, ElementHandler> slideLayout = new HashMap<String, ElementHandler>();
        slideLayout.put("p:sldLayout", new SldLayoutHandler());

        Map<String, ElementHandler> slide = new HashMap<String, ElementHandler>();
        slide.put("p:sld", new SlideHandler());

        // Four main-presentation content types share one map, so slideshow, template and
        // macro-enabled packages parse the same way as a presentation.
        contentTypeHandlers = new HashMap<String, Map<String, ElementHandler>>();
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow.main+xml", presentation);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml", presentation);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.presentationml.template.main+xml", presentation);
        contentTypeHandlers.put("application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml", presentation);
        contentTypeHandlers.put("application/vnd.openxmlformats-package.core-properties+xml", coreFileProperties);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.presentationml.tags+xml", tags);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.presentationml.tableStyles+xml", tableStyles);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.presentationml.presProps+xml", presProps);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.presentationml.viewProps+xml", viewProps);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml", slideMaster);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml", slideLayout);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.presentationml.slide+xml", slide);
    }

    /**
     * Returns the element's colour: the element itself when it is a colour element, otherwise its
     * first matching descendant. Returns null when there is neither kind of colour.
     */
    public RgbColor getElementColor(XmlElement2 element) {
        // An a:srgbClr anywhere below the element is preferred to an a:schemeClr, whichever of the
        // two comes first in the document.
        XmlElement2 ndSrgbClr = "a:srgbClr".equals(element.getQualifiedName()) ? element : (XmlElement2) element.selectSingleNode(ElementHandler.namespaces, ".//a:srgbClr");
        if (ndSrgbClr != null) {
            String textColor = ndSrgbClr.getAttributeValue("val");
            textColor = "0x" + textColor;
            return new RgbColor(textColor);
        }

        XmlElement2 ndSchemeClr = "a:schemeClr".equals(element.getQualifiedName()) ? element : (XmlElement2) element.selectSingleNode(ElementHandler.namespaces, ".//a:schemeClr");
        if (ndSchemeClr != null) {
            // The scheme name and the optional lumMod and lumOff values, parsed as integers (for
            // example 75000), are layered on a ChartColor and resolved against the theme. No other
            // colour transform is read here.
            ChartColor clr = new ChartColor().withThemeColor(ndSchemeClr.getAttributeValue("val"));

            XmlElement2 lumMod = (XmlElement2) ndSchemeClr.selectSingleNode(ElementHandler.namespaces, "./a:lumMod");
            XmlElement2 lumOff = (XmlElement2) ndSchemeClr.selectSingleNode(ElementHandler.namespaces, "./a:lumOff");
            if (lumMod != null) {
                clr = clr.withLumosity(Integer.parseInt(lumMod.getAttributeValue("val")));
            }

            if (lumOff != null) {
                clr = clr.withLumosityOffset(Integer.parseInt(lumOff.getAttributeValue("val")));
            }
            return clr.resolve(theme, null);
        }
        return null;
    }

    /**
     * Copies a layout, master or slide background colour to the section, and when bgMode is 1 also
     * to the header. A part index, when present, is stored on the current part and on the
     * section's background.
     */
    void applySlide(PlaceholderPart slide) {
        XmlElement2 bg = slide.getBackground();
        if (bg != null) {
            RgbColor bkgdClr = getElementColor(bg);
            if (bkgdClr != null) {
                // The background is created on first use and then replaced by what withValues
                // returns, which carries the new colour in its second slot.
                if (section.background == null)
                    section.background = new Background();

                section.background = section.background.withValues(null, new ColorProperty(bkgdClr), null, null, null, null);

                if (bgMode == 1) {
                    if (document.getHeader().background == null)
                        document.getHeader().background = new Background();
                    document.getHeader().background = document.getHeader().background.withValues(null, new ColorProperty(bkgdClr), null, null, null, null);
                }
            }
        }

        // Only the last argument of setBackground is given, the part index; the other five are
        // null.
        if (slide.getIndex() != null) {
            currentPart.setIndex(slide.getIndex().intValue());
            section.setBackground(null, null, null, null, null, slide.getIndex());
        }
    }

    /**
     * Pushes a copy of the given state. It must be matched by one popState, in reverse order, for
     * currentState to return to the enclosing state.
     */
    void pushState(ParseState src) {
        states.add(new ParseState(src));
    }

    /**
     * Removes the innermost state. An extra pop would remove the root state as well.
     */
    void popState() {
        states.removeLast();
    }

    ParseState currentState() {
        return states.getLast();
    }

    /**
     * The first state on the stack, created by the constructor. Its body is the document body.
     */
    ListBody rootBody() {
        return states.getFirst().body;
    }

    /**
     * Attaches the map to the last frame, which during a handler's startElement is the frame of
     * the element being started. Called from an endElement, the map would go to the closing
     * element's frame, which is removed right afterwards.
     */
    @SuppressWarnings("unchecked")
    void setHandlers(Map procs) {
        frames.get(frames.size() - 1).handlers = procs;
    }

    /**
     * Joins every buffered fragment into the header's auto tag data. Because the buffer is then
     * set to null, later calls and later fragments have no effect.
     */
    void flushTextBuffer() {
        if (textBuffer != null && textBuffer.size() > 0) {
            StringBuilder buf = new StringBuilder();
            for (Object dataBlock : textBuffer) {
                buf.append((String) dataBlock);
            }
            textBuffer = null;
            document.getHeader().setAutoTagData(buf.toString());
        }
    }

    /**
     * Returns a numbering code for the paragraph's automatic numbering type, or -1 when it has
     * none.
     */
    public int getAutoNumType() {
        String autoNumType = null;
        XmlElement2 buAutoNum = (XmlElement2) node.selectSingleNode(ElementHandler.namespaces, "./a:pPr/a:buAutoNum");
        String atBuAutoNumType = null;
        if (buAutoNum != null)
            autoNumType = buAutoNum.getAttributeValue("type");
        // atBuAutoNumType is always null at this check. So for a placeholder shape the inherited
        // lookup always runs, and a value it finds replaces the paragraph's own type.
        if (atBuAutoNumType == null && shape instanceof LevelShapeBase && shape.hasPlaceholder()) {
            atBuAutoNumType = findShapeAttribute("a:buAutoNum", "type", (LevelShapeBase) shape, OoxmlTags.levelPprName(node), true).getValue();
        }
        if (atBuAutoNumType != null)
            autoNumType = atBuAutoNumType;

        // -1 tells applyListItem and applyListItemProps to use a bullet character instead of
        // numbering.
        if (autoNumType == null)
            return -1; // not found so same as handler could not find autoNumberType
        // Each type family maps to one code whatever its punctuation suffix: alphaLcParenR,
        // alphaLcPeriod and alphaLcParenBoth all give 4, and arabicPlain joins the arabic group at
        // 2.
        if ("alphaLcParenBoth".equals(autoNumType) || "alphaLcParenR".equals(autoNumType) || "alphaLcPeriod".equals(autoNumType))
            return 4;
        else if ("alphaUcParenBoth".equals(autoNumType) || "alphaUcParenR".equals(autoNumType) || "alphaUcPeriod".equals(autoNumType))
            return 7;
        else if ("arabicParenBoth".equals(autoNumType) || "arabicParenR".equals(autoNumType) || "arabicPeriod".equals(autoNumType) || "arabicPlain".equals(autoNumType))
            return 2;
        else if ("romanLcParenBoth".equals(autoNumType) || "romanLcParenR".equals(autoNumType) || "romanLcPeriod".equals(autoNumType))
            return 5;
        else if ("romanUcParenBoth".equals(autoNumType) || "romanUcParenR".equals(autoNumType) || "romanUcPeriod".equals(autoNumType))
            return 8;

        // Any other type value falls through to -1 after a debug log, so callers treat the
        // paragraph as bulleted.
        DebugException2.breakIfDebug();
        if (log.isDebugEnabled())
            log.debug("Unhandled list number type encountered.");
        return -1;  // not found--just use default
    }

    /** The first number of the paragraph's a:buAutoNum (its startAt attribute), 1 when it has none. */
    int getAutoNumStart() {
        // A non-numeric startAt makes Integer.parseInt throw NumberFormatException.
        XmlElement2 buAutoNum = (XmlElement2) node.selectSingleNode(ElementHandler.namespaces, "./a:pPr/a:buAutoNum");
        String startAt = buAutoNum == null ? null : buAutoNum.getAttributeValue("startAt");
        return startAt == null ? 1 : Integer.parseInt(startAt);
    }

    /**
     * Returns the target of the slide's first slideLayout relationship, cut down to a file name.
     * "../slideLayouts/slideLayout2.xml" gives "slideLayout2.xml", because lastIndexOf skips the
     * folder's own "slideLayouts". A target without that word falls back to "slideLayout1.xml".
     */
    String findLayoutFilename(SlidePart slide) {
        String filename = null;
        for (Relationship rel : slide.getRelationships()) {
            if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout")) {
                filename = rel.getTarget();
                break;
            }
        }
        int index = filename.lastIndexOf("slideLayout");
        if (index != -1)
            filename = filename.substring(index);
        else
            filename = "slideLayout1.xml"; // default for no layout
        return filename;
    }

    /**
     * Applies the placeholder paragraph's run defaults for its level, first from the master's
     * style a:defRPr and then from the layout placeholder's. Since applyRunDefaults sets bold and
     * italic only when they are unset, the master's values win for those two, while caps,
     * underline, strike and colour from the layout overwrite the master's.
     */
    public void applyListDefaults() {
        LevelShapeBase shape = (LevelShapeBase) this.shape;
        String lvlPrTag = OoxmlTags.levelPprName(node);
        SlideLayout layout = null;
        SlideMaster master;
        // For a slide, the layout comes from the slide's cached layout filename and the master
        // from the layout. A layout part uses currentLayout, and any other part is treated as a
        // master with no layout step.
        if (currentPart instanceof SlidePart) {
            String filename = getSlideFilename(currentSlide);
            layout = parts.findSlide(filename);
            master = parts.findMaster(layout.getLayoutFilename());
        } else if (currentPart instanceof SlideLayout) {
            layout = currentLayout;
            master = parts.findMaster(layout.getLayoutFilename());
        } else // currentPart instanceof SlideMaster
            master = currentMaster;

        XmlElement2 ndDefRPr_lvl = master.findStyleElement("a:defRPr", shape.getType(), lvlPrTag, true);
        if (ndDefRPr_lvl != null)
            applyRunDefaults(ndDefRPr_lvl);

        if (layout != null) {
            LevelShapeBase placeholder = layout.findPlaceholder(shape.getType(), shape.getIdx());
            if (placeholder != null) {
                ndDefRPr_lvl = placeholder.selectElement("a:defRPr", lvlPrTag, true);
                if (ndDefRPr_lvl != null)
                    applyRunDefaults(ndDefRPr_lvl);
            }
        }
    }

    /**
     * For a shape that is not a placeholder, the run defaults come from the shape's own
     * getTextBody element: its child named by the paragraph's level tag, then that child's
     * a:defRPr. Any missing step, or a shape that is not an SpShape, leaves the run unchanged.
     */
    public void applyTextBoxDefaults() {
        if (!(shape instanceof SpShape))
            return; // not a textbox
        SpShape textBox = (SpShape) shape;
        String lvlPrTag = OoxmlTags.levelPprName(node);
        XmlElement2 lstStyles = textBox.getTextBody();
        if (lstStyles == null)
            return;

        XmlElement2 lstLvlStyle = (XmlElement2) lstStyles.selectSingleNode(ElementHandler.namespaces, "./" + lvlPrTag);
        if (lstLvlStyle == null)
            return;

        XmlElement2 ndDefRPr_lvl = (XmlElement2) lstLvlStyle.selectSingleNode(ElementHandler.namespaces, "./a:defRPr");
        if (ndDefRPr_lvl != null)
            applyRunDefaults(ndDefRPr_lvl);
    }

    /**
     * Completes the character properties of the run being read (runNode) before its text is
     * added: the level defaults inherited by a placeholder or the text box's own list style, the
     * run's colours, and its size from its a:rPr, a placeholder's inherited level a:defRPr or the
     * presentation default.
     */
    void finishRun() {
        // Placeholder text of layouts and masters gets no run; it only gives defaults.
        if (currentState().charProps == null)
            return;
        // Placeholder shapes inherit level defaults through the master and layout; other shapes
        // use their own list style.
        if (shape instanceof LevelShapeBase && shape.hasPlaceholder())
            applyListDefaults();
        else
            applyTextBoxDefaults();
        // Colours are applied after the defaults, so the run's own solid fill or the style's font
        // colour replaces a default colour.
        applyRunColors();
        XmlElement2 rPr = (XmlElement2) runNode.selectSingleNode(ElementHandler.namespaces, "./a:rPr");
        String sz = rPr == null ? null : rPr.getAttributeValue("sz");
        // Without its own size, a placeholder run looks up the a:defRPr sz along the whole
        // inheritance chain for the paragraph's level. This lookup returns a null value rather
        // than null when nothing is found.
        if (sz == null && shape instanceof LevelShapeBase && shape.hasPlaceholder())
            sz = findShapeAttribute("a:defRPr", "sz", (LevelShapeBase) shape, OoxmlTags.levelPprName(node), true).getValue();
        // Sizes are in hundredths of a point: sz "2400" gives applyFontSize(2400), which sets 48.
        // Without any size, the presentation default from parts is used.
        currentState().applyFontSize(sz != null ? Integer.parseInt(sz) : parts.getDefaultFontSize());
    }

    /**
     * The layout filename is worked out once and stored as the section name. Later calls return
     * the stored name without looking at the slide argument, so a slide with a different layout
     * gets its own name only after the section name is unset.
     */
    String getSlideFilename(SlidePart slide) {
        String filename;
        if (section.getSectionName().isSet())
            filename = section.getSectionName().getValue();
        else {
            filename = findLayoutFilename(slide);
            section.getSectionName().setValue(filename);
        }
        return filename;
    }

    /**
     * Copies a:defRPr attributes onto the current character properties. b and i are parsed as
     * integers ("1" is true, "0" is false) and are set only while the run has no value yet. A
     * value such as "true" throws NumberFormatException.
     */
    private void applyRunDefaults(XmlElement2 ndDefRPr) {
        if (ndDefRPr.hasAttribute("b")) {
            if (currentState().charProps.getBold() == null) {
                boolean isBold = Integer.parseInt(ndDefRPr.getAttributeValue("b")) == 1;
                currentState().charProps.setBold(new ToggleProp(isBold));
                currentState().charProps.setBoldCs(new ToggleProp(isBold));
            }
        }

        // cap="all" turns all-caps on. Any other cap value leaves the property untouched.
        if (ndDefRPr.hasAttribute("cap")) {
            if ("all".equals(ndDefRPr.getAttributeValue("cap")))
                currentState().charProps.setAllCaps(new ToggleProp(true));
        }

        if (ndDefRPr.hasAttribute("i")) {
            if (currentState().charProps.getItalic() == null) {
                boolean isItalic = Integer.parseInt(ndDefRPr.getAttributeValue("i")) == 1;
                currentState().charProps.setItalic(new ToggleProp(isItalic));
                currentState().charProps.setItalicCs(new ToggleProp(isItalic));
            }
        }

        // u maps sng to 12, dbl to 11 and heavy to 13. Any other value, including "none", sets 0,
        // and it overwrites an earlier underline.
        if (ndDefRPr.hasAttribute("u")) {
            String sUnder = ndDefRPr.getAttributeValue("u");
            int under = 0;
            if (sUnder.equals("sng"))
                under = 12;
            else if (sUnder.equals("dbl"))
                under = 11;
            else if (sUnder.equals("heavy"))
                under = 13;
            currentState().charProps.setUnderline(new UnderlineProperty(under));
        }

        // strike maps sngStrike to 1 and dblStrike to 2. noStrike and unknown values give 0.
        if (ndDefRPr.hasAttribute("strike")) {
            String sStrike = ndDefRPr.getAttributeValue("strike");
            int strike = 0;
            if (sStrike.equals("sngStrike"))
                strike = 1;
            else if (sStrike.equals("dblStrike"))
                strike = 2;
            currentState().charProps.setStrikeThrough(Integer.valueOf(strike));
        }

        // Only a direct a:srgbClr or a:schemeClr child of a:solidFill is read, sRGB first. The
        // colour is added to the header's colour table before it becomes the foreground colour.
        XmlElement2 ndSolidFill = (XmlElement2) ndDefRPr.selectSingleNode(ElementHandler.namespaces, "./a:solidFill");
        if (ndSolidFill != null) {
            XmlElement2 ndSrgbClr = (XmlElement2) ndSolidFill.selectSingleNode(ElementHandler.namespaces, "./a:srgbClr");
            if (ndSrgbClr != null) {
                String textColor = ndSrgbClr.getAttributeValue("val");
                RgbColor clr = new RgbColor("0x" + textColor);
                document.getHeader().findOrAddColor(clr);
                currentState().charProps.setForeColor(new ColorProperty(clr));
            } else {
                XmlElement2 ndSchemeClr = (XmlElement2) ndSolidFill.selectSingleNode(ElementHandler.namespaces, "./a:schemeClr");
                if (ndSchemeClr != null) {
                    RgbColor clr = getSchemeColor(ndSchemeClr);
                    document.getHeader().findOrAddColor(clr);
                    currentState().charProps.setForeColor(new ColorProperty(clr));
                }
            }
        }
    }

    /**
     * Resolves an element through the inheritance chain. The order is the shape itself, then the
     * layout placeholder with the same type and idx, then the master's placeholder (its own list
     * style), then the master's style, then the presentation-wide level defaults. Returns null
     * when none has it.
     */
    public XmlElement2 findShapeElement(String tagName, LevelShapeBase shape, String levelName, boolean useLevel) {
        // The layout is found from the cached layout filename of currentSlide, whatever kind of
        // part is being read; the shape's own element is checked before that.
        String filename = getSlideFilename(currentSlide);
        XmlElement2 result = shape.selectElement(tagName, levelName, useLevel);
        if (result != null)
            return result;

        SlideLayout myLayout = parts.findSlide(filename);
        return findLayoutElement(myLayout, tagName, shape, levelName, useLevel);
    }

    /**
     * The layout step of the chain: the layout placeholder with the shape's type and idx, then the
     * master named by the layout's getLayoutFilename.
     */
    public XmlElement2 findLayoutElement(SlideLayout layout, String tagName, LevelShapeBase shape, String levelName, boolean useLevel) {
        XmlElement2 result = null;
        LevelShapeBase placeholder = layout.findPlaceholder(shape.getType(), shape.getIdx());
        if (placeholder != null) {
            result = placeholder.selectElement(tagName, levelName, useLevel);
        }
        if (result != null)
            return result;

        SlideMaster master = parts.findMaster(layout.getLayoutFilename());
        return findMasterElement(master, tagName, shape, levelName, useLevel);
    }

    /**
     * The master step: the master placeholder with the same type and idx, the master's style for
     * that type, then the presentation's level defaults. Returns null when all three lack the
     * element.
     */
    public XmlElement2 findMasterElement(SlideMaster master, String tagName, LevelShapeBase shape, String levelName, boolean useLevel) {
        LevelShapeBase placeholder = master.findPlaceholder(shape.getType(), shape.getIdx());
        XmlElement2 result = placeholder == null ? null : placeholder.selectElement(tagName, levelName, useLevel);
        if (result != null)
            return result;

        result = master.findStyleElement(tagName, shape.getType(), levelName, useLevel);
        if (result != null)
            return result;

        result = parts.getLevelElement(tagName, levelName, useLevel);
        if (result != null)
            return result;

        return null;
    }

    /**
     * Uses the same chain as findShapeElement, but a step counts only when the attribute has a
     * non-null value. The chain ends in findMasterAttribute, so the result is never null and
     * callers can call getValue directly.
     */
    public XmlAttribute2 findShapeAttribute(String tagName, String attrName, LevelShapeBase shape, String levelName, boolean useLevel) {
        String filename = getSlideFilename(currentSlide);
        XmlAttribute2 result = shape.selectAttribute(tagName, attrName, levelName, useLevel);
        if (result != null && result.getValue() != null)
            return result;

        SlideLayout myLayout = parts.findSlide(filename);
        return findLayoutAttribute(myLayout, tagName, attrName, shape, levelName, useLevel);
    }

    /**
     * A layout placeholder with an empty attribute does not stop the search; it goes on to the
     * layout's master.
     */
    public XmlAttribute2 findLayoutAttribute(SlideLayout layout, String tagName, String attrName, LevelShapeBase shape, String levelName, boolean useLevel) {
        XmlAttribute2 result = null;
        LevelShapeBase layoutPlaceholder = layout.findPlaceholder(shape.getType(), shape.getIdx());
        if (layoutPlaceholder != null)
            result = layoutPlaceholder.selectAttribute(tagName, attrName, levelName, useLevel);
        if (result != null && result.getValue() != null)
            return result;

        SlideMaster master = parts.findMaster(layout.getLayoutFilename());
        return findMasterAttribute(master, tagName, attrName, shape, levelName, useLevel);
    }

    /**
     * The master placeholder, the master style and the presentation level defaults are tried in
     * turn, each needing a non-null value.
     */
    public XmlAttribute2 findMasterAttribute(SlideMaster master, String tagName, String attrName, LevelShapeBase shape, String levelName, boolean useLevel) {
        LevelShapeBase placeholder = master.findPlaceholder(shape.getType(), shape.getIdx());
        XmlAttribute2 result = placeholder == null ? null : placeholder.selectAttribute(tagName, attrName, levelName, useLevel);
        if (result != null && result.getValue() != null)
            return result;

        result = master.findStyleAttribute(tagName, attrName, shape.getType(), levelName, useLevel);
        if (result != null && result.getValue() != null)
            return result;

        result = parts.getLevelAttribute(tagName, attrName, levelName, useLevel);
        if (result != null && result.getValue() != null)
            return result;

        // The final fallback carries the attribute name with a null value.
        return new XmlAttribute2(attrName, null);
    }

    /**
     * Returns the header's picture index for an embedded image id and adds the image data only the
     * first time its path is seen. The id is resolved through the slide or layout's relationships,
     * through the theme's while an a:theme element is open, or otherwise through the package.
     */
    int addEmbeddedImage(String embedId, boolean onElementPic) {
        String filename;
        if (currentPart instanceof SlidePart || currentPart instanceof SlideLayout)
            filename = currentPart.getRelationships().getById(embedId).getTarget();
        else if (elementPath.containsTag("a:theme"))
            filename = theme.getRelationships().getById(embedId).getTarget();
        else
            filename = openXmlPackage.getRelationship(embedId).getTarget();
        // relative targets are resolved against the ppt folder
        int index = filename.lastIndexOf("../");
        if (index != -1)
            filename = filename.substring(index + 3);
        // Everything up to the last "../" is dropped and "ppt/" is added in front, so
        // "../media/image1.png" becomes "ppt/media/image1.png". A target without "../" only gets
        // the prefix.
        filename = "ppt/" + filename;

        // A picture already in the header is reused, so an image used several times is stored
        // once. With onElementPic set, the current pict points at the existing entry.
        int docHeadIndex = getDocument().getHeader().indexOfPicture(filename);
        if (docHeadIndex != -1) {
            if (onElementPic) {
                pict.setCacheIndex(docHeadIndex);
                pict.setLegit(true);
            }
            return docHeadIndex;
        }

        byte[] data = openXmlPackage.getPartData(filename);
        // The stored name ends before the first '.', so "ppt/media/image1.png" is stored as
        // "ppt/media/image1". getBitmapType, by contrast, reads the extension after the last '.'.
        int periodInd = filename.indexOf('.');
        String name = filename.substring(0, periodInd);
        int bitmapType = getBitmapType(filename);
        int ind = document.getHeader().addPicture(name, bitmapType, data, false);
        // With onElementPic set, pict must be non-null. It gets the new cache index and is marked
        // legit.
        if (onElementPic) {
            pict.setCacheIndex(ind);
            pict.setLegit(true);
        }
        return ind;
    }

    /**
     * Maps the extension after the last '.' to a picture type code: jpg/jpeg 2, png 1, tiff/tif 3,
     * gif 5, bmp 4, anything else 0. The comparison is case-sensitive, so "PNG" gives 0.
     */
    private int getBitmapType(String filename) {
        int periodIndex = filename.lastIndexOf('.');
        String extension = filename.substring(periodIndex + 1);
        if (extension.equals(("jpg")) || extension.equals("jpeg"))
            return 2;
        if (extension.equals(("png")))
            return 1;
        if (extension.equals(("tiff")) || extension.equals("tif"))
            return 3;
        if (extension.equals(("gif")))
            return 5;
        if (extension.equals(("bmp")))
            return 4;
        return 0;
    }

    /**
     * Resolves the a:latin typeface through the theme and returns the font name, passing charset
     * and panose along when they are present.
     */
    String getLatinFont(XmlElement2 latin) {
        String typefaceName = theme.resolveTypeface(latin.getAttributeValue("typeface"));
        String charset = null;
        String panose = null;
        if (latin.hasAttribute("charset")) {
            charset = latin.getAttributeValue("charset");
        }
        if (latin.hasAttribute("panose")) {
            panose = latin.getAttributeValue("panose");
        }
        return getFontIndex(typefaceName, charset, panose);
    }

    /**
     * Returns the font's name, as the runs name their font. Fonts are cached by typeface, so
     * charset and panose take effect only when the font is first created.
     */
    String getFontIndex(String typeface, String charset, String panose) {
        // A cached typeface returns at once, and a differing charset or panose passed now is not
        // applied.
        if (fontsByName.containsKey(typeface))
            return fontsByName.get(typeface).getName();

        // createFont adds the font to the header with charset 0 or a name-specific charset. A
        // charset given here then overwrites that value on the returned font.
        FontAttributes newFont = createFont(this, typeface);
        fontsByName.put(typeface, newFont);
        if (charset != null)
            newFont.setCharSet(Integer.parseInt(charset));
        if (panose != null)
            newFont.setPanose(panose);
        return newFont.getName();
    }

    /**
     * Sets the run's foreground colour and adds every colour used to the header's colour table.
     */
    public void applyRunColors() {
        XmlElement2 SolidFill = (XmlElement2) runNode.selectSingleNode(ElementHandler.namespaces, "./a:rPr/a:solidFill");
        // a run with no colour of its own takes its shape's style's font colour (a PowerPoint shape's a:fontRef, lt1 on its theme fill)
        RgbColor fontRefColor = SolidFill == null && shape != null && shape.getStyle() != null
                ? getSolidFillColor((XmlElement2) shape.getStyle().selectSingleNode(ElementHandler.namespaces, "./a:fontRef")) : null;
        // The style's font colour is set first and the run's own colours after it, so an explicit
        // a:srgbClr or a:schemeClr in the run's a:solidFill replaces it. With several colour
        // children, the last one wins.
        if (fontRefColor != null) {
            document.getHeader().findOrAddColor(fontRefColor);
            currentState().charProps.setForeColor(new ColorProperty(fontRefColor));
        }
        if (SolidFill == null)
            return;
        for (Iterator li = SolidFill.getElements().iterator(); li.hasNext(); ) {
            XmlElement2 next = (XmlElement2) li.next();
            // sRGB values go through RgbColor.fromHexCode, while scheme colours go through
            // getElementColor, so their lumMod and lumOff are applied.
            if (next.getQualifiedName().equals("a:srgbClr")) {
                String textColor = next.getAttributeValue("val");
                RgbColor clr = RgbColor.fromHexCode(textColor);
                document.getHeader().findOrAddColor(clr);
                currentState().charProps.setForeColor(new ColorProperty(clr));
            } else if(next.getQualifiedName().equals("a:schemeClr")) {
                RgbColor clr = getElementColor(next);
                document.getHeader().findOrAddColor(clr);
                currentState().charProps.setForeColor(new ColorProperty(clr));
            }
        }
    }

    /**
     * Looks up a scheme colour in the theme's colour table under "a:" plus its name. The four
     * mapped names bg1, bg2, tx1 and tx2 go through colorMap first: if colorMap maps bg1 to lt1,
     * the theme entry a:lt1 is used.
     */
    RgbColor getSchemeColor(XmlElement2 ndSchemeClr) {
        RgbColor themeColor;
        String schemeClrVal = ndSchemeClr.getAttributeValue("val");

        if (schemeClrVal.equals("bg1") || schemeClrVal.equals("bg2") || schemeClrVal.equals("tx1") || schemeClrVal.equals("tx2")) {
            String masterSchemeClrVal = colorMap.get(schemeClrVal);
            themeColor = theme.getColors().get("a:" + masterSchemeClrVal);
        } else
            themeColor = theme.getColors().get("a:" + schemeClrVal);
        // When the theme has no matching entry, the fallback is RgbColor.WHITE_ALT.
        if (themeColor == null)
            return RgbColor.WHITE_ALT;
        return themeColor;
    }

    /**
     * Sets the current paragraph's alignment from its own a:pPr algn. Without one, the value for
     * its level is looked up along the chain that fits the part kind: a slide starts at the shape,
     * a layout at currentLayout, and a master at currentMaster.
     */
    public void applyParaAlignment() {
        String algn = null;
        XmlElement2 pPr = (XmlElement2) node.selectSingleNode(ElementHandler.namespaces, "./a:pPr");
        if (pPr != null)
            algn = pPr.getAttributeValue("algn");
        if (algn == null) {
            if (currentPart instanceof SlidePart) {
                algn = findShapeAttribute(OoxmlTags.levelPprName(node), "algn", (LevelShapeBase) shape, null, false).getValue();
            } else if (currentPart instanceof SlideLayout) {
                algn = findLayoutAttribute(currentLayout, OoxmlTags.levelPprName(node), "algn", (LevelShapeBase) shape, null, false).getValue();
            } else
                algn = findMasterAttribute(currentMaster, OoxmlTags.levelPprName(node), "algn", (LevelShapeBase) shape, null, false).getValue();
        }

        // With no value found anywhere, "*" is used as the alignment character.
        if (algn == null)
            algn = "*";
        // Only the first character is kept: "ctr" gives 'c', "r" gives 'r', "just" gives 'j'.
        char alignmnet = algn.charAt(0);
        currentState().para.getParaProps().setAlignment(new HorzAlignProperty(alignmnet));
    }

    /**
     * Size order: the shape's a:rPr sz, then the a:defRPr sz at the paragraph's level, then the
     * presentation default; all values are in hundredths of a point. The shape must be a
     * LevelShapeBase.
     */
    public int getShapeFontSize() {
        LevelShapeBase fmtAttrs = (LevelShapeBase) shape;
        String sz_Pr = fmtAttrs.selectAttribute("a:rPr", "sz", null, false).getValue();
        int sz;
        if (sz_Pr == null) {
            sz_Pr = fmtAttrs.selectAttribute("a:defRPr", "sz", OoxmlTags.levelPprName(node), true).getValue();
            if (sz_Pr == null)
                sz = parts.getDefaultFontSize();
            else
                sz = Integer.parseInt(sz_Pr);
        } else
            sz = Integer.parseInt(sz_Pr);
        return sz;
    }

    /**
     * Uses the same order as getShapeFontSize, but over a given run document wrapped in a
     * temporary SpShape so that its selectAttribute can be reused. The level still comes from the
     * current paragraph node.
     */
    public int getRunFontSize(XmlDocument run) {
        SpShape tb = new SpShape();
        tb.setDoc(run);
        String sz_Pr = tb.selectAttribute("a:rPr", "sz", null, false).getValue();
        int sz;
        if (sz_Pr == null) {
            sz_Pr = tb.selectAttribute("a:defRPr", "sz", OoxmlTags.levelPprName(node), true).getValue();
            if (sz_Pr == null)
                sz = parts.getDefaultFontSize();
            else
                sz = Integer.parseInt(sz_Pr);
        } else
            sz = Integer.parseInt(sz_Pr);
        return sz;
    }

    /**
     * Makes the current paragraph a list item when its own a:pPr has a:buChar or a:buAutoNum and
     * no a:buNone. One list is created per ParseState and reused by the paragraphs that follow in
     * that state.
     */
    void applyListItem() {
        int levelOn = OoxmlTags.getParagraphLevel(node);
        boolean isParagraphOnListItem = node.selectSingleNode(ElementHandler.namespaces, "./a:pPr/a:buNone") == null && (node.selectSingleNode(ElementHandler.namespaces, "./a:pPr/a:buChar") != null || node.selectSingleNode(ElementHandler.namespaces, "./a:pPr/a:buAutoNum") != null);
        if (isParagraphOnListItem) {
            ParaList listOn;
            // listIndex is -1 in a fresh or copied state, so the first list paragraph in a state
            // creates the list and stores its index there.
            if (currentState().listIndex == -1) {
                int listId = document.getHeader().addOrReuseParaList(new ParaList(document.getHeader()), false);
                listOn = document.getHeader().getParaList(listId);
                listOn.setTempId(listCount++);
                ParaListIndex listIndexOn = new ParaListIndex();
                document.getHeader().addOrReuseParaListIndex(listIndexOn, false);
                listIndexOn.setListId(listId);
                currentState().listIndex = listIndexOn.getIndex();
                // The list gets a sublist for each of the nine levels, 0 to 8, at once, so
                // getSubList finds one for any paragraph level in that range.
                for (int level = 0; level < 9; level++) {
                    ParaSubList subList = new ParaSubList(listOn, level);
                    listOn.addSubList(subList);
                }
            } else
                listOn = document.getHeader().getParaListForIndex(currentState().listIndex);
            // A paragraph that already has a list index keeps it and its level; only new
            // paragraphs are bound to this state's list.
            if (!currentState().para.getParaProps().hasListIndex()) {
                currentState().para.getParaProps().setListIndex(new ListIndexProperty(currentState().listIndex));
                currentState().para.getParaProps().setListLevel(Integer.valueOf(levelOn));

            }
            ParaSubList subListOn = listOn.getSubList(levelOn);
            // With no numbering the bullet character comes from a:buChar. A numbered level uses
            // "." and one position slot per level up to and including its own; level 2 gets three
            // slots. It counts from its a:buAutoNum's startAt.
            if (getAutoNumType() == -1) {
                XmlElement2 ndBuChar = (XmlElement2) node.selectSingleNode(ElementHandler.namespaces, "./a:pPr/a:buChar");
                if (ndBuChar != null)
                    subListOn.setBulletText(ndBuChar.getAttributeValue("char"));
            } else {
                subListOn.setBulletText(".");
                int[] positions = new int[levelOn + 1];
                subListOn.setPositions(positions);
                subListOn.getStart().setValue(getAutoNumStart());
            }
            // The a:buFont typeface is registered as a font once, then offered to each of the four
            // font regions that fontNameForRegion reports as null.
            XmlElement2 buFontElement = (XmlElement2) node.selectSingleNode(ElementHandler.namespaces, "./a:pPr/a:buFont");
            String typeface = buFontElement == null ? null : buFontElement.getAttributeValue("typeface");
            if (typeface != null) {
                if (!fontsByName.containsKey(typeface))
                    fontsByName.put(typeface, createFont(this, typeface));

                for (int region = 0; region < 4; region++) {
                    if (subListOn.getElementChar().fontNameForRegion(region) == null)
                        subListOn.getElementChar().setFont(subListOn.getElementChar().getFont().withRegionFont(region, typeface));
                }
            }
            // isParagraphOnListItem needed a:buChar or a:buAutoNum under a:pPr, so a:pPr exists
            // here. Both indent and marL must be present; the converted indent is passed first and
            // marL third to setIndent.
            String atIndent = ((XmlElement2) node.selectSingleNode(ElementHandler.namespaces, "./a:pPr")).getAttributeValue("indent");
            String atMarL = ((XmlElement2) node.selectSingleNode(ElementHandler.namespaces, "./a:pPr")).getAttributeValue("marL");
            if (atMarL != null && atIndent != null) {
                int leftIndent = UnitConverter.emuStringToTwips(atIndent);
                int marL = UnitConverter.emuStringToTwips(atMarL);
                subListOn.setIndent(Integer.valueOf(leftIndent), null, Integer.valueOf(marL), null);
            }
        }
    }

    /**
     * Builds a sublist for the current paragraph's level on the shape's own list and binds the
     * paragraph to it. Unlike applyListItem, it inherits bullet character, bullet font, indents,
     * alignment and size through the placeholder chain.
     */
    void applyListItemProps() {
        if (!isListItem())
            return;
        ParaList listOn;
        // The shape keeps its list index, so every list paragraph of one shape shares one list.
        // The first one creates the list.
        if (!((LevelShapeBase) shape).hasLevelIndex()) {
            int listId = document.getHeader().addOrReuseParaList(new ParaList(document.getHeader()), false);
            listOn = document.getHeader().getParaList(listId);
            listOn.setTempId(listCount++);
            ParaListIndex listIndexOn = new ParaListIndex();
            document.getHeader().addOrReuseParaListIndex(listIndexOn, false);
            listIndexOn.setListId(listId);
            ((LevelShapeBase) shape).setLevelIndex(listIndexOn.getIndex());
        } else
            listOn = document.getHeader().getParaListForIndex(((LevelShapeBase) shape).getLevelIndex());

        int levelOn = OoxmlTags.getParagraphLevel(node);
        // A new sublist is made for every paragraph and added to the list only at the end, after
        // all its settings.
        ParaSubList subListOn = new ParaSubList(listOn, levelOn);
        // The level tag is one more than the zero-based level: level 0 uses a:lvl1pPr, level 2
        // uses a:lvl3pPr.
        String lvlpPr = "a:lvl" + (levelOn + 1) + "pPr";

        // Bulleted: the paragraph's own a:buChar, else an inherited one for placeholders.
        // Numbered: "." as text, one position slot per level up to this one, starting at startAt.
        if (getAutoNumType() == -1) {
            XmlElement2 ndBuChar = (XmlElement2) node.selectSingleNode(ElementHandler.namespaces, "./a:pPr/a:buChar");
            if (ndBuChar != null)
                subListOn.setBulletText(ndBuChar.getAttributeValue("char"));
            else if (shape.hasPlaceholder()) {
                XmlAttribute2 atChar = findShapeAttribute("a:buChar", "char", (LevelShapeBase) shape, lvlpPr, true);
                if (atChar != null)
                    subListOn.setBulletText(atChar.getValue());
            }
        } else {
            subListOn.setBulletText(".");
            int[] positions = new int[levelOn + 1];
            subListOn.setPositions(positions);
            subListOn.getStart().setValue(getAutoNumStart());
        }

        String typeface = null;
        XmlElement2 buFontElement = (XmlElement2) node.selectSingleNode(ElementHandler.namespaces, "./a:pPr/a:buFont");
        if (buFontElement != null)
            typeface = buFontElement.getAttributeValue("typeface");
        // An empty or missing bullet typeface on a placeholder is looked up along the chain. Only
        // a non-empty result registers a font.
        if (StringUtils.isNullOrEmpty(typeface) && shape.hasPlaceholder()) {
            typeface = findShapeAttribute("a:buFont", "typeface", (LevelShapeBase) shape, lvlpPr, true).getValue();
        }
        if (!StringUtils.isNullOrEmpty(typeface)) {
            if (!fontsByName.containsKey(typeface))
                fontsByName.put(typeface, createFont(this, typeface));

            // Only regions the bullet's own font leaves empty take the typeface (fontNameForRegion
            // resolves to a default name, so it is never empty).
            if (subListOn.getElementChar().getFont() == null)
                subListOn.getElementChar().setFont(new FontProperty());
            for (int region = 0; region < 4; region++) {
                if (subListOn.getElementChar().getFont().getFontName(region) == null)
                    subListOn.getElementChar().setFont(subListOn.getElementChar().getFont().withRegionFont(region, typeface));
            }
        }

        // check for paragraph indents
        XmlElement2 pPr = (XmlElement2) node.selectSingleNode(ElementHandler.namespaces, "./a:pPr");
        // Indents are read only when the paragraph has an a:pPr. Each missing value is inherited
        // for placeholders, and both are needed before setIndent runs.
        if (pPr != null) {
            String atIndent = pPr.getAttributeValue("indent");
            if (atIndent == null && shape.hasPlaceholder())
                atIndent = findShapeAttribute(lvlpPr, "indent", (LevelShapeBase) shape, null, false).getValue();

            String atMarL = pPr.getAttributeValue("marL");
            if (atMarL == null && shape.hasPlaceholder())
                atMarL = findShapeAttribute(lvlpPr, "marL", (LevelShapeBase) shape, null, false).getValue();

            if (atMarL != null && atIndent != null) {
                int leftIndent = UnitConverter.emuStringToTwips(atIndent);
                int marL = UnitConverter.emuStringToTwips(atMarL);
                subListOn.setIndent(Integer.valueOf(leftIndent), null, Integer.valueOf(marL), null);
            }
        }

        // check for paragraph alignment
        if (shape.hasPlaceholder()) {
            XmlAttribute2 algn_lvlpProperty = findShapeAttribute(lvlpPr, "algn", (LevelShapeBase) shape, null, false);
            if (algn_lvlpProperty.getValue() != null) {
                // Only the first character of algn is kept: "ctr" gives 'c'.
                char algn = algn_lvlpProperty.getValue().charAt(0);
                subListOn.align = new HorzAlignProperty(algn);
            }
        }

        // check for default font size
        if (shape.hasPlaceholder()) {
            XmlAttribute2 sz_defRPr = findShapeAttribute("a:defRPr", "sz", (LevelShapeBase) shape, lvlpPr, true);
            if (sz_defRPr.getValue() != null) {
                // Inherited sz is in hundredths of a point and divided by 50, so 1800 becomes 36
                // for both the normal and the complex-script size.
                int sz = Integer.parseInt(sz_defRPr.getValue());
                subListOn.getElementChar().setFontSize(Integer.valueOf(sz / 50));
                subListOn.getElementChar().setFontSizeCs(Integer.valueOf(sz / 50));
            }
        }

        // The paragraph then points at the shape's list index and at its own level.
        listOn.addSubList(subListOn);
        currentState().para.getParaProps().setListIndex(new ListIndexProperty(((LevelShapeBase) shape).getLevelIndex()));
        currentState().para.getParaProps().setListLevel(Integer.valueOf(levelOn));
    }

    /**
     * Decides whether the current paragraph is a list item.
     */
    boolean isListItem() {
        // A shape that is not a placeholder counts only its paragraph's own a:pPr: a:buChar or
        // a:buAutoNum, and no a:buNone.
        if (!shape.hasPlaceholder())
            return node.selectSingleNode(ElementHandler.namespaces, "./a:pPr/a:buNone") == null && (node.selectSingleNode(ElementHandler.namespaces, "./a:pPr/a:buChar") != null || node.selectSingleNode(ElementHandler.namespaces, "./a:pPr/a:buAutoNum") != null);
        String lvlPPrTag = OoxmlTags.levelPprName(node);
        // For placeholders each marker is searched along the whole chain, a:buNone first. A buNone
        // found at any step returns false even when a nearer step has a:buChar. a:buAutoNum is
        // tried without the level tag and then with it.
        if (currentPart instanceof SlidePart) {
            if (findShapeElement("a:buNone", (LevelShapeBase) shape, lvlPPrTag, true) != null)
                return false;
            if (findShapeElement("a:buChar", (LevelShapeBase) shape, lvlPPrTag, true) != null)
                return true;
            if (findShapeElement("a:buAutoNum", (LevelShapeBase) shape, lvlPPrTag, false) != null)
                return true;
            return findShapeElement("a:buAutoNum", (LevelShapeBase) shape, lvlPPrTag, true) != null;
        } else if (currentPart instanceof SlideLayout) {
            if (findLayoutElement(currentLayout, "a:buNone", (LevelShapeBase) shape, lvlPPrTag, true) != null)
                return false;
            if (findLayoutElement(currentLayout, "a:buChar", (LevelShapeBase) shape, lvlPPrTag, true) != null)
                return true;
            if (findLayoutElement(currentLayout, "a:buAutoNum", (LevelShapeBase) shape, lvlPPrTag, false) != null)
                return true;
            return findLayoutElement(currentLayout, "a:buAutoNum", (LevelShapeBase) shape, lvlPPrTag, true) != null;
        } else { //currentPart instanceof SlideMaster
            if (findMasterElement(currentMaster, "a:buNone", (LevelShapeBase) shape, lvlPPrTag, true) != null)
                return false;
            if (findMasterElement(currentMaster, "a:buChar", (LevelShapeBase) shape, lvlPPrTag, true) != null)
                return true;
            if (findMasterElement(currentMaster, "a:buAutoNum", (LevelShapeBase) shape, lvlPPrTag, false) != null)
                return true;
            return findMasterElement(currentMaster, "a:buAutoNum", (LevelShapeBase) shape, lvlPPrTag, true) != null;
        }
    }

    /**
     * Returns the sublist for the paragraph's level: from the shape's list, or inside a graphic
     * frame from the list the paragraph already points to. Returns null when there is no list.
     */
    ParaSubList getCurrentListSubList() {
        ParaList listOn = null;
        if (shape instanceof LevelShapeBase)
            listOn = document.getHeader().getParaListForIndex(((LevelShapeBase) shape).getLevelIndex());
        else if (elementPath.containsTag("p:graphicFrame")) {
            if (currentState().para.getParaProps().hasListIndex())
                listOn = document.getHeader().getParaListForIndex(currentState().para.getParaProps().getListIndex().getIndex());
        }
        if (listOn == null)
            return null;
        int levelOn = OoxmlTags.getParagraphLevel(node);
        return listOn.getSubList(levelOn);

    }

    /**
     * Sets the paragraph's left and first-line indents from its own a:pPr, filling in missing
     * values along the chain for placeholders. Nothing is set when the paragraph has no a:pPr.
     */
    public void applyParaIndents() {
        XmlElement2 pPr = (XmlElement2) node.selectSingleNode(ElementHandler.namespaces, "./a:pPr");
        if (pPr != null) {
            String marL_pPr = pPr.getAttributeValue("marL");
            String indent_pPr = pPr.getAttributeValue("indent");
            if (marL_pPr == null && shape.hasPlaceholder()) {
                if (currentPart instanceof SlidePart)
                    marL_pPr = findShapeAttribute(OoxmlTags.levelPprName(node), "marL", (LevelShapeBase) shape, null, false).getValue();
                else if (currentPart instanceof SlideLayout)
                    marL_pPr = findLayoutAttribute(currentLayout, OoxmlTags.levelPprName(node), "marL", (LevelShapeBase) shape, null, false).getValue();
                else // presentation master
                    marL_pPr = findMasterAttribute(currentMaster, OoxmlTags.levelPprName(node), "marL", (LevelShapeBase) shape, null, false).getValue();
            }
            if (indent_pPr == null && shape.hasPlaceholder()) {
                if (currentPart instanceof SlidePart)
                    indent_pPr = findShapeAttribute(OoxmlTags.levelPprName(node), "indent", (LevelShapeBase) shape, null, false).getValue();
                else
                    indent_pPr = findMasterAttribute(currentMaster, OoxmlTags.levelPprName(node), "indent", (LevelShapeBase) shape, null, false).getValue();
            }
            int marL;
            // Without marL, the presentation's default left margin, converted from EMU, is used.
            if (marL_pPr != null)
                marL = UnitConverter.emuStringToTwips(marL_pPr);
            else
                marL = UnitConverter.emuToTwips((float) parts.getDefaultMarginLeft());
            // A first-line indent is set only when both marL and indent are known; otherwise it is
            // 0.
            if (marL_pPr != null && indent_pPr != null) {
                int firstIndent = UnitConverter.emuStringToTwips(indent_pPr);
                currentState().para.getParaProps().setIndent(Integer.valueOf(marL), null, Integer.valueOf(firstIndent), null);
            } else
                currentState().para.getParaProps().setIndent(Integer.valueOf(marL), null, Integer.valueOf(0), null);
        }
    }

    /**
     * Maps cmpd: dbl, thickThin and thinThick give 4, sng gives 1, tri gives 8, and any other
     * value gives 0.
     */
    public int getBorderType(String cmpd) {
        int borderType = 0;
        if (cmpd.equals("dbl"))
            borderType = 4;
        else if (cmpd.equals("sng"))
            borderType = 1;
        else if (cmpd.equals("thickThin"))
            borderType = 4;
        else if (cmpd.equals("thinThick"))
            borderType = 4;
        else if (cmpd.equals("tri"))
            borderType = 8;
        return borderType;
    }

    /**
     * Returns the colour of the last a:srgbClr or a:schemeClr child of the fill. Other colour
     * kinds leave the result unchanged, so a fill holding only an a:sysClr gives null, as does a
     * null fill.
     */
    public RgbColor getSolidFillColor(XmlElement2 solidFill) {
        RgbColor clr = null;
        if (solidFill != null) {
            XmlNodeList children = solidFill.getElements();
            for (Iterator li = children.iterator(); li.hasNext(); ) {
                XmlElement2 next = (XmlElement2) li.next();
                if (next.getQualifiedName().equals("a:srgbClr")) {
                    clr = new RgbColor("0x" + next.getAttributeValue("val"));
                } else if (next.getQualifiedName().equals("a:sysClr")) {
                } else if (next.getQualifiedName().equals("a:schemeClr")) {
                    clr = getSchemeColor(next);
                } else if (next.getQualifiedName().equals("a:prstClr")) {
                } else if (next.getQualifiedName().equals("a:scrgbClr")) {
                } else if (next.getQualifiedName().equals("a:hslClr")) {
                }
            }
            return clr;
        }
        return null;
    }

    /**
     * A null or empty rotation is ignored, and so is any rotation while no textbox is being built.
     * A non-integer value throws NumberFormatException.
     */
    public void applyRotation(String rotation) {
        if (rotation != null && rotation.length() > 0) {
            int myRot = Integer.parseInt(rotation);
            if (textbox != null)
                textbox.setRotation(myRot);
        }
    }

    /**
     * Each missing inset defaults to 45720 EMU before conversion to twips. textbox must be set.
     */
    public void applyInsets(String bottomIns, String rightIns, String leftIns, String topIns) {
        int bInset;
        if (bottomIns != null)
            bInset = UnitConverter.emuStringToTwips(bottomIns);
        else
            bInset = (UnitConverter.emuToTwips(45720.0F));
        int rInset;
        if (rightIns != null)
            rInset = UnitConverter.emuStringToTwips(rightIns);
        else
            rInset = (UnitConverter.emuToTwips(45720.0F));
        int lInset;
        if (leftIns != null)
            lInset = UnitConverter.emuStringToTwips(leftIns);
        else
            lInset = (UnitConverter.emuToTwips(45720.0F));
        int tInset;
        if (topIns != null)
            tInset = UnitConverter.emuStringToTwips(topIns);
        else
            tInset = (UnitConverter.emuToTwips(45720.0F));
        // EdgeInsets takes left, top, right and bottom, which is not the order of this method's
        // parameters.
        textbox.insets = new EdgeInsets(Integer.valueOf(lInset), Integer.valueOf(tInset), Integer.valueOf(rInset), Integer.valueOf(bInset));
    }

    /**
     * An empty or null anchor leaves the textbox's vertical alignment unchanged.
     */
    public void applyAnchor(String anchor) {
        if (!StringUtils.isNullOrEmpty(anchor))
            textbox.verticalAlign = new VerticalAlignment(VerticalAlignment.parseAnchor(anchor));
    }

    /**
     * Converts the offset and extent from EMU to twips and places the textbox with fixed wrap and
     * relative-from codes. textbox must be set.
     */
    public void applyPosition(int offX, int offY, int extX, int extY) {
        textbox.left = UnitConverter.emuToTwips((float) offX);
        textbox.top = UnitConverter.emuToTwips((float) offY);
        textbox.setPosX(UnitConverter.emuToTwips((float) offX));
        textbox.setPosY(UnitConverter.emuToTwips((float) offY));
        // Each extent is clamped to at least 1 twip, so a zero-size shape still gets a 1 by 1
        // extent.
        textbox.setExtent(new Extent(Integer.valueOf(Math.max(UnitConverter.emuToTwips((float) extX), 1)), Integer.valueOf(Math.max(UnitConverter.emuToTwips((float) extY), 1))));
        textbox.msoWrap = new TextWrap((byte) 110);
        textbox.horzRelativeFrom = new HorizontalRelativeFrom((byte) 2);
        textbox.vertRelativeFrom = new RelativeFrom((byte) 2);

    }

    /**
     * A shape's offset and size (EMU) inside groups (p:grpSp on the element path): they are in the group's child space
     * (a:chOff, a:chExt), scaled into its a:off and a:ext, innermost group first.
     */
    int[] inGroups(int offX, int offY, int extX, int extY) {
        // Walks from the innermost open element outwards. Elements that are not p:grpSp, or that
        // have no a:xfrm with an a:chExt in their p:grpSpPr, are skipped.
        for (Iterator<net.evsavo.util.xml.XmlElement> it = elementPath.descendingIterator(); it.hasNext(); ) {
            net.evsavo.util.xml.XmlElement group = it.next(), spPr = group.findChild("p:grpSpPr");
            net.evsavo.util.xml.XmlElement xfrm = !"p:grpSp".equals(group.getTag()) || spPr == null ? null : spPr.findChild("a:xfrm");
            if (xfrm == null || xfrm.findChild("a:chExt") == null)
                continue;
            // Example: a:off x=1000, a:ext cx=2000, a:chOff x=0 and a:chExt cx=4000 give scaleX
            // 0.5, so a child at offX 2000 with extX 800 moves to 1000 + 2000 × 0.5 = 2000, with
            // width 400. A zero chExt keeps the scale at 1.
            double scaleX = groupValue(xfrm, "a:chExt", "cx") == 0 ? 1 : groupValue(xfrm, "a:ext", "cx") / groupValue(xfrm, "a:chExt", "cx");
            double scaleY = groupValue(xfrm, "a:chExt", "cy") == 0 ? 1 : groupValue(xfrm, "a:ext", "cy") / groupValue(xfrm, "a:chExt", "cy");
            offX = (int) Math.round(groupValue(xfrm, "a:off", "x") + (offX - groupValue(xfrm, "a:chOff", "x")) * scaleX);
            offY = (int) Math.round(groupValue(xfrm, "a:off", "y") + (offY - groupValue(xfrm, "a:chOff", "y")) * scaleY);
            extX = (int) Math.round(extX * scaleX);
            extY = (int) Math.round(extY * scaleY);
        }
        return new int[] {offX, offY, extX, extY};
    }

    /**
     * Returns the attribute as a double, or 0 when the child or the attribute is missing.
     */
    private static double groupValue(net.evsavo.util.xml.XmlElement xfrm, String child, String name) {
        net.evsavo.util.xml.XmlElement element = xfrm.findChild(child);
        return element == null || !element.hasAttribute(name) ? 0 : Double.parseDouble(element.getAttribute(name).getValue());
    }

    /**
     * Builds a border from a line element. Its w, in EMU, is converted to twips (0 when absent),
     * the colour comes from its solid fill (white otherwise), and the type comes from cmpd (1
     * otherwise).
     */
    static Border parseBorder(XmlElement2 line, PptxParser parser) {

        int width;
        if (line.getAttributeValue("w") != null) {
            width = Integer.parseInt(line.getAttributeValue("w"));
            width = UnitConverter.emuToTwips((float) width);
        } else
            width = 0;

        XmlElement2 SolidFill = (XmlElement2) line.selectSingleNode(ElementHandler.namespaces, "./a:solidFill");

        // Without a solid fill the border stays white. A fill whose colour kind getSolidFillColor
        // does not read gives a ColorProperty holding null.
        ColorProperty color = ColorProperty.whiteColor;
        if (SolidFill != null) {
            RgbColor clr = parser.getSolidFillColor(SolidFill);
            color = new ColorProperty(clr);
        }

        int type = 1;

        if (line != null && line.hasAttribute("cmpd")) {
            String cmpd = line.getAttributeValue("cmpd");
            type = parser.getBorderType(cmpd);
        }

        return new Border(type, width, color);
    }

    /**
     * Builds a font record with charset 0 and adds a copy of it to the document header. The
     * header's copy is returned.
     */
    private static FontAttributes createFont(PptxParser parser, String name) {
        FontAttributes font = new FontAttributes();

        font.setName(name);
        font.setCharSet(0);

        // A few font names get fixed family and pitch values, and two of them also a charset. Any
        // other name gets family 4 and pitch 2 with charset 0.
        if (name.equals("Times New Roman")) {
            font.setFamily(6);
            font.setPitch(2);
        } else if (name.equals("Arial")) {
            font.setFamily(4);
            font.setPitch(2);
        } else if (name.equals("Courier New")) {
            font.setFamily(3);
            font.setPitch(1);
        } else if (name.equals("Symbol")) {
            font.setFamily(7);
            font.setPitch(2);
            font.setCharSet(2);
        } else if (name.equals("MS Mincho")) {
            font.setFamily(3);
            font.setPitch(1);
            font.setCharSet(128);
        } else {
            font.setFamily(4);
            font.setPitch(2);
        }

        return parser.document.getHeader().addFontCopy(font);
    }

    /**
     * Sets the name and description of the current picture. A description that holds a tag also sets the tag.
     *
     * @param attrs namespace attributes that may contain <i>name</i> and <i>descr</i>.
     * @throws net.evsavo.format.TemplateParseException
     *          If the tag in the description cannot be parsed
     */
    public void applyPictureProps(net.evsavo.format.NamespaceAttributes attrs) throws TemplateParseException {
        // Nothing happens without a current picture.
        if (pict == null)
            return;
        pict.setName(attrs.get("name"));
        String desc = attrs.get("descr");
        pict.setDescription(desc);
        // Only a description starting with "<wr:" or "</wr:" is parsed as a tag, and
        // reduceToObjectAttributes runs before the tag is attached. A TagException becomes a
        // TemplateParseException carrying the current path and element count.
        if (desc != null && (desc.startsWith("<wr:") || desc.startsWith("</wr:"))) {
            try {
                BaseTag tag = BaseTag.factory(desc, 0, true);
                tag.reduceToObjectAttributes();
                pict.setTag(tag);
            } catch (TagException te) {
                throw new net.evsavo.format.TemplateParseException(te, 2, getCurrentPath(), elementCount);
            }
        }
    }

    /**
     * Replaces the current picture. applyPictureProps, and addEmbeddedImage with onElementPic set,
     * then act on this one.
     */
    public ElementPict createPict() {
        pict = new ElementPict();
        pict.msoWrap = new TextWrap((byte) 110);
        return pict;
    }

    /**
     * Reads the l, r, t and b attributes as integers, each left null when absent. A non-integer
     * value throws NumberFormatException.
     */
    public static EdgeInsets parseDrawingExtent(ElementBlock blockOn, net.evsavo.format.NamespaceAttributes attrs) {
        String num;
        Integer left = null;
        Integer top = null;
        Integer right = null;
        Integer bottom = null;

        num = attrs.get("l");
        if (num != null)
            left = Integer.valueOf(num);
        num = attrs.get("r");
        if (num != null)
            right = Integer.valueOf(num);
        num = attrs.get("t");
        if (num != null)
            top = Integer.valueOf(num);
        num = attrs.get("b");
        if (num != null)
            bottom = Integer.valueOf(num);

        // Returns null when none of the four attributes is present, so callers can tell that there
        // is no extent.
        if (left == null && top == null && right == null && bottom == null)
            return null;
        return new EdgeInsets(left, top, right, bottom);
    }

    /**
     * The target of the text being read: the body, paragraph, character properties and table
     * parts. Handlers push copies of it when they descend and pop them on the way out.
     */
    static class ParseState {
        private DocHeader header;
        public ElementPara para;
        private int maxWidth = 0;
        public ElementChar startChar;
        public ElementChar charProps;
        public ListBody body;

        public ElementTable table;
        public List<Integer> columns;
        public ElementRow row;
        public ElementCell cell;
        /**
         * Index of the list that applyListItem created for this state, -1 until then.
         */
        public int listIndex = -1;
        public ElementTableProps tableProps;
        public ElementRowProps rowProps;
        public StringBuffer text;
        public int index;
        public PageHeader pageHeader;
        public int depth;

        public static final int STATE_0 = 0;
        public static final int STATE_1 = 1;
        public static final int STATE_2 = 2;
        public static final int STATE_3 = 3;
        public static final int STATE_4 = 4;
        public static final int STATE_5 = 5;

        /**
         * A blank state: everything null, index -1, an empty text buffer and depth 0. The
         * constructor then points the root state's body at the document body.
         */
        public ParseState(DocHeader docHeader) {
            this.header = docHeader;
            this.para = null;
            this.charProps = null;
            this.startChar = null;
            this.table = null;
            this.columns = null;
            this.row = null;
            this.cell = null;
            this.tableProps = null;
            this.rowProps = null;
            this.body = null;
            this.text = new StringBuffer();
            this.index = -1;
            this.pageHeader = null;
            this.depth = 0;
        }

        /**
         * The copy shares para, charProps, body, the table references and the page header with the
         * source, so changes to those objects show in both states.
         */
        public ParseState(ParseState src) {
            this.header = src.header;
            this.para = src.para;
            this.startChar = src.startChar;
            this.charProps = src.charProps;
            this.body = src.body;
            this.table = src.table;
            this.columns = src.columns;
            this.row = src.row;
            this.cell = src.cell;
            this.tableProps = src.tableProps;
            this.rowProps = src.rowProps;
            this.text = src.text;
            // Only the text gets a buffer of its own, holding a copy of the source's text.
            // maxWidth starts at 0 and listIndex at -1 instead of being copied.
            this.text = new StringBuffer(src.text.toString());
            this.index = src.index;
            this.pageHeader = src.pageHeader;
            this.depth = src.depth;
        }

        /**
         * Sets the font size of the character properties from a size in hundredths of a point,
         * and keeps the paragraph's largest size (getMaxWidth).
         */
        public void applyFontSize(int sz) {
            // The size is in hundredths of a point and divided by 50 for the font size: 2400 sets
            // 48. maxWidth keeps the raw value.
            charProps.setFontSize(Integer.valueOf(sz / 50));
            charProps.setFontSizeCs(Integer.valueOf(sz / 50));
            updateMaxWidth(sz);
        }

        public int getMaxWidth() {
            return maxWidth;
        }

        /**
         * Keeps the largest raw size seen since the last resetMaxWidth.
         */
        public void updateMaxWidth(int sz) {
            if (maxWidth < sz)
                maxWidth = sz;
        }

        public void resetMaxWidth() {
            maxWidth = 0;
        }

    }

    /**
     * A frame for one open element. name feeds getCurrentPath, and handlers, when set by
     * setHandlers, dispatches the element's children.
     */
    private static class TagFrame {
        public String name;
        public Map handlers;

        public TagFrame(String name) {
            this.name = name;
            this.handlers = null;
        }
    }

}
