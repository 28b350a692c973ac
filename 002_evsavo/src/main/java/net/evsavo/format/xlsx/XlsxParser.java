package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.Log;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.OpenXmlPackage;
import net.evsavo.format.ReportHandler;
import net.evsavo.format.Relationship;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.xml.ElementCursor;
import net.evsavo.xmlreport.FontMeasurer;
import net.evsavo.xmlreport.ProcessReport;

public class XlsxParser extends ReportHandler {


 private class DescriptionHandler extends ElementHandler {

	 @Override
	 public void characters(XlsxParser parser, String qName, String text) {
		 // Text may arrive in several calls, so each piece is appended to the header text rather
		 // than replacing it.
		 parser.document.getHeader().setText(parser.document.getHeader().getText() + text);
	 }
 }

 private class FontIndexHandler extends ElementHandler {

	 /**
	  * A missing or non-numeric val makes parseInt throw NumberFormatException, and it is not
	  * caught here.
	  */
	 @Override
	 public void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
		 // the value is decimal for levels 9 and 11, hexadecimal otherwise
		 parser.currentFont.setCharSet(Integer.parseInt(attrs.get("val"),
				 parser.compressionLevel == 9 || parser.compressionLevel ==
						 11 ? 10 : 16));
	 }
 }
 private class BoldHandler2 extends ElementHandler
 {

	 @Override
	 public void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs)
	 {
		 // Bold is set on the field run of the current parse state.
		 parser.currentProps().fieldChar.setBold(ToggleProp.ON);
	 }
 }


 private class TableRangeHandler2 extends ElementHandler {

	 @Override
	 public void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
		 // The paragraph style is created only if none exists yet, so an earlier one is kept.
		 if (parser.paraStyle == null)
			 parser.paraStyle = net.evsavo.document.ParaStyle.create(parser.getDocHeader(), 1);
		 String location =  attrs.get("ref");
		 // The ref must contain a colon. For example, "A1:C5" gives endp "C5" and startp "A1".
		 final String endp = location.substring(location.indexOf(":")+1, location.length());
		 final String startp = location.substring(0,location.indexOf(":"));
		 PointInt ptStart = net.evsavo.util.SpreadsheetRefs.CellRef.parsePoint(startp);
		 PointInt ptEnd = net.evsavo.util.SpreadsheetRefs.CellRef.parsePoint(endp);
		 // An existing style keeps its other settings, and only its corner points are replaced.
		 if (parser.tableStyleProps == null)
			 parser.tableStyleProps = new TableStyleProps(ptStart, ptEnd);
		 else
			 parser.tableStyleProps = parser.tableStyleProps.withPoints(ptStart,  ptEnd);
	 }
 }

 private class AlignmentHandler2 extends ElementHandler {

	 @Override
	 void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
		 parser.setProcs(pageSetupHandlers);
	 }

	 @Override
	 void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
		 // This clamps the initial -1 (or any negative depth) up to 0.
		 parser.choiceDepth = Math.max(0, parser.choiceDepth);
	 }
 }

 private class ColumnIdHandler extends ElementHandler {
		 @Override
		 void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) {
			 String col = attrs.get("id");
			 // This converts the 1-based id to 0-based, so id "1" gives column 0.
			 parser.columnIds.add(Integer.parseInt(col)-1);;
		 }

 }
 private class FlagScopeHandler extends ElementHandler {

	 @Override
	 void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) throws TemplateParseException, TinyException {
		 super.startElement(parser, qName, attrs);

		 // This stays true until this element's own end resets it.
		 parser.inDrawing = true;
		 // Child elements are then handled by rowHandlers.
		 parser.setProcs(rowHandlers);
	 }

	 @Override
	 void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
		 super.endElement(parser, qName);
		 parser.inDrawing = false;
	 }
 }
 private class DrawingHandler2 extends ElementHandler {
	 @Override
	 void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) throws TemplateParseException, TinyException {
		 // The workbook takes this parser's output mode before drawing children are handled.
		 parser.getWorkbook().setOutputMode(outputMode);

		 // Child elements of the drawing go to drawingHandlers2 from here on.
		 parser.setProcs(drawingHandlers2);
	 }
 }
 private class TableDefHandler extends ElementHandler {

	 @Override
	 void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) throws TemplateParseException, TinyException {
		 super.startElement(parser, qName, attrs);
		 // Child elements of the table definition go to tableHandlers.
		 parser.setProcs(tableHandlers);

		 // Unlike the range handler, this always replaces any earlier paragraph style.
		 parser.paraStyle = net.evsavo.document.ParaStyle.create(parser.getDocHeader(), 1);
		 String location =  attrs.get("ref");
		 final String endp = location.substring(location.indexOf(":")+1, location.length());
		 final String startp = location.substring(0,location.indexOf(":"));
		 String val = attrs.get("headerRowCount");
		 Boolean firstRow = null;
		 Boolean lastRow = null;
		 // If headerRowCount is absent, the table has a header row. Any value present, even a
		 // positive one, leaves firstRow null, which means unset.
		 if (val == null)
			 firstRow = true;
		 val = attrs.get("totalsRowCount");
		 // A totals row is flagged only for a count above zero. When the attribute is absent or
		 // zero, lastRow stays null.
		 if (val != null && Integer.parseInt(val) > 0)
			 lastRow = true;

		 parser.tableStyleProps = new TableStyleProps(firstRow, lastRow, net.evsavo.util.SpreadsheetRefs.CellRef.parsePoint(startp), net.evsavo.util.SpreadsheetRefs.CellRef.parsePoint(endp));
	 }

 }
 private class WorksheetHandler extends ElementHandler {

	 @Override
	 void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) throws TemplateParseException, TinyException {

		 super.startElement(parser, qName, attrs);
		 // Defaults are set up once, on the first worksheet seen while autoSize is set.
		 if (parser.autoSize) {
			 parser.setupDefaults();
			 parser.autoSize = false;
		 }
		 // The list body must be set before the append below, which uses it.
		 parser.currentProps().listBody = parser.document.getBody();
		 // sheetIndex comes from setProgress and must be set before the sheet element starts.
		 final ElementWorkbook.Sheet sheet = parser.document.getHeader().getWorkbook().getSheet(parser.sheetIndex);
		 parser.worksheet = new ElementWorksheet(parser.document.getHeader(), sheet.getId());
		 parser.worksheet.setName(sheet.getName());
		 // The worksheet is added both to the body list and to the header's element list.
		 parser.currentProps().listBody.append(parser.worksheet);
		 parser.document.getHeader().addElement(parser.worksheet);

		 // After the worksheet element, child elements are handled by sheetFormatHandlers.
		 parser.setProcs(sheetFormatHandlers);
	 }

	 @Override
	 void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
		 // Format rules are applied to whatever table is current when the worksheet ends.
		 parser.worksheet.applyFormatRules(parser.currentTable);
	 }

 }

 private Map<String, Map<String, ElementHandler>> contentTypeHandlers;
 private Map<String, ElementHandler> corePropsHandlers;
 private Map<String, ElementHandler> fontHandlers;
 private Map<String, ElementHandler> tableHandlers;
 private Map<String, ElementHandler> drawingHandlers2;
 private Map<String, ElementHandler> cellHandlers2;
 private Map<String, ElementHandler> textHandlers;
 private Map<String, ElementHandler> rowHandlers;
 private Map<String, ElementHandler> numFmtHandlers;
 private Map<String, ElementHandler> fontHandlers2;
 private Map<String, ElementHandler> sheetHandlers;
 private Map<String, ElementHandler> fillHandlers2;
 private Map<String, ElementHandler> borderProcs;
 private Map<String, ElementHandler> borderChildHandlers;
 private Map<String, ElementHandler> borderHandlers3;
 private Map<String, ElementHandler> colorHandlers;
 private Map<String, ElementHandler> fillColorHandlers;
 private Map<String, ElementHandler> chartHandlers3;
 private Map<String, ElementHandler> colorStyleHandlers;
 private Map<String, ElementHandler> cellXfHandlers;
 private Map<String, ElementHandler> cellXfChildHandlers;
 private Map<String, ElementHandler> cellStyleHandlers;
 private Map<String, ElementHandler> borderHandlers;
 private Map<String, ElementHandler> fillHandlers;
 private Map<String, ElementHandler> borderHandlers2;
 private Map<String, ElementHandler> footerHandlers;
 private Map<String, ElementHandler> commentHandlers;
 private Map<String, ElementHandler> drawingHandlers;
 private Map<String, ElementHandler> chartHandlers;
 private Map<String, ElementHandler> listProcs;
 private Map<String, ElementHandler> alternateContentHandlers;
 private Map<String, ElementHandler> pictureFromHandlers;
 private Map<String, ElementHandler> columnHandlers;
 private Map<String, ElementHandler> anchorFromHandlers;
 private Map<String, ElementHandler> anchorToHandlers;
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
 private Map<String, ElementHandler> autoFilterColumnHandlers;
 private Map<String, ElementHandler> pageSetupHandlers;
 private Map<String, ElementHandler> sheetFormatHandlers;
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

 private net.evsavo.document.TableStyles tableStyles;

 private net.evsavo.document.ParaStyle paraStyle;
 private net.evsavo.document.TableStyleProps tableStyleProps;
 public ArrayList<net.evsavo.document.TableStyle> tableStyles2;
 public net.evsavo.document.TableStyle currentStyle;

 /**
  * The base handler does nothing for start, text, or end, so subclasses override only the events
  * they need.
  */
 private class ElementHandler {

	 void startElement(XlsxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) throws TemplateParseException, TinyException {

	 }

	 void characters(XlsxParser parser, String qName, String text) {

	 }

	 void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {

	 }
 }
 private net.evsavo.env.xml.XmlSaxHandler xmlReader;

 /**
  * A named context on contextStack. Its handlers stay null until setProcs assigns them.
  */
 private class HandlerEntry {

	 public String name;

	 public Map<String, ElementHandler> handlers;

	 public HandlerEntry(String name) {
		 this.name = name;
		 this.handlers = null;
	 }

 }

 private Document document;
 private int compressionLevel;
 private boolean cellFormatApplied;

 private boolean inDrawing;

 private Map<Integer, ElementCellProps> cellPropsByIndex = new HashMap<Integer, ElementCellProps>();

 private ElementCursor currentElement;
 private ListWrapper bodyList = new ListWrapper();
 private ListWrapper elementNames = new ListWrapper();
 private ListWrapper attrStack = new ListWrapper();
 private ParaStyle currentParaStyle;
 private ElementWorkbook.DefinedName currentDefinedName;
 private int dpi = 96;

 private Log log = Log.getLogger(XlsxParser.class);
 private ElementWorksheet worksheet;
 private ElementTable  currentTable;
 private int sheetIndex;
 private ArrayList<ListBody> listBodies;

 private ArrayList<DrawingInfo> drawings;
 private ArrayList<VmlDrawing> drawingList;
 private int drawingIndex;

 private Map<Integer, CellFormula> indexedFormats;
 private PointInt cellRef;
 public ElementWorksheet getCurrentWorksheet() { return worksheet; }

 private int currentColumn = 0;

 /**
  * -1 before any choice element has been seen. AlignmentHandler2 lifts it to at least 0.
  */
 private int choiceDepth = -1;

 private int rowSpan, colIndex = -1;
 private int firstSheetIndex = -1, lastSheetIndex = -1;
 private FontAttributes currentFont;
 private boolean inCellStyleXf;

 private String currentText = "";

 private ArrayList<Integer> columnIds;


 private int alternateDepth = 0;
 private ElementBlock currentBlock;

 private ElementPict currentPict;
 private ElementChartBase currentChart;
 public Relationship context;
 private DrawingInfo currentDrawing;
 private Map<String, Integer> bookmarks;
 private boolean cellPending;

 private List<HandlerEntry> contextStack;
 private int lineNumber, colNumber;
 private ElementHandler currentHandler;
 private String currentName2;
 private boolean formatsAdded;

 public boolean isInMerge() { return formatsAdded; }

 private final int STATE_NONE = 0;
 private final int STATE_ACTIVE = 1;
 private final int STATE_DONE = 2;
 private int markupCompatState = STATE_NONE;

 private ColorProperty currentColor;
 private int	borderWidth;
 private int	borderStyle;
 private String currentName;


 private Border defaultBorder, bottomBorder, leftBorder, currentBorder, diagonalBorder, insideHBorder, insideVBorder;

 private FontAttributes defaultFont;

 private Integer fillIndex, patternIndex;
 private ColorProperty fillColor;
 private Boolean bold, italic, underline, strike;

 private String fontName;

 private Integer alignmentIndex;
 private ListWrapper currentList;

 @Override
 public net.evsavo.format.OpenXmlPackage getZipFile() { return zipFile; }

 @Override
 public int addImage(String filename, int bitmapType, byte[] data, boolean isLink) {
	 // Images are deduplicated by file name. A repeated name returns the first index, and the new
	 // data is not added.
	 if (bookmarks.containsKey(filename))
		 return bookmarks.get(filename);
	 int pictureIndex = document.getHeader().addImage(filename, HtmlImage.stringToTypeNoError(filename), data, false);
	 bookmarks.put(filename, pictureIndex);
	 return pictureIndex;
 }

 /**
  * Resets the per-sheet drawing state so the handler can be reused. indexedFormats gets a new
  * empty map rather than being cleared.
  */
 @Override
 public void finish() {
	 drawings.clear();
	 drawingList.clear();
	 drawingIndex = -1;
	 indexedFormats = new HashMap<Integer, CellFormula>();
 }

 @Override
 public void setProgress(int sheetNumber) {
	 sheetIndex = sheetNumber;
 }

 protected int parseFlags;
 private OpenXmlPackage zipFile;
 private ProcessReport processReport;
 private ElementObject currentObject;
 private float defaultColumnWidth = 49.72F;

 private void pushProps() {
	 // Each push must be matched by popProps. currentProps always reads the most recently pushed
	 // state.
	 currentList.add(new ParseState());
	 }

 /**
  * The copy shares the element references of src but gets its own propsList and textBuffer, so
  * later edits to those do not reach src.
  */
 private void pushCopy(ParseState src) {
	 currentList.add(new ParseState(src));
	 }

 private void popProps() {
	 currentList.popTail();
 }

 /**
  * This returns the top of currentList, cast to ParseState. Every push adds a ParseState.
  */
 private ParseState currentProps() {
	 return (ParseState) currentList.peekTail();
 }

 /**
  * This replaces the handler map of the innermost context only, and it needs at least one entry on
  * contextStack.
  */
 private void setProcs(Map<String, ElementHandler> procs) {
	 contextStack.get(contextStack.size() - 1).handlers = procs;
 }

 private class ParseState {
	 public ElementPara paragraph;
	 public ElementChar runChar;
	 public ElementChar spanChar;
	 public ElementChar fieldChar;
	 public ElementTable table;

	 public ArrayList cellList;
	 public ElementRow row;
	 public ElementCell cell;

	 public ElementTableProps tableProps;
	 public ElementRowProps rowProps;
	 public ElementCellProps cellProps;

	 public ArrayList propsList;

	 public boolean inText;
	 public StringBuffer textBuffer;

	 public int pageIndex;
	 public PageHeader pageHeader;
	 public int depth;
	 public ListBody listBody;

	 public static final int KIND_NONE = 0;
	 public static final int KIND_PARA = 1;
	 public static final int KIND_CHAR = 2;
	 public static final int KIND_TABLE = 3;
	 public static final int KIND_ROW = 4;
	 public static final int KIND_CELL = 5;

	 /**
	  * A fresh state has no open element, an empty props list and text buffer, and pageIndex -1.
	  */
	 public ParseState() {
		 super();
		 paragraph = null;
		 fieldChar = null;
		 spanChar = null;
		 runChar = null;
		 table = null;
		 cellList = null;
		 row = null;
		 cell = null;
		 tableProps = null;
		 rowProps = null;
		 cellProps = null;
		 propsList = new ArrayList();
		 inText = false;
		 listBody = null;
		 textBuffer = new StringBuffer();
		 pageIndex = -1;
		 pageHeader = null;
		 depth = 0;
	 }

	 public ParseState(ParseState src) {
		 super();
		 paragraph = src.paragraph;
		 runChar = src.runChar;
		 spanChar = src.spanChar;
		 fieldChar = src.fieldChar;
		 listBody = src.listBody;
		 table = src.table;

		 cellList = src.cellList;
		 row = src.row;
		 cell = src.cell;

		 tableProps = src.tableProps;
		 rowProps = src.rowProps;
		 cellProps = src.cellProps;

		 // propsList is copied into a new list so that adding to the child's list leaves the
		 // parent's unchanged.
		 propsList = new ArrayList();
		 propsList.addAll(src.propsList);

		 inText = src.inText;
		 textBuffer = src.textBuffer;
		 textBuffer = new StringBuffer(src.textBuffer.toString());
		 pageIndex = src.pageIndex;
		 pageHeader = src.pageHeader;
		 depth = src.depth;
	 }

 }


 // //////////////////////////////////////////////////////////////////////////////////
 // DRAWING information
 // //////////////////////////////////////////////////////////////////////////////////
 public class DrawingInfo {
	 public String name;
	 public net.evsavo.document.element.ElementPict pict;
	 public PointInt topLeft, bottomRight, extent;
	 ElementDrawing drawing;

	 /**
	  * A new picture has zero padding, all three points at (0, 0), and no drawing attached.
	  */
	 public DrawingInfo() {
		 pict = new net.evsavo.document.element.ElementPict();
		 pict.horzRelativeFrom = new net.evsavo.document.element.drawing.HorizontalRelativeFrom((byte) 2);
		 pict.vertRelativeFrom = new net.evsavo.document.element.drawing.RelativeFrom((byte) 2);
		 pict.setPadding(0, 0, 0, 0);
		 topLeft = new PointInt(0, 0);
		 bottomRight = new PointInt(0, 0);
		 extent = new PointInt(0, 0);
		 drawing = null;
	 }
 }

 /**
  * This holds one VML drawing part, its relationship id, and the relationships added for it.
  */
 public class VmlDrawing {
	 private String relId;
	 private String fileName;
	 private XmlDocument contents;
	 private List<Relationship> relationships;

	 private Map<String, String> namespaces = new HashMap<String, String>();

	 public VmlDrawing(String vmlDrawingFileName, XmlDocument vmlDrawingFileContents, String rId) {
		 // The "v" prefix is bound so the XPath in remapShapeIds can match VML shape elements.
		 namespaces.put("v", "urn:schemas-microsoft-com:vml");
		 fileName = vmlDrawingFileName;
		 contents = vmlDrawingFileContents;
		 relId = rId;
		 relationships = new ArrayList<Relationship>();
	 }

	 public String getFileName() { return fileName; }
	 public XmlDocument getContents() { return contents; }
	 public String getRelId() { return relId; }
	 public void setRelId(String rId) { relId = rId; }

	 public void addRelationship(Relationship rel) {
		 relationships.add(rel);
	 }

	 public Iterator<Relationship> relationshipIterator() {
		 return relationships.iterator();
	 }

	 /**
	  * Each map entry is new id to original id. The original shape is kept, and a copy with the
	  * new id is inserted right after it.
	  */
	 public void remapShapeIds(Map<Integer, Integer> mapObjectIds) {
		 try {
			 for (Map.Entry<Integer, Integer> entry : mapObjectIds.entrySet()) {
				 // An id mapped to itself needs no copy, so it is skipped.
				 if (entry.getKey().equals(entry.getValue()))
					 continue;

				 String strOrigValue = Integer.toString(entry.getValue());
				 net.evsavo.env.xml.XmlElement2 srcElement = (net.evsavo.env.xml.XmlElement2) contents.selectSingleNode(namespaces, "//v:shape[@id='_x0000_s" + strOrigValue + "']");
				 // If no shape has the original id, this breaks in debug builds and skips the
				 // entry.
				 if (srcElement == null) {
					 net.evsavo.env.DebugException2.breakIfDebug();
					 continue;
				 }

				 net.evsavo.env.xml.XmlElement2 destElement = srcElement.cloneElement();
				 String strId = destElement.getAttribute("id");

				 String strNewValue = Integer.toString(entry.getKey());
				 // The shape was found by its exact id, so that id always ends with the original
				 // number, and only that suffix is replaced. For example, "_x0000_s1025" remapped
				 // from 1025 to 1030 becomes "_x0000_s1030".
				 strId = strId.substring(0, strId.length() - strOrigValue.length()) + strNewValue;
				 destElement.setAttribute("id", strId);

				 ((net.evsavo.env.xml.XmlElement2) srcElement.getParent()).insertAfter(srcElement, destElement);
			 }
		 }
		 catch (net.evsavo.env.xml.TinyException e) {
			 // One failure stops the remaining entries. Copies already inserted stay in the
			 // document.
			 net.evsavo.env.DebugException2.breakIfDebug();
			 log.warn("Could not duplicate shape in vmlDrawing.xml", e);
		 }
	 }

	 /**
	  * True once at least one relationship has been added.
	  */
	 boolean hasRelationships() {
		 return relationships.size() > 0;
	 }
 }


 /**
  * Pairs a cell reference with its formula text.
  */
 private class CellFormula {
	 public PointInt cell;
	 public String formula;
	 private CellFormula(PointInt refCell, String formula) {
		 this.cell = refCell;
		 this.formula = formula;
	 }
 }

 private FontMeasurer outputMode = net.evsavo.xmlreport.FontMeasurer.DEFAULT;
 private boolean initialized = false;

}
