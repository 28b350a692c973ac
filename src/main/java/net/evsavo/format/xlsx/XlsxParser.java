/*
 * Reads the XML parts of a spreadsheet package through SAX callbacks and builds a Document from
 * them. The header receives the workbook's fonts, fills, borders, cell formats, styles and shared
 * strings, and the body receives one ElementWorksheet followed by one ElementTable for each sheet,
 * with pictures, charts, objects, headers and footers attached. startElement and endElement push
 * and pop a HandlerEntry for every element on contextStack, and route the element to the
 * ElementHandler registered by the nearest ancestor that called setProcs. Handlers share state
 * through the parser's fields: the ParseState stack in currentList, currentStyle, currentTable,
 * the font and border scratch fields, and the drawing in progress. Parts depend on each other by
 * index, so styles and shared strings must be read before the worksheets that refer to them, and a
 * sheet's drawing part before its worksheet reaches x:drawing.
 */
package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.chart.chartml.chartparts.ChartPartLoader;
import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.IElementBody;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.TextDirection;
import net.evsavo.document.Theme;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.drawing.RelativeFrom;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.excel.CellAlignment;
import net.evsavo.document.element.excel.CellBorders;
import net.evsavo.document.element.excel.CellFormat;
import net.evsavo.document.element.excel.CellNumberFormat;
import net.evsavo.document.element.excel.CellProtection;
import net.evsavo.document.element.excel.CellStyle;
import net.evsavo.document.element.excel.ColumnInfo;
import net.evsavo.document.element.excel.ConditionalFormatRange;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.ExcelFont;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.document.element.field.ElementFieldNumPages;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.document.element.field.ElementFieldPrintDate;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.SaxAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.OpenXmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.format.ReportHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.DrawingMLParser;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.htm.convert.ImageLoader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.SpreadsheetRefs.CellRange;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.LocaleParser;
import net.evsavo.util.SpreadsheetRefs.CellRef;
import net.evsavo.util.SpreadsheetRefs;
import net.evsavo.util.StringUtils;
import net.evsavo.util.UnitConverter;
import net.evsavo.util.formula.FormulaToken;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.FontMeasurer;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportProperties;
import org.apache.commons.io.IOUtils;

/**
 * One parser holds the state of a whole package: the Document it builds, the handler maps made in
 * the constructor, and caches such as pictureIndexes and cellPropsByIndex that last across parts.
 * finish resets only the drawing and shared formula state between parts.
 */
public class XlsxParser extends ReportHandler {


 /**
  * Sets the character set on the run font that RunFontHandler created. It depends on currentFont,
  * so an x:charset must follow an x:rFont inside the same run properties.
  */
 private class RunCharsetHandler extends ElementHandler {

	 @Override
	 public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
		 // the value is decimal for file types 9 and 11, hexadecimal otherwise
		 parser.currentFont.setCharSet(Integer.parseInt(attrs.get("val"),
				 parser.fileType == 9 || parser.fileType ==
						 11 ? 10 : 16));
	 }
 }

 /**
  * Turns bold on for the run's fieldChar, which RunPropsHandler copies from runChar when x:rPr
  * starts. The val attribute is not read, so any x:b here turns bold on.
  */
 private class RunBoldHandler extends ElementHandler
 {

	 @Override
	 public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs)
	 {
		 parser.currentProps().fieldChar.setBold(ToggleProp.ON);
	 }
 }



 /**
  * Records the filter range of a table part in tableStyleProps. It creates the props with the two
  * points, or replaces just the points of props that TableDefHandler or TableRangeHandler already
  * made, and TableStyleInfoHandler later attaches them to the table and clears them. For "B2:E9",
  * startp is "B2" and endp is "E9"; a ref without a colon makes the substring for startp throw. A
  * paragraph style of type 1 is also created when none exists yet.
  */
 private class AutoFilterHandler extends ElementHandler {

	 @Override
	 public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
		 if (parser.paraStyle == null)
			 parser.paraStyle = net.evsavo.document.ParaStyle.create(parser.getDocHeader(), 1);
		 String location =  attrs.get("ref");
		 final String endp = location.substring(location.indexOf(":")+1, location.length());
		 final String startp = location.substring(0,location.indexOf(":"));
		 PointInt ptStart = net.evsavo.util.SpreadsheetRefs.CellRef.parsePoint(startp);
		 PointInt ptEnd = net.evsavo.util.SpreadsheetRefs.CellRef.parsePoint(endp);
		 if (parser.tableStyleProps == null)
			 parser.tableStyleProps = new TableStyleProps(ptStart, ptEnd);
		 else
			 parser.tableStyleProps = parser.tableStyleProps.withPoints(ptStart,  ptEnd);
	 }
 }


 /**
  * Routes x:workbookView children to WorkbookViewHandler, which picks the first visible view.
  * Because of the clamp at the end, SheetViewHandler reads the first sheet view of each sheet when
  * every workbook view is hidden. Without any x:bookViews element, sheetViewIndex stays -1 and no
  * sheet view is read at all.
  */
 private class BookViewsHandler extends ElementHandler {

	 @Override
	 void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
		 parser.setProcs(bookViewsChildHandlers);
	 }

	 @Override
	 void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
		 // This clamps the initial -1 (or any negative index) up to 0.
		 parser.sheetViewIndex = Math.max(0, parser.sheetViewIndex);
	 }
 }


 /**
  * Adds the id of each x:brk to columnIds, which ColBreaksHandler creates fresh for every
  * x:colBreaks element. The 1-based id becomes a zero-based column index, so id "5" is stored as
  * 4.
  */
 private class ColBreakHandler extends ElementHandler {
		 @Override
		 void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
			 String col = attrs.get("id");
			 parser.columnIds.add(Integer.parseInt(col)-1);;
		 }

 }

 /**
  * Marks the style sheet as open while its children are read. XlsxParser.endElement tests
  * inStyleSheet when x:styleSheet ends, before this handler's endElement clears the flag, and uses
  * that moment to look up the indexed colors of fills, borders and fonts again.
  */
 private class StyleSheetHandler extends ElementHandler {

	 @Override
	 void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
		 super.startElement(parser, qName, attrs);

		 parser.inStyleSheet = true;
		 // Child elements are then handled by styleSheetChildHandlers.
		 parser.setProcs(styleSheetChildHandlers);
	 }

	 @Override
	 void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
		 super.endElement(parser, qName);
		 parser.inStyleSheet = false;
	 }
 }

 /**
  * Root handler of the workbook part. Its children fill the sheet list, views and defined names,
  * so it must be read before any sheet part, since WorksheetHandler looks its sheet up by position
  * in that list.
  */
 private class WorkbookHandler extends ElementHandler {
	 @Override
	 void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
		 // The workbook takes this parser's font measurer before its children are handled.
		 parser.getWorkbook().setFontMeasurer(fontMeasurer);

		 // Child elements of the workbook go to workbookChildHandlers from here on.
		 parser.setProcs(workbookChildHandlers);
	 }
 }

 /**
  * Root handler of a table part. XlsxParser.startElement has already registered the table with the
  * workbook through addTable before this runs. Each table part starts with a fresh paragraph style
  * and new tableStyleProps built from the ref range. A missing headerRowCount means there is a
  * header row, and a totalsRowCount above zero means there is a totals row; a headerRowCount of
  * "0" or a totals count of 0 leaves the flag null. The x:autoFilter and x:tableStyleInfo children
  * then refine and attach these props.
  */
 private class TableDefHandler extends ElementHandler {

	 @Override
	 void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
		 super.startElement(parser, qName, attrs);
		 parser.setProcs(tableHandlers);

		 parser.paraStyle = net.evsavo.document.ParaStyle.create(parser.getDocHeader(), 1);
		 String location =  attrs.get("ref");
		 final String endp = location.substring(location.indexOf(":")+1, location.length());
		 final String startp = location.substring(0,location.indexOf(":"));
		 String val = attrs.get("headerRowCount");
		 Boolean firstRow = null;
		 Boolean lastRow = null;
		 if (val == null)
			 firstRow = true;
		 val = attrs.get("totalsRowCount");
		 if (val != null && Integer.parseInt(val) > 0)
			 lastRow = true;

		 parser.tableStyleProps = new TableStyleProps(firstRow, lastRow, net.evsavo.util.SpreadsheetRefs.CellRef.parsePoint(startp), net.evsavo.util.SpreadsheetRefs.CellRef.parsePoint(endp));
	 }

 }

 /**
  * Root handler of a sheet part. The first sheet read also completes document defaults, since
  * autoSize starts true and is cleared here. The workbook entry is chosen with sheetIndex, the
  * value last passed to setProgress, so that index must follow the order of the list
  * SheetEntryHandler built, in which a skipped WR_DATA sheet is missing.
  */
 private class WorksheetHandler extends ElementHandler {

	 @Override
	 void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {

		 super.startElement(parser, qName, attrs);
		 if (parser.autoSize) {
			 parser.setupDefaults();
			 parser.autoSize = false;
		 }
		 // The base ParseState's body is set to the document body, so this worksheet and the table
		 // that SheetDataHandler appends after it land at the top level in that order, which
		 // endDocument relies on when it pairs each sheet with the table that follows.
		 parser.currentProps().listBody = parser.document.getBody();
		 final ElementWorkbook.Sheet sheet = parser.document.getHeader().getWorkbook().getSheet(parser.sheetIndex);
		 parser.worksheet = new ElementWorksheet(parser.document.getHeader(), sheet.getName());
		 parser.worksheet.setName(sheet.getName());
		 parser.worksheet.setHidden(sheet.isHidden());
		 // The worksheet is added both to the body list and to the header (as its section).
		 parser.currentProps().listBody.append(parser.worksheet);
		 parser.document.getHeader().setSection(parser.worksheet);

		 // After the worksheet element, child elements are handled by worksheetChildHandlers.
		 parser.setProcs(worksheetChildHandlers);
	 }

	 /**
	  * XlsxParser.endElement runs finishTable for x:worksheet before dispatching here, so the
	  * format rules are applied to the table after its trailing cells and rows have been trimmed
	  * and its short rows padded.
	  */
	 @Override
	 void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
		 parser.worksheet.applyFormatRules(parser.currentTable);
	 }

 }


 /**
  * Root handler map for each part content type, built by initHandlers. startDocument installs the
  * map for the current part on the bottom entry of contextStack, so only that part's root element
  * is matched at the top level.
  */
 private Map<String, Map<String, ElementHandler>> contentTypeHandlers;

 /**
  * Children of cp:coreProperties. Each handler appends the element's text to one document header
  * property.
  */
 private Map<String, ElementHandler> corePropsHandlers;

 /**
  * Created empty by the constructor; RunFontHandler installs it for the children of x:rFont when
  * the header is not in an Excel format.
  */
 private Map<String, ElementHandler> fontHandlers;

 private Map<String, ElementHandler> tableHandlers;

 private Map<String, ElementHandler> workbookChildHandlers;

 private Map<String, ElementHandler> definedNamesChildHandlers;

 private Map<String, ElementHandler> tablePartsChildHandlers;

 /**
  * Children of x:styleSheet. Fonts, fills and borders are appended to workbook lists in document
  * order, so their positions become the fontId, fillId and borderId values that cell formats refer
  * to.
  */
 private Map<String, ElementHandler> styleSheetChildHandlers;

 private Map<String, ElementHandler> numFmtHandlers;

 private Map<String, ElementHandler> fontsChildHandlers;

 private Map<String, ElementHandler> fontChildHandlers;

 private Map<String, ElementHandler> fillsChildHandlers;

 private Map<String, ElementHandler> fillChildHandlers;

 private Map<String, ElementHandler> bordersChildHandlers;

 private Map<String, ElementHandler> borderChildHandlers;

 private Map<String, ElementHandler> borderColorHandlers;

 private Map<String, ElementHandler> patternFillChildHandlers;

 private Map<String, ElementHandler> gradientFillChildHandlers;

 private Map<String, ElementHandler> gradientStopChildHandlers;

 private Map<String, ElementHandler> cellXfHandlers;

 private Map<String, ElementHandler> cellXfChildHandlers;

 private Map<String, ElementHandler> cellStyleHandlers;

 private Map<String, ElementHandler> colorsChildHandlers;

 private Map<String, ElementHandler> indexedColorsChildHandlers;

 private Map<String, ElementHandler> dxfChildHandlers;

 /**
  * x:si items of the shared string table; each one adds a ListBody to listBodies.
  */
 private Map<String, ElementHandler> sstChildHandlers;

 private Map<String, ElementHandler> stringItemChildHandlers;

 private Map<String, ElementHandler> runChildHandlers;

 private Map<String, ElementHandler> runPropsChildHandlers;

 /**
  * Children of a drawing part's xdr:wsDr. ChoiceHandler installs the same map for mc:Choice, so
  * anchors inside alternate content are read exactly as top-level ones.
  */
 private Map<String, ElementHandler> wsDrChildHandlers;

 private Map<String, ElementHandler> alternateContentHandlers;

 private Map<String, ElementHandler> oneCellAnchorChildHandlers;

 private Map<String, ElementHandler> twoCellAnchorChildHandlers;

 private Map<String, ElementHandler> anchorFromHandlers;

 private Map<String, ElementHandler> anchorToHandlers;

 private Map<String, ElementHandler> nvPicPrChildHandlers;

 private Map<String, ElementHandler> blipFillChildHandlers;

 private Map<String, ElementHandler> spPrChildHandlers;

 private Map<String, ElementHandler> xfrmChildHandlers;

 private Map<String, ElementHandler> stretchChildHandlers;

 private Map<String, ElementHandler> graphicFrameChildHandlers;

 private Map<String, ElementHandler> graphicDataHandlers;

 private Map<String, ElementHandler> nvGraphicFramePrChildHandlers;

 private Map<String, ElementHandler> graphicDataChildHandlers;

 private Map<String, ElementHandler> sheetsChildHandlers;

 private Map<String, ElementHandler> autoFilterColumnHandlers;

 private Map<String, ElementHandler> bookViewsChildHandlers;

 /**
  * Children of x:worksheet. An element with the x prefix that is not listed here has its whole
  * subtree skipped by startElement.
  */
 private Map<String, ElementHandler> worksheetChildHandlers;

 private Map<String, ElementHandler> sheetViewsChildHandlers;

 private Map<String, ElementHandler> sheetViewChildHandlers;

 private Map<String, ElementHandler> sheetPrChildHandlers;

 private Map<String, ElementHandler> colHandlers;

 private Map<String, ElementHandler> sheetDataChildHandlers;

 private Map<String, ElementHandler> hyperlinkHandlers;

 private Map<String, ElementHandler> cellHandlers;

 private Map<String, ElementHandler> cellChildHandlers;

 private Map<String, ElementHandler> mergeCellsChildHandlers;

 private Map<String, ElementHandler> headerFooterHandlers;

 private Map<String, ElementHandler> rowBreakHandlers;

 private Map<String, ElementHandler> colBreakHandlers;

 private Map<String, ElementHandler> oleObjectHandlers;

 private Map<String, ElementHandler> oleAlternateContentChildHandlers;

 private Map<String, ElementHandler> oleObjectLinkHandlers;

 private Map<String, ElementHandler> objectPrHandlers;

 private Map<String, ElementHandler> anchorHandlers;

 private Map<String, ElementHandler> anchorChildHandlers;

 private Map<String, ElementHandler> tableStylesChildHandlers;

 private Map<String, ElementHandler> dxfHandlers;

 private Map<String, ElementHandler> pivotCacheHandlers;


 /**
  * Dxf mappings of the x:tableStyle being read; TableStyleHandler replaces it at the start of
  * every table style.
  */
 private net.evsavo.document.TableStyles tableStyles;


 /**
  * Paragraph style created for table parts by TableDefHandler, TableRangeHandler and
  * AutoFilterHandler.
  */
 private net.evsavo.document.ParaStyle paraStyle;

 /**
  * Table style settings gathered across a table part's x:table, x:autoFilter and x:tableStyleInfo
  * elements. TableStyleInfoHandler hands them to the current table and resets the field to null.
  */
 private net.evsavo.document.TableStyleProps tableStyleProps;

 /**
  * Differential styles in document order. The position of each one is the dxfId that
  * TableStyleElementHandler resolves through get.
  */
 public ArrayList<net.evsavo.document.TableStyle> dxfStyles;

 /**
  * The dxf style being built. While it is non-null, the fill, font, border, number format and
  * alignment handlers write into it instead of into the workbook lists. DxfHandler sets it and
  * nothing in the shown handlers sets it back to null.
  */
 public net.evsavo.document.TableStyle currentStyle;


 /**
  * Base of every element handler, with empty callbacks so that a subclass overrides only the ones
  * it needs. The parser is passed in, but several handlers also reach the outer instance's fields
  * directly.
  */
 private class ElementHandler {

	 void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {

	 }

	 void characters(XlsxParser parser, String qName, String text) {

	 }

	 void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {

	 }
 }

 /**
  * SAX handler given to startDocument. Handlers use it to capture an element's raw XML with
  * startFragment and then either endFragment, which returns the text, or cancelFragment.
  */
 private net.evsavo.env.xml.XmlSaxHandler xmlReader;


 /**
  * One entry on contextStack for each open element. handlers stays null unless the element's
  * handler calls setProcs; in that case the element's children are dispatched through that map.
  * Entries with null handlers are passed over when the parser looks for a map.
  */
 private class HandlerEntry {

	 public String name;

	 public Map<String, ElementHandler> handlers;

	 public HandlerEntry(String name) {
		 this.name = name;
		 this.handlers = null;
	 }

 }


 /**
  * The document being built, created in the constructor and returned by getDocument.
  */
 private Document document;

 /**
  * Package file type, or 9 when the parser is built without a package. Run font, color, size and
  * charset handling differ when it is 9 or 11.
  */
 private int fileType;

 private boolean cellFormatApplied;


 private boolean inDrawing;


 /**
  * Cell properties keyed by their hashCode. CellHandler.endElement gives a cell whose properties
  * hash the same as an earlier cell's a new props object built from the stored one.
  */
 private Map<Integer, ElementCellProps> cellPropsByIndex = new HashMap<Integer, ElementCellProps>();

    private net.evsavo.util.xml.XmlElement currentElement;

 private ListWrapper bodyList = new ListWrapper();

 /**
  * Qualified names of the open elements, pushed in startElement and popped in endElement.
  */
 private ListWrapper elementNames = new ListWrapper();

 /**
  * Copies of the open elements with their attributes, kept in step with elementNames, so after a
  * pop its tail is the parent of the element that just ended.
  */
 private ListWrapper attrStack = new ListWrapper();

 private ParaStyle currentParaStyle;

 private ElementWorkbook.DefinedName currentDefinedName;

 /**
  * Resolution used when sizing pictures; the constructor replaces this default with the
  * default.image.dpi property.
  */
 private int dpi = 96;


 private Log log = Log.getLogger(XlsxParser.class);

 private ElementWorksheet worksheet;

 /**
  * Table of the sheet read most recently, set by SheetDataHandler and kept after the sheet ends.
  * Merges, hyperlinks, breaks, drawings, objects and table parts all address rows and cells in it,
  * so they must be read after that sheet's x:sheetData.
  */
 private ElementTable  currentTable;

 /**
  * Index last passed to setProgress. WorksheetHandler uses it to pick the workbook sheet, and
  * SheetEntryHandler records it when it skips a WR_DATA sheet.
  */
 private int sheetIndex;

 /**
  * Bodies of the shared strings in table order, created by SstHandler. A cell of type s stores an
  * index into this list in its x:v value.
  */
 private ArrayList<ListBody> listBodies;


 /**
  * Anchored pictures, charts, objects and diagrams found in drawing parts, each tagged with the
  * path of its part. DrawingLinkHandler places the ones whose path matches the sheet's drawing
  * part, and finish clears the list.
  */
 private ArrayList<DrawingInfo> drawings;

 private ArrayList<VmlDrawing> drawingList;

 /**
  * Index of the shared formula whose master text is being read, or -1. FormulaHandler sets it at
  * the start of a master formula and clears it at the end.
  */
 private int drawingIndex = -1;


 /**
  * Master cell and text of each shared formula, keyed by its si index, used to rebuild the
  * formulas of the cells that share it.
  */
 private Map<Integer, CellFormula> indexedFormats = new HashMap<Integer, CellFormula>();

 /**
  * Zero-based column and row of the cell being read, set from its r attribute.
  */
 private PointInt cellRef;

 public ElementWorksheet getCurrentWorksheet() { return worksheet; }


 /**
  * Number of x:sheetView elements seen so far in the current x:sheetViews.
  */
 private int sheetViewCount = 0;


 /**
  * -1 before any visible workbook view has been seen. BookViewsHandler lifts it to at least 0.
  */
 private int sheetViewIndex = -1;


 /**
  * skippedSheetIndex is the workbook position of a skipped WR_DATA sheet, or -1 when no sheet was
  * skipped.
  */
 private int rowSpan, skippedSheetIndex = -1;

 /**
  * Positions from the chosen workbook view's firstSheet and activeTab attributes, lowered by one
  * when a sheet before or at them was skipped, or -1 when absent. endDocument compares them with
  * the order of the worksheets in the body.
  */
 private int firstSheetIndex = -1, lastSheetIndex = -1;

 /**
  * Font of the run being read, created by RunFontHandler. When it is released depends on fileType,
  * as the run font and run properties handlers show.
  */
 private FontAttributes currentFont;

 /**
  * True inside x:cellStyleXfs. The xf, alignment and protection handlers then target the cell
  * style list and its current entry instead of the cell format list.
  */
 private boolean inCellStyleXf;


 /**
  * Header or footer text gathered across characters calls; each header and footer handler parses
  * it and resets it to empty when its element ends.
  */
 private String currentText = "";


 private ArrayList<Integer> columnIds;



 /**
  * Count of open x:sheetData elements; each new table gets this count plus one as its nest level.
  */
 private int alternateDepth = 0;

 /**
  * Block that the anchor, extent, transform and offset handlers position: the picture, chart or
  * object currently being read.
  */
 private ElementBlock currentBlock;


 private ElementPict currentPict;

 private ElementChartBase currentChart;

 public Relationship context;

 private DrawingInfo currentDrawing;

 /**
  * Picture index in the document header for each image name, shared by addImage and both loadImage
  * methods, so an image used several times is stored once.
  */
 private Map<String, Integer> pictureIndexes;

 /**
  * True while the shared string table is read. Run properties then set inText and are always
  * appended as their own char element instead of reusing spanChar.
  */
 private boolean cellPending;


 /**
  * One HandlerEntry for each open element, with the part's root entry from startDocument at the
  * bottom.
  */
 private List<HandlerEntry> contextStack;

 /**
  * lineNumber is incremented once for every element started and is reported as the element count
  * in parse errors.
  */
 private int lineNumber, colNumber;

 /**
  * Handler that matched the innermost element. Character data goes to it, and it is cleared at
  * every start and end tag, so text that follows a closed child element reaches no handler.
  */
 private ElementHandler currentHandler;

 private String currentElementName;

 /**
  * Set once conditional formatting has been added to a worksheet; reported by
  * addedConditionalFormats.
  */
 private boolean formatsAdded;


 public boolean addedConditionalFormats() { return formatsAdded; }


 private final int STATE_NONE = 0;

 private final int STATE_ACTIVE = 1;

 private final int STATE_DONE = 2;

 /**
  * STATE_ACTIVE inside mc:Choice and STATE_DONE inside mc:Fallback, reset to 0 when either of them
  * or mc:AlternateContent ends. Anchor handlers capture their own XML fragment only at 0, because
  * AlternateContentHandler already captures the enclosing block.
  */
 private int markupCompatState = STATE_NONE;


 /**
  * Scratch state for one border side, reset by resetBorderState and filled by parseBorderStyle and
  * BorderColorHandler before a side handler builds its Border.
  */
 private ColorProperty currentColor;

 private int	borderWidth;

 private int	borderStyle;

 private String borderStyleName;



 /**
  * Sides of the x:border being read. BorderSetHandler clears them all at its start and stores them
  * in the dxf style or the workbook when it ends.
  */
 private Border leftBorder, topBorder, rightBorder, bottomBorder, horizontalBorder, verticalBorder, diagonalBorder;


 /**
  * Scratch values of the x:font being read, reset by FontHandler or DxfFontHandler and combined
  * into an ExcelFont when the font ends; a null leaves that property unspecified.
  */
 private FontAttributes fontAttrs;


 private Integer fontVertAlign, fontSize;

 private ColorProperty fontColor;

 private Boolean bold, italic, strike, underline;


 private String fontScheme;


 private Integer fontCharset;

 /**
  * Stack of ParseState objects. The constructor pushes the base state, and SheetDataHandler and
  * CellHandler each push a copy at their start and pop it at their end.
  */
 private ListWrapper currentList;


 @Override
 public net.evsavo.format.OpenXmlPackage getPackage() { return zipFile; }


 /**
  * Stores an image in the document header once per file name and returns its picture index. A name
  * seen before returns the earlier index and the new data is not stored.
  */
 @Override
 public int addImage(String filename, int bitmapType, byte[] data, boolean isLink) {
	 if (pictureIndexes.containsKey(filename))
		 return pictureIndexes.get(filename);
	 int pictureIndex = document.getHeader().addPicture(filename, HtmlImage.stringToTypeNoError(filename), data, false);
	 pictureIndexes.put(filename, pictureIndex);
	 return pictureIndex;
 }


 /**
  * Resets the drawing and shared formula state that is kept between parts; the other caches, such
  * as pictureIndexes and cellPropsByIndex, are not touched here.
  */
 @Override
 public void finish() {
	 drawings.clear();
	 drawingList.clear();
	 drawingIndex = -1;
	 indexedFormats = new HashMap<Integer, CellFormula>();
 }


 /**
  * The sheet number passed here becomes sheetIndex, which selects the workbook sheet when the next
  * worksheet part starts.
  */
 @Override
 public void setProgress(int sheetNumber) {
	 sheetIndex = sheetNumber;
 }

 /** True if a WR_DATA sheet was left out of the workbook (parsed without flag 1). */
 public boolean skippedDataSheet() {
	 return skippedSheetIndex != -1;
 }


 /**
  * Flag value 1 keeps a sheet named WR_DATA in the workbook and makes SheetDataHandler gather that
  * sheet's first-column text for auto-tagging.
  */
 protected int parseFlags;

 private OpenXmlPackage zipFile;

 private ProcessReport processReport;

 /**
  * The embedded object being read, between startEmbeddedObject and finishEmbeddedObject.
  */
 private ElementObject currentObject;

 private float defaultColumnWidth = 49.72F;


 /**
  * Pushes a blank ParseState; the constructor uses it for the base state.
  */
 private void pushProps() {
	 currentList.add(new ParseState());
	 }


 /**
  * Pushes a copy of src, so assignments to the new state's fields are undone by popProps. The
  * objects it points to, such as the table, row or body, are shared with src and not copied.
  */
 private void pushCopy(ParseState src) {
	 currentList.add(new ParseState(src));
	 }


 /**
  * Pops the state pushed last. Each pushCopy in a start handler is matched by one popProps in the
  * end handler of the same element, which keeps the base state at the bottom.
  */
 private void popProps() {
	 currentList.popTail();
 }


 /**
  * The top ParseState; the base state pushed by the constructor guarantees there is always one
  * while parsing.
  */
 private ParseState currentProps() {
	 return (ParseState) currentList.peekTail();
 }


 /**
  * Installs the map for the children of the element on top of contextStack. Called from a
  * startElement, that is the element being started; called from an endElement, it changes the
  * entry of the element that is ending.
  */
 private void setProcs(Map<String, ElementHandler> procs) {
	 contextStack.get(contextStack.size() - 1).handlers = procs;
 }


 /**
  * Context for building body elements: the paragraph and char elements in use, the table, row and
  * cell being filled, and the body new elements are added to. runChar holds the formatting
  * inherited from the cell or string, fieldChar the run's own copy, and spanChar the char element
  * last placed in the body.
  */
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

	 /**
	  * Copies references, so the copy and src share the paragraph, table, row, cell and body
	  * objects. propsList gets its own list with the same items, and textBuffer its own buffer
	  * holding the same text.
	  */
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


   /**
    * Anchor data for one drawing. topLeft and bottomRight are zero-based column and row pairs,
    * extent holds the offsets inside the bottom-right cell, and name is the path of the part it
    * came from. pict holds the picture, chart or object, and drawing is set only for diagrams
    * built by parseDiagram.
    */
   public class DrawingInfo
   {
      public String name;
      public net.evsavo.document.element.ElementPict pict = new net.evsavo.document.element.ElementPict();
      public net.evsavo.document.PointInt topLeft;
      public net.evsavo.document.PointInt bottomRight;
      public net.evsavo.document.PointInt extent;

      ElementDrawing drawing;

      public DrawingInfo() {
         pict.horzRelativeFrom = new net.evsavo.document.element.drawing.HorizontalRelativeFrom((byte) 2);
         pict.vertRelativeFrom = new net.evsavo.document.element.drawing.RelativeFrom((byte) 2);
         pict.setCropInsets(0, 0, 0, 0);
         topLeft = new net.evsavo.document.PointInt(0, 0);
         bottomRight = new net.evsavo.document.PointInt(0, 0);
         extent = new net.evsavo.document.PointInt(0, 0);
         drawing = null;
      }
   }


 /**
  * A legacy drawing part of a sheet: its path, its parsed XML, the relationship id that links it
  * to the sheet, and the relationships read from its own .rels part. The v prefix is bound to the
  * VML namespace so the XPath in remapShapeIds can find shapes.
  */
 public class VmlDrawing {
	 private String relId;
	 private String fileName;
	 private XmlDocument contents;
	 private List<Relationship> relationships;

	 private Map<String, String> namespaces = new HashMap<String, String>();

	 public VmlDrawing(String vmlDrawingFileName, XmlDocument vmlDrawingFileContents, String rId) {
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
	  * For each pair whose key differs from its value, finds the v:shape whose id ends in the
	  * value and inserts a copy after it whose id ends in the key. For the pair 1030 → 1025, shape
	  * _x0000_s1025 is copied as _x0000_s1030. A shape that is not found is skipped; an XML error
	  * stops the remaining pairs, since the catch is outside the loop, and is logged as a warning.
	  */
	 public void remapShapeIds(Map<Integer, Integer> mapObjectIds) {
		 try {
			 for (Map.Entry<Integer, Integer> entry : mapObjectIds.entrySet()) {
				 if (entry.getKey().equals(entry.getValue()))
					 continue;

				 String strOrigValue = Integer.toString(entry.getValue());
				 net.evsavo.env.xml.XmlElement2 srcElement = (net.evsavo.env.xml.XmlElement2) contents.selectSingleNode(namespaces, "//v:shape[@id='_x0000_s" + strOrigValue + "']");
				 if (srcElement == null) {
					 net.evsavo.env.DebugException2.breakIfDebug();
					 continue;
				 }

				 net.evsavo.env.xml.XmlElement2 destElement = srcElement.copy();
				 String strId = destElement.getAttributeValue("id");

				 String strNewValue = Integer.toString(entry.getKey());
				 // Only the trailing number of the id is replaced, so the copy keeps the id's
				 // prefix, whatever it is.
				 strId = strId.substring(0, strId.length() - strOrigValue.length()) + strNewValue;
				 destElement.addAttributeChecked("id", strId);

				 ((net.evsavo.env.xml.XmlElement2) srcElement.getParent()).insertAfter(srcElement, destElement);
			 }
		 }
		 catch (net.evsavo.env.xml.TinyException e) {
			 net.evsavo.env.DebugException2.breakIfDebug();
			 log.warn("Could not duplicate shape in vmlDrawing.xml", e);
		 }
	 }

	 boolean hasRelationships() {
		 return relationships.size() > 0;
	 }
 }



 /**
  * Master cell and formula text of a shared formula, kept so dependent cells can shift the
  * references by their distance from the master.
  */
 private class CellFormula {
	 public PointInt cell;
	 public String formula;
	 private CellFormula(PointInt refCell, String formula) {
		 this.cell = refCell;
		 this.formula = formula;
	 }
 }


 /**
  * Measurer that WorkbookHandler hands to the workbook and that cleanup resets.
  */
 private FontMeasurer fontMeasurer = net.evsavo.xmlreport.FontMeasurer.DEFAULT;

 private boolean initialized = false;

    private Map<String, ElementHandler> picChildHandlers;

    private ListWrapper headerList = new ListWrapper();

    private int colSpan;

    private int rowIndex = -1;

    private String styleName;

    private ProcessReport report;

    private float defaultRowHeight = 49.72F;

    /**
     * True when the trim.tables property is "aggressively" in any letter case and with surrounding
     * space ignored; finishTable then also drops the trailing empty cells of every row.
     */
    private boolean aggressiveTrim = false;


    /**
     * True until the first worksheet has completed the document defaults.
     */
    private boolean autoSize = true;

    /**
     * Anchor column, row and their offsets in EMU, filled by the col, row and offset handlers and
     * reset at each from, to or extent start. anchorColOffset also serves WorkbookViewHandler as
     * its count of workbook views.
     */
    private int anchorCol;

    private int anchorColOffset;

    private int anchorRow;

    private int anchorRowOffset;


    // paper widths and heights in twips, indexed by paper size
    private static final int[] PAPER_WIDTHS = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};

    /**
     * Paired by position with PAPER_WIDTHS. Position plus one is the paperSize value that
     * PageSetupHandler accepts and findPaperSize returns.
     */
    private static final int[] PAPER_HEIGHTS = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};


    /**
     * Ctor.
     *
     * @param zipFile zip file (if null not parsing anything external).
     * @param parseFlags Parse flags.
     * @param properties The report properties to use.
     */
    public XlsxParser(OpenXmlPackage zipFile, int parseFlags, ReportProperties properties) {
        // initHandlers builds the root maps before startDocument can use them. Every handler map
        // below is built once here and shared by all parts this parser reads, and all state they
        // touch lives in the parser's fields.
        super(properties);
        initHandlers();
        corePropsHandlers = new HashMap<String, ElementHandler>();
        corePropsHandlers.put("dc:creator", new CreatorHandler());
        corePropsHandlers.put("dc:description", new DescriptionHandler());
        corePropsHandlers.put("cp:keywords", new KeywordsHandler());
        corePropsHandlers.put("dc:subject", new SubjectHandler());
        corePropsHandlers.put("dc:title", new TitleHandler());
        // workbook
        fontHandlers = new HashMap<String, ElementHandler>();
        workbookChildHandlers = new HashMap<String, ElementHandler>();
        workbookChildHandlers.put("x:workbookPr", new CodeNameHandler());
        workbookChildHandlers.put("x:bookViews", new BookViewsHandler());
        workbookChildHandlers.put("x:sheets", new SheetsHandler());
        workbookChildHandlers.put("x:definedNames", new DefinedNamesHandler());
        workbookChildHandlers.put("x:workbookProtection", new WorkbookProtectionHandler());
        workbookChildHandlers.put("x:pivotCaches", new PivotCachesHandler());
        definedNamesChildHandlers = new HashMap<String, ElementHandler>();
        definedNamesChildHandlers.put("x:definedName", new DefinedNameHandler());
        bookViewsChildHandlers = new HashMap<String, ElementHandler>();
        bookViewsChildHandlers.put("x:workbookView", new WorkbookViewHandler());
        // xl/styles.xml
        styleSheetChildHandlers = new HashMap<String, ElementHandler>();
        styleSheetChildHandlers.put("x:numFmts", new NumFmtsHandler());
        styleSheetChildHandlers.put("x:fonts", new FontsHandler());
        styleSheetChildHandlers.put("x:fills", new FillsHandler());
        styleSheetChildHandlers.put("x:cellStyleXfs", new CellStyleXfsHandler());
        styleSheetChildHandlers.put("x:cellXfs", new CellXfsHandler());
        styleSheetChildHandlers.put("x:cellStyles", new CellStylesHandler());
        styleSheetChildHandlers.put("x:dxf", new DxfHandler());
        styleSheetChildHandlers.put("x:tableStyleElement", new TableStyleElementHandler());
        styleSheetChildHandlers.put("x:borders", new BordersHandler());
        styleSheetChildHandlers.put("x:colors", new ColorsHandler());
        styleSheetChildHandlers.put("x:tableStyle", new TableStyleHandler());
        styleSheetChildHandlers.put("x:dxfs", new DxfsHandler());
        styleSheetChildHandlers.put("x:tableStyles", new TableStylesHandler());
        dxfHandlers = new HashMap<String, ElementHandler>();
        dxfHandlers.put("x:dxf", new DxfHandler());
        dxfChildHandlers = new HashMap<String, ElementHandler>();
        dxfChildHandlers.put("x:border", new BorderSetHandler());
        dxfChildHandlers.put("x:fill", new FillHandler());
        dxfChildHandlers.put("x:patternFill", new DxfPatternFillHandler());
        dxfChildHandlers.put("x:font", new DxfFontHandler());
        dxfChildHandlers.put("x:numFmt", new NumFmtHandler());
        dxfChildHandlers.put("x:alignment", new AlignmentHandler());
        tableStylesChildHandlers = new HashMap<String, ElementHandler>();
        tableStylesChildHandlers.put("x:tableStyle", new TableStyleHandler());
        tableStylesChildHandlers.put("x:tableStyleElement", new TableStyleElementHandler());
        numFmtHandlers = new HashMap<String, ElementHandler>();
        numFmtHandlers.put("x:numFmt", new NumFmtHandler());
        fontsChildHandlers = new HashMap<String, ElementHandler>();
        fontsChildHandlers.put("x:font", new FontHandler());
        fontChildHandlers = new HashMap<String, ElementHandler>();
        fontChildHandlers.put("x:b", new FontBoldHandler());
        fontChildHandlers.put("x:charset", new FontCharsetHandler());
        fontChildHandlers.put("x:color", new FontColorHandler());
        fontChildHandlers.put("x:family", new FontFamilyHandler());
        fontChildHandlers.put("x:i", new FontItalicHandler());
        fontChildHandlers.put("x:name", new FontNameHandler());
        fontChildHandlers.put("x:scheme", new FontSchemeHandler());
        fontChildHandlers.put("x:strike", new FontStrikeHandler());
        fontChildHandlers.put("x:sz", new FontSizeHandler());
        fontChildHandlers.put("x:u", new FontUnderlineHandler());
        fontChildHandlers.put("x:vertAlign", new FontVertAlignHandler());
        fillsChildHandlers = new HashMap<String, ElementHandler>();
        fillsChildHandlers.put("x:fill", new FillHandler());
        fillChildHandlers = new HashMap<String, ElementHandler>();
        fillChildHandlers.put("x:patternFill", new PatternFillHandler());
        fillChildHandlers.put("x:gradientFill", new GradientFillHandler());
        bordersChildHandlers = new HashMap<String, ElementHandler>();
        bordersChildHandlers.put("x:border", new BorderSetHandler());
        borderChildHandlers = new HashMap<String, ElementHandler>();
        borderChildHandlers.put("x:left", new LeftBorderHandler());
        borderChildHandlers.put("x:top", new TopBorderHandler());
        borderChildHandlers.put("x:right", new RightBorderHandler());
        borderChildHandlers.put("x:bottom", new BottomBorderHandler());
        borderChildHandlers.put("x:vertical", new VerticalBorderHandler());
        borderChildHandlers.put("x:horizontal", new HorizontalBorderHandler());
        borderChildHandlers.put("x:diagonal", new DiagonalBorderHandler());
        borderColorHandlers = new HashMap<String, ElementHandler>();
        borderColorHandlers.put("x:color", new BorderColorHandler());
        patternFillChildHandlers = new HashMap<String, ElementHandler>();
        patternFillChildHandlers.put("x:fgColor", new FillColorHandler());
        patternFillChildHandlers.put("x:bgColor", new BackgroundColorHandler());
        gradientFillChildHandlers = new HashMap<String, ElementHandler>();
        gradientFillChildHandlers.put("x:stop", new GradientStopHandler());
        gradientStopChildHandlers = new HashMap<String, ElementHandler>();
        gradientStopChildHandlers.put("x:color", new GradientStopColorHandler());
        cellXfHandlers = new HashMap<String, ElementHandler>();
        cellXfHandlers.put("x:xf", new CellFormatHandler());
        cellXfChildHandlers = new HashMap<String, ElementHandler>();
        cellXfChildHandlers.put("x:alignment", new AlignmentHandler());
        cellXfChildHandlers.put("x:protection", new ProtectionHandler());
        cellStyleHandlers = new HashMap<String, ElementHandler>();
        cellStyleHandlers.put("x:cellStyle", new CellStyleHandler());
        colorsChildHandlers = new HashMap<String, ElementHandler>();
        colorsChildHandlers.put("x:indexedColors", new IndexedColorsHandler());
        indexedColorsChildHandlers = new HashMap<String, ElementHandler>();
        indexedColorsChildHandlers.put("x:rgbColor", new RgbColorHandler());
        // xl/sharedStrings.xml
        sstChildHandlers = new HashMap<String, ElementHandler>();
        sstChildHandlers.put("x:si", new SiHandler());
        stringItemChildHandlers = new HashMap<String, ElementHandler>();
        stringItemChildHandlers.put("x:t", new CharacterDataHandler());
        stringItemChildHandlers.put("x:r", new RunHandler());
        runChildHandlers = new HashMap<String, ElementHandler>();
        runChildHandlers.put("x:rPr", new RunPropsHandler());
        runChildHandlers.put("x:t", new CharacterDataHandler());
        runPropsChildHandlers = new HashMap<String, ElementHandler>();
        runPropsChildHandlers.put("x:b", new RunBoldHandler());
        runPropsChildHandlers.put("x:u", new RunUnderlineHandler());
        runPropsChildHandlers.put("x:i", new RunItalicHandler());
        runPropsChildHandlers.put("x:sz", new RunFontSizeHandler());
        runPropsChildHandlers.put("x:color", new RunColorHandler());
        runPropsChildHandlers.put("x:rFont", new RunFontHandler());
        runPropsChildHandlers.put("x:family", new RunFontFamilyHandler());
        runPropsChildHandlers.put("x:charset", new RunCharsetHandler());
        runPropsChildHandlers.put("x:vertAlign", new RunVertAlignHandler());
        // xl/drawings/drawing
        wsDrChildHandlers = new HashMap<String, ElementHandler>();
        wsDrChildHandlers.put("xdr:oneCellAnchor", new OneCellAnchorHandler());
        wsDrChildHandlers.put("xdr:twoCellAnchor", new TwoCellAnchorHandler());
        wsDrChildHandlers.put("mc:AlternateContent", new AlternateContentHandler());
        alternateContentHandlers = new HashMap<String, ElementHandler>();
        alternateContentHandlers.put("mc:Choice", new ChoiceHandler());
        oneCellAnchorChildHandlers = new HashMap<String, ElementHandler>();
        oneCellAnchorChildHandlers.put("xdr:from", new FromAnchorHandler());
        oneCellAnchorChildHandlers.put("xdr:ext", new ExtentHandler());
        oneCellAnchorChildHandlers.put("xdr:pic", new PicHandler());
        oneCellAnchorChildHandlers.put("xdr:graphicFrame", new GraphicFrameHandler());
        twoCellAnchorChildHandlers = new HashMap<String, ElementHandler>();
        twoCellAnchorChildHandlers.put("xdr:from", new FromAnchorHandler());
        twoCellAnchorChildHandlers.put("xdr:to", new ToAnchorHandler());
        twoCellAnchorChildHandlers.put("xdr:pic", new PicHandler());
        twoCellAnchorChildHandlers.put("xdr:graphicFrame", new GraphicFrameHandler());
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
        picChildHandlers = new HashMap<String, ElementHandler>();
        picChildHandlers.put("xdr:nvPicPr", new NvPicPrHandler());
        picChildHandlers.put("xdr:blipFill", new BlipFillHandler());
        picChildHandlers.put("xdr:spPr", new SpPrHandler());
        spPrChildHandlers = new HashMap<String, ElementHandler>();
        spPrChildHandlers.put("a:xfrm", new TransformHandler());
        xfrmChildHandlers = new HashMap<String, ElementHandler>();
        xfrmChildHandlers.put("a:ext", new ExtentHandler());
        nvPicPrChildHandlers = new HashMap<String, ElementHandler>();
        nvPicPrChildHandlers.put("xdr:cNvPr", new DrawingNameHandler());
        blipFillChildHandlers = new HashMap<String, ElementHandler>();
        blipFillChildHandlers.put("a:blip", new BlipHandler());
        blipFillChildHandlers.put("a:srcRect", new SrcRectHandler());
        blipFillChildHandlers.put("a:stretch", new StretchHandler());
        stretchChildHandlers = new HashMap<String, ElementHandler>();
        stretchChildHandlers.put("a:fillRect", new FillRectHandler());
        graphicFrameChildHandlers = new HashMap<String, ElementHandler>();
        graphicFrameChildHandlers.put("a:graphic", new GraphicHandler());
        graphicFrameChildHandlers.put("xdr:nvGraphicFramePr", new NvGraphicFramePrHandler());
        nvGraphicFramePrChildHandlers = new HashMap<String, ElementHandler>();
        nvGraphicFramePrChildHandlers.put("xdr:cNvPr", new DrawingNameHandler());
        graphicDataHandlers = new HashMap<String, ElementHandler>();
        graphicDataHandlers.put("a:graphicData", new GraphicDataHandler());
        graphicDataChildHandlers = new HashMap<String, ElementHandler>();
        graphicDataChildHandlers.put("c:chart", new ChartHandler());
        sheetsChildHandlers = new HashMap<String, ElementHandler>();
        sheetsChildHandlers.put("x:sheet", new SheetEntryHandler());
        // xl/worksheets/sheet
        worksheetChildHandlers = new HashMap<String, ElementHandler>();
        worksheetChildHandlers.put("x:sheetPr", new SheetPrHandler());
        worksheetChildHandlers.put("x:sheetViews", new SheetViewsHandler());
        worksheetChildHandlers.put("x:sheetFormatPr", new SheetFormatHandler());
        worksheetChildHandlers.put("x:cols", new ColsHandler());
        worksheetChildHandlers.put("x:dimension", new DimensionHandler());
        worksheetChildHandlers.put("x:sheetData", new SheetDataHandler());
        worksheetChildHandlers.put("x:hyperlinks", new HyperlinksHandler());
        worksheetChildHandlers.put("x:mergeCells", new MergeCellsHandler());
        worksheetChildHandlers.put("x:pageMargins", new PageMarginsHandler());
        worksheetChildHandlers.put("x:pageSetup", new PageSetupHandler());
        worksheetChildHandlers.put("x:headerFooter", new HeaderFooterHandler());
        worksheetChildHandlers.put("x:rowBreaks", new RowBreaksHandler());
        worksheetChildHandlers.put("x:colBreaks", new ColBreaksHandler());
        worksheetChildHandlers.put("x:drawing", new DrawingLinkHandler());
        worksheetChildHandlers.put("x:legacyDrawing", new LegacyDrawingHandler());
        worksheetChildHandlers.put("x:oleObjects", new OleObjectsHandler());
        worksheetChildHandlers.put("x:tablePart", new TablePartHandler());
        worksheetChildHandlers.put("x:protectedRanges", new IgnoreHandler());
        worksheetChildHandlers.put("x:sheetProtection", new SheetProtectionHandler());
        worksheetChildHandlers.put("x:tableParts", new TablePartsHandler());
        worksheetChildHandlers.put("x:conditionalFormatting", new ConditionalFormatHandler());
        worksheetChildHandlers.put("x:extLst", new ExtLstHandler());
        tablePartsChildHandlers = new HashMap<String, ElementHandler>();
        tablePartsChildHandlers.put("x:tablePart", new TablePartHandler());
        oleObjectHandlers = new HashMap<String, ElementHandler>();
        oleObjectHandlers.put("x:oleObject", new EmbeddedObjectHandler());
        oleObjectHandlers.put("mc:AlternateContent", new EmbeddedPackageHandler());
        oleAlternateContentChildHandlers = new HashMap<String, ElementHandler>();
        oleAlternateContentChildHandlers.put("mc:Choice", new PushShapeHandler());
        oleObjectLinkHandlers = new HashMap<String, ElementHandler>();
        oleObjectLinkHandlers.put("x:oleObject", new ObjectAttrHandler());
        objectPrHandlers = new HashMap<String, ElementHandler>();
        objectPrHandlers.put("x:objectPr", new ObjectPrHandler());
        anchorHandlers = new HashMap<String, ElementHandler>();
        anchorHandlers.put("x:anchor", new AnchorHandler());
        anchorChildHandlers = new HashMap<String, ElementHandler>();
        anchorChildHandlers.put("x:from", new FromAnchorHandler());
        anchorChildHandlers.put("x:to", new ToAnchorHandler());
        // xl/tables/table
        tableHandlers = new HashMap<String, ElementHandler>();
        tableHandlers.put("x:table", new TableRangeHandler());
        tableHandlers.put("x:autoFilter", new AutoFilterHandler());
        tableHandlers.put("x:tableStyleInfo", new TableStyleInfoHandler());
        sheetViewsChildHandlers = new HashMap<String, ElementHandler>();
        sheetViewsChildHandlers.put("x:sheetView", new SheetViewHandler());
        sheetViewChildHandlers = new HashMap<String, ElementHandler>();
        sheetViewChildHandlers.put("x:pane", new PaneHandler());
        sheetPrChildHandlers = new HashMap<String, ElementHandler>();
        sheetPrChildHandlers.put("x:pageSetUpPr", new FitToPageHandler());
        // col is in cols
        colHandlers = new HashMap<String, ElementHandler>();
        colHandlers.put("x:col", new ColHandler());
        // row is in sheetData
        sheetDataChildHandlers = new HashMap<String, ElementHandler>();
        sheetDataChildHandlers.put("x:row", new RowHandler());
        hyperlinkHandlers = new HashMap<String, ElementHandler>();
        hyperlinkHandlers.put("x:hyperlink", new HyperlinkHandler());
        cellHandlers = new HashMap<String, ElementHandler>();
        cellHandlers.put("x:c", new CellHandler());
        cellChildHandlers = new HashMap<String, ElementHandler>();
        cellChildHandlers.put("x:f", new FormulaHandler());
        cellChildHandlers.put("x:is", new InlineStringHandler());
        cellChildHandlers.put("x:v", new CellValueHandler());
        mergeCellsChildHandlers = new HashMap<String, ElementHandler>();
        mergeCellsChildHandlers.put("x:mergeCell", new MergeCellHandler());
        headerFooterHandlers = new HashMap<String, ElementHandler>();
        headerFooterHandlers.put("x:oddHeader", new OddHeaderHandler());
        headerFooterHandlers.put("x:evenHeader", new EvenHeaderHandler());
        headerFooterHandlers.put("x:firstHeader", new FirstHeaderHandler());
        headerFooterHandlers.put("x:oddFooter", new OddFooterHandler());
        headerFooterHandlers.put("x:evenFooter", new EvenFooterHandler());
        headerFooterHandlers.put("x:firstFooter", new FirstFooterHandler());
        rowBreakHandlers = new HashMap<String, ElementHandler>();
        rowBreakHandlers.put("x:brk", new RowBreakHandler());
        colBreakHandlers = new HashMap<String, ElementHandler>();
        colBreakHandlers.put("x:brk", new ColBreakHandler());
        pivotCacheHandlers = new HashMap<String, ElementHandler>();
        pivotCacheHandlers.put("x:pivotCache", new PivotCacheRefHandler());
        // A null package means nothing external is read, and the file type then defaults to 9.
        this.zipFile = zipFile;
        fileType = zipFile != null ? zipFile.getFileType() : 9;
        document = new Document();
        document.getHeader().setFormat(fileType);
        document.getHeader().setAllStructures(headerList);
        cellPending = false;
        contextStack = new ArrayList<HandlerEntry>();
        lineNumber = 0;
        skipDepth = -1;
        currentHandler = null;
        dxfStyles = new ArrayList<TableStyle>();
        // The base ParseState pushed here targets the document body and stays at the bottom of the
        // stack while parsing.
        currentList = new ListWrapper();
        pushProps();
        currentProps().listBody = document.getBody();
        pictureIndexes = new HashMap<String, Integer>();
        drawings = new ArrayList<DrawingInfo>();
        drawingList = new ArrayList<VmlDrawing>();
        this.parseFlags = parseFlags;
        dpi = properties.getInt("default.image.dpi");
        chartRef = new ChartPartLoader(this);
        // Only the value "aggressively" turns aggressive trimming on; any other value or none
        // leaves it off.
        String strTrim = properties.getString("trim.tables");
        aggressiveTrim = strTrim != null ? strTrim.toLowerCase().trim().equals("aggressively") : false;
        if (zipFile != null) {
            // External link parts are numbered from 1. Each part is added with its relationships,
            // and the loop stops at the first number for which either the part or its .rels part
            // is missing, so a gap in the numbering ends it.
            int si = 1;
            while (true) {
                byte[] data = zipFile.getPartData("xl\\externalLinks\\externalLink" + si + ".xml");
                byte[] rels = zipFile.getPartData("xl\\externalLinks\\_rels\\externalLink" + si + ".xml.rels");
                if (data == null || rels == null)
                    break;
                document.getHeader().addExternalLink(data, rels);
                si++;
            }
        }
    }


    /**
     * Clears the ParseState stack, including the base state the constructor pushed, and the open
     * element entries, then resets the font measurer.
     */
    @Override
    public void cleanup() {
        currentList.clear();
        contextStack.clear();
        fontMeasurer.reset();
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
     * Parses a package read from a stream with this parser as its SAX handler, placing the new
     * package in zipFile so handlers resolve relationships and parts against it. The previous
     * package is restored in finally, also on failure. A TinyException wrapping a
     * TemplateParseException is unwrapped; any other is wrapped with code 2, the current element
     * path and the element count.
     */
    @Override
    public void parseTemplate(InputStream in) throws TemplateParseException, IOException {
        OpenXmlPackage existingParser = zipFile;
        try {
            OpenXmlPackage loadingTemplate = new OpenXmlPackage(9, in, getProperties());
            zipFile = loadingTemplate;
            loadingTemplate.parse(this);
            loadingTemplate.clear();
        } catch (TinyException te) {
            if (te.getCause() instanceof TemplateParseException)
                throw (TemplateParseException) te.getCause();
            throw new TemplateParseException(te, 2, getCurrentPath(), getElementCount());
        } finally {
            zipFile = existingParser;
        }
    }


    /**
     * @return the path of the elements being parsed.
     */
    @Override
    public String getCurrentPath() {
        // Joins the entry names from the bottom up, each followed by '/', so the path starts with
        // the part's content type and keeps a trailing slash, for example the content type, then
        // "x:worksheet/x:sheetData/x:row/" while a row is read.
        StringBuilder path = new StringBuilder();
        for (HandlerEntry entry : contextStack)
            path.append(entry.name).append('/');
        return path.substring(0, path.length());
    }


    /**
     * @return The number of elements processed so far.
     */
    @Override
    public int getElementCount() {
        // lineNumber grows by one for each element started, whatever line it sits on.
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
    public void startDocument(XmlSaxHandler handler) {
        // Pushes the root entry for the part and installs its root map, so the part's top element
        // is matched there. An unknown content type pushes nothing and is logged; its elements
        // then find no entry with a map and none is dispatched.
        xmlReader = handler;
        String contentType = getContentType();
        if (contentTypeHandlers.containsKey(contentType)) {
            contextStack.add(new HandlerEntry(contentType));
            setProcs(contentTypeHandlers.get(contentType));
        } else {
            DebugException2.breakIfDebug();
            log.error(String.format("Do not know how to parse [%s].", contentType));
        }
    }


    @Override
    public void endDocument() {
        // pad each worksheet's columns out to the cell count of the first row of the table that follows it
        ElementWorksheet sheet = null;
        // si counts worksheets in body order, so firstSheetIndex and lastSheetIndex pick the
        // sheets at those positions, whose names the workbook then records.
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
                if (table.getRowCount() != 0 && sheet.getColumnCount() < table.getRow(0).getCellCount()) {
                    for (int ii = sheet.getColumnCount() + 1; ii < table.getRow(0).getCellCount(); ii++)
                        sheet.setColumnWidth(ii, 0, ColumnInfo.DEFAULT_WIDTH);
                }
                sheet = null;
                continue;
            } else {
                DebugException2.breakIfDebug();
            }
        }

        // The root entry is removed only when startDocument pushed one, which keeps contextStack
        // balanced from part to part.
        String contentType = getContentType();
        if (contentTypeHandlers.containsKey(contentType))
            contextStack.remove(contextStack.size() - 1);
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
            // Handlers are looked up by the name qualifyName builds from the namespace and local
            // name, not by the element's own qName.
            String name = qualifyName(namespaceURI, lName);
            elementNames.add(qName);
            lineNumber++;
            // Every element gets an entry, skipped ones included, so endElement can remove exactly
            // one entry per element.
            contextStack.add(new HandlerEntry(name));
            currentHandler = null;
            // Any x:table element registers a workbook table here, whether or not a handler later
            // matches it.
            if (name.equals("x:table"))
                addTable(attrs);
            // A copy of each element with its attributes is kept on attrStack and added under
            // currentElement.
            net.evsavo.util.xml.XmlElement element = new net.evsavo.util.xml.XmlElement(name);
            copyAttributes(attrs, element);
            attrStack.add(element);
            if (currentElement != null)
                currentElement.addChild(element);
            currentElement = element;
            if (name.equals("mc:Choice"))
                markupCompatState = STATE_ACTIVE;
            else if (name.equals("mc:Fallback"))
                markupCompatState = STATE_DONE;
            // inside an unhandled element: skip its children
            if (skipDepth != -1 && contextStack.size() >= skipDepth)
                return;
            // The iterator starts just below the new entry, so the search begins at the parent and
            // climbs to the nearest entry that has a map; only that one map is consulted. With
            // x:row inside x:sheetData, x:row is found in the map SheetDataHandler installed; an
            // unknown x:foo under x:row misses in the x:row map, and skipDepth becomes the current
            // stack size so its whole subtree is skipped.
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
                        // Unknown elements with other prefixes, such as mc: or a:, are not
                        // skipped; their own children are then looked up in the same ancestor map.
                        if (ns.equals("x") || ns.equals("o") || ns.equals("v")) {
                            skipDepth = contextStack.size();
                        }
                    }
                    return;
                }
                currentElementName = name;
                // currentElementName is set just before the handler runs, so the handler sees the name it
                // was matched on.
                currentHandler.startElement(this, name, new NamespaceAttributes(attrs));
                return;
            }
        } catch (TemplateParseException ex) {
            throw new TinyException(ex);
        }
    }


   /** load the images that the theme references */
   public void loadThemeImages(net.evsavo.document.Theme theme)
   {
      // Reads every image the theme's relationships point to into the document header;
      // relationships of other types are ignored.
      if (theme == null)
         return;
      if (theme.getRelationships() == null)
         return;
      for (Relationship relationship : theme.getRelationships()) {
         if (relationship.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
            loadImage(relationship.getTarget());
         else {
            net.evsavo.env.DebugException2.breakIfDebug();
         }
      }
   }


   /**
    * Turns a theme-relative target into a package path by dropping everything up to the last "../"
    * and adding "xl/": "../media/image1.png" becomes "xl/media/image1.png".
    */
   private void loadImage(String filename)
   {
      int index = filename.lastIndexOf("../");
      if (index != -1)
         filename = filename.substring(index + 3);
      filename = "xl/" + filename; // make the name relative to the root so we can find it in the file

      // pictureIndexes is keyed by the prefixed name, so each part is read and added to the header
      // at most once.
      if (pictureIndexes.containsKey(filename))
         return;

      // The picture type is taken from the file name; the data itself is not examined here.
      byte[] data = zipFile.getPartData(filename);
      int ind = document.getHeader().addPicture(filename, net.evsavo.format.htm.HtmlImage.stringToTypeNoError(filename), data, false);
      pictureIndexes.put(filename, ind);
   }


   private void copyAttributes(net.evsavo.env.xml.SaxAttributes attrs, net.evsavo.util.xml.XmlElement element)
   {
      for (int i = 0; i < attrs.getLength(); i++)
         element.addAttribute(new net.evsavo.util.xml.XmlAttribute(attrs.getQName(i), attrs.getValue(i)));
   }


   /**
    * Registers a copy of the font named by x:rFont with the document header and keeps it as
    * currentFont for the x:family and x:charset elements of the same run.
    */
   private class RunFontHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
         net.evsavo.document.FontAttributes font = new net.evsavo.document.FontAttributes();
         font.setName(attrs.get("val"));
         parser.currentFont = parser.document.getHeader().addFontCopy(font);

         if (!parser.document.getHeader().isExcelFormat()) {
            parser.setProcs(XlsxParser.this.fontHandlers);
         }
      }

      @Override
      void endElement(XlsxParser parser, String qName)
      {
         // When fileType is 9 or 11, currentFont is kept past the font element. The run's
         // end handler applies its display name to the run and clears it then.
         if ((parser.fileType != 9) && (parser.fileType != 11))
            parser.currentFont = null;
      }
   }


   /**
    * Maps x:family values "0" to "5" onto the header's family codes: "1" becomes 6 and "2" becomes
    * 4, for example. Any other value fails an assertion. Nothing happens when no run font is open.
    */
   private class RunFontFamilyHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
         if (parser.currentFont == null)
            return;

         String family = attrs.get("val");
         switch(family)
         {
            case "0":
            {
               parser.currentFont.setFamily(8);
               break;
            }
            case "1":
            {
               parser.currentFont.setFamily(6);
               break;
            }
            case "2":
            {
               parser.currentFont.setFamily(4);
               break;
            }
            case "3":
            {
               parser.currentFont.setFamily(3);
               break;
            }
            case "4":
            {
               parser.currentFont.setFamily(5);
               break;
            }
            case "5":
            {
               parser.currentFont.setFamily(2);
               break;
            }
            default:
               net.evsavo.util.AssertException._assert(false);
               break;
         }
      }
   }


   /**
    * The fieldChar started here inherits runChar's formatting, and each property child then
    * changes only this copy.
    */
   private class RunPropsHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs)
      {
         parser.currentProps().fieldChar = new net.evsavo.document.element.ElementChar(parser.currentProps().runChar);
         parser.currentProps().fieldChar.ltr = true;

         if (parser.cellPending)
            parser.currentProps().inText = true;

         parser.setProcs(XlsxParser.this.runPropsChildHandlers);
      }

      /**
       * Decides how the run's formatting reaches the body. Outside the shared string table, a
       * fieldChar equal to spanChar is dropped and spanChar is reused. Otherwise, when the body
       * already ends with a char element, spanChar takes fieldChar's values and stands for both;
       * when it does not, fieldChar is appended and becomes the new spanChar.
       */
      @Override
      void endElement(XlsxParser parser, String qname)
      {
         // For fileType 9 or 11 the run font's display name is applied now, after x:family and
         // x:charset have been read, and currentFont is released.
         if ((parser.fileType == 9) || (parser.fileType == 11)) {
            if (parser.currentFont != null)
               parser.currentProps().fieldChar.setFont(new net.evsavo.document.FontProperty(parser.currentFont.getDisplayName()));
            parser.currentFont = null;
         }

         // use original if no change to save memory
         if (!parser.cellPending && parser.currentProps().fieldChar.equals(parser.currentProps().spanChar))
         {
            parser.currentProps().fieldChar = parser.currentProps().spanChar;
            return;
         }

         // combine runs with same formatting
         Element elemLast = parser.lastElement();
         if ((elemLast != null) && (elemLast.getType() == Element.TYPE_CHAR))
         {
            parser.currentProps().spanChar.copyFrom(parser.currentProps().fieldChar);
            parser.currentProps().fieldChar = parser.currentProps().spanChar;
            return;
         }

         parser.currentProps().listBody.append(parser.currentProps().fieldChar);
         parser.currentProps().spanChar = parser.currentProps().fieldChar;
      }
   }


   /**
    * Sets the foreground color of the run's fieldChar. A theme attribute is used first, combined
    * with an optional tint; otherwise rgb and indexed are considered only when fileType is 9 or
    * 11.
    */
   private class RunColorHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs)
      {
         String color = null;

         if (parser.currentStyle != null) {
            String atr = attrs.get("theme");
            if (atr != null) {
               int ind = Integer.parseInt(atr);
               net.evsavo.document.RgbProperty clr = new net.evsavo.document.RgbProperty(parser.getDocHeader().getTheme().getThemeColor(ind));
               String tint = attrs.get("tint");
               Integer[] tintShade;
               if (tint != null) {
                  net.evsavo.env.DebugException2.breakIfDebug();
                  tintShade = net.evsavo.document.ColorProperty.parseTintPair(tint);
               }
               else
                  tintShade = new Integer[]{null, null};
               parser.currentProps().fieldChar.setForeColor(new net.evsavo.document.ColorProperty(clr, atr, tintShade[0], tintShade[1]));
               return;
            }
         }

         String atr = attrs.get("theme");
         if (atr != null) {
            int ind = Integer.parseInt(atr);

            net.evsavo.document.RgbProperty clr = new net.evsavo.document.RgbProperty(parser.getDocHeader().getTheme().getThemeColor(ind));
            String tint = attrs.get("tint");
            Integer[] tintShade;
            if (tint != null)
               tintShade = net.evsavo.document.ColorProperty.parseTintPair(tint);
            else
               tintShade = new Integer[]{null, null};

            parser.currentProps().fieldChar.setForeColor(new net.evsavo.document.ColorProperty(clr, atr, tintShade[0], tintShade[1]));
            return;
         }

         // rgb and indexed are only read when fileType is 9 or 11. Otherwise, a color
         // without a theme attribute sets nothing.
         if ((parser.fileType == 9) || (parser.fileType == 11)) {
            // An rgb longer than six digits keeps its last six, so "FFAABBCC" gives "AABBCC". An
            // rgb of six digits or fewer is used only when there is no indexed attribute, because
            // the indexed branch runs and returns first.
            color = attrs.get("rgb");
            if ((color != null) && (color.length() > 6))
               color = color.substring(color.length() - 6);  // alpha stored in front, not back
            else
            {
               String index = attrs.get("indexed");
               if (index != null)
               {
                  int clrIndex = Integer.parseInt(index);
                  net.evsavo.document.RgbColor rgb = parser.getWorkbook().getIndexedColor(clrIndex);
                  parser.currentProps().fieldChar.setForeColor(new net.evsavo.document.ColorProperty(new net.evsavo.document.RgbColor(rgb), clrIndex));
                  return;
               }
            }
         }
         if (color == null)
            return;
         parser.currentProps().fieldChar.setForeColor(new net.evsavo.document.ColorProperty(color));
      }
   }


    /**
     * An absent val counts as true, following parseBool.
     */
    private class FontItalicHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.italic = parseBool(attrs.get("val"));
        }
    }


   /**
    * Any x:u sets UnderlineProperty(12); the val attribute is not read.
    */
   private class RunUnderlineHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
         parser.currentProps().fieldChar.setUnderline(new net.evsavo.document.UnderlineProperty(12));
      }
   }


   /**
    * For fileType 9 or 11 the size is doubled; in every case 0.5 is added and the value truncated,
    * so 11 gives 22 and 10.3 gives 21.
    */
   private class RunFontSizeHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
         float sz = Float.parseFloat(attrs.get("val"));
         if (((parser.fileType == 9) || (parser.fileType == 11)))
            sz *= 2;

         parser.currentProps().fieldChar.setFontSize(Integer.valueOf((int) (sz + 0.5)));
      }
   }


   /**
    * superscript sets vertical alignment 1 and subscript 2; any other value leaves it unchanged.
    */
   private class RunVertAlignHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
         final String value = attrs.get("val");
         if ("superscript".equals(value))
            parser.currentProps().fieldChar.setVertAlign(Integer.valueOf(1));
         else if ("subscript".equals(value))
            parser.currentProps().fieldChar.setVertAlign(Integer.valueOf(2));
         else
            net.evsavo.env.DebugException2.breakIfDebug();
      }

   }


   /**
    * Ensures a default style exists for each of the types 1 to 4, under the display names given.
    */
   private void addDefaultStyles()
   {
      addStyle("Normal", 1);
      addStyle("DefaultParagraphFont", 2);
      addStyle("TableNormal", 3);
      addStyle("NoList", 4);
   }


   /**
    * Adds a default style of the given type only when the header has none. It is created from
    * "Normal", given the display name, a font size of 10 * 2 for both size fields, and the
    * header's default char font, which createFont registers first when the header does not have it
    * yet.
    */
   private void addStyle(String name, int type)
   {
      if (getDocHeader().getDefaultStyle(type) == null) {

         net.evsavo.document.ParaStyle style = net.evsavo.document.ParaStyle.create(getDocument(), "Normal", type);
         net.evsavo.env.DebugException2.breakIfDebug();
         style.setDisplayName(name);
         style.setDefaultStyle(true);
         int defaultFontSize = 10 * 2;
         net.evsavo.env.DebugException2.breakIf(style.getCharProps().getEffectiveFontSize() != defaultFontSize);
         style.getCharProps().setFontSize(Integer.valueOf(defaultFontSize));
         style.getCharProps().setFontSizeCs(Integer.valueOf(defaultFontSize));

         String fontName = document.getHeader().getDefaultChar().getFont().getName();
         net.evsavo.env.DebugException2.breakIf(fontName == null);
         net.evsavo.document.FontAttributes font = document.getHeader().findFontByName(fontName);
         if (font == null)
            font = createFont(this, fontName);
         style.getCharProps().setFontNames(font.getDisplayName(), null, null, null, null, null, null, null, null);

         getDocHeader().addStyle(style);
      }
   }


   /**
    * Sends the children of a rich text run x:r to the run handlers and marks the state as inside
    * text, so CharacterDataHandler appends to the run's formatting rather than resetting it to
    * runChar.
    */
   private class RunHandler extends ElementHandler {

      @Override
      public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs)
      {
         parser.setProcs(XlsxParser.this.runChildHandlers);
         parser.currentProps().inText = true;
      }
   }


    private class RowBreaksHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            parser.setProcs(XlsxParser.this.rowBreakHandlers);
        }
    }


   /**
    * Routes x:from and x:to of an object's x:anchor to the shared anchor handlers, which position
    * the current block.
    */
   private class AnchorHandler extends ElementHandler {
      @Override
      void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
         parser.setProcs(XlsxParser.this.anchorChildHandlers);
      }

   }


   /**
    * Reads an x:is with the shared string item handlers, but the text lands in the cell's own
    * paragraph because CellHandler has already pointed listBody there.
    */
   private class InlineStringHandler extends ElementHandler
   {
      @Override
      void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs)
      {
         parser.setProcs(XlsxParser.this.stringItemChildHandlers);
         parser.currentProps().inText = true;
      }
   }


   /**
    * defaultRowHeight is in points and stored in twentieths, so "15" gives 300; defaultColWidth
    * and baseColWidth are passed on as read.
    */
   private class SheetFormatHandler extends ElementHandler
   {
      @Override
      void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs)
      {
         if (attrs.contains("defaultColWidth"))
            parser.worksheet.setDefaultColWidth(Double.parseDouble(attrs.get("defaultColWidth")));
         if (attrs.contains("baseColWidth"))
            parser.worksheet.setDefaultColumnWidth(Integer.parseInt(attrs.get("baseColWidth")));
         if (attrs.contains("defaultRowHeight"))
            parser.worksheet.setDefaultRowHeight((int)(Float.parseFloat(attrs.get("defaultRowHeight")) * 20));
      }
   }


   /**
    * Inside a dxf, the pattern fill replaces the style's background with one of the given
    * patternType, which may be null here; its fgColor and bgColor children then add the colors.
    */
   private class DxfPatternFillHandler extends ElementHandler
   {
      @Override
      void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs)
      {
         parser.setProcs(XlsxParser.this.patternFillChildHandlers);
         String type = attrs.get("patternType");
         net.evsavo.document.Background lastFill = new net.evsavo.document.Background(type);

         parser.currentStyle.getCellProps().setBackground(lastFill);
      }
   }


    private class PicHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(picChildHandlers);
        }
    }


   private class NvGraphicFramePrHandler extends ElementHandler
   {
      @Override
      void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs)
      {
         parser.setProcs(XlsxParser.this.nvGraphicFramePrChildHandlers);
      }
   }


   // Register the handlers for the top-level elements
   private void initHandlers() {
      // Each part type has a map holding only its root element; the root's handler then installs
      // the maps for its children. The workbook, template and macro-enabled main parts all use the
      // same workbook map.
      Map<String, ElementHandler> coreFileProperties = new HashMap<String, ElementHandler>();
      coreFileProperties.put("cp:coreProperties",  new CorePropertiesHandler());

      Map<String, ElementHandler> styles = new HashMap<String, ElementHandler>();
      styles.put("x:styleSheet", new StyleSheetHandler());

      Map<String, ElementHandler> workbook = new HashMap<String, ElementHandler>();
      workbook.put("x:workbook", new WorkbookHandler());

      Map<String, ElementHandler> sharedStringTable = new HashMap<String, ElementHandler>();
      sharedStringTable.put("x:sst", new SstHandler());

      Map<String, ElementHandler> tableDefinition = new HashMap<String, ElementHandler>();
      tableDefinition.put("x:table", new TableDefHandler());

      Map<String, ElementHandler> drawings = new HashMap<String, ElementHandler>();
      drawings.put("xdr:wsDr", new WsDrHandler());

      Map<String, ElementHandler> worksheet = new HashMap<String, ElementHandler>();
      worksheet.put("x:worksheet", new WorksheetHandler());

      contentTypeHandlers = new java.util.HashMap<>();
      contentTypeHandlers.put("application/vnd.openxmlformats-package.core-properties+xml", coreFileProperties);
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml", styles);
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml", workbook);
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.template.main+xml", workbook);
      contentTypeHandlers.put("application/vnd.ms-excel.sheet.macroEnabled.main+xml", workbook);
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml", sharedStringTable);
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml", tableDefinition);
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.drawing+xml", drawings);
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml", worksheet);
   }


   /** element depth below which handlers are skipped, -1 if none are skipped */
   private int skipDepth;


   /**
    * Registers a table under its displayName, with its ref range and the name of the sheet read
    * last. The asserts check only when assertions are enabled; they expect a workbook, a current
    * worksheet, both attributes, and a name that is not registered yet.
    */
   private void addTable(final net.evsavo.env.xml.SaxAttributes tableAttributes)
   {
      assert ((getWorkbook() != null) && (getCurrentWorksheet() != null) && (tableAttributes.getValue("ref") != null) && (tableAttributes.getValue("displayName") != null));
      final SheetInfo table = new SheetInfo();
      table.setName(tableAttributes.getValue("displayName"));
      table.setLocation(tableAttributes.getValue("ref"));
      final String sheetName = getCurrentWorksheet().getName();
      assert ((sheetName != null) && (sheetName.length() > 0)) : sheetName;
      table.setSheetName(sheetName);
      assert (getWorkbook().getTable(table.getName()) == null);
      getWorkbook().addTable(table);
      assert (getWorkbook().getTable(table.getName()) == table);
   }

   private boolean inStyleSheet;

   private net.evsavo.util.xml.XmlElement currentXmlElement;


   private net.evsavo.document.DocHeader getDocHeader()
   {
      assert (getDocument() != null);
      return getDocument().getHeader();
   }


   private ElementWorkbook getWorkbook()
   {
      assert (getDocHeader() != null);
      return getDocHeader().getWorkbook();
   }


   /**
    * Completes the header defaults using the default font size for the word.version property, then
    * adds the default styles, which read the header's default char font.
    */
   private void setupDefaults()
   {
      document.getHeader().completeDefaults(true, net.evsavo.xmlreport.EvsavoReports.getDefFontSize(getProperties().get("word.version").getInt()));
      addDefaultStyles();
   }


   @Override
   public void endElement(String namespaceURI, String lName, String qName) throws net.evsavo.env.xml.TinyException {
      // The element stacks are popped first, so the tail of attrStack is now the parent of the
      // element that is ending.
      elementNames.remove(elementNames.size() - 1);
      attrStack.remove(attrStack.size() - 1);

      // get parent
      if ((cellFormatApplied) || (inStyleSheet)) {
         if (attrStack.size() != 0)
            currentXmlElement = (net.evsavo.util.xml.XmlElement) attrStack.peekTail();

         // resolve indexed colors once the whole style sheet has been read
         if (inStyleSheet && lName.equals("styleSheet")) {
            // Fills, borders and fonts were stored while their indexed colors could still be
            // redefined by x:colors, which comes after them in a style sheet, so each indexed
            // color is looked up again here. resolveColor returns null for a color without an
            // index, and only items with at least one resolved color are replaced.
            ElementWorkbook workbook = getWorkbook();
            for (int ind = 0; ind < workbook.fillCount(); ind++) {
               Background bkgnd = workbook.getFill(ind);

               ColorProperty clrBkgnd = resolveColor(workbook, bkgnd.getBackgroundColor());
               ColorProperty clrPattern = resolveColor(workbook, bkgnd.getPatternColor());

               if ((clrPattern != null) || (clrBkgnd != null))
                  workbook.setFill(ind, bkgnd.withValues(clrPattern, clrBkgnd, null, null, null, null));
            }

            for (int ind = 0; ind < workbook.borderCount(); ind++) {
               CellBorders brdr = workbook.getBorder(ind);

               ColorProperty clr = resolveColor(workbook, brdr.getLeft().getColor());
               Border left = clr == null ? null : brdr.getLeft().withValues(null, null, clr);

               clr = resolveColor(workbook, brdr.getTop().getColor());
               Border top = clr == null ? null : brdr.getTop().withValues(null, null, clr);

               clr = resolveColor(workbook, brdr.getRight().getColor());
               Border right = clr == null ? null : brdr.getRight().withValues(null, null, clr);

               clr = resolveColor(workbook, brdr.getBottom().getColor());
               Border bottom = clr == null ? null : brdr.getBottom().withValues(null, null, clr);

               clr = resolveColor(workbook, brdr.getDiagonal().getColor());
               Border diagonal = clr == null ? null : brdr.getDiagonal().withValues(null, null, clr);

               // Sides without an indexed color are passed as null.
               if ((left != null) || (top != null) || (right != null) || (bottom != null) || (diagonal != null))
                  workbook.setBorders(ind, brdr.withBorders(left, top, right, bottom, diagonal));
            }

            for (int ind = 0; ind < workbook.fontCount(); ind++) {
               ExcelFont font = workbook.getFont(ind);

               ColorProperty clr = resolveColor(workbook, font.color);
               if (clr != null)
                  workbook.setFont(ind, font.derive(null, null, clr, null, null, null, null, null));
            }
         }
      }

      try {
         String name = qualifyName(namespaceURI, lName);

         // The sheet's table is tidied before the worksheet handler's endElement applies the
         // format rules to it.
         if (name.equals("x:worksheet")) {
            finishTable();
         }

         // While a subtree is being skipped no end handler runs, including the one for the element
         // that started the skip.
         if (skipDepth == -1) {
            // the innermost entry that has handlers gets the end tag
            for (ListIterator<HandlerEntry> iter = contextStack.listIterator(contextStack.size() - 1); iter.hasPrevious(); ) {
               // Only an element's own entry is ever given a map, so the parent entry still holds
               // the map that matched at the start, and the same handler receives the end tag.
               HandlerEntry entry = iter.previous();

               if (entry.handlers != null) {
                  ElementHandler ctrl = entry.handlers.get(name);
                  if (ctrl != null)
                     ctrl.endElement(this, name);
                  break;
               }
            }
         }
         // The entry is removed whether or not a handler ran, matching the push in startElement.
         contextStack.remove(contextStack.size() - 1);
         currentHandler = null;

         if (name.equals("mc:Choice") || name.equals("mc:Fallback") || name.equals("mc:AlternateContent"))
         {
            markupCompatState = 0;
         }
         // Skipping ends once the element that set skipDepth has closed: with skipDepth 4, closing
         // that element leaves three entries.
         if (contextStack.size() < skipDepth)
            skipDepth = -1;
      } catch (net.evsavo.format.TemplateParseException ex) {
         throw new net.evsavo.env.xml.TinyException(ex);
      }
   }


   /**
    * Tidies up the current table once its worksheet has been read.
    */
   private void finishTable()
   {
      // A sheet without rows is left as it is.
      if (currentTable != null) {

         if (currentTable.getRowCount() == 0)
            return;

         final net.evsavo.document.element.table.ElementTable table = currentTable;

         // drop the trailing empty cells of each row
         if (aggressiveTrim)
            for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
               net.evsavo.document.element.table.ElementRow row = table.getRow(rowOn);
               // Scans from the last cell backwards and stops at the first one with a raw value,
               // formula, content or merge. For cells [value, empty, empty] the trim starts at
               // index 1 and two cells are removed.
               int colIndexTrimStart = row.getCellCount();
               for (int colOn = row.getCellCount() - 1; colOn >= 0; colOn--) {
                  net.evsavo.document.element.table.ElementCell cell = row.getCell(colOn);
                  if ((cell.getRawValue() != null) || (cell.getFormula() != null) || (!cell.isEmpty(true)) || (cell.isHorizMerged()) || (cell.isMerged()))
                     break;
                  colIndexTrimStart = colOn;
               }
               if (colIndexTrimStart < row.getCellCount())
                  row.removeCells(colIndexTrimStart, row.getCellCount()-colIndexTrimStart);
            }
         // trimTrailingRows receives the same trim mode.
         table.trimTrailingRows(aggressiveTrim);

         // maxCells is the cell count of the longest row after trimming.
         final int maxCells = getMaxCellCount(table);

         // rows short of cells get the missing width and cell count after their last cell
         for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
            final net.evsavo.document.element.table.ElementRow row = table.getRow(rowOn);
            // a merged cell covers the columns of its span (A1:E1 is one cell of five columns)
            final int numCellsShort = maxCells - row.getColumnSpan();
            // A short row records the missing columns in gridAfter and, when a worksheet is open,
            // their total width in twipsAfter. With maxCells 5 and a row spanning 3 columns, the
            // widths of columns 3 and 4 are summed and gridAfter is 2.
            if (numCellsShort > 0) {
               if (worksheet != null) {
                  int twipsAfter = 0;
                  for (int column = row.getColumnSpan(); column < maxCells; column++)
                     twipsAfter += worksheet.getColumnWidth(column);
                  row.getRowProps().setTwipsAfter(twipsAfter);
               }
               row.getRowProps().setGridAfter(numCellsShort);
            }
         }
         table.resolveGridWidths();

         }
   }


   /**
    * Returns a color rebuilt from the workbook's indexed table, or null when the color is null or
    * has no index.
    */
   private ColorProperty resolveColor(ElementWorkbook workbook, ColorProperty clr) {
      if ((clr == null) || (!clr.hasIndex()))
         return null;

      return new ColorProperty(workbook.getIndexedColor(clr.getIndex()), clr.getIndex());
   }


   /**
    * SAX may deliver an element's text in several calls. Each goes to the handler matched for the
    * innermost element, which must join the pieces itself.
    */
   @Override
   public void characters(char ch[], int start, int length) {
      if (currentHandler != null)
         currentHandler.characters(this, currentElementName, new String(ch, start, length));
   }



   @Override
   public void startPrefixMapping(String prefix, String uri) {
   }


   @Override
   public void endPrefixMapping(String prefix) {
   }

    private ArrayList<Integer> columnIndexes;

    private Integer pendingInteger;

    private float defaultWidth = 49.72F;


    private int pendingFormulaLine;


    /**
     * Chooses the character set region for text in a char's font. An ltr run in Times New Roman
     * whose ascii and hAnsi names are equal uses region 0; otherwise LocaleParser.detectRegion
     * decides. If the char has no font name for that region, the result falls back to 0 when the
     * font has an ascii name, then to 1 when it has an hAnsi name, and otherwise stays the
     * detected region.
     */
    public int pickRegion(String text, ElementChar charOn) {
        FontProperty font = charOn.resolveFont();
        int region;
        if (charOn.ltr && font.getName() != null && font.getName().equals("Times New Roman") && (font.getAscii() != null) && (font.getHAnsi() != null) && (font.getAscii().equals(font.getHAnsi())))
            region = 0;
        else
            region = LocaleParser.detectRegion(text, charOn.ltr, font.getHint(), "EN-US", "CP1252");
        if (charOn.fontNameForRegion(region) != null && charOn.fontNameForRegion(region).length() > 0)
            return region;
        if (font.getAscii() != null && font.getAscii().length() > 0)
            return 0;
        if (font.getHAnsi() != null && font.getHAnsi().length() > 0)
            return 1;
        return region;
    }


    /**
     * Appends each text chunk to the author, since the text may arrive in several calls. The
     * keyword, description, subject and title handlers do the same for their properties.
     */
    private class CreatorHandler extends ElementHandler {
        @Override
        public void characters(final XlsxParser parser, final String qName, final String text) {
            parser.document.getHeader().setAuthor(parser.document.getHeader().getAuthor() + text);
        }

    }


    private class KeywordsHandler extends ElementHandler {
        @Override
        public void characters(final XlsxParser parser, final String qName, final String text) {
            parser.document.getHeader().setKeywords(parser.document.getHeader().getKeywords() + text);
        }
    }


    private class DescriptionHandler extends ElementHandler {
        @Override
        public void characters(final XlsxParser parser, final String qName, final String text) {
            parser.document.getHeader().setDescription(parser.document.getHeader().getDescription() + text);
        }
    }


    private class SubjectHandler extends ElementHandler {
        @Override
        public void characters(final XlsxParser parser, final String qName, final String text) {
            parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + text);
        }
    }


    /**
     * Gathers the footer text in currentText and, when the element ends, stores the parsed footer
     * in slot 6 if the document uses facing pages and slot 4 otherwise. HeaderFooterHandler sets
     * facing pages before its children are read.
     */
    private class OddFooterHandler extends ElementHandler {
        private OddFooterHandler() {
        }

        @Override
        void characters(XlsxParser parser, String qName, String ch) {
            parser.currentText += ch;
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            parser.worksheet.setHeader(parser.getDocHeader().isFacingPages() ? 6 : 4, parser.parseHeaderFooter(parser.currentText));
            parser.currentText = "";
        }
    }


    /**
     * Reads the legacy (VML) drawing part of the sheet.
     */
    private class LegacyDrawingHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs)
                throws TinyException {
            // Resolves the r:id through the package relationships, reads and parses the VML part
            // under xl/worksheets/, attaches the relationships from the VML part's own .rels part
            // when there is one, and adds the result to the worksheet.
            String drawingRelId = attrs.get("r:id");
            String drawingFileName = FileUtils2.combinePath("xl/worksheets/", parser.zipFile.getRelationship(drawingRelId).getTarget());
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

    /**
     * Opens the shared string table. Each x:si adds a body to a fresh listBodies, whose positions
     * are the indexes that cells of type s use, and cellPending stays true until the table ends.
     */
    private class SstHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
            super.startElement(parser, qName, attrs);
            parser.cellPending = true;
            parser.listBodies = new ArrayList<>();
            parser.setProcs(XlsxParser.this.sstChildHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            super.endElement(parser, qName);
            parser.cellPending = false;
        }
    }


    private class WsDrHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
            super.startElement(parser, qName, attrs);
            parser.setProcs(XlsxParser.this.wsDrChildHandlers);
        }
    }


    /**
     * Handles character data sections.
     */
    private class CharacterDataHandler extends ElementHandler {
        /**
         * One buffer per handler instance, cleared at each start, so text split across characters
         * calls is joined before it is used.
         */
        private StringBuffer textBuffer;


        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            if (textBuffer == null)
                textBuffer = new StringBuffer();
            else
                textBuffer.delete(0, textBuffer.length());
        }

        @Override
        void characters(XlsxParser parser, String qName, String value) {
            textBuffer.append(value);
        }

        /**
         * Adds the text to the current body, merging it into a text element that already ends the
         * body, and turns each newline into an ElementEoln. "ab\n\ncd" becomes the text "ab", two
         * line breaks and the text "cd".
         */
        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            AssertException._assert(parser.currentProps().depth != 2);

            String text = textBuffer.toString();

            // Outside a run, text must carry the inherited runChar formatting: when fieldChar has
            // drifted from runChar, a copy of runChar is written into a char element that ends the
            // body, or appended as a new one.
            if (!parser.currentProps().inText && !(parser.currentProps().fieldChar.equals(parser.currentProps().runChar))) {
                parser.currentProps().fieldChar = new ElementChar(parser.currentProps().runChar);
                parser.currentProps().fieldChar.ltr = true;
                Element elem = parser.lastElement();
                // 3 is a char element
                if (elem != null && elem.getType() == Element.TYPE_CHAR) {
                    ((ElementChar) elem).copyFrom(parser.currentProps().fieldChar);
                    parser.currentProps().fieldChar = parser.currentProps().spanChar = (ElementChar) elem;
                }
                else
                    parser.currentProps().listBody.add(parser.currentProps().fieldChar);
                parser.currentProps().spanChar = parser.currentProps().fieldChar;
            }

            Element endElem = parser.lastElement();
            ElementChar charOn = parser.currentProps().fieldChar;
            ElementText elemText;
            // 9 is a text element
            if (endElem != null && endElem.getType() == Element.TYPE_TEXT) {
                elemText = (ElementText) endElem;
                elemText.appendText(text);
                text = elemText.getText();
            } else {
                elemText = new ElementText(text);
                parser.currentProps().listBody.add(elemText);
            }

            // The region is chosen from the whole text element, including any text already merged
            // into it.
            charOn.setCharset(XlsxParser.this.pickRegion(text, charOn));

            if (text.indexOf('\n') == -1)
                return;
            while (true) {
                int pos = text.indexOf('\n');
                if (pos == -1)
                    return;
                // keep the text leading up to the line break in the current text element
                elemText.setText(text.substring(0, pos));
                text = text.substring(pos);
                // add a line break for each \n
                while (text.length() > 0 && text.charAt(0) == '\n') {
                    parser.currentProps().listBody.add(new ElementEoln(1));
                    text = text.substring(1);
                }
                if (text.length() == 0)
                    return;
                elemText = new ElementText(text);
                parser.currentProps().listBody.add(elemText);
            }
        }
    }


    /**
     * Captures the whole x:conditionalFormatting element as raw XML and, when it ends, adds its
     * rules to the worksheet and sets formatsAdded.
     */
    private class ConditionalFormatHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
            try {
                parser.xmlReader.startFragment();
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }
        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            try {
                String formattingFragment = parser.xmlReader.endFragment();
                parser.getCurrentWorksheet().addFormatRules(toRules(formattingFragment));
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
            // sqref "A1:A5 C1:C5" splits into two ranges, so two rules are made with indexes 0 and
            // 1; a single range gives one rule without an index.
            String[] rangeParts = root.getAttributeValue("sqref").split(" ");

            if (rangeParts.length <= 1){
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


    /**
     * Captures the worksheet's x:extLst as raw XML and stores its parsed root on the worksheet.
     */
    private class ExtLstHandler extends ElementHandler {
        @Override
        public void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs)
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
                String formattingFragment = parser.xmlReader.endFragment();
                parser.worksheet.setXmlNode(XmlDocument.parse(formattingFragment).getRoot());
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }
    }


    private class TablePartsHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(XlsxParser.this.tablePartsChildHandlers);
        }
    }


    /**
     * Records the r:id of a table part on the worksheet. The handler is registered both directly
     * under x:worksheet and under x:tableParts.
     */
    private class TablePartHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.worksheet.addId(attrs.get("r:id"));
        }
    }


    /**
     * Handles an x:table nested inside a table part's root and sets the range of the table style
     * as AutoFilterHandler does: "A2:B8" gives the points of A2 and B8.
     */
    private class TableRangeHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            if(parser.paraStyle==null)
                parser.paraStyle = ParaStyle.create(parser.getDocHeader(), 1);
            String location = attrs.get("ref");
            // A2:B8
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp=location.substring(0,location.indexOf(":"));
            PointInt ptStart=SpreadsheetRefs.CellRef.parsePoint(startp);
            PointInt ptEnd=SpreadsheetRefs.CellRef.parsePoint(endp);
            if(parser.tableStyleProps == null) {
                parser.tableStyleProps= new TableStyleProps(ptStart,ptEnd);
            }else
                parser.tableStyleProps = parser.tableStyleProps.withPoints(ptStart,ptEnd);
        }
    }


    /**
     * Finishes a table part's style. The style name and the first-column, last-column and stripe
     * flags, each null when absent, are merged into tableStyleProps, which is added to
     * currentTable and then cleared. currentTable is the table of the sheet read last, so the
     * table part must be read after its sheet.
     */
    private class TableStyleInfoHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.currentTable.getProps().addStringProperty(new StringProperty(attrs.get("name")));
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
            String styleId = attrs.get("name");
            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(firstCol,lastCol,bandHorz,bandVert,styleId);
            else
                parser.tableStyleProps = parser.tableStyleProps.withOverrides(firstCol, null, lastCol, null, bandHorz, bandVert, styleId);
            parser.currentTable.getProps().addTableStyle(parser.tableStyleProps);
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
            if ((codeName != null) && (codeName.length() > 0)) {
                parser.getWorkbook().getCodeName().setValue(codeName);
            }
        }
    }


    /**
     * The first visible workbook view sets the first sheet and the active tab.
     */
    private class WorkbookViewHandler extends ElementHandler {
        /**
         * anchorColOffset counts every workbook view, visible or not, before the check, so once a
         * view has been chosen the later ones only advance the count.
         */
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.anchorColOffset++;
            if (parser.sheetViewIndex != -1) return;
            String value = attrs.get("visibility");
            if ("hidden".equals(value)) return;
            // sheetViewIndex holds the zero-based position of the first visible view, and -1 means
            // none has been chosen yet. Example: a hidden view followed by a visible one gives
            // anchorColOffset 2 and sheetViewIndex 1.
            parser.sheetViewIndex = parser.anchorColOffset - 1;
            value = attrs.get("firstSheet");
            if (value != null && value.length() > 0)
                parser.firstSheetIndex = Integer.parseInt(value);
            value = attrs.get("activeTab");
            if (value != null && value.length() > 0)
                parser.lastSheetIndex = Integer.parseInt(value);
        }
    }


    private class SheetsHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(XlsxParser.this.sheetsChildHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) {
            // At the end, the handler set that holds x:sheets is restored.
            parser.setProcs(XlsxParser.this.workbookChildHandlers);
        }
    }


    /**
     * Workbook.xml sheet entry (one sheet val).
     */
     private class SheetEntryHandler extends ElementHandler {
        /**
         * Adds each x:sheet to the workbook list in document order, the order WorksheetHandler
         * relies on when it looks a sheet up by sheetIndex. The name attribute must be present.
         */
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            String name = attrs.get("name");
            // a sheet named WR_DATA is skipped unless parse flag 1 is set; the sheet indexes after it shift down
            if(name.equals("WR_DATA") && (parser.parseFlags & 1) == 0) {
                // skippedSheetIndex records the position of the skipped sheet so DefinedNamesHandler can
                // shift local sheet ids. Example: with WR_DATA at index 2 and an activeTab of 3,
                // lastSheetIndex becomes 2, while a firstSheet of 1 stays 1.
                parser.skippedSheetIndex = parser.sheetIndex;
                if (parser.firstSheetIndex >= parser.skippedSheetIndex)
                    parser.firstSheetIndex--;
                if (parser.lastSheetIndex >= parser.skippedSheetIndex)
                    parser.lastSheetIndex--;
                return;
            }
            // Only the state "hidden" marks a sheet hidden; any other state, such as veryHidden,
            // leaves it visible.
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
            parser.setProcs(XlsxParser.this.definedNamesChildHandlers);
        }

        /**
         * Ids at or above the skipped position move down by one: with skippedSheetIndex 2, local
         * sheet ids 2 and 3 become 1 and 2, while id 1 stays.
         */
        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            // A skippedSheetIndex of -1 leaves the local sheet ids as they were read.
            if (parser.skippedSheetIndex == -1)
                return;
            Iterator<ElementWorkbook.DefinedName> it = parser.getWorkbook().getDefinedNames();
            while (it.hasNext()) {
                ElementWorkbook.DefinedName dn = it.next();
                if (dn.getLocalSheetId().isSet() && (dn.getLocalSheetId().getValue() >= parser.skippedSheetIndex))
                    dn.getLocalSheetId().setValue(dn.getLocalSheetId().getValue() - 1);  // a sheet was skipped, so shift back all sheet numbers above it by 1
            }
        }
    }


    /**
     * A defined name (workbook.xml).
     */
    private class DefinedNameHandler extends ElementHandler {
        /**
         * Adds the name to the workbook as soon as it starts, then appends the formula text to it
         * as it arrives. hidden is true for "1" or "true", and currentDefinedName is null outside
         * the element.
         */
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.currentDefinedName = new ElementWorkbook.DefinedName(attrs.get("name"));
            String value = attrs.get("localSheetId");
            if (value != null)
                parser.currentDefinedName.getLocalSheetId().setValue(Integer.parseInt(value));
            value = attrs.get("hidden");
            if (value != null)
                parser.currentDefinedName.hidden = value.equals("1") || value.equals("true");
            parser.getWorkbook().addDefinedName(parser.currentDefinedName);
        }

        @Override
        void characters(XlsxParser parser, String qName, String value) {
            parser.currentDefinedName.setFormula(parser.currentDefinedName.getFormula() + value);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            parser.currentDefinedName = null;
        }
    }


    /**
     * Captures the element's xml and stores it on the workbook.
     */
    private class WorkbookProtectionHandler extends ElementHandler {
        /**
         * Keeps x:workbookProtection as raw XML on the workbook instead of reading its attributes.
         */
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
            try {
                parser.xmlReader.startFragment();
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            try {
                parser.getWorkbook().getRawXml().setValue(parser.xmlReader.endFragment());
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }
    }


    private class PivotCachesHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(XlsxParser.this.pivotCacheHandlers);
        }
    }


    /**
     * Records each pivot cache's numeric cacheId with its relationship id.
     */
    private class PivotCacheRefHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            // <pivotCache cacheId="4" r:id="rId1"/>
            int cacheId = Integer.parseInt(attrs.get("cacheId"));
            String rId = attrs.get("r:id");
            ElementWorkbook wkb = parser.getWorkbook();
            wkb.addPivotCache(new PivotCache(cacheId, rId));
        }
    }


    /**
     * Captures the drawing's xml and passes it on at the end of the element.
     */
    private class AlternateContentHandler extends ElementHandler {
        /**
         * Routes mc:Choice to ChoiceHandler and starts capturing the whole block. Anchors inside
         * then see a nonzero markupCompatState and do not start captures of their own.
         */
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
            parser.setProcs(XlsxParser.this.alternateContentHandlers);
            try {
                parser.xmlReader.startFragment();
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }

        /**
         * The captured block is kept as an xlsx drawing, and the drawing state that anchors inside
         * left behind is cleared here, since those anchors do not clear it while markupCompatState
         * is set.
         */
        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            try {
                parser.addDrawingXml(parser.xmlReader.endFragment());
                parser.currentDrawing = null;
                parser.currentBlock = parser.currentPict = null;
                parser.currentChart = null;
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }

        }
    }


    /**
     * Reads the chosen branch with the drawing part's own child map. mc:Fallback has no entry in
     * alternateContentHandlers, so its children find no handler.
     */
    private class ChoiceHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(XlsxParser.this.wsDrChildHandlers);
        }
    }


    /**
     * Starts a DrawingInfo for an anchored picture or chart, named after the current part's path
     * so DrawingLinkHandler can match it to its sheet, with a z-index of 1 and wrap code 110.
     * Outside alternate content the anchor's XML is captured as well.
     */
    private class OneCellAnchorHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
            parser.setProcs(XlsxParser.this.oneCellAnchorChildHandlers);
            parser.currentDrawing = new DrawingInfo();
            parser.currentDrawing.name = parser.zipFile.getCurrentPath();
            parser.currentBlock = parser.currentPict = parser.currentDrawing.pict;
            parser.currentBlock.setZIndex(1L);
            parser.currentBlock.msoWrap = new TextWrap((byte) 110);
            if (parser.markupCompatState == 0) {
                try {
                    parser.xmlReader.startFragment();
                } catch (IOException ioe) {
                    throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
                }
            }
        }

        /**
         * A chart replaces the picture and is queued; a picture whose image loaded is queued; in
         * both cases the anchor's own capture is dropped. Anything else outside alternate content
         * is kept as raw drawing XML. Inside alternate content the state is left for
         * AlternateContentHandler to clear.
         */
        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            try {
                if (parser.currentChart != null) {
                    if (parser.markupCompatState == 0)
                        parser.xmlReader.cancelFragment();
                    parser.currentDrawing.pict = parser.currentChart;
                    parser.drawings.add(parser.currentDrawing);
                } else if (parser.currentPict.isLegit()) {
                    if (parser.markupCompatState == 0)
                        parser.xmlReader.cancelFragment();
                    parser.drawings.add(parser.currentDrawing);
                } else if (parser.markupCompatState == 0) {
                    parser.addDrawingXml(parser.xmlReader.endFragment());
                }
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


    private class TwoCellAnchorHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
            // Follows the same flow as OneCellAnchorHandler, except that child elements go to the
            // graphic frame handlers.
            parser.setProcs(XlsxParser.this.twoCellAnchorChildHandlers);
            parser.currentDrawing = new DrawingInfo();
            parser.currentDrawing.name = parser.zipFile.getCurrentPath();
            parser.currentBlock = parser.currentPict = parser.currentDrawing.pict;
            parser.currentBlock.setZIndex(1L);
            parser.currentBlock.msoWrap = new TextWrap((byte) 110);
            if (parser.markupCompatState == 0) {
                try {
                    parser.xmlReader.startFragment();
                } catch (IOException ioe) {
                    throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
                }
            }
        }

        /**
         * The end cell and offsets read by ToAnchorHandler stay in the queued DrawingInfo, and
         * positionDrawing later sizes the picture to the area between the two anchors.
         */
        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException
        {
            try {
                if (parser.currentChart != null)
                {
                    if (parser.markupCompatState == 0)
                        parser.xmlReader.cancelFragment();
                    parser.currentDrawing.pict = parser.currentChart;
                    parser.drawings.add(parser.currentDrawing);
                }
                else if (parser.currentPict.isLegit())
                {
                    if (parser.markupCompatState == 0)
                        parser.xmlReader.cancelFragment();
                    parser.drawings.add(parser.currentDrawing);
                }
                else if (parser.markupCompatState == 0)
                {
                    parser.addDrawingXml(parser.xmlReader.endFragment());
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

    private Map<String, ElementHandler> fillPatternHandlers;

    private int lastRow = -1;

    private int lastCol = -1;

    private int lastStyle = -1;

    private String pendingText = "";

    protected int parseMode;


    private class TableStylesHandler extends ElementHandler {
        private TableStylesHandler() {
        }

        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(tableStylesChildHandlers);
        }
    }


    /**
     * Builds an ElementDrawing from diagram XML. The dgm:relIds element names four related parts
     * by their r:dm, r:lo, r:qs and r:cs ids, and each is added to the drawing parser; without
     * dgm:relIds no part is added. The drawing keeps the original XML and currentDrawing is
     * queued, so currentDrawing must be set before this is called.
     */
    private void parseDiagram(String xml) throws TinyException {
        try {
            DrawingMLParser drawingParser = new DrawingMLParser(zipFile);
            net.evsavo.env.xml.XmlDocument tinyDoc = net.evsavo.env.xml.XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
            net.evsavo.env.xml.XmlElement2 drawingElem = (net.evsavo.env.xml.XmlElement2)tinyDoc.selectSingleNodeWithNamespace("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram",
                    "//dgm:relIds");
            if (drawingElem != null) {
                drawingParser.addFile(drawingElem.getAttributeValue("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                drawingParser.addFile(drawingElem.getAttributeValue("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                drawingParser.addFile(drawingElem.getAttributeValue("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                drawingParser.addFile(drawingElem.getAttributeValue("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
            }
            currentDrawing.drawing = drawingParser.getDrawing();
            currentDrawing.drawing.setXml(xml);
            drawings.add(currentDrawing);
        }
        catch (UnsupportedEncodingException e) {
            throw new TinyException(e);
        }
    }


    /**
     * Reads an anchor's start cell. The counters are zeroed, the xdr:col, xdr:row and offset
     * children fill them, and at the end the block is placed relative to that cell with its
     * offsets converted from EMU to twips.
     */
    private class FromAnchorHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            anchorCol = anchorColOffset = anchorRow = anchorRowOffset = 0;
            handler.setProcs(anchorFromHandlers);
        }

        @Override
        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
            handler.currentDrawing.topLeft = new PointInt(anchorCol, anchorRow);
            handler.currentBlock.setTopLeft(new PointInt(anchorCol, anchorRow));
            // position relative to the anchor cell
            handler.currentBlock.horzRelativeFrom = new HorizontalRelativeFrom((byte)51);
            handler.currentBlock.vertRelativeFrom = new RelativeFrom((byte)51);
            handler.currentBlock.left = UnitConverter.emuToTwips(anchorColOffset);
            handler.currentBlock.top = UnitConverter.emuToTwips(anchorRowOffset);
        }
    }


    /**
     * Reads an anchor's end cell into bottomRight and the offsets inside it, converted from EMU to
     * twips, into extent.
     */
    private class ToAnchorHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            anchorCol = anchorColOffset = anchorRow = anchorRowOffset = 0;
            handler.setProcs(anchorToHandlers);
        }

        @Override
        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
            handler.currentDrawing.bottomRight = new PointInt(anchorCol, anchorRow);
            handler.currentDrawing.extent = new PointInt(UnitConverter.emuToTwips(anchorColOffset),
                    UnitConverter.emuToTwips(anchorRowOffset));
        }
    }


    /**
     * Sets the block's size from cx and cy in EMU, converted to twips. It also zeroes the anchor
     * counters, which only the from and to handlers read at their own ends.
     */
    private class ExtentHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            anchorCol = anchorColOffset = anchorRow = anchorRowOffset = 0;
            int cx = Integer.parseInt(attrs.get("cx"));
            int cy = Integer.parseInt(attrs.get("cy"));

            handler.currentBlock.setExtent(new Extent(UnitConverter.emuToTwips(cx), UnitConverter.emuToTwips(cy)));
        }
    }


    /**
     * Each characters call replaces the value with its chunk parsed as an integer.
     */
    private class ColIndexHandler extends ElementHandler {
        @Override
        void characters(XlsxParser handler, String localName, String chars) {
            anchorCol = Integer.parseInt(chars);
        }
    }


    private class ColOffsetHandler extends ElementHandler {
        @Override
        void characters(XlsxParser handler, String localName, String chars) {
            anchorColOffset = Integer.parseInt(chars);
        }
    }


    private class RowIndexHandler extends ElementHandler {
        @Override
        void characters(XlsxParser handler, String localName, String chars) {
            anchorRow = Integer.parseInt(chars);
        }
    }


    private class RowOffsetHandler extends ElementHandler {
        @Override
        void characters(XlsxParser handler, String localName, String chars) {
            anchorRowOffset = Integer.parseInt(chars);
        }
    }


    private class NvPicPrHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(nvPicPrChildHandlers);
        }
    }


    /**
     * Copies the shape's descr and name to the current picture. A descr that begins with "<wr:" or
     * "</wr:" is parsed as a tag and reduced to its object attributes; a tag that cannot be parsed
     * becomes a TemplateParseException carrying the current path.
     */
    private class DrawingNameHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) throws TemplateParseException {
            String desc = attrs.get("descr");
            handler.currentPict.setDescription(desc);

            handler.currentPict.setName(attrs.get("name"));

            if ((desc != null) && (desc.startsWith("<wr:") || desc.startsWith("</wr:"))) {
                try {
                    BaseTag tag = BaseTag.factory(desc, 0, true);
                    tag.reduceToObjectAttributes();
                    handler.currentPict.setTag(tag);
                }
                catch (TagException te) {
                    throw new TemplateParseException(te, 2, handler.getCurrentPath(), handler.lineNumber);
                }
            }
        }
    }


    private class BlipFillHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(blipFillChildHandlers);
        }
    }


    /** Handles the Blip element (a picture). */
    private class BlipHandler extends ElementHandler {
        /**
         * r:embed is tried first; r:link is used only when embed is absent or empty, and with
         * neither nothing is loaded.
         */
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) throws TemplateParseException {
            String embedId = attrs.get("r:embed");
            if (!StringUtils.isNullOrEmpty(embedId)) {
                handler.loadImage(embedId, true, false);
                return;
            }
            embedId = attrs.get("r:link");
            if (!StringUtils.isNullOrEmpty(embedId)) {
                handler.loadImage(embedId, true, true);
            }
        }
    }


    /**
     * Loads the image a relationship points to into the document header once and marks the current
     * picture as loaded with that index. isDrawing chooses the drawing's relationships or the
     * sheet's; a link target is used as it is, an embedded one is looked up under xl/media/. A
     * missing embedded part returns -1 and leaves the picture unmarked, and a linked file that
     * cannot be read becomes a TemplateParseException.
     */
    private int loadImage(String embedId, boolean isDrawing, boolean isLink) throws TemplateParseException {
        net.evsavo.format.Relationship relationship = (isDrawing ? zipFile.getDrawingRelationship(embedId) : zipFile.getRelationship(embedId));
        String filename = isLink ? relationship.getTarget() :
                FileUtils2.combinePath("xl/media/", relationship.getTarget());

        if (pictureIndexes.containsKey(filename)) {
            currentPict.setRelId(embedId);
            currentPict.setCacheIndex(pictureIndexes.get(filename));
            currentPict.setLegit(true);
            return pictureIndexes.get(filename);
        }

        // load in and add image
        byte[] data;
        if (!isLink) {
            data = zipFile.getPartData(filename);
            if (data == null) {
                DebugException2.breakIfDebug();
                return -1;
            }
        } else {
            try {
                // read through the access provider, as the report reads any file it imports
                InputStream input = ImageLoader.openUrlStream(filename);
                data = IOUtils.toByteArray(input);
                input.close();
            }
            catch (IOException e) {
                throw new TemplateParseException(e, 2, "Linked file: " + filename, getElementCount());
            }
        }

        // detect & fix if filename does not have proper extension
        filename = ImageHandler.ensureCorrectExtension(filename, data);

        // The index is cached under the name after its extension has been checked against the
        // data.
        int ind = document.getHeader().addPicture(filename, HtmlImage.stringToTypeNoError(filename), data, false);
        pictureIndexes.put(filename, ind);
        currentPict.setRelId(embedId);
        currentPict.setCacheIndex(ind);
        currentPict.setLegit(true);
        return ind;
    }


    /**
     * The insets stay in the file's units here; sizePicture later converts them to pixels with
     * cropPicture.
     */
    private class SrcRectHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            // insets to crop picture on
            handler.currentPict.setCrop(parseInsets(handler.currentBlock, attrs));
        }
    }


    private class SpPrHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(spPrChildHandlers);
        }
    }


    private class TransformHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) throws TinyException, TemplateParseException {
            if (attrs.contains("rot"))
                handler.currentPict.setRotation(Integer.valueOf(attrs.get("rot")));
            if (attrs.contains("flipH"))
                handler.currentPict.setFlipH(BaseFormat.parseBoolean(attrs.get("flipH")));
            if (attrs.contains("flipV"))
                handler.currentPict.setFlipV(BaseFormat.parseBoolean(attrs.get("flipV")));
            handler.setProcs(xfrmChildHandlers);
        }
    }


    /**
     * Reads the l, t, r and b attributes; an absent side stays null.
     */
    private EdgeInsets parseInsets(ElementBlock blockOn, NamespaceAttributes attrs) {
        Integer left = null;
        Integer top = null;
        Integer right = null;
        Integer bottom = null;
        String num = attrs.get("l");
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
        return new EdgeInsets(left, top, right, bottom);
    }


    private class StretchHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(stretchChildHandlers);
        }

        @Override
        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
            // the fill rect may be omitted, so default to an empty stretch
            if (handler.currentPict.getStretch() == null)
                handler.currentPict.setStretch(new ElementPict.ElementStretch(null));
        }
    }


    private class FillRectHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            DebugException2.breakIf(attrs.size() > 0);

            // insets to crop picture on
            handler.currentPict.setStretch(new ElementPict.ElementStretch(parseInsets(handler.currentBlock, attrs)));
        }
    }


    /**
     * Captures the graphic frame's XML. If a chart was built inside it, the XML is given to the
     * chart; otherwise the capture is dropped.
     */
    private class GraphicFrameHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) throws TemplateParseException {
            try {
                handler.xmlReader.startFragment();
                handler.setProcs(graphicFrameChildHandlers);
            }
            catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, handler.getCurrentPath(),
                        handler.lineNumber);
            }
        }

        @Override
        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
            try {
                if (handler.currentChart == null) {
                    DebugException2.breakIfDebug();
                    handler.xmlReader.cancelFragment();
                    return;
                }

                String xmlGraphicFrame = handler.xmlReader.endFragment();

                handler.currentChart.setDrawingXml(xmlGraphicFrame);
            }
            catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, handler.getCurrentPath(),
                        handler.lineNumber);
            }
        }
    }


    private class GraphicHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(graphicDataHandlers);
        }
    }


    private class GraphicDataHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(graphicDataChildHandlers);
        }
    }


    /**
     * Builds a chart from c:chart through chartRef, based on the current picture, and makes it
     * both currentBlock and currentChart, which the anchor handlers then queue in place of the
     * picture.
     */
    private class ChartHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) throws TemplateParseException {
            handler.currentBlock = handler.currentChart = handler.chartRef.buildChart(handler.currentPict, attrs);
        }
    }


    private class NumFmtsHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(numFmtHandlers);
        }
    }


    /** If provided this is the table style we are reading. */
    public TableStyle currentTableStyle;


    /**
     * Inside a dxf the number format goes to the style being built; otherwise the workbook
     * registers the id with its format code.
     */
    private class NumFmtHandler extends ElementHandler {
        private NumFmtHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            if (parser.currentStyle != null) {
                int id = Integer.parseInt(attrs.get("numFmtId"));
                String format = attrs.get("formatCode");
                CellNumberFormat numberFormat = new CellNumberFormat(id, format);
                parser.currentStyle.setNumberFormat(numberFormat);
            } else
                parser.getWorkbook().addNumberFormat(Integer.parseInt(attrs.get("numFmtId")), attrs.get("formatCode"));
        }
    }


    private class FontsHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            parser.setProcs(fontsChildHandlers);
        }
    }


    /**
     * Collects one font of the style sheet. When it ends, the scratch values are merged with the
     * workbook's base font and stored as the next workbook font, whose position is the fontId that
     * cell formats use, and the font is matched to or added to the header's fonts.
     */
    private class FontHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(fontChildHandlers);
            handler.fontAttrs = new FontAttributes();
            handler.fontVertAlign = handler.fontSize = null;
            handler.fontColor = null;
            handler.bold = handler.italic = handler.strike = handler.underline = null;
            handler.fontScheme = null;
            handler.fontCharset = null;
        }

        @Override
        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
            handler.fontAttrs.mergeInUse(handler.getWorkbook().getBaseFont());

            handler.getWorkbook().addFont(new ExcelFont(handler.fontAttrs, handler.fontVertAlign, handler.fontSize,
                    handler.fontColor, handler.bold, handler.italic, handler.strike, handler.underline, handler.fontScheme));

            // now we have our default font, see if we can use it to build our font
            FontAttributes font = handler.getDocHeader().findOrAddFont(handler.getWorkbook().getLastFont().attributes);

            // fall back to the base font's family
            int family = handler.getWorkbook().getLastFont().attributes.getFamily();
            // When the header's matching font has family 8 but the workbook font has another, the
            // workbook font's family is copied to it; a charset read from x:charset is applied
            // too.
            if ((family != 8) && (font.getFamily() == 8))
                font.setFamily(family);

            if (handler.fontCharset != null)
                font.setCharSet(handler.fontCharset);
        }
    }


    /**
     * Builds a dxf font with the workbook's font machinery, then moves it to currentStyle and
     * removes it from the workbook list, so the fontId positions of the ordinary fonts stay as
     * they were. fontCharset is not reset here.
     */
    private class DxfFontHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(fontChildHandlers);
            handler.fontAttrs = new FontAttributes();
            handler.fontVertAlign = handler.fontSize = null;
            handler.fontColor = null;
            handler.bold = handler.italic = handler.strike = handler.underline = null;
            handler.fontScheme = null;
        }

        @Override
        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
            handler.fontAttrs.mergeInUse(handler.getWorkbook().getBaseFont());
            handler.getWorkbook().addFont(new ExcelFont(handler.fontAttrs, handler.fontVertAlign, handler.fontSize,
                    handler.fontColor, handler.bold, handler.italic, handler.strike, handler.underline, handler.fontScheme));

            handler.currentStyle.setFont(handler.getWorkbook().getLastFont());
            handler.getWorkbook().removeLastFont();
        }
    }


    /**
     * Doubles the size and rounds by adding 0.5 and truncating: 11 gives 22 and 10.3 gives 21.
     */
    private class FontSizeHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            // Excel uses float
            handler.fontSize = (int)(Float.parseFloat(attrs.get("val")) * 2.0f + 0.5f);
        }
    }


    /**
     * Chooses the font color by rgb first, keeping the last six digits ("FF112233" gives
     * "112233"), then by indexed when the workbook has that color, then by theme with an optional
     * tint when the theme has that color. With none of these, fontColor stays null.
     */
    private class FontColorHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            String rgb = attrs.get("rgb");
            if (rgb != null) {
                // keep only the last 6 hex digits
                if (rgb.length() > 6)
                    rgb = rgb.substring(rgb.length() - 6);
                handler.fontColor = new ColorProperty(rgb);
                return;
            }

            String indexed = attrs.get("indexed");
            if (indexed != null) {
                int val = Integer.parseInt(indexed);
                RgbColor clr = handler.getWorkbook().getIndexedColor(val);
                if (clr != null) {
                    handler.fontColor = new ColorProperty(clr, val);
                    return;
                }
            }

            String theme = attrs.get("theme");
            // a workbook without a theme part has no theme colors: the font keeps the automatic color
            if ((theme != null) && (theme.length() > 0) && handler.getDocHeader().getTheme().getThemeColor(Integer.parseInt(theme)) != null) {
                int ind = Integer.parseInt(theme);
                RgbProperty clr = new RgbProperty(handler.getDocHeader().getTheme().getThemeColor(ind));

                Integer[] tintShade;
                String tint = attrs.get("tint");
                if (tint != null)
                    tintShade = ColorProperty.parseTintPair(tint);
                else
                    tintShade = new Integer[]{null, null};
                handler.fontColor = new ColorProperty(clr, theme, tintShade[0], tintShade[1]);
            }
        }
    }


    private class FontNameHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.fontAttrs.setName(attrs.get("val"));
        }
    }


    /**
     * Values 1 to 5 map onto the header's family codes; 0 and any other value leave the family as
     * it is.
     */
    private class FontFamilyHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            FontAttributes font = handler.fontAttrs;
            switch (Integer.parseInt(attrs.get("val"))) {
                case 1:
                    font.setFamily(6);
                    break;

                case 2:
                    font.setFamily(4);
                    break;

                case 3:
                    font.setFamily(3);
                    break;

                case 4:
                    font.setFamily(5);
                    break;

                case 5:
                    font.setFamily(2);
                    break;

                default:
                    break;
            }
        }
    }


    private class FontBoldHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.bold = parseBool(attrs.get("val"));
        }
    }


    private class FontStrikeHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.strike = parseBool(attrs.get("val"));
        }
    }


    private class FontUnderlineHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.underline = parseBool(attrs.get("val"));
        }
    }


    private class FontVertAlignHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            String value = attrs.get("val");
            if ("superscript".equals(value))
                handler.fontVertAlign = 1;
            else if ("subscript".equals(value))
                handler.fontVertAlign = 2;
            else
                DebugException2.breakIfDebug();
        }
    }


    /**
     * An absent attribute counts as true, so an empty element such as <b/> turns the property on;
     * a present value goes through BaseFormat.parseBoolean.
     */
    private boolean parseBool(String attr) {
        return BaseFormat.parseBoolean(attr) || (attr == null);
    }


    private class ColorsHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.setProcs(XlsxParser.this.colorsChildHandlers);
        }
    }


    /**
     * The scheme is stored on the ExcelFont built when the enclosing font ends.
     */
    private class FontSchemeHandler extends ElementHandler {
        @Override
        public void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.fontScheme = attributes.get("val");
        }
    }


    /**
     * The charset is applied to the header font when the enclosing x:font ends.
     */
    private class FontCharsetHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.fontCharset = Integer.parseInt(attributes.get("val"));
        }
    }


    private class FillsHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.setProcs(fillsChildHandlers);
        }
    }


    /**
     * Outside a dxf, each x:fill starts from an empty default background, which its pattern or
     * gradient child replaces, and is appended to the workbook fills when it ends, so list
     * positions match fillId. Inside a dxf the fill goes to currentStyle and nothing is appended.
     */
    private class FillHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            if (_parser.currentStyle == null)
                _parser.getWorkbook().setDefaultBackground(new Background(0));
            _parser.setProcs(fillChildHandlers);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) {
            if (_parser.currentStyle == null)
                _parser.getWorkbook().addFill(_parser.getWorkbook().getDefaultBackground());
        }
    }


    /**
     * Inside a dxf a missing patternType means solid; outside, the type is passed on as given,
     * possibly null.
     */
    private class PatternFillHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.setProcs(patternFillChildHandlers);
            String type = attributes.get("patternType");
            if (_parser.currentStyle != null) {
                if (type == null)
                    type = "solid";
                _parser.currentStyle.getCellProps().setBackground(new Background(type));
            }
            else
                _parser.getWorkbook().setDefaultBackground(new Background(type));
        }
    }


    /**
     * Each numeric attribute is parsed as a double, or left null when absent.
     */
    private class GradientFillHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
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
                _parser.getWorkbook().setDefaultBackground(bkgnd);
            _parser.setProcs(gradientFillChildHandlers);
        }

        /**
         * Takes the color of the first gradient stop as the fill's second color, the slot that
         * bgColor sets.
         */
        @Override
        void endElement (XlsxParser _parser, String uri) {
            Background b1;
            if (_parser.currentStyle != null)
                b1 = _parser.currentStyle.getBackground();
            else
                b1 = _parser.getWorkbook().getDefaultBackground();
            assert null != b1;
            b1 = b1.withValues(null, b1.getColorPair().getFirstColor(), null, null, null, null);
            if (_parser.currentStyle != null)
                _parser.currentStyle.getCellProps().setBackground(b1);
            else
                _parser.getWorkbook().setDefaultBackground(b1);
        }
    }


    /**
     * Appends a stop at the given position with white as a placeholder; GradientStopColorHandler
     * then sets the color of the last stop, so each color belongs to the stop that contains it.
     */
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
            stops.add(new Background.GradientStop(Double.parseDouble(attr), ColorProperty.whiteColor));
            if (_parser.currentStyle != null)
                _parser.currentStyle.getCellProps().setBackground(_parser.currentStyle.getCellProps().getBackground().withGradient(null, null, null, null, null, null, stops, null, null, null, null, null, null));
            else
                _parser.getWorkbook().setDefaultBackground(_parser.getWorkbook().getDefaultBackground().withGradient(null, null, null, null, null, null, stops, null, null, null, null, null, null));
            _parser.setProcs(gradientStopChildHandlers);
        }
    }


    /**
     * indexed wins over every other attribute. Otherwise the color combines the theme name and
     * tint with an rgb value, where an rgb attribute replaces the theme's value. An rgb is cut to
     * its last six characters, so it needs at least six.
     */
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
            DebugException2.breakIf(attr != null);

            // the color belongs to the stop added last
            stops.set(stops.size() - 1, new Background.GradientStop(stops.get(stops.size() - 1).getPosition(), color));
            if (_parser.currentStyle != null)
                _parser.currentStyle.getCellProps().setBackground(_parser.currentStyle.getCellProps().getBackground().withGradient(null, null, null, null, null, null, stops, null, null, null, null, null, null));
            else
                _parser.getWorkbook().setDefaultBackground(_parser.getWorkbook().getDefaultBackground().withGradient(null, null, null, null, null, null, stops, null, null, null, null, null, null));
        }
    }


    /**
     * Sets the foreground color of the fill being read, on currentStyle inside a dxf or on the
     * workbook default background otherwise. With no usable color attribute the fill stays as it
     * was.
     */
    private class FillColorHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            Background bkgnd = _parser.currentStyle != null ? _parser.currentStyle.getCellProps().getBackground() : _parser.getWorkbook().getDefaultBackground();
            bkgnd = _parser.applyColorAttrs(attributes, bkgnd, true);
            if (bkgnd != null) {
                if (_parser.currentStyle != null)
                    _parser.currentStyle.getCellProps().setBackground(bkgnd);
                else
                    _parser.getWorkbook().setDefaultBackground(bkgnd);
            }
        }
    }


    /**
     * As FillColorHandler, for the fill's background color slot.
     */
    private class BackgroundColorHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            Background bkgnd = _parser.currentStyle != null ? _parser.currentStyle.getCellProps().getBackground() : _parser.getWorkbook().getDefaultBackground();
            bkgnd = _parser.applyColorAttrs(attributes, bkgnd, false);
            if (bkgnd != null) {
                if (_parser.currentStyle != null)
                    _parser.currentStyle.getCellProps().setBackground(bkgnd);
                else
                    _parser.getWorkbook().setDefaultBackground(bkgnd);
            }
        }
    }


    // Returns the background with the foreground or background color from the attributes, or null if none applies.
    private Background applyColorAttrs (NamespaceAttributes attributes, Background background, boolean foreground) {
        // theme wins over rgb, and rgb over indexed. An indexed color missing from the workbook
        // table counts as no color, and null is returned.
        String tintamt;
        tintamt = attributes.get("tint");
        String theme = attributes.get("theme");
        if (theme != null && theme.length() > 0) {
            int ind = Integer.parseInt(theme);
            RgbColor clr = getDocHeader().getTheme().getThemeColor(ind);
            Integer[] tintShade;
            if (tintamt != null)
                tintShade = ColorProperty.parseTintPair(tintamt);
            else
                tintShade = new Integer[]{null, null};
            ColorProperty color = new ColorProperty(new RgbProperty(clr), theme, tintShade[0], tintShade[1]);
            return background.withValues(foreground ? color : null, foreground ? null : color, null, null, null, null);
        }
        else {
            String rgb = attributes.get("rgb");
            if (rgb != null && rgb.length() > 0) {
                ColorProperty color;
                if (rgb.equals("auto")) {
                    DebugException2.breakIfDebug();
                    color = new ColorProperty(new RgbProperty(rgb));
                }
                else {
                    if (rgb.length() > 6)
                        rgb = rgb.substring(rgb.length() - 6);
                    // RgbColor receives the digits with a 0x prefix: "FF112233" becomes
                    // "0x112233".
                    color = new ColorProperty(new RgbColor("0x" + rgb));
                }
                return background.withValues(foreground ? color : null, foreground ? null : color, null, null, null, null);
            }
            else {
                String indexed = attributes.get("indexed");
                if (indexed != null) {
                    int val = Integer.parseInt(indexed);
                    RgbColor clr = getWorkbook().getIndexedColor(val);
                    if (clr != null) {
                        ColorProperty color = new ColorProperty(clr, val);
                        return background.withValues(foreground ? color : null, foreground ? null : color, null, null, null, null);
                    }
                }
            }
        }
        DebugException2.breakIfDebug();
        return null;
    }


    private class BordersHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.setProcs(bordersChildHandlers);
        }
    }


    private class BorderSetHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.setProcs(borderChildHandlers);
            _parser.leftBorder = _parser.topBorder = _parser.rightBorder = _parser.bottomBorder = _parser.horizontalBorder = _parser.verticalBorder = _parser.diagonalBorder = null;
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            super.endElement(_parser, uri);
            // The two targets take different slots. The style gets six borders plus a trailing
            // null and never diagonalBorder. The workbook CellBorders gets five and never
            // horizontalBorder or verticalBorder.
            if (_parser.currentStyle != null)
                _parser.currentStyle.getCellProps().setBorders(_parser.leftBorder, _parser.topBorder, _parser.rightBorder, _parser.bottomBorder, _parser.horizontalBorder, _parser.verticalBorder, null);
            else
                _parser.getWorkbook().addBorder(new CellBorders(_parser.leftBorder, _parser.topBorder, _parser.rightBorder, _parser.bottomBorder, _parser.diagonalBorder));
        }
    }


    private class LeftBorderHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            // Each side handler clears the shared border state, reads the style, and at the end
            // stores one Border into the slot that BorderSetHandler.endElement reads. This one
            // fills leftBorder.
            _parser.resetBorderState();
            if (_parser.currentStyle != null)
                _parser.parseBorderStyle(attributes);
            else
                _parser.parseBorderStyle(attributes);
        }

        /**
         * A side with a style attribute is built with the named-style constructor; a side without
         * one is built from width 0, style 1 and the current color.
         */
        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            if (_parser.borderStyleName != null)
                _parser.leftBorder = new Border(_parser.borderStyleName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.leftBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);
        }
    }


    /**
     * As LeftBorderHandler, storing the result in topBorder.
     */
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
            if (_parser.borderStyleName != null)
                _parser.topBorder = new Border(_parser.borderStyleName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.topBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);
        }
    }


    /**
     * As LeftBorderHandler, storing the result in rightBorder.
     */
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
            if (_parser.borderStyleName != null)
                _parser.rightBorder = new Border(_parser.borderStyleName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.rightBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);
        }
    }


    /**
     * As LeftBorderHandler, storing the result in bottomBorder.
     */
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
            if (_parser.borderStyleName != null)
                _parser.bottomBorder = new Border(_parser.borderStyleName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.bottomBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);
        }
    }


    /**
     * As LeftBorderHandler, storing the result in verticalBorder.
     */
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
            if (_parser.borderStyleName != null)
                _parser.verticalBorder = new Border(_parser.borderStyleName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.verticalBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);

        }
    }


    /**
     * As LeftBorderHandler, storing the result in horizontalBorder.
     */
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
            if (_parser.borderStyleName != null)
                _parser.horizontalBorder = new Border(_parser.borderStyleName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.horizontalBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);
        }
    }


    /**
     * As LeftBorderHandler, storing the result in diagonalBorder.
     */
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
            if (_parser.borderStyleName != null)
                _parser.diagonalBorder = new Border(_parser.borderStyleName, _parser.borderStyle, _parser.currentColor, null, null, null);
            else
                _parser.diagonalBorder = new Border(_parser.borderWidth, _parser.borderStyle, _parser.currentColor);
        }
    }


    /**
     * Defaults for a side with no style and no color: white, width 0, style 1 and no style name.
     */
    private void resetBorderState () {
        currentColor = ColorProperty.whiteColor;
        borderWidth = 0;
        borderStyle = 1;
        borderStyleName = null;
    }


    // Maps the border's style name to a width and line style.
    private void parseBorderStyle (NamespaceAttributes attributes) {
        // The side's x:color child is routed to BorderColorHandler even when no style is given.
        // With a style, "thin" gives width 1 and style 19, "thick" width 1 and style 57, "double"
        // width 3 and style 24, and any other name width 1 and style 29.
        setProcs(borderColorHandlers);
        String style = attributes.get("style");
        if (style == null)
            return;
        borderStyleName = style;
        borderWidth = 1;
        borderStyle = 24;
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


    /**
     * Sets currentColor from theme with an optional tint, or else from rgb cut to its last six
     * digits; with neither, the white default from resetBorderState remains.
     */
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


    private class CellStyleXfsHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            // This stays true only until the element ends or a CellXfsHandler element clears it.
            _parser.inCellStyleXf = true;
            _parser.setProcs(cellXfHandlers);
        }

        @Override
        void endElement (XlsxParser _parser, String uri) throws TinyException, TemplateParseException {
            _parser.inCellStyleXf = false;
        }
    }


    /**
     * Clears inCellStyleXf so that the xf elements inside go to the cell format list.
     */
    private class CellXfsHandler extends ElementHandler {
        @Override
        void startElement (XlsxParser _parser, String uri, NamespaceAttributes attributes) {
            _parser.inCellStyleXf = false;
            _parser.setProcs(cellXfHandlers);
        }
    }


    /**
     * Builds one CellFormat per x:xf and appends it to the list that inCellStyleXf selects, so a
     * cell's s attribute indexes the cellXfs list by position. The ids are stored as properties
     * whose set state CellHandler checks later.
     */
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

            // The flag set by CellStyleXfsHandler decides which workbook list receives this format,
            // so the enclosing element must already have been handled.
            if (_parser.inCellStyleXf)
                _parser.getWorkbook().addCellStyle(xcf);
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

        /**
         * An absent attribute leaves the property unset.
         */
        private void setIntAttr(NamespaceAttributes attributes, String attrName, IntProperty prop) {
            String str = attributes.get(attrName);
            if (str != null)
                prop.setValue(Integer.parseInt(str));
        }
    }


    private Map<String, ElementHandler> workbookHandlers;

    private Map<String, ElementHandler> sheetDataHandlers;

    private Map<String, ElementHandler> sharedStringHandlers;

    private Map<String, ElementHandler> relsHandlers;

    private Map<String, ElementHandler> tableStyleHandlers;

    private Map<String, ElementHandler> stylesHandlers;

    public Relationship relationship;

    private boolean inRichText;

    private Boolean date1904;

    protected int sheetNumber;


    private class TitleHandler extends ElementHandler {
        private TitleHandler() {
        }

        @Override
        public void characters(XlsxParser parser, String qName, String ch) {
            parser.document.getHeader().setTitle(parser.document.getHeader().getTitle() + ch);
        }
    }


    /**
     * Each attribute is parsed only when present, so absent ones stay null in the CellAlignment.
     * The result goes to the workbook's current cell style xf inside x:cellStyleXfs, to the dxf
     * being built, or otherwise to the workbook's current cell xf.
     */
    private class AlignmentHandler extends ElementHandler {
        private AlignmentHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            HorzAlignProperty horizontal = null;
            VertAlignProperty vertical = null;
            Integer indent = null;
            Integer relativeIndent = null;
            Integer textRotation = null;
            Integer readingOrder = null;
            Boolean shrinkToFit = null;
            Boolean wrapText = null;
            Boolean justifyLastLine = null;

            String str = attrs.get("horizontal");
            if (str != null)
                horizontal = new HorzAlignProperty(HorzAlignProperty.parseSpreadsheetAlign(str));

            str = attrs.get("vertical");
            if (str != null)
                vertical = new VertAlignProperty(VertAlignProperty.parseSpreadsheetAlign(str));

            str = attrs.get("indent");
            if (str != null)
                indent = Integer.valueOf(str);

            str = attrs.get("relativeIndent");
            if (str != null)
                relativeIndent = Integer.valueOf(str);

            str = attrs.get("textRotation");
            if (str != null)
                textRotation = Integer.valueOf(str);

            str = attrs.get("readingOrder");
            if (str != null)
                readingOrder = Integer.valueOf(str);

            str = attrs.get("shrinkToFit");
            if (str != null)
                shrinkToFit = BaseFormat.parseBoolean(str);

            str = attrs.get("wrapText");
            if (str != null)
                wrapText = BaseFormat.parseBoolean(str);

            str = attrs.get("justifyLastLine");
            if (str != null)
                justifyLastLine = BaseFormat.parseBoolean(str);

            CellAlignment prop = new CellAlignment(horizontal, vertical,
                    indent, relativeIndent, textRotation, readingOrder, shrinkToFit, wrapText, justifyLastLine);

            if (parser.inCellStyleXf)
                parser.getWorkbook().getCellStyleXf().alignment = prop;
            else if (parser.currentStyle != null)
                parser.currentStyle.excelProps = prop;
            else
                parser.getWorkbook().getCellXf().alignment = prop;

        }
    }


    /**
     * Updates the protection of the workbook's current cell style xf or cell xf in place; absent
     * attributes leave their values as they were.
     */
    private class ProtectionHandler extends ElementHandler {
        private ProtectionHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            CellProtection protProp;

            if (parser.inCellStyleXf)
                protProp = parser.getWorkbook().getCellStyleXf().getProtection();
            else
                protProp = parser.getWorkbook().getCellXf().getProtection();

            String str = attrs.get("hidden");
            if (str != null)
                protProp.hidden = BaseFormat.parseBoolean(str);

            str = attrs.get("locked");
            if (str != null)
                protProp.locked = BaseFormat.parseBoolean(str);
        }
    }


    private class DxfHandler extends ElementHandler {
        private DxfHandler() {
        }

        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            // Every style read here is appended in document order on endElement, so its position
            // in dxfStyles is the index that TableStyleElementHandler later resolves a dxfId against. This
            // list must be filled before any table style refers to it; a dxfId past its end makes
            // get throw IndexOutOfBoundsException.
            if (parser.dxfStyles == null)
                parser.dxfStyles = new ArrayList<TableStyle>();

            parser.currentStyle = new TableStyle(parser.document, "Normal");

            parser.setProcs(dxfChildHandlers);
        }

        /**
         * The finished style goes both to dxfStyles and to the workbook's dxf list, and
         * currentStyle still refers to it after the element ends.
         */
        @Override
        void endElement(XlsxParser parser, String qName) {
            parser.dxfStyles.add(parser.currentStyle);
            parser.getWorkbook().addDxf(parser.currentStyle);
        }
    }


    private class DxfsHandler extends ElementHandler {
        private DxfsHandler() {
        }

        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(dxfHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) {
        }
    }


    /**
     * Creates a paragraph style of type 3 named after the table style; when it ends, the style
     * receives the dxf mappings gathered inside it and is added to the header.
     */
    private class TableStyleHandler extends ElementHandler {
        private TableStyleHandler() {
        }

        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            String name = attrs.get("name");

            parser.currentParaStyle = ParaStyle.create(parser.document, "Normal", 3);
            parser.currentParaStyle.setDisplayName(name);

            // A fresh TableStyles per named style, so the dxf mappings TableStyleElementHandler adds while this
            // element is open attach only to this style.
            parser.tableStyles = new TableStyles();
        }

        @Override
        void endElement(XlsxParser parser, String qName) {
            ((TableStyle) parser.currentParaStyle).setTableStyles(parser.tableStyles);
            parser.tableStyles.setParaStyle(parser.currentParaStyle);
            parser.currentParaStyle.setHeader(parser.document.getHeader());
            parser.document.getHeader().addStyle(parser.currentParaStyle);
        }
    }


    /**
     * Maps the element's type to the dxf at position dxfId in dxfStyles; an element without dxfId
     * adds nothing.
     */
    private class TableStyleElementHandler extends ElementHandler {
        private TableStyleElementHandler() {
        }

        @Override
        public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            String v = attrs.get("dxfId");
            if (v != null) {
                int val = Integer.parseInt(attrs.get("dxfId"));
                parser.tableStyles.add(attrs.get("type"), parser.dxfStyles.get(val));
            }
        }

        @Override
        void endElement(XlsxParser parser, String qName) {
        }
    }


    private class CellStylesHandler extends ElementHandler {
        private CellStylesHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(cellStyleHandlers);
        }
    }


    /**
     * builtinId is -1 when absent; xfId is required.
     */
    private class CellStyleHandler extends ElementHandler {
        private CellStyleHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            String name = attrs.get("name");
            int id = Integer.parseInt(attrs.get("xfId"));
            String builtNum = attrs.get("builtinId");
            int builtInId = builtNum == null ? -1 : Integer.parseInt(builtNum);

            parser.getWorkbook().addCellStyle(new CellStyle(name, id, builtInId));
        }
    }


    private class IndexedColorsHandler extends ElementHandler {
        private IndexedColorsHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(indexedColorsChildHandlers);
        }
    }


    /**
     * Appends each color to the workbook's indexed table, so its position is its index. "FF00FF80"
     * keeps "00FF80" and splits into red 0, green 255 and blue 128.
     */
    private class RgbColorHandler extends ElementHandler {
        private RgbColorHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            String rgb = attrs.get("rgb");
            if (rgb == null)
                return;
            // drop the alpha byte of an ARGB value
            if (rgb.length() > 6)
                rgb = rgb.substring(rgb.length() - 6);
            int val = Integer.parseInt(rgb, 16);
            parser.getWorkbook().addIndexedColor(new RgbColor((val >> 16) & 0xff, (val >> 8) & 0xff, val & 0xff));
        }
    }


    /**
     * Starts one shared string: a new paragraph, a runChar with the font of cell format 0, and a
     * fresh body appended to listBodies. The body's position there is the index cells use, so the
     * table must be read after the styles and before the worksheets.
     */
    private class SiHandler extends ElementHandler {
        private SiHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(stringItemChildHandlers);

            parser.currentProps().paragraph = new ElementPara();
            parser.currentProps().runChar = new ElementChar();
            parser.applyFormatFont(parser.currentProps().runChar, 0);
            parser.currentProps().fieldChar = new ElementChar(parser.currentProps().runChar);
            parser.currentProps().spanChar = parser.currentProps().fieldChar;
            parser.currentProps().listBody = new ListBody();
            parser.listBodies.add(parser.currentProps().listBody);
            parser.currentProps().inText = true;
        }
    }


    private class SheetPrHandler extends ElementHandler {
        private SheetPrHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(sheetPrChildHandlers);
        }
    }


    /**
     * fitToPage "1" or "true" turns it on; any other value or none turns it off.
     */
    private class FitToPageHandler extends ElementHandler {
        private FitToPageHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            String val = attrs.get("fitToPage");
            parser.worksheet.getFitToPage().setValue(val != null && (val.equals("1") || val.equals("true")));
        }
    }


    private class SheetViewsHandler extends ElementHandler {
        private SheetViewsHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(sheetViewsChildHandlers);
            parser.sheetViewCount = 0;
        }
    }


    /**
     * Reads only the sheet view whose position matches sheetViewIndex. For other views the child
     * map is not installed, so their x:pane children miss in the x:sheetViews map and are skipped.
     */
    private class SheetViewHandler extends ElementHandler {
        private SheetViewHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            // only the sheet view at the wanted index is read
            parser.sheetViewCount++;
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
            String str = attrs.get("topLeftCell");
            CellRef topLeftCell;
            if (str != null)
                topLeftCell = new CellRef(str);
            else
                topLeftCell = null;
            str = attrs.get("zoomScale");
            Integer zoomScale;
            if (str != null)
                zoomScale = Integer.parseInt(str);
            else
                zoomScale = null;

            // A view with none of these attributes sets nothing and leaves any earlier view in
            // place.
            if (showFormulas != null || showGridLines != null || showOutlineSymbols != null || showRowColHeaders != null || showRuler != null ||
                    showWhiteSpace != null || showZeros != null || topLeftCell != null || zoomScale != null)
                parser.worksheet.setSheetView(new ElementWorksheet.SheetView(showFormulas, showGridLines, showOutlineSymbols, showRowColHeaders,
                        showRuler, showWhiteSpace, showZeros, topLeftCell, zoomScale, null));

            parser.setProcs(sheetViewChildHandlers);

        }

        /**
         * Absent gives null, "1" or "true" gives true, and any other value gives false.
         */
        private Boolean readBoolAttr(NamespaceAttributes attrs, String name) {
            String attrValue = attrs.get(name);
            return (attrValue == null ? null : Boolean.valueOf(XlsxParser.this.isTrue(attrValue)));
        }
    }


    /**
     * Builds the pane from its attributes, with empty or absent splits as null, and sets a new
     * view that keeps every attribute of the current one, or a view holding only the pane when
     * there is none.
     */
    private class PaneHandler extends ElementHandler {
        private PaneHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            // Get all attributes
            String activePane = attrs.get("activePane");
            String state = attrs.get("state");
            String str = attrs.get("topLeftCell");
            CellRef topLeftCell;
            if (str != null)
                topLeftCell = new CellRef(str);
            else
                topLeftCell = null;
            str = attrs.get("xSplit");
            Float xSplit;
            if (str == null || str.length() == 0)
                xSplit = null;
            else
                xSplit = Float.parseFloat(str);
            str = attrs.get("ySplit");
            Float ySplit;
            if (str == null || str.length() == 0)
                ySplit = null;
            else
                ySplit = Float.parseFloat(str);

            ElementWorksheet.SheetView.Pane pane = new ElementWorksheet.SheetView.Pane(activePane, state, topLeftCell, xSplit, ySplit);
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


    private class ColsHandler extends ElementHandler {
        private ColsHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            parser.setProcs(colHandlers);
        }
    }


    /**
     * Passes the raw attribute strings to the column builder and adds the resulting column range
     * to the worksheet's widths.
     */
    private class ColHandler extends ElementHandler {
        private ColHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            ColumnInfo column = new ColumnInfo.ColumnBuilder()
                    .setMinColumn(attrs.get("min"))
                    .setMaxColumn(attrs.get("max"))
                    .setWidth(attrs.get("width"))
                    .setStyle(attrs.get("style"))
                    .setHidden(attrs.get("hidden"))
                    .setBestFit(attrs.get("bestFit"))
                    .setCustomWidth(attrs.get("customWidth"))
                    .setPhonetic(attrs.get("phonetic"))
                    .setOutlineLevel(attrs.get("outlineLevel"))
                    .setCollapsed(attrs.get("collapsed"))
                    .build();

            parser.worksheet.getColumnWidths().addColumn(column);
        }
    }


    /**
     * "A1:D20" sets the upper-left and lower-right corners from its two cells; a single reference
     * such as "C3" sets both to the same point. A range that parseCells cannot read sets nothing.
     */
    private class DimensionHandler extends ElementHandler {
        private DimensionHandler() {
        }

        @Override
        void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
            String dimen = attrs.get("ref");
            if (dimen.indexOf(':') != -1) {
                CellRef[] ref = SpreadsheetRefs.parseCells(dimen);
                if (ref != null) {
                    parser.worksheet.setUpperLeft(ref[0].toPoint());
                    parser.worksheet.setLowerRight(ref[1].toPoint());
                }
                return;
            }

            PointInt ref = (new CellRef(dimen)).toPoint();
            parser.worksheet.setUpperLeft(ref);
            parser.worksheet.setLowerRight(ref);
        }
    }


    /**
     * XML reader for the headers/footers.
     */
    private class HeaderFooterHandler extends ElementHandler {
        /**
         * differentOddEven turns on facing pages for the whole document, which changes the slots
         * the odd header and footer use; differentFirst sets the worksheet's title page flag.
         */
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            String val = attrs.get("differentOddEven");
            if (val != null && (val.equals("1") || val.equals("true")))
                parser.getDocHeader().setFacingPages(true);
            val = attrs.get("differentFirst");
            if (val != null && (val.equals("1") || val.equals("true")))
                parser.worksheet.getTitlePage().setValue(true);
            parser.setProcs(headerFooterHandlers);
        }
    }


    /**
     * Stores the parsed header in slot 2 with facing pages and slot 0 otherwise.
     */
    private class OddHeaderHandler extends ElementHandler {
        private OddHeaderHandler() {
        }

        @Override
        void characters(XlsxParser parser, String qName, String ch) {
            parser.currentText += ch;
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            parser.worksheet.setHeader(parser.getDocHeader().isFacingPages() ? 2 : 0, parser.parseHeaderFooter(parser.currentText));
            parser.currentText = "";
        }
    }


    /**
     * Stores the parsed header in slot 3.
     */
    private class EvenHeaderHandler extends ElementHandler {
        private EvenHeaderHandler() {
        }

        @Override
        void characters(XlsxParser parser, String qName, String ch) {
            parser.currentText += ch;
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            DebugException2.breakIfDebug();
            parser.worksheet.setHeader(3, parser.parseHeaderFooter(parser.currentText));
            parser.currentText = "";
        }
    }


    /**
     * Stores the parsed header in slot 1.
     */
    private class FirstHeaderHandler extends ElementHandler {
        private FirstHeaderHandler() {
        }

        @Override
        void characters(XlsxParser parser, String qName, String ch) {
            parser.currentText += ch;
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            DebugException2.breakIfDebug();
            parser.worksheet.setHeader(1, parser.parseHeaderFooter(parser.currentText));
            parser.currentText = "";
        }
    }


    /**
     * Stores the parsed footer in slot 7.
     */
    private class EvenFooterHandler extends ElementHandler {
        private EvenFooterHandler() {
        }

        @Override
        void characters(XlsxParser parser, String qName, String ch) {
            parser.currentText += ch;
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            parser.worksheet.setHeader(7, parser.parseHeaderFooter(parser.currentText));
            parser.currentText = "";
        }
    }


    /**
     * Stores the parsed footer in slot 5.
     */
    private class FirstFooterHandler extends ElementHandler {
        private FirstFooterHandler() {
        }

        @Override
        void characters(XlsxParser parser, String qName, String ch) {
            parser.currentText += ch;
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
            parser.worksheet.setHeader(5, parser.parseHeaderFooter(parser.currentText));
            parser.currentText = "";
        }
    }

    private Map<String, ElementHandler> numberFormatHandlers;

    private Map<String, ElementHandler> cellFormatHandlers;



    /**
     * Parse header/footer text.
     *
     * @param text header or footer text with its formatting codes.
     * @return corresponding PageHeader.
     */
    private PageHeader parseHeaderFooter(final String text) {
        // The header gets one paragraph with a centre tab at half the text width and a right tab
        // at the full width, so the left, centre and right sections line up.
        PageHeader hdr = new PageHeader(worksheet);
        hdr.setFirst(true);

        ListBody listBody = hdr.getBody();

        ElementParaProps paraProps = new ElementParaProps(document.getHeader());
        ElementPara para = new ElementPara(paraProps);
        listBody.append(para);
        para.getListBody().append(new ElementChar(paraProps));
        ElementPara paraOn = (ElementPara) hdr.getBody().getFirst();
        List<TabAttributes> tabs = new ArrayList<TabAttributes>();
        tabs.add(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' '));
        tabs.add(new TabAttributes(worksheet.getTextWidth(), 'r', ' '));
        paraOn.getParaProps().setTabs(tabs);


        ElementChar charOn = (ElementChar) paraOn.getListBody().getFirst();

        // position tracks the section reached so far: -1 none yet, 0 left, 1 centre, 2 right.
        // Moving to a later section adds a tab and a fresh char; a code for an earlier section
        // changes nothing, so later text stays in the current section.
        int pos = 0;
        int position = -1;
        for (; ; ) {
            int offset = text.indexOf('&', pos);
            DebugException2.breakIf(offset >= text.length() - 1);
            // Text that does not begin with &L, &C or &R goes to the centre section.
            if (position == -1 && (offset != 0
                            || text.length() > 1 && text.charAt(1) != 'L' && text.charAt(1) != 'C' && text.charAt(1) != 'R')) {
                hdr.addElement(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                hdr.addElement(charOn = new ElementChar());
                position = 1;
            }
            // No further '&', or an '&' as the last character, ends the scan.
            if (offset == -1 || offset >= text.length() - 1)
                break;
            // Plain text before the code is added, followed by a char copying the current
            // formatting for what comes next.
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
            // "&CPage &P" gives a centre tab and char, the text "Page ", a copied char, and a PAGE
            // field.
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
                // &"Arial,Bold" sets the font to Arial, registering it when needed, with bold on
                // and italic off. A name of one character or less before the comma, such as "-",
                // is dropped and only the style applies.
                case '"':
                    // font name and style up to the closing quote
                    {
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
                            FontAttributes font = document.getHeader().findFontByName(fontname);
                            if (font == null) {
                                font = new FontAttributes();
                                font.setName(fontname);
                                font = document.getHeader().findOrAddFont(font);
                            }
                            charOn.setFontNames(font.getDisplayName(), null, null, null, null, null, null, null, null);
                        }

                        if (attr != null) {
                            attr = attr.toLowerCase();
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
                        // The six characters after K are a color; one with '+' at its third
                        // position is not applied. Seven characters are consumed either way.
                        String color = text.substring(offset + 1, offset + 7);
                        if (color.indexOf('+') != 2)
                            charOn.setForeColor(new ColorProperty(text.substring(offset + 1, offset + 7)));
                        handled = true;
                        offset += 7;
                    }
                    break;
                case 'S':
                    // &S toggles strike-through on and off.
                    charOn.setStrikeThrough(charOn.getStrikeThrough() == 0 ? 1 : 0);
                    ++offset;
                    handled = true;
                    break;
                case 'X':
                    // &X turns superscript off when it is on, and sets it otherwise.
                    if (charOn.getVertAlign() == 1)
                        charOn.setVertAlign(0);
                    else
                        charOn.setVertAlign(1);
                    ++offset;
                    handled = true;
                    break;
                case 'Y':
                    // &Y turns superscript off when it is on; otherwise it sets subscript.
                    if (charOn.getVertAlign() == 1)
                        charOn.setVertAlign(0);
                    else
                        charOn.setVertAlign(2);
                    ++offset;
                    handled = true;
                    break;
                case 'P':
                    // Page number and page count fields are added with "1" as their shown result.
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
                    // Date and time fields are added with fixed sample text as their shown result.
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
                    // &A inserts the sheet name as plain text.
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
                // An unknown code letter is left in place and becomes plain text: "&Q" yields "Q".
                default:
                    break;
            }
            // A run of digits sets the font size, doubled: "&12" gives 24.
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
        // Text after the last code is added, then char elements left at the end of the header are
        // removed.
        if (pos < text.length())
            hdr.addElement(new ElementText(text.substring(pos)));

        // remove last format item as nothing needs formatting after it.
        while (hdr.getBody().size() > 0 && hdr.getBody().getLast() instanceof ElementChar)
            hdr.getBody().removeLast();

        return hdr;
    }



    private class HyperlinksHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            parser.setProcs(hyperlinkHandlers);
        }
    }


    /**
     * Attaches a link to the cell at ref, or to the first cell of a range. A location attribute
     * makes an internal link; otherwise r:id is resolved to an external target. The row must
     * already exist in currentTable, which the preceding x:sheetData filled.
     */
    private class HyperlinkHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            ElementCell targetCell;
            String refVal = attrs.get("ref");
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
            if (location != null && location.length() > 0) {
                targetCell.setHyperlink(new Hyperlink(3, location, display, tooltip));
                return;
            }
            String id = attrs.get("r:id");
            String hlink = parser.zipFile.getRelationship(id).getTarget();
            targetCell.setHyperlink(new Hyperlink(3, hlink, display, tooltip));
        }
    }


    private class MergeCellsHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            parser.setProcs(mergeCellsChildHandlers);
        }
    }


    /**
     * Merges the cells of a range in currentTable after padding its rows and columns.
     * Horizontally, each row's first cell gains the extra span, the widths and styles of the cells
     * it covers and the right border of the last, and the covered cells are removed. Vertically,
     * the top cell gets a merge span of the row count, the cells below are emptied and linked to
     * it, and the last one gives it its bottom border.
     */
    private class MergeCellHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            SpreadsheetRefs.CellRef[] ref = SpreadsheetRefs.parseCells(attrs.get("ref"));
            AssertException._assert(!ref[0].isAnyAbsolute() && !ref[1].isAnyAbsolute());
            PointInt ptStart = ref[0].toPoint();
            PointInt ptEnd = ref[1].toPoint();
            // Rows and columns are padded through the range's end, as for a drawing's anchor, so
            // every row and cell the passes below touch exists.
            parser.currentProps().table = parser.currentTable;
            parser.padRows(ptEnd.getY() + 1);
            parser.padColumns(ptEnd.getX() + 1);

            int numHoriz = ptEnd.getX() - ptStart.getX();
            if (numHoriz > 0) {
                for (int rowOn = ptStart.getY(); rowOn <= ptEnd.getY(); ++rowOn) {
                    ElementRow row = parser.currentTable.getRow(rowOn);
                    int cellOn = 0;
                    int index = 0;
                    // Earlier merges may have collapsed cells, so the start is found by summing
                    // spans: with spans 1, 3, 1 and a start column of 4, the loop stops at index
                    // 2.
                    while (cellOn < ptStart.getX()) {
                        cellOn += row.getCell(index).getColSpan();
                        ++index;
                    }
                    ElementCell cell = row.getCell(index);
                    // The cell gets its own props object before its span, width and borders
                    // change.
                    cell.setProps(new ElementCellProps(cell, cell.getProps()));
                    cell.setColSpan(cell.getColSpan() + numHoriz);
                    // Style ids of the covered cells are kept on the merged cell at positions 1 to
                    // numHoriz.
                    for (int childStyleIndex = 1; childStyleIndex <= numHoriz; ++childStyleIndex) {
                        Integer cellStyle = row.getCell(index + childStyleIndex).getProps().getCellStyle(0);
                        cell.getProps().setCellStyle(childStyleIndex, cellStyle);
                    }

                    // Fix merges widths and borders.
                    if (row.getCellCount() > index + numHoriz) {
                        for (int c = index + 1; c < index + 1 + numHoriz; ++c)
                            cell.getProps().setWidthAndType(cell.getProps().getTwipsWidth() + row.getCell(c).getProps().getTwipsWidth());
                    } else
                        if (parser.worksheet.getColumnCount() > index + numHoriz) {
                            DebugException2.breakIfDebug();
                            for (int c = index + 1; c < index + 1 + numHoriz; ++c)
                                cell.getProps().setWidthAndType(cell.getProps().getTwipsWidth() + parser.worksheet.getColumnWidth(c));
                        } else
                            AssertException._assert(false);
                    ElementCell endCell = row.getCell(index + numHoriz);
                    cell.getProps().setOuterBorders(cell.getProps().getBorderProperty().getLeft(), cell.getProps().getBorderProperty().getTop(),
                                    endCell.getProps().getBorderProperty().getRight(), cell.getProps().getBorderProperty().getBottom());

                    // At most the cells that exist after the merged one are removed.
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
                    if (parent == null) {
                        // A range over rows 2 to 5 gives the top cell a span of 4.
                        cell.setVertMergeSpan(numVert + 1);
                        parent = cell;
                    } else {
                        cell.clearBody();
                        cell.setVertMergeParent(parent);
                        if (rowOn == ptEnd.getY()) {
                            cell.setVertMerge(true);
                            parent.getProps().setOuterBorders(parent.getProps().getBorderProperty().getLeft(), parent.getProps().getBorderProperty().getTop(),
                                            parent.getProps().getBorderProperty().getRight(), cell.getProps().getBorderProperty().getBottom());
                        }
                    }
                }
            }


        }
    }


    /**
     * Margins and header and footer distances are in inches and stored in twips, rounded: 0.75
     * gives 1080.
     */
    private class PageMarginsHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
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
                parser.worksheet.setHeaderY((int) ((Float.parseFloat(num) * 1440.0F) + 0.5));
            num = attrs.get("footer");
            if (num != null && num.length() > 0)
                parser.worksheet.setFooterY((int) ((Float.parseFloat(num) * 1440.0F) + 0.5));
        }
    }


    /**
     * Find the closest paper size of those defined (first entry with smallest difference).
     *
     * @param width  width of selected paper in twips.
     * @param height height of selected paper in twips.
     * @return 1-based index of the closest paper size.
     */
    public static int findPaperSize(final int width, final int height) {
        // The distance is the sum of the width and height differences. An exact match returns at
        // once; otherwise the first smallest distance wins. 11906 by 16838 matches positions 8 and
        // 9 alike and returns 9.
        int rtn = 1;
        int diff = Integer.MAX_VALUE;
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


    private class PageSetupHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            // orientation is read before paperSize whatever the attribute order, so a landscape
            // sheet gets the table's width and height swapped: paperSize 9 in landscape gives a
            // width of 16838 and a height of 11906. A paperSize outside 1 to 10 leaves the size as
            // it was.
            String str = attrs.get("orientation");
            if (str != null && str.equals("landscape")) {
                parser.worksheet.getLandscape().setValue(true);
                parser.worksheet.getPaperWidth().setValue(15840);
                parser.worksheet.getPaperHeight().setValue(12240);
            }
            str = attrs.get("pageOrder");
            if (str != null)
                parser.worksheet.isVisible().setValue(str.equals("downThenOver"));
            str = attrs.get("fitToWidth");
            if (str != null) {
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
                if (1 <= num && num <= PAPER_HEIGHTS.length)
                    if (!parser.worksheet.getLandscape().getValue()) {
                        parser.worksheet.getPaperWidth().setValue(PAPER_WIDTHS[num - 1]);
                        parser.worksheet.getPaperHeight().setValue(PAPER_HEIGHTS[num - 1]);
                    } else {
                        parser.worksheet.getPaperWidth().setValue(PAPER_HEIGHTS[num - 1]);
                        parser.worksheet.getPaperHeight().setValue(PAPER_WIDTHS[num - 1]);
                    }
                else
                    DebugException2.breakIfDebug();
            }

        }
    }


    /**
     * Marks a break after the row with the 1-based id. An id past the last row of currentTable is
     * ignored; id 10 marks row index 9 when the table has at least ten rows.
     */
    private class RowBreakHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            String idAttr = attrs.get("id");
            int rowIndex = Integer.parseInt(idAttr);
            --rowIndex;   // ids are 1-based.
            int lastRowIndex = parser.currentTable.getRowCount() - 1;
            if (rowIndex <= lastRowIndex) {
                ElementRow row = parser.currentTable.getRow(rowIndex);
                row.setBreakAfter(1);
            }
        }
    }


	/**
	 * Collects the column break ids and hands them to the current table.
	 */
	private class ColBreaksHandler extends ElementHandler {
		/**
		 * A new list for every x:colBreaks, handed to currentTable when the element ends.
		 */
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
			parser.columnIds = new ArrayList<>();
			parser.setProcs(colBreakHandlers);
		}

		@Override
		void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
			parser.currentTable.getProps().setColumnBreaks(parser.columnIds);
		}
	}


    /**
     * Places the drawings of the linked drawing part into their anchor cells.
     */
    private class DrawingLinkHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs)
                throws TemplateParseException {
            // The drawing part's path is built from the relationship target under xl/worksheet/
            // and compared, in backslash form, with the path each DrawingInfo recorded. The raw
            // xlsx drawings captured from the part are moved to this worksheet first.
            String drawingRelId = attrs.get("r:id");
            String drawingFileName = FileUtils2.combinePath("xl/worksheet/", parser.zipFile.getRelationship(drawingRelId).getTarget());
            for (net.evsavo.format.xlsx.drawing.Drawing xlsxDrawing : parser.xlsxDrawings)
                parser.worksheet.addXlsxDrawing(xlsxDrawing);
            parser.xlsxDrawings.clear();
            for (DrawingInfo drawing : parser.drawings) {
                if (!drawing.name.equals(FileUtils2.toBackslashes(drawingFileName))) {
                    DebugException2.breakIfDebug();
                    continue;
                }

                // found it
                parser.positionDrawing(drawing);
                // A formula in the anchor cell is turned into plain text starting with "=", and
                // the cell becomes type 0, before the drawing is added to its body.
                ElementRow row =  parser.currentTable.getRow(drawing.topLeft.getY());
                ElementCell cell = row.getCell(row.getCellIndexForColumn(drawing.topLeft.getX()));
                ListBody body = cell.getTextBody();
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


    private Map<String, XlsxParser.ElementHandler> sectionHandlers;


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
        // Walks the cell body from its end and returns the body of the first element that has one.
        // With none, a new paragraph with a char is added and becomes the state's paragraph and
        // runChar.
        ElementRow row = currentTable.getRow(drawing.topLeft.getY());
        ElementCell cell = row.getCell(row.getCellIndexForColumn(drawing.topLeft.getX()));
        ListIterator<Element> it = cell.getBody().listIterator(cell.getBody().size());
        while (it.hasPrevious()) {
            Element element = it.previous();
            if (element instanceof IElementBody)
                return ((IElementBody) element).getListBody();
            DebugException2.breakIfDebug();
        }

        currentProps().paragraph = new ElementPara();
        cell.addElement(currentProps().paragraph);
        currentProps().runChar = new ElementChar();
        currentProps().paragraph.getListBody().append(currentProps().runChar);
        return currentProps().paragraph.getListBody();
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
        // padRows and padColumns work on currentProps().table, so it is pointed at the sheet's
        // table first.
        ElementTable table = currentTable;
        currentProps().table = table;

        // With neither an end cell nor an extent, the picture's own size is walked across rows and
        // then columns. A height of 700 over rows of 300 moves the end down two rows and leaves
        // 100 as the offset into the third. A row height of 0 takes the worksheet's zoom level
        // value instead.
        if (drawing.bottomRight.isZero() && drawing.extent.isZero()) {
            // no where to go, so guess
            int ht = drawing.pict.getPixelHeight();
            drawing.bottomRight = new PointInt(drawing.topLeft);
            drawing.extent = new PointInt();

            // figure out which rows are covered by the height (only if bottomRight is not specified)
            for (int rowOn = drawing.topLeft.getY();; rowOn++) {
                padRows(rowOn + 1);
                int rowHt = Math.abs(table.getRow(rowOn).getRowProps().getRowHeight());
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
            // Otherwise, unless the picture is locked, the area from the start offsets to the end
            // offsets sets its size. With rows 2 to 4, an end offset of 100, a top of 50 and row
            // heights 300 and -240, the height is 100 - 50 + 300 + 240 = 590; custom heights are
            // negative, hence the absolute value.
            padRows(drawing.bottomRight.getY() + 1);
            padColumns(drawing.bottomRight.getX() + 1);

            if (!drawing.pict.isLocked()) {
                int ht = drawing.extent.getY() - drawing.pict.getTop();
                for (int rowOn = drawing.topLeft.getY(); rowOn < drawing.bottomRight.getY(); rowOn++) {
                    int rowHt = Math.abs(table.getRow(rowOn).getRowProps().getRowHeight());
                    if (rowHt == 0)
                        rowHt = worksheet.getZoomLevel().getValue();
                    ht += rowHt;
                }

                int wid = drawing.extent.getX() - drawing.pict.getLeft();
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
            // offset and anchor record the end cell and end offsets, next to origin's start cell.
            drawing.pict.offset = new PointInt(drawing.bottomRight);
            drawing.pict.anchor = new PointInt(drawing.extent);
        }

        // Runs after both branches; a picture whose image did not load is left as it is.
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
            // For picture types 9 and 7 the stored sizes are rescaled by dpi over 1440, rounded to
            // the nearest: 1000 at 96 dpi gives (96000 + 720) / 1440 = 67.
            if (pd.getType() == 9 || pd.getType() == 7) {
                DebugException2.breakIfDebug();
                pictOn.setPixelWidth(((pictOn.getPixelWidth() * dpi) + (PT_SIZE >> 1)) / PT_SIZE);
                pictOn.setPixelHeight(((pictOn.getPixelHeight() * dpi) + (PT_SIZE >> 1)) / PT_SIZE);
                return;
            }

            // Other types have their header read for pixel size and resolution, and the crop and
            // stretch insets are then converted to pixels.
            ImageInfo ii = ImageHandler.readBitmapHeader(document.getHeader().getPicture(pictOn.getCacheIndex()).getData(), pd.getType(), dpi, dpi);

            pictOn.setPixelWidth(ii.getSizeX());
            pictOn.setPixelHeight(ii.getSizeY());
            pictOn.setCrop(cropPicture(pictOn, pictOn.getCrop()));

            if (pictOn.getStretch() != null) {
                if (pictOn.getStretch().getFillRect() != null && pictOn.getStretch().getFillRect().hasAny()) {
                    DebugException2.breakIfDebug();
                    pictOn.setStretch(new ElementPict.ElementStretch(cropPicture(pictOn, pictOn.getStretch().getFillRect())));
                }
            }

            // Scale is set unless the tag asks for an image-size other than bitmap or gives
            // image-crop. It is (width / 1440) * dpi / pixel width, where width includes the
            // cropped margins and a reported dpi of -1 falls back to the parser's dpi.
            if ((pictOn.getTag() == null || !pictOn.getTag().containsAttribute("image-size") || pictOn.getTag().getAttribute("image-size").equals("bitmap")) &&
                    (pictOn.getTag() == null || !pictOn.getTag().containsAttribute("image-crop"))) {
                int width = pictOn.getPixelWidth() + pictOn.getCrop().getLeft() + pictOn.getCrop().getRight();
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
        // Insets are parts of 100000 of the uncropped size, which is recovered first: a width of
        // 800 with left and right of 10000 each gives 800 / 0.8 = 1000, so each side becomes 100
        // pixels.
        if (!edgePercent.hasAny())
            return edgePercent;

        Integer left = edgePercent.left;
        Integer top = edgePercent.top;
        Integer right = edgePercent.right;
        Integer bottom = edgePercent.bottom;

        // actual pixel width before crop applied.
        float cx = (int) ((float) pictOn.getPixelWidth() / (1.0f - (((float) (left == null ? 0 : left)) / 100000.0f) - (((float) (right == null ? 0 : right)) / 100000.0f)));
        float cy = (int) ((float) pictOn.getPixelHeight() / (1.0f - (((float) (top == null ? 0 : top)) / 100000.0f) - (((float) (bottom == null ? 0 : bottom)) / 100000.0f)));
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


    private class OleObjectsHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            parser.setProcs(oleObjectHandlers);
        }
    }


    /**
     * Matches x:protectedRanges without reading it; since no map is installed, its children miss
     * in the worksheet map and are skipped.
     */
    private class IgnoreHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            DebugException2.breakIfDebug();
        }

    }


    /**
     * Keeps x:sheetProtection as raw XML on the worksheet through getDataSource.
     */
    private class SheetProtectionHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs)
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
                parser.worksheet.getDataSource().setValue(parser.xmlReader.endFragment());
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
            }
        }
    }


    /**
     * Reads an x:oleObject: starts a new object and its XML capture, copies progId, shapeId and
     * r:id, and routes x:objectPr to ObjectPrHandler. finishEmbeddedObject places the object when
     * the element ends.
     */
    private class EmbeddedObjectHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs)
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


    /**
     * Handles an mc:AlternateContent inside x:oleObjects in the same way, with its mc:Choice
     * handled by PushShapeHandler.
     */
    private class EmbeddedPackageHandler extends ElementHandler {
        @Override
        public void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs)
                throws TemplateParseException {
            startEmbeddedObject(parser);
            parser.setProcs(oleAlternateContentChildHandlers);
        }

        @Override
        void endElement(
                final XlsxParser parser,
                final String qName)
                throws TinyException, TemplateParseException {
            finishEmbeddedObject(parser);
        }
    }


    /**
     * Starts the XML capture and a DrawingInfo whose pict, currentPict, currentBlock and
     * currentObject are all one new ElementObject, so the anchor handlers position the object.
     */
    private void startEmbeddedObject(final XlsxParser parser) throws TemplateParseException {
        try {
            parser.xmlReader.startFragment();

            parser.currentDrawing = new DrawingInfo();
            parser.currentDrawing.pict = parser.currentPict = parser.currentObject = new ElementObject(parser.fileType);
            parser.currentBlock = parser.currentObject;
            parser.currentBlock.setZIndex(1L);
            parser.currentBlock.msoWrap = new TextWrap((byte) 110);
        } catch (IOException ioe) {
            throw new TemplateParseException(ioe, 2, parser.getCurrentPath(), parser.lineNumber);
        }
    }


    /**
     * Positions the object, then keeps it only when it has an object id, a relationship id and a
     * nonzero pixel width; otherwise the capture is cancelled. A kept object gets its embedded
     * part and its image loaded into the header, its captured XML, and a place in the anchor
     * cell's body. The finally block clears the object state on every path, including the early
     * return.
     */
    private void finishEmbeddedObject(final XlsxParser parser) throws TemplateParseException {
        try {
            parser.positionDrawing(parser.currentDrawing);
            parser.currentObject.setLegit(true);
            String xml;
            try {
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
            int num = parser.document.getHeader().addEmbed(filename, fileContents, relation);
            parser.currentObject.setEmbedIndex(num);

            // pullout OLE image
            Relationship relationship = parser.zipFile.getRelationship(parser.currentObject.getRelId());
            filename = FileUtils2.combinePath("xl/media/", relationship.getTarget());
            parser.currentObject.setName(new File(filename).getName());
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


    /**
     * Routes the children of mc:Choice with the graphic data map, which holds only c:chart.
     */
    private class PushShapeHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            parser.setProcs(graphicDataChildHandlers);
        }

    }


    private class ObjectAttrHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            parser.currentObject.setProgId(attrs.get("progId"));
            parser.currentObject.setShapeId(attrs.get("shapeId"));
            parser.currentObject.setRIdObject(attrs.get("r:id"));
            parser.setProcs(objectPrHandlers);
        }
    }


    /**
     * The object's image relationship comes from the r:id of x:objectPr; its x:anchor child is
     * routed next.
     */
    private class ObjectPrHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            parser.currentObject.setRelId(attrs.get("r:id"));
            parser.setProcs(anchorHandlers);
        }
    }


    /**
     * Pushes a state copy holding a new table that rows and cells then fill. defaultRowHeight is
     * taken from the worksheet here, after x:sheetFormatPr has set it, for the cell indent
     * calculation.
     */
    private class SheetDataHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            parser.pushCopy(parser.currentProps());

            parser.currentProps().table = new ElementTable();
            parser.currentProps().tableProps = parser.currentProps().table.getProps();
            parser.currentProps().cellList = new ArrayList<>();
            parser.currentProps().table.setNestLevel(parser.alternateDepth+1);
            parser.currentTable = parser.currentProps().table;
            parser.setProcs(sheetDataChildHandlers);
            parser.alternateDepth += 1;
            parser.defaultRowHeight = (float) parser.worksheet.getDefaultRowHeight();
        }

        /**
         * Pads every row to the widest row's cell count, renumbers the rows, and after popping its
         * state appends the table to the body the worksheet was added to, just after it.
         */
        @Override
        void endElement(
                final XlsxParser parser,
                final String qName)
                throws TinyException, TemplateParseException {
            ElementTable table = parser.currentProps().table;
            parser.padColumns(getMaxCellCount(table));

            // on the WR_DATA sheet, when auto-tagging, collect the text of the first column
            if (parser.worksheet.getName().equals("WR_DATA") && (parser.parseFlags & 1) != 0) {
                // get data for auto-tagging

                StringBuilder buf = new StringBuilder();
                // The text of each row's first cell is joined without separators and stored as
                // auto-tag data when not empty.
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

            table.renumberRows();
            parser.popProps();
            parser.currentProps().listBody.append(table);
            parser.alternateDepth -= 1;
        }
    }


    /**
     * r is 1-based and missing rows are padded first, so a jump from row 1 to row 4 adds rows at
     * indexes 1 and 2 before this one goes in at 3. A row number at or past 1048576 throws
     * NumberFormatException.
     */
    private class RowHandler extends ElementHandler {
        @Override
        void startElement(final XlsxParser parser, final String qName, final NamespaceAttributes attrs) {
            int rowNum = Integer.parseInt(attrs.get("r")) - 1;
            if (rowNum >= MAX_SHEET_ROWS)
                throw new NumberFormatException("Row number out of range: " + attrs.get("r"));
            parser.padRows(rowNum);
            parser.currentProps().row = new ElementRow(parser.currentProps().table.getEstimatedColumnCount());
            parser.currentProps().table.addRow(parser.currentProps().row);
            String ht = attrs.get("ht");
            int  height;
            // ht is in points and stored in twentieths, so "15" gives 300; a custom height is
            // stored negated, and without ht the zoom level value is used.
            if (ht != null && ht.length() > 0)
                height = (int)(Float.parseFloat(ht) * 20f);
            else
                height = parser.worksheet.getZoomLevel().getValue();

            if (isCustomHeight(attrs))
                parser.currentProps().row.getRowProps().setRowHeight(-height);
            else
                parser.currentProps().row.getRowProps().setRowHeight(height);

            // use custom format, if present
            String custFmt = attrs.get("customFormat");
            // The row style applies only when customFormat is "1" or "on".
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

        /**
         * Only the value "1" counts as a custom height.
         */
        private boolean isCustomHeight(final NamespaceAttributes attrs) {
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
            parser.currentProps().row = null;
        }
    }


	private Map<String, ElementHandler> definedNameHandlers;

	private Map<String, ElementHandler> fontPropHandlers;

	private Map<String, ElementHandler> groupHandlers;


	private class SectionHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
			parser.setProcs(sectionHandlers);
		}
	}


	/** Appends rows with the default height until the table has numRows rows. */
	private void padRows(int numRows) {
		// Padded rows get the zoom level value, negated, as height, and currentProps().row is left
		// at the last row added.
		while ( currentProps().table.getRowCount() < numRows ) {
			currentProps().row = new ElementRow(currentProps().table.getEstimatedColumnCount());
			Integer height = -worksheet.getZoomLevel().getValue();
			currentProps().row.getRowProps().setRowHeight(height);
			currentProps().table.addRow(currentProps().row);
		}
	}


	/** Appends empty cells so that every row spans numCols columns. */
	private void padColumns(int numCols) {
		// Columns are counted by span, so a merged cell over three columns counts three.
		// currentProps().row is left at the table's last row, which newCell uses for each added
		// cell.
		for ( int rowOn = 0; rowOn < currentProps().table.getRowCount(); rowOn++ ) {
			currentProps().row = currentProps().table.getRow(rowOn);
			int numAdd = numCols;
			for (int cellOn = 0; cellOn < currentProps().row.getCellCount(); cellOn++) {
				numAdd -= currentProps().row.getCell(cellOn).getColSpan();
			}
			while (numAdd-- > 0 )
				addEmptyCell();
		}
	}


	/**
	 * c - spreadsheet cell
	 */
	private class CellHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
			// Missing cells before the reference column are added as empty cells; a reference to a
			// position that already has a cell reuses that cell.
			parser.cellRef = new CellRef(attrs.get("r")).toPoint();
			while (parser.cellRef.getX() > parser.currentProps().row.getCellCount())
				parser.addEmptyCell();

			ElementCell cell;
			if (parser.cellRef.getX() == parser.currentProps().row.getCellCount())
				cell = parser.newCell(new ElementCell(), (byte) 5);
			else
				cell = parser.currentProps().row.getCell(parser.cellRef.getX());

			// can continue from pervious work on this cell - else create a new cell
			parser.pushCopy(parser.currentProps());
			parser.currentProps().cell = cell;
			parser.currentProps().listBody = cell.getBody();
			// depth takes the value of KIND_CELL for the cell's state.
			parser.currentProps().depth = 5;

			// check the cell's associated format (from cellXfs)
			String str = attrs.get("s");
			CellFormat xcf;
			if (str != null) {
				int id = Integer.parseInt(str);
				cell.getProps().setCellStyle(0, Integer.valueOf(id));
				xcf = parser.getWorkbook().getCellFormat(id);
			} else {
				xcf = null;
			}

			// Number format, fill and border apply only when their id was set in the format;
			// alignment, rotation, reading order and wrap always come from the format.
			if (xcf != null) {
				if (xcf.getNumFormatId().isSet())
					cell.getProps().setNumberFormat(Integer.valueOf(xcf.getNumFormatId().getValue()));
				if (xcf.getFillId().isSet())
					cell.getProps().setBackground(parser.getWorkbook().getFill(xcf.getFillId().getValue()));
				if (xcf.getBorderId().isSet()) {
					CellBorders brdr = parser.getWorkbook().getBorder(xcf.getBorderId().getValue());
					cell.getProps().setOuterBorders(brdr.getLeft(), brdr.getTop(), brdr.getRight(), brdr.getBottom());
				}

				cell.getProps().setVerticalAlignment(xcf.getAlignment().getVertical());
				cell.getProps().setAlignment(xcf.getAlignment().getHorizontal());
				cell.getProps().setTextDirection(new TextDirection(xcf.getAlignment().getRotation() == null ? 0 : xcf.getAlignment().getRotation().intValue(), false, false));
				cell.getProps().setReadingOrder(xcf.getAlignment().getReadingOrder());
				cell.getProps().setWrapText(xcf.getAlignment().isWrapText());
			}

			// t selects the cell type: b 3, e 4, s and inlineStr 0, str 2, n 1, and a cell without
			// t is type 1. CellValueHandler reads x:v according to this type.
			str = attrs.get("t");
			if (str != null && str.length() > 0) {
				switch (str) {
				case "b":
					parser.currentProps().cell.setCellType((byte) 3);
					break;
				case "e":
					parser.currentProps().cell.setCellType((byte) 4);
					break;
				case "inlineStr":
					parser.currentProps().cell.setCellType((byte) 0);
					break;
				case "n":
					DebugException2.breakIfDebug();
					parser.currentProps().cell.setCellType((byte) 1);
					break;
				case "s":
					parser.currentProps().cell.setCellType((byte) 0);
					break;
				case "str":
					parser.currentProps().cell.setCellType((byte) 2);
					break;
				default:
					DebugException2.breakIfDebug();
					log.warn("cell [" + parser.cellRef.getX() + ":" + parser.cellRef.getY() + "] is unsupported type " + str);
					break;
				}
			} else
				parser.currentProps().cell.setCellType((byte) 1);

			// set paragraph type to right for number and to left for anything else
			parser.currentProps().paragraph = new ElementPara();
			// An alignment resolving to '*' means none is set: type 1 cells are right-aligned,
			// other types left-aligned, and type 2 cells get no alignment here;
			// CellHandler.endElement decides for formulas.
			if (parser.currentProps().cell.getProps().resolveAlignment().getValue() == '*') {
				if (parser.currentProps().cell.getCellType() != 2) {
					if (parser.currentProps().cell.getCellType() == 1)
						parser.currentProps().paragraph.getParaProps().setAlignment(new HorzAlignProperty('r'));
					else
						parser.currentProps().paragraph.getParaProps().setAlignment(new HorzAlignProperty('l'));
				}
			} else {
				parser.currentProps().paragraph.getParaProps().setAlignment(new HorzAlignProperty(cell.getProps().getAlignment().getValue()));
			}
			if (xcf != null) {
				// The indent is the format's indent level times defaultRowHeight times 2: level 1
				// with a default row height of 300 gives 600.
				int indent = (int) ((xcf.getAlignment().getIndent() == null ? 0 : xcf.getAlignment().getIndent().intValue()) * parser.defaultRowHeight * 2.0F);
				if (indent > 0)
					parser.currentProps().paragraph.getParaProps().setIndent(Integer.valueOf(indent), null, null, null);
			}
			parser.currentProps().cell.addElement(parser.currentProps().paragraph);

			// character element is tricky - every attribute for it needs to override the one above - hence we need one for the entire cell, then any data
			// under it can add one (copied) on top of it if needed.
			parser.currentProps().runChar = new ElementChar();
			// applyFormatFont sets size, name and color from the cell's style; the explicit
			// ExcelFont fields below then set bold, italic, strike, underline, color, size and
			// vertical alignment, and the font again.
			Integer cellStyle = cell.getProps().getCellStyle(0);
			if ( cellStyle != null ) {
				parser.applyFormatFont(parser.currentProps().runChar, cellStyle.intValue());
			}
			if (xcf != null && xcf.getFontId().isSet()) {
				ExcelFont font = parser.getWorkbook().getFont(xcf.getFontId().getValue());
				if (font.bold != null)
					parser.currentProps().runChar.setBold(new ToggleProp(font.isBold()));
				if (font.italic != null)
					parser.currentProps().runChar.setItalic(new ToggleProp(font.isItalic()));
				if (font.strike != null && font.strike)
					parser.currentProps().runChar.setStrikeThrough(Integer.valueOf(1));
				if (font.underline != null && font.underline)
					parser.currentProps().runChar.setUnderline(new UnderlineProperty(12));
				if (font.color != null)
					parser.currentProps().runChar.setForeColor(font.color);
				if (font.size != null) {
					parser.currentProps().runChar.setFontSize(font.size);
					parser.currentProps().runChar.setFontSizeCs(font.size);
				}
				if (font.vertAlign != null && font.vertAlign.intValue() != 0)
					parser.currentProps().runChar.setVertAlign(Integer.valueOf(font.vertAlign.intValue() == 1 ? 1 : 2));

				parser.currentProps().runChar.setFont(new FontProperty(font.attributes.getDisplayName(), font.attributes.getDisplayName(), null, null, null, null, null, null, null));
			}

			// add any values to the paragraph we have so far (needs to be here so since we just started, our value is the last tag).
			parser.currentProps().listBody = parser.currentProps().paragraph.getListBody();
			// fieldChar starts as a copy of runChar and is appended to the paragraph, so shared
			// strings, inline strings and values added later follow a char with the cell's
			// formatting.
			parser.currentProps().fieldChar = new ElementChar(parser.currentProps().runChar);
			parser.currentProps().listBody.append(parser.currentProps().fieldChar);
			parser.currentProps().spanChar = parser.currentProps().fieldChar;
			parser.setProcs(cellChildHandlers);
		}

		/**
		 * A cell whose props hash the same as an earlier cell's is given props built from the
		 * stored ones.
		 */
		@Override
		void endElement(XlsxParser parser, String qName) {
			ElementCell cell = parser.currentProps().cell;

			// deal with duplicate cell properties
			Integer hash = cell.getProps().hashCode();
			Object props = parser.cellPropsByIndex.get(hash);
			if (props == null)
				parser.cellPropsByIndex.put(hash, cell.getProps());
			else
				cell.setProps(new ElementCellProps(cell, (ElementCellProps) props));

			// by default a cell with a formula forces right align
			if (parser.currentProps().cell.getCellType() == 2 && (cell.getProps().getCellStyle(0) == null || !parser.getWorkbook().getCellFormat(cell.getProps().getCellStyle(0).intValue()).getAlignment().isApplied())) {
				// Applies when the cell has no style or its format does not apply alignment; a
				// formula containing autotag, in any letter case, keeps its alignment.
				String value = cell.getFormula();
				if (value != null && value.length() > 0 && !value.toLowerCase().contains("autotag")) {
					HorzAlignProperty horiz = new HorzAlignProperty('r');
					parser.currentProps().paragraph.getParaProps().setAlignment(horiz);
					cell.getProps().setAlignment(horiz);
				}
			}

			// Popping restores the row-level state, and the cell field is then cleared in that
			// restored state.
			parser.popProps();
			parser.currentProps().cell = null;
		}
	}


	/**
	 * Looks up the font of cellXfs entry formatIndex and copies its size, name and color to chr.
	 */
	private void applyFormatFont(ElementChar chr, int formatIndex) {
		int fontIndex = document.getHeader().getWorkbook().getCellFormat(formatIndex).getFontId().getValue();
		ExcelFont font = document.getHeader().getWorkbook().getFont(fontIndex);
		chr.setFontSize(Integer.valueOf(font.getSize()));
		chr.setFontSizeCs(Integer.valueOf(font.getSize()));
		chr.setFont(new FontProperty(font.attributes.getDisplayName()));
		if (font.color != null)
			chr.setForeColor(font.color);
	}


	/**
	 * Empty padding cells are created with type 7.
	 */
	private ElementCell addEmptyCell() {
		return newCell(new ElementCell(), (byte) 7);
	}


	/**
	 * Places the cell at the row's next column by span, records that column and the row index as
	 * its source point, and gives it the worksheet's column width, or the default when the column
	 * has no info.
	 */
	private ElementCell newCell(ElementCell cell, byte cellType) {
		ElementRow row = currentProps().row;
		int nCol = row.getColumnSpan();
		ColumnInfo column = worksheet.getColumn(nCol);
		cell.setCellType(cellType);
		cell.setSourcePoint(new PointInt(nCol, row.getIndex()));
		int width = column != null ? worksheet.getColumnWidths().getColumnWidth(nCol) : ColumnInfo.DEFAULT_WIDTH;
		cell.getProps().setWidthSpec(Character.valueOf('d'), Integer.valueOf(width));
		currentProps().row.addCell(cell);

		return cell;
	}


	/**
	 * f - formula
	 */
	private class FormulaHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
			parser.currentProps().cell.setCellType((byte) 2);
			boolean handled = false;

			// For shared formulas, the first cell with a given si carries the text, which is
			// recorded through drawingIndex as it arrives; later cells with the same si have only
			// the attribute and rebuild their formula from the master, shifting references by the
			// cell's offset. Master B2 with "A2*2" gives "A5*2" for B5.
			String si = attrs.get("si");
			if (si != null && si.length() > 0) {
				String chk = attrs.get("t");
				if (chk != null && chk.equals("shared")) {
					handled = true;
					Integer index = Integer.valueOf(si);
					CellFormula formula = parser.indexedFormats.get(index);
					if (formula == null) {
						parser.drawingIndex = index;
					} else {
						FormulaToken[] items = FormulaToken.tokenize(formula.formula, true);
						int xDiff = parser.cellRef.getX() - formula.cell.getX();
						int yDiff = parser.cellRef.getY() - formula.cell.getY();
						StringBuilder buf = new StringBuilder();
						for (FormulaToken item : items) {
							switch (item.getType()) {
							// Types 1 and 2 are copied as text; 3 shifts only the row, 4 only the
							// column, and 5 both; 6 is a range whose two corners both shift. Other
							// token types are left out of the rebuilt text.
							case 1:
							case 2: {
								buf.append(item.getText());
								break;
							}
							case 3:
							case 4:
							case 5: {
								CellRef xlRef = new CellRef(item.getText());
								if (item.getType() != 4)
									xlRef.getRow().offset(yDiff);
								if (item.getType() != 3)
									xlRef.getColumn().offset(xDiff);
								buf.append(xlRef.formatReference());
								break;
							}
							case 6: {
								CellRef[] refArr = SpreadsheetRefs.parseCells(item.getText());
								refArr[0].getColumn().offset(xDiff);
								refArr[0].getRow().offset(yDiff);
								refArr[1].getColumn().offset(xDiff);
								refArr[1].getRow().offset(yDiff);
								buf.append(CellRange.pairString(refArr[0], refArr[1]));
								break;
							}
							default:
								break;
							}
						}
						parser.currentProps().cell.setFormula(buf.toString());
						parser.currentProps().cell.setCellType((byte) 2);
					}
				}
			}

			String typ = attrs.get("t");
			// An array formula with a range records that range on the cell.
			if (typ != null && typ.equals("array")) {
				String ref = attrs.get("ref");
				if (ref != null && ref.indexOf(':') != -1) {
					handled = true;
					parser.currentProps().cell.setRange(new CellRange(ref));
				}
			}

			if (!handled) {
				String str = attrs.get("t");
				if (str != null && str.length() > 0) {
					log.warn("cell [" + parser.cellRef.getX() + ":" + parser.cellRef.getY() + "] formula is unsupported type " + str);
				}
			}
		}

		/**
		 * Formula text is accumulated across calls, and while a master shared formula is being
		 * read its text so far is recorded with a copy of the cell reference.
		 */
		@Override
		void characters(XlsxParser parser, String qName, String text) {
			if (parser.currentProps().cell.getFormula() != null)
				text = parser.currentProps().cell.getFormula() + text;
			parser.currentProps().cell.setFormula(text);
			if (parser.drawingIndex != -1) {
				parser.indexedFormats.put(parser.drawingIndex, new CellFormula(new PointInt(parser.cellRef), text));
			}
		}

		/**
		 * A bracketed reference followed by "]!" before autotag( is cut out: "[1]!autotag(a)"
		 * becomes "autotag(a)", and "x+[2]!autotag(b)" becomes "x+autotag(b)".
		 */
		@Override
		void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
			parser.drawingIndex = -1;
			String text = parser.currentProps().cell.getFormula();
			if (text == null)
				return;

			// drop a [..]! reference that stands in front of autotag(
			int posAt = text.indexOf("autotag(");
			if (posAt == -1)
				return;
			int posOpen = text.indexOf('[');
			int posClose = text.indexOf("]!");
			if (posOpen != -1 && posClose != -1 && posOpen < posClose && posClose < posAt) {
				text = text.substring(0, posOpen) + text.substring(posAt);
				parser.currentProps().cell.setFormula(text);
				return;
			}
		}
	}


	/**
	 * v - contents of the cell
	 */
	private class CellValueHandler extends ElementHandler {

		private StringBuffer textBuffer;

		@Override
		void startElement(XlsxParser vParser, String qName, NamespaceAttributes attrs) {
			if (textBuffer == null) {
				textBuffer = new StringBuffer();
			} else {
				textBuffer.delete(0, textBuffer.length());
			}
		}

		@Override
		void characters(XlsxParser vParser, String qName, String string) {
			textBuffer.append(string);
		}

		/**
		 * Type 0 treats the value as a shared string index and copies that string's body after the
		 * cell's styled char; a bad index is caught and no text is added. Type 1 stores a parsed
		 * number, or turns the cell into a text cell holding the string. Type 2 stores the cached
		 * result as a number when it parses and as text otherwise. Types 3 and 4 keep no value.
		 */
		@Override
		void endElement(XlsxParser vParser, String qName) throws TinyException, TemplateParseException {
			switch (vParser.currentProps().cell.getCellType()) {
				case 0:
					try {
						int index = Integer.parseInt(textBuffer.toString());
						ListBody body = vParser.listBodies.get(index);
						// the shared string's runs follow the cell's own paragraph and styled run, as an inline string's do
						vParser.currentProps().listBody.addAll(body.duplicate(vParser.currentProps().paragraph));
					} catch (Exception e) {
						DebugException2.breakIfDebug();
					}
					break;
				case 1: {
					String text = textBuffer.toString();
					Number val = NumberUtils.parseLocalized(text, null);
					// the number keeps the cell's paragraph and styled run, as a formula's cached result does
					if (val != null)
						vParser.currentProps().cell.setRawValue(val);
					else {
						vParser.currentProps().cell.setCellType((byte) 0);
						vParser.currentProps().cell.setValue(text);
					}
				}
				break;
				case 2: {
					// the formula's cached result
					String text = textBuffer.toString();
					Number val = NumberUtils.parseLocalized(text, null);
					vParser.currentProps().cell.setRawValue(val != null ? val : text);
				}
				break;
				case 3:
				case 4:
					break;
				default:
					break;
			}
		}
	}


	private class CorePropertiesHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
			super.startElement(parser, qName, attrs);
			parser.setProcs(corePropsHandlers);
		}
	}


	private class GroupHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
			super.startElement(parser, qName, attrs);
			parser.setProcs(groupHandlers);
		}
	}


	private boolean isTrue(String attrVal) {
		return attrVal != null && ( attrVal.equals("1") || attrVal.equals("true"));
	}


	/** The last element of the current body, or null if it is empty. */
	private Element lastElement() {
		if (currentProps().listBody.size() == 0)
			return null;
		return currentProps().listBody.getLast();
	}


	/** Builds the font attributes for a font name and registers them with the document header. */
	private FontAttributes createFont(XlsxParser parser, String name) {
		// The five named fonts get a fixed family and pitch, two of them also their own charset;
		// any other name gets family 4 and pitch 2. The result comes from the header's
		// findOrAddFont.
		FontAttributes font = new FontAttributes();
		font.setName(name);
		font.setCharSet(0);
		switch (name) {
			case "Times New Roman":
				font.setFamily(6);
				font.setPitch(2);
				break;
			case "Arial":
				font.setFamily(4);
				font.setPitch(2);
				break;
			case "Courier New":
				font.setFamily(3);
				font.setPitch(1);
				break;
			case "Symbol":
				font.setFamily(7);
				font.setPitch(2);
				font.setCharSet(2);
				break;
			case "MS Mincho":
				font.setFamily(3);
				font.setPitch(1);
				font.setCharSet(128);
				break;
			default:
				font.setFamily(4);
				font.setPitch(2);
				break;
		}
		return parser.document.getHeader().findOrAddFont(font);
	}


	/** Number of cells in the longest row of the table. */
	private int getMaxCellCount(ElementTable table) {
		// Counts cells, not column spans.
		int maxCells = 0;
		for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
			maxCells = Math.max(maxCells, table.getRow(rowOn).getCellCount());
		}
		return maxCells;
	}

   private class RunItalicHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
         parser.currentProps().fieldChar.setItalic(net.evsavo.document.element.ToggleProp.ON);
      }
   }

    /**
     * Drawing anchors captured while the sheet's drawing part is read. The drawing part is read
     * before its worksheet, so they are handed to the worksheet when its x:drawing is reached.
     */
    private ArrayList<net.evsavo.format.xlsx.drawing.Drawing> xlsxDrawings = new ArrayList<net.evsavo.format.xlsx.drawing.Drawing>();

    /**
     * Wraps raw drawing XML as an xlsx drawing and queues it until DrawingLinkHandler moves the
     * queue to a worksheet.
     */
    private void addDrawingXml(String xml) {
        xlsxDrawings.add(new net.evsavo.format.xlsx.drawing.Drawing(xml));
    }

}
