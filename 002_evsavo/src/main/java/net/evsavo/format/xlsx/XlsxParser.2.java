package net.evsavo.format.xlsx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.excel.ColumnInfo;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException;
import net.evsavo.env.Log;
import net.evsavo.env.xml.SaxAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OpenXmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.ReportHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.util.xml.XmlElement2;
import net.evsavo.chart.chartml.chartparts.ChartPartLoader;
import net.evsavo.xmlreport.FontMeasurer;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Parses an XLSX package as a stream of SAX events. Each element is looked up by its prefixed name
 * in the handler map of the nearest enclosing context that has one, and contextStack tracks that
 * nesting. An instance carries parse state, so one parse runs at a time.
 */
public class XlsxParser extends ReportHandler {
    /**
     * Lookup map from content type to handlers.
     */
    private Map<String, Map<String, ElementHandler>> contentTypeHandlers;

    // handlers in various contexts.
    private Map<String, ElementHandler> corePropsHandlers;
    private Map<String, ElementHandler> fontHandlers;
    private Map<String, ElementHandler> tableHandlers;
    private Map<String, ElementHandler> drawingHandlers2;  // xl/workbook.xml
    private Map<String, ElementHandler> cellHandlers2;  // xl/workbook.xml   defined names
    private Map<String, ElementHandler> textHandlers;
    private Map<String, ElementHandler> rowHandlers;
    private Map<String, ElementHandler> numFmtHandlers;
    private Map<String, ElementHandler> fontHandlers2;
    private Map<String, ElementHandler> sheetHandlers;
    private Map<String, ElementHandler> fillHandlers2;
    private Map<String, ElementHandler> borderProcs;
    private Map<String, ElementHandler> borderChildHandlers;
    private Map<String, ElementHandler> borderHandlers3;  // edge info
    private Map<String, ElementHandler> colorHandlers;
    private Map<String, ElementHandler> fillColorHandlers;
    private Map<String, ElementHandler> chartHandlers3;
    private Map<String, ElementHandler> colorStyleHandlers;
    private Map<String, ElementHandler> cellXfHandlers;  //  xl/styles.xml
    private Map<String, ElementHandler> cellXfChildHandlers;
    private Map<String, ElementHandler> cellStyleHandlers;
    private Map<String, ElementHandler> borderHandlers;
    private Map<String, ElementHandler> fillHandlers;
    private Map<String, ElementHandler> borderHandlers2; // xl/styles.xml, dxf
    private Map<String, ElementHandler> footerHandlers; // xl/sharedStrings.xml   si
    private Map<String, ElementHandler> commentHandlers;
    private Map<String, ElementHandler> drawingHandlers;
    private Map<String, ElementHandler> chartHandlers;
    private Map<String, ElementHandler> listProcs;  // xl/drawings/drawing
    private Map<String, ElementHandler> alternateContentHandlers;
    private Map<String, ElementHandler> pictureFromHandlers;
    private Map<String, ElementHandler> columnHandlers;
    private Map<String, ElementHandler> anchorFromHandlers;
    private Map<String, ElementHandler> anchorToHandlers;
    private Map<String, ElementHandler> pictureHandlers;
    private Map<String, ElementHandler> calcHandlers;
    private Map<String, ElementHandler> blipHandlers;
    private Map<String, ElementHandler> relHandlers;
    private Map<String, ElementHandler> contentHandlers;
    private Map<String, ElementHandler> bookHandlers;
    private Map<String, ElementHandler> graphicHandlers;
    private Map<String, ElementHandler> graphicDataHandlers;
    private Map<String, ElementHandler> graphicNameHandlers;
    private Map<String, ElementHandler> chartHandlers2;
    private Map<String, ElementHandler> autoFilterHandlers;
    private Map<String, ElementHandler> pageSetupHandlers;
    private Map<String, ElementHandler> sheetFormatHandlers;   // xl/worksheets/sheet
    private Map<String, ElementHandler> cellTextHandlers;
    private Map<String, ElementHandler> hyperlinkTextHandlers;
    private Map<String, ElementHandler> pageSetupPrHandlers;
    private Map<String, ElementHandler> colHandlers;
    private Map<String, ElementHandler> fontProcs;
    private Map<String, ElementHandler> hyperlinkHandlers;
    private Map<String, ElementHandler> cellHandlers;
    private Map<String, ElementHandler> cellChildHandlers;
    private Map<String, ElementHandler> colorProcs;
    private Map<String, ElementHandler> headerFooterHandlers;
    private Map<String, ElementHandler> rowBreakHandlers;
    private Map<String, ElementHandler> colBreakHandlers;
    private Map<String, ElementHandler> oleObjectHandlers;
    private Map<String, ElementHandler> hyperlinkProcs;
    private Map<String, ElementHandler> oleObjectLinkHandlers;
    private Map<String, ElementHandler> objectPrHandlers;
    private Map<String, ElementHandler> anchorHandlers;
    private Map<String, ElementHandler> mergeAnchorHandlers;
    private Map<String, ElementHandler> fontNameHandlers;
    private Map<String, ElementHandler> dxfHandlers;
    private Map<String, ElementHandler> pivotCacheHandlers;

    // data
    private TableStyles tableStyles;
    private ParaStyle paraStyle;
    private TableStyleProps tableStyleProps;
    public ArrayList<TableStyle> tableStyles2;
    public TableStyle currentStyle;
    private XmlSaxHandler xmlReader;
    private Document document;
    private int compressionLevel;
    private boolean cellFormatApplied;
    private boolean inDrawing;
    /**
     * Cell properties keyed by integer index.
     */
    private Map<Integer, ElementCellProps> cellPropsByIndex = new HashMap<Integer, ElementCellProps>();
    private XmlElement2 currentElement;
    private ListWrapper headerList = new ListWrapper();
    private ListWrapper elementNames = new ListWrapper();
    private ListWrapper attrStack = new ListWrapper();
    private ParaStyle currentParaStyle;
    private ElementWorkbook.DefinedName currentDefinedName;
    private int dpi = 96;
    /**
     * Debug logging.
     */
    private Log log = Log.getLogger(XlsxParser.class);
    /**
     * Current worksheet (ie being parsed).
     */
    private ElementWorksheet worksheet;
    /**
     * Current element table (ie being parsed).
     */
    private ElementTable currentTable;
    /**
     * Current index of worksheet.
     */
    private int sheetIndex;
    private ArrayList<ListBody> listBodies;
    private ArrayList<DrawingInfo> drawings;
    private ArrayList<VmlDrawing> drawingList;

    private int drawingIndex;
    private Map<Integer, CellFormula> indexedFormats;
    private PointInt cellRef;

    private int rowSpan = 0;
    /**
     * -1 means no row or column index has been read yet.
     */
    private int colIndex = -1;
    private int colSpan;
    private int rowIndex = -1;
    private int firstSheetIndex = -1;
    private int lastSheetIndex = -1;
    private FontAttributes currentFont;
    private boolean inCellStyleXf;
    private String currentText = "";
    private ArrayList<Integer> columnIds;
    private int alternateDepth = 0;
    /**
     * currently parsed image, shape or drawing.
     */
    private ElementBlock currentBlock;
    private ElementPict currentPict;
    private ElementChartBase currentChart;
    public Relationship context;
    private DrawingInfo currentDrawing;
    /**
     * Bookmark names mapped to an integer each.
     */
    private Map<String, Integer> bookmarks;
    private boolean cellPending;
    /**
     * Track parse state.
     */
    private List<HandlerEntry> contextStack;
    private int lineNumber;
    private int colNumber;
    private ElementHandler currentHandler;
    private String currentName;
    private boolean formatsAdded = false;

    /**
     * Current state for MarkupCompatibility Ignorable.
     */
    private final int STATE_NONE = 0;
    private final int STATE_ACTIVE = 1;
    private final int STATE_DONE = 2;
    private int markupCompatState = 0;
    private ColorProperty currentColor;
    private int borderWidth;
    private int borderStyle;
    private String styleName;
    private Border defaultBorder;
    private Border bottomBorder;
    private Border leftBorder;
    private Border currentBorder;
    private Border diagonalBorder;
    private Border insideHBorder;
    private Border insideVBorder;
    private FontAttributes defaultFont;
    private Integer fillIndex;
    private Integer patternIndex;
    private ColorProperty fillColor;
    private Boolean bold;
    private Boolean italic;
    private Boolean underline;
    private Boolean strike;
    private String fontName;
    private Integer alignmentIndex;
    private ListWrapper currentList;
    /**
     * Kept exactly as passed to the constructor.
     */
    protected int parseFlags;
    private OpenXmlPackage zipFile;
    private ProcessReport report;
    private ElementObject currentObject;
    private float defaultRowHeight = 49.72F;
    private FontMeasurer outputMode = FontMeasurer.DEFAULT;
    private boolean aggressiveTrim = false;

    private boolean autoSize = true;
    private int anchorCol;
    private int anchorColOffset;
    private int anchorRow;
    private int anchorRowOffset;

    // paper widths and heights in twips, indexed by paper size
    private static final int[] PAPER_WIDTHS = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
    private static final int[] PAPER_HEIGHTS = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

    /**
     * Ctor.
     *
     * @param zipFile zip file (if null not parsing anything external).
     * @param parseFlags Parse flags.
     * @param properties The report properties to use.
     */
    public XlsxParser(OpenXmlPackage zipFile, int parseFlags, ReportProperties properties) {
        super(properties);
        initHandlers();
        corePropsHandlers = new HashMap<String, ElementHandler>();
        corePropsHandlers.put("dc:creator", new FontNameHandler());
        corePropsHandlers.put("dc:description", new CaptionAppendHandler());
        corePropsHandlers.put("dc:keywords", new AuthorHandler());
        corePropsHandlers.put("dc:subject", new FontColorHandler2());
        corePropsHandlers.put("dc:title", new DescriptionHandler());
        // workbook
        fontHandlers = new HashMap<String, ElementHandler>();
        drawingHandlers2 = new HashMap<String, ElementHandler>();
        drawingHandlers2.put("x:workbookPr", new CodeNameHandler());
        drawingHandlers2.put("x:bookViews", new AlignmentHandler2());
        drawingHandlers2.put("x:sheets", new SheetPropsHandler());
        drawingHandlers2.put("x:definedNames", new DefinedNamesHandler());
        drawingHandlers2.put("x:workbookProtection", new EmbeddedBlobHandler());
        drawingHandlers2.put("x:pivotCaches", new ExternalLinkHandler());
        cellHandlers2 = new HashMap<String, ElementHandler>();
        cellHandlers2.put("x:definedName", new DefinedNameHandler());
        pageSetupHandlers = new HashMap<String, ElementHandler>();
        pageSetupHandlers.put("x:workbookView", new WorkbookViewHandler());
        // xl/styles.xml
        rowHandlers = new HashMap<String, ElementHandler>();
        rowHandlers.put("x:numFmts", new HyperlinkHandler2());
        rowHandlers.put("x:fonts", new CellStyleHandler2());
        rowHandlers.put("x:fills", new ProtectionHandler());
        rowHandlers.put("x:cellStyleXfs", new CellStyleXfsHandler());
        rowHandlers.put("x:cellXfs", new CellXfHandler());
        rowHandlers.put("x:cellStyles", new DxfsHandler());
        rowHandlers.put("x:dxf", new CellStyleXfHandler());
        rowHandlers.put("x:tableStyleElement", new DxfHandler());
        rowHandlers.put("x:borders", new ColumnHandler());
        rowHandlers.put("x:colors", new BordersHandler());
        rowHandlers.put("x:tableStyle", new NamedStyleHandler());
        rowHandlers.put("x:dxfs", new NumFmtsHandler());
        rowHandlers.put("x:tableStyles", new BorderHandler());
        dxfHandlers = new HashMap<String, ElementHandler>();
        dxfHandlers.put("x:dxf", new CellStyleXfHandler());
        borderHandlers2 = new HashMap<String, ElementHandler>();
        borderHandlers2.put("x:border", new BorderSetHandler());
        borderHandlers2.put("x:fill", new PatternFillHandler2());
        borderHandlers2.put("x:patternFill", new PatternFillHandler());
        borderHandlers2.put("x:font", new PlainFontHandler());
        borderHandlers2.put("x:numFmt", new NumFmtHandler());
        borderHandlers2.put("x:alignment", new AlignmentHandler());
        fontNameHandlers = new HashMap<String, ElementHandler>();
        fontNameHandlers.put("x:tableStyle", new NamedStyleHandler());
        fontNameHandlers.put("x:tableStyleElement", new DxfHandler());
        numFmtHandlers = new HashMap<String, ElementHandler>();
        numFmtHandlers.put("x:numFmt", new NumFmtHandler());
        fontHandlers2 = new HashMap<String, ElementHandler>();
        fontHandlers2.put("x:font", new SchemeFontHandler());
        sheetHandlers = new HashMap<String, ElementHandler>();
        sheetHandlers.put("x:b", new BoldHandler());
        sheetHandlers.put("x:charset", new FontFamilyHandler());
        sheetHandlers.put("x:color", new FontColorHandler());
        sheetHandlers.put("x:family", new FontFamilyHandler2());
        sheetHandlers.put("x:i", new ItalicHandler());
        sheetHandlers.put("x:name", new FontNameHandler3());
        sheetHandlers.put("x:scheme", new FontNameHandler2());
        sheetHandlers.put("x:strike", new BooleanValueHandler());
        sheetHandlers.put("x:sz", new FontSizeHandler());
        sheetHandlers.put("x:u", new ShadowHandler());
        sheetHandlers.put("x:vertAlign", new FontVertAlignHandler());
        fillHandlers2 = new HashMap<String, ElementHandler>();
        fillHandlers2.put("x:fill", new PatternFillHandler2());
        borderProcs = new HashMap<String, ElementHandler>();
        borderProcs.put("x:patternFill", new SolidFillHandler());
        borderProcs.put("x:gradientFill", new GradientFillHandler());
        borderChildHandlers = new HashMap<String, ElementHandler>();
        borderChildHandlers.put("x:border", new BorderSetHandler());
        borderHandlers3 = new HashMap<String, ElementHandler>();
        borderHandlers3.put("x:left", new LeftBorderHandler());
        borderHandlers3.put("x:top", new RightBorderHandler());
        borderHandlers3.put("x:right", new TopBorderHandler());
        borderHandlers3.put("x:bottom", new BottomBorderHandler());
        borderHandlers3.put("x:vertical", new DiagonalBorderHandler());
        borderHandlers3.put("x:horizontal", new VerticalBorderHandler());
        borderHandlers3.put("x:diagonal", new HorizontalBorderHandler());
        colorHandlers = new HashMap<String, ElementHandler>();
        colorHandlers.put("x:color", new BorderColorHandler());
        fillColorHandlers = new HashMap<String, ElementHandler>();
        fillColorHandlers.put("x:fgColor", new FillColorHandler());
        fillColorHandlers.put("x:bgColor", new BackgroundColorHandler());
        chartHandlers3 = new HashMap<String, ElementHandler>();
        chartHandlers3.put("x:stop", new GradientStopHandler());
        colorStyleHandlers = new HashMap<String, ElementHandler>();
        colorStyleHandlers.put("x:color", new GradientStopColorHandler());
        cellXfHandlers = new HashMap<String, ElementHandler>();
        cellXfHandlers.put("x:xf", new CellFormatHandler());
        cellXfChildHandlers = new HashMap<String, ElementHandler>();
        cellXfChildHandlers.put("x:alignment", new AlignmentHandler());
        cellXfChildHandlers.put("x:protection", new ProtectionHandler2());
        cellStyleHandlers = new HashMap<String, ElementHandler>();
        cellStyleHandlers.put("x:cellStyle", new CellStyleHandler());
        borderHandlers = new HashMap<String, ElementHandler>();
        borderHandlers.put("x:indexedColors", new FillsHandler());
        fillHandlers = new HashMap<String, ElementHandler>();
        fillHandlers.put("x:rgbColor", new RgbColorHandler());
        // xl/sharedStrings.xml
        footerHandlers = new HashMap<String, ElementHandler>();
        footerHandlers.put("x:si", new ParagraphHandler2());
        commentHandlers = new HashMap<String, ElementHandler>();
        commentHandlers.put("x:t", new CharacterDataHandler());
        commentHandlers.put("x:r", new ParagraphHandler());
        drawingHandlers = new HashMap<String, ElementHandler>();
        drawingHandlers.put("x:rPr", new RunHandler());
        drawingHandlers.put("x:t", new CharacterDataHandler());
        chartHandlers = new HashMap<String, ElementHandler>();
        chartHandlers.put("x:b", new BoldHandler2());
        chartHandlers.put("x:u", new UnderlineHandler());
        chartHandlers.put("x:i", new ToggleOffHandler());
        chartHandlers.put("x:sz", new FontSizeHandler2());
        chartHandlers.put("x:color", new ColorHandler());
        chartHandlers.put("x:rFont", new FontHandler());
        chartHandlers.put("x:family", new FontFamilyHandler3());
        chartHandlers.put("x:charset", new FontIndexHandler());
        chartHandlers.put("x:vertAlign", new VertAlignHandler());
        // xl/drawings/drawing
        listProcs = new HashMap<String, ElementHandler>();
        listProcs.put("xdr:oneCellAnchor", new ShapeAnchorHandler());
        listProcs.put("xdr:twoCellAnchor", new ChartAnchorHandler());
        listProcs.put("mc:AlternateContent", new DrawingHandler());
        alternateContentHandlers = new HashMap<String, ElementHandler>();
        alternateContentHandlers.put("mc:Choice", new ViewHandler());
        pictureFromHandlers = new HashMap<String, ElementHandler>();
        pictureFromHandlers.put("xdr:from", new FromAnchorHandler());
        pictureFromHandlers.put("xdr:ext", new ExtentHandler());
        pictureFromHandlers.put("xdr:pic", new FillHandler());
        pictureFromHandlers.put("xdr:graphicFrame", new GraphicFrameHandler());
        columnHandlers = new HashMap<String, ElementHandler>();
        columnHandlers.put("xdr:from", new FromAnchorHandler());
        columnHandlers.put("xdr:to", new ToAnchorHandler());
        columnHandlers.put("xdr:pic", new FillHandler());
        columnHandlers.put("xdr:graphicFrame", new GraphicFrameHandler());
        anchorFromHandlers = new HashMap<String, ElementHandler>();
        anchorFromHandlers.put("xdr:col", new ColIndexHandler());
        anchorFromHandlers.put("xdr:colOff", new ColOffsetHandler());
        anchorFromHandlers.put("xdr:row", new RowIndexHandler());
        anchorFromHandlers.put("xdr:rowOff", new RowOffsetHandler());
        anchorToHandlers = new HashMap<String, ElementHandler>();
        anchorToHandlers.put("xdr:col", new ColIndexHandler());
        anchorToHandlers.put("xdr:colOff", new ColOffsetHandler());
        anchorToHandlers.put("xdr:row", new RowIndexHandler());
        anchorToHandlers.put("xdr:rowOff", new RowOffsetHandler());
        pictureHandlers = new HashMap<String, ElementHandler>();
        pictureHandlers.put("xdr:nvPicPr", new BorderStyleHandler());
        pictureHandlers.put("xdr:blipFill", new TextBoxHandler());
        pictureHandlers.put("xdr:spPr", new ShapeHandler());
        relHandlers = new HashMap<String, ElementHandler>();
        relHandlers.put("a:xfrm", new TransformHandler());
        contentHandlers = new HashMap<String, ElementHandler>();
        contentHandlers.put("a:ext", new ExtentHandler());
        calcHandlers = new HashMap<String, ElementHandler>();
        calcHandlers.put("xdr:cNvPr", new DrawingNameHandler());
        blipHandlers = new HashMap<String, ElementHandler>();
        blipHandlers.put("a:blip", new BlipHandler());
        blipHandlers.put("a:srcRect", new ShapeGeometryHandler());
        blipHandlers.put("a:stretch", new StretchHandler());
        bookHandlers = new HashMap<String, ElementHandler>();
        bookHandlers.put("a:fillRect", new FillRectHandler());
        graphicHandlers = new HashMap<String, ElementHandler>();
        graphicHandlers.put("a:graphic", new AxisHandler());
        graphicHandlers.put("xdr:nvGraphicFramePr", new CellRefHandler());
        graphicNameHandlers = new HashMap<String, ElementHandler>();
        graphicNameHandlers.put("xdr:cNvPr", new DrawingNameHandler());
        graphicDataHandlers = new HashMap<String, ElementHandler>();
        graphicDataHandlers.put("a:graphicData", new LegendHandler());
        chartHandlers2 = new HashMap<String, ElementHandler>();
        chartHandlers2.put("c:chart", new GraphicDataHandler());
        autoFilterHandlers = new HashMap<String, ElementHandler>();
        autoFilterHandlers.put("x:sheet", new SheetEntryHandler());
        // xl/worksheets/sheet
        sheetFormatHandlers = new HashMap<String, ElementHandler>();
        sheetFormatHandlers.put("x:sheetPr", new ColorsHandler());
        sheetFormatHandlers.put("x:sheetViews", new SheetViewsHandler());
        sheetFormatHandlers.put("x:sheetFormatPr", new SheetFormatHandler());
        sheetFormatHandlers.put("x:cols", new PageSetupHandler());
        sheetFormatHandlers.put("x:dimension", new DimensionHandler());
        sheetFormatHandlers.put("x:sheetData", new TableHandler());
        sheetFormatHandlers.put("x:hyperlinks", new ListProcsHandler());
        sheetFormatHandlers.put("x:mergeCells", new NumberProcsHandler());
        sheetFormatHandlers.put("x:pageMargins", new PageMarginsHandler());
        sheetFormatHandlers.put("x:pageSetup", new PageSetupHandler2());
        sheetFormatHandlers.put("x:headerFooter", new HeaderFooterHandler());
        sheetFormatHandlers.put("x:rowBreaks", new ColumnHandler3());
        sheetFormatHandlers.put("x:colBreaks", new ColumnListHandler());
        sheetFormatHandlers.put("x:drawing", new DrawingLinkHandler());
        sheetFormatHandlers.put("x:legacyDrawing", new LegacyDrawingHandler());
        sheetFormatHandlers.put("x:oleObjects", new PushChildHandler());
        sheetFormatHandlers.put("x:tablePart", new HyperlinkHandler3());
        sheetFormatHandlers.put("x:protectedRanges", new IgnoreHandler());
        sheetFormatHandlers.put("x:sheetProtection", new TextContentHandler());
        sheetFormatHandlers.put("x:tableParts", new SheetDataHandler());
        sheetFormatHandlers.put("x:conditionalFormatting", new ConditionalFormatHandler());
        sheetFormatHandlers.put("x:extLst", new ContentFragmentHandler());
        textHandlers = new HashMap<String, ElementHandler>();
        textHandlers.put("x:tablePart", new HyperlinkHandler3());
        oleObjectHandlers = new HashMap<String, ElementHandler>();
        oleObjectHandlers.put("x:oleObject", new EmbeddedObjectHandler());
        oleObjectHandlers.put("mc:AlternateContent", new EmbeddedPackageHandler());
        hyperlinkProcs = new HashMap<String, ElementHandler>();
        hyperlinkProcs.put("mc:Choice", new PushShapeHandler());
        oleObjectLinkHandlers = new HashMap<String, ElementHandler>();
        oleObjectLinkHandlers.put("x:oleObject", new ObjectAttrHandler());
        objectPrHandlers = new HashMap<String, ElementHandler>();
        objectPrHandlers.put("x:objectPr", new ObjectRelHandler());
        anchorHandlers = new HashMap<String, ElementHandler>();
        anchorHandlers.put("x:anchor", new PushContainerHandler());
        mergeAnchorHandlers = new HashMap<String, ElementHandler>();
        mergeAnchorHandlers.put("x:from", new FromAnchorHandler());
        mergeAnchorHandlers.put("x:to", new ToAnchorHandler());
        // xl/tables/table
        tableHandlers = new HashMap<String, ElementHandler>();
        tableHandlers.put("x:table", new TableRangeHandler());
        tableHandlers.put("x:autoFilter", new TableRangeHandler2());
        tableHandlers.put("x:tableStyleInfo", new TableStyleInfoHandler());
        cellTextHandlers = new HashMap<String, ElementHandler>();
        cellTextHandlers.put("x:sheetView", new SheetViewHandler());
        hyperlinkTextHandlers = new HashMap<String, ElementHandler>();
        hyperlinkTextHandlers.put("x:pane", new PaneHandler());
        pageSetupPrHandlers = new HashMap<String, ElementHandler>();
        pageSetupPrHandlers.put("x:pageSetUpPr", new FitToPageHandler());
        // col is in cols
        colHandlers = new HashMap<String, ElementHandler>();
        colHandlers.put("x:col", new ColumnHandler2());
        // row is in sheetData
        fontProcs = new HashMap<String, ElementHandler>();
        fontProcs.put("x:row", new RowHandler());
        hyperlinkHandlers = new HashMap<String, ElementHandler>();
        hyperlinkHandlers.put("x:hyperlink", new HyperlinkHandler());
        cellHandlers = new HashMap<String, ElementHandler>();
        cellHandlers.put("x:c", new CellHandler2());
        cellChildHandlers = new HashMap<String, ElementHandler>();
        cellChildHandlers.put("x:f", new FormulaHandler());
        cellChildHandlers.put("x:is", new CellHandler());
        cellChildHandlers.put("x:v", new CellValueHandler2());
        colorProcs = new HashMap<String, ElementHandler>();
        colorProcs.put("x:mergeCell", new MergeCellsHandler());
        headerFooterHandlers = new HashMap<String, ElementHandler>();
        headerFooterHandlers.put("x:oddHeader", new HeaderTextHandler());
        headerFooterHandlers.put("x:evenHeader", new CenterTextHandler());
        headerFooterHandlers.put("x:firstHeader", new LeftTextHandler());
        headerFooterHandlers.put("x:oddFooter", new CellValueHandler());
        headerFooterHandlers.put("x:evenFooter", new ImageTextHandler());
        headerFooterHandlers.put("x:firstFooter", new ImageRightTextHandler());
        rowBreakHandlers = new HashMap<String, ElementHandler>();
        rowBreakHandlers.put("x:brk", new RowHiddenHandler());
        colBreakHandlers = new HashMap<String, ElementHandler>();
        colBreakHandlers.put("x:brk", new ColumnIdHandler());
        pivotCacheHandlers = new HashMap<String, ElementHandler>();
        pivotCacheHandlers.put("x:pivotCache", new PivotCacheRefHandler());
        this.zipFile = zipFile;
        // With no package, the fallback value 9 is what goes into the document header.
        compressionLevel = zipFile != null ? zipFile.getFileType() : 9;
        document = new Document();
        document.getHeader().setFileType(compressionLevel);
        document.getHeader().setSpreadsheet(true);
        document.getHeader().setList(headerList);
        cellPending = false;
        contextStack = new ArrayList<HandlerEntry>();
        lineNumber = 0;
        // -1 means no subtree is being skipped; see startElement.
        colNumber = -1;
        currentHandler = null;
        tableStyles2 = new ArrayList<TableStyle>();
        currentList = new ListWrapper();
        // Opens the first property frame, and its listBody is the document body. Content placed
        // into this outermost frame goes straight into the body.
        pushProps();
        currentProps().listBody = document.getBody();
        bookmarks = new HashMap<String, Integer>();
        drawings = new ArrayList<DrawingInfo>();
        drawingList = new ArrayList<VmlDrawing>();
        this.parseFlags = parseFlags;
        // Replaces the 96 set in the field initializer, so the property value always wins.
        dpi = properties.getInt("default.image.dpi");
        chartRef = new ChartPartLoader(this);
        String strTrim = properties.getString("trim.tables");
        // Enabled only when trim.tables, lower-cased and trimmed, equals "aggressively". For
        // example " Aggressively " enables it, while a missing property or any other value leaves
        // it off.
        aggressiveTrim = strTrim != null ? strTrim.toLowerCase().trim().equals("aggressively") : false;
        // A null package means nothing external is read, so no external links are loaded.
        if (zipFile != null) {
            int si = 1;
            while (true) {
                // External link parts are probed from 1 upward, with backslash separators in the
                // part names. The scan stops at the first number missing either its data part or
                // its rels part, so with links 1 and 3 present only link 1 is added.
                byte[] data = zipFile.getPartData("xl\\externalLinks\\externalLink" + si + ".xml");
                byte[] rels = zipFile.getPartData("xl\\externalLinks\\_rels\\externalLink" + si + ".xml.rels");
                if (data == null || rels == null)
                    break;
                document.getHeader().addExternalLink(data, rels);
                si++;
            }
        }
    }

    @Override
    public void reset() {
        // Clears only the list, the context stack and the font measurer. Workbook data, handler
        // maps and counters such as lineNumber keep their values.
        currentList.clear();
        contextStack.clear();
        outputMode.reset();
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public void setProcessReport(ProcessReport proc) {
        report = proc;
    }

    @Override
    public ProcessReport getProcessReport() {
        return report;
    }

    @Override
    public void parse(InputStream in) throws TemplateParseException, IOException {
        OpenXmlPackage existingParser = zipFile;
        try {
            // The value 9 is the same one the constructor falls back to when no package is given.
            OpenXmlPackage loadingTemplate = new OpenXmlPackage(9, in, getProperties());
            zipFile = loadingTemplate;
            loadingTemplate.parse(this);
            loadingTemplate.clear();
        } catch (TinyException te) {
            // A TemplateParseException raised by a handler is rethrown as is. Any other
            // TinyException becomes a TemplateParseException carrying the current element path and
            // the count of start tags seen.
            if (te.getCause() instanceof TemplateParseException)
                throw (TemplateParseException) te.getCause();
            throw new TemplateParseException(te, 2, getCurrentPath(), getElementCount());
        } finally {
            // The stream's package replaces zipFile only for the duration of this parse. It is
            // restored even on failure, and clear() above runs only when parsing succeeds.
            zipFile = existingParser;
        }
    }

    /**
     * @return the path of the elements being parsed.
     */
    @Override
    public String getCurrentPath() {
        StringBuilder path = new StringBuilder();
        for (HandlerEntry entry : contextStack)
            path.append(entry.name).append('/');
        // Every name is followed by '/', so a non-empty path keeps its trailing slash, e.g.
        // "x:worksheet/x:sheetData/x:row/". An empty stack gives "".
        return path.substring(0, path.length());
    }

    /**
     * @return The number of elements processed so far.
     */
    @Override
    public int getElementCount() {
        // Counts start tags seen by startElement, not lines of XML text.
        return lineNumber;
    }

    @Override
    public Theme getTheme() {
        return document.getHeader().getTheme();
    }

    /**
     * Start reading the content type file, ie xl/worksheets/sheet1.xml.
     *
     * @param handler The open stream with a reader.
     */
    @Override
    public void beginContentType(XmlSaxHandler handler) {
        xmlReader = handler;
        String contentType = getContentType();
        // A known content type opens a context entry carrying its handler map. endParse pops only
        // under the same containsKey test, so an unknown type leaves the stack untouched at both
        // begin and end.
        if (contentTypeHandlers.containsKey(contentType)) {
            contextStack.add(new HandlerEntry(contentType));
            setProcs(contentTypeHandlers.get(contentType));
        } else {
            DebugException.breakIfDebug();
            log.error(String.format("Do not know how to parse [%s].", contentType));
        }
    }

    @Override
    public void endParse() {
        // pad each worksheet's columns out to the cell count of the first row of the table that follows it
        ElementWorksheet sheet = null;
        // si counts worksheets only, not tables or other body elements. firstSheetIndex and
        // lastSheetIndex start at -1 and then match no sheet, leaving the workbook's first and
        // last sheet unset.
        int si = 0;
        for (Iterator iterator = document.getBody().iterator(); iterator.hasNext(); ) {
            Element entry = (Element) iterator.next();
            if (entry instanceof ElementWorksheet) {
                sheet = (ElementWorksheet) entry;
                if (si == firstSheetIndex)
                    getWorkbook().setFirstSheet(sheet.getName());
                if (si == lastSheetIndex)
                    getWorkbook().setLastSheet(sheet.getName());
                si++;
                continue;
            } else if (entry instanceof ElementTable && sheet != null) {
                ElementTable table = (ElementTable) entry;
                // Only runs for a non-empty table whose first row has more cells than the sheet
                // has columns. Later rows are not considered.
                if (table.getRowCount() != 0 && sheet.getColumnCount() < table.getRow(0).getCellCount()) {
                    for (int ii = sheet.getColumnCount() + 1; ii < table.getRow(0).getCellCount(); ii++)
                        sheet.setColumnWidth(ii, 0, ColumnInfo.DEFAULT_WIDTH);
                }
                // Cleared so that only the first table after each worksheet is used for padding.
                // Further tables before the next sheet fall to the else branch.
                sheet = null;
                continue;
            } else {
                DebugException.breakIfDebug();
            }
        }

        String contentType = getContentType();
        // Mirrors beginContentType. The pop happens only when that call pushed an entry, so the
        // content type must not change between the two calls.
        if (contentTypeHandlers.containsKey(contentType))
            contextStack.remove(contextStack.size() - 1);
        // Cleared after the pop, because the pop test above reads the content type.
        setContentType("");
    }

    /**
     * Start Element parsing.
     *
     * @param namespaceURI The namespace of the element.
     * @param lName The name of the element without the namespace prefix.
     * @param qName The fully qualified name (with namespace prefix).
     * @param attrs The element's attributes with the raw names.
     */
    @Override
    public void startElement(String namespaceURI, String lName, String qName, SaxAttributes attrs) throws TinyException {
        try {
            String name = getQualifiedName(namespaceURI, lName);
            // The name list, element count, context entry and attribute tree are updated before
            // the skip test. Elements inside skipped subtrees are therefore still tracked, and
            // getCurrentPath and getElementCount include them.
            elementNames.add(qName);
            lineNumber++;
            contextStack.add(new HandlerEntry(name));
            // Cleared on every start tag, so a skipped or unmatched element leaves currentHandler
            // null rather than holding the previous element's handler.
            currentHandler = null;
            // x:table gets addTable before dispatch, whatever handler matches and even inside a
            // skipped subtree.
            if (name.equals("x:table"))
                addTable(attrs);
            XmlElement2 element = new XmlElement2(name);
            copyAttributes(attrs, element);
            attrStack.add(element);
            // The first element becomes the root because currentElement starts null. Every later
            // element is attached as a child of the current one and then becomes current itself.
            if (currentElement != null)
                currentElement.addChild(element);
            currentElement = element;
            // mc:Choice marks markup compatibility as active and mc:Fallback marks it done.
            // Nothing here resets it to STATE_NONE.
            if (name.equals("mc:Choice"))
                markupCompatState = STATE_ACTIVE;
            else if (name.equals("mc:Fallback"))
                markupCompatState = STATE_DONE;
            // inside an unhandled element: skip its children
            if (colNumber != -1 && contextStack.size() >= colNumber)
                return;
            // listIterator(size - 1) followed by previous() first yields the entry at size - 2, so
            // the element's own just-pushed entry is skipped and the search starts at its parent.
            // Entries with no handler map are passed over. The first ancestor that has a map
            // decides alone: if it lacks the name, older ancestors are never consulted.
            for (ListIterator<HandlerEntry> li = contextStack.listIterator(contextStack.size() - 1); li.hasPrevious(); ) {
                HandlerEntry entry = li.previous();
                if (entry.handlers == null)
                    continue;
                currentHandler = entry.handlers.get(name);
                if (currentHandler == null) {
                    int si = name.indexOf(':');
                    if (si > 0) {
                        // an unhandled x:, o: or v: element has its subtree skipped
                        String ns = name.substring(0, si);
                        if (ns.equals("x") || ns.equals("o") || ns.equals("v")) {
                            // The depth includes this element, so its children at depth + 1
                            // satisfy the skip test. An unmatched a:, xdr:, mc: or other-prefixed
                            // element does not set it, and its children are still looked up.
                            colNumber = contextStack.size();
                        }
                    }
                    return;
                }
                currentName = name;
                // currentName is set just before the handler runs, so the handler sees the name it
                // was matched on.
                currentHandler.startElement(this, name, new NamespaceAttributes(attrs));
                return;
            }
        } catch (TemplateParseException ex) {
            // Wrapped so it can pass through the SAX callback signature. parse() unwraps it again
            // at the catch below.
            throw new TinyException(ex);
        }
    }
}
