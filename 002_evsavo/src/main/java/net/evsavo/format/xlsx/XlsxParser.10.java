package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TextDirection;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.drawing.RelativeFrom;
import net.evsavo.document.element.excel.CellBorders;
import net.evsavo.document.element.excel.CellFormat;
import net.evsavo.document.element.excel.ColumnInfo;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.ExcelFont;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ReportHandler;
import net.evsavo.format.Table;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.util.formula.FormulaToken;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.util.CellRange;
import net.evsavo.util.CellRef;

/**
 * Parser for an XLSX spreadsheet.
 */
public class XlsxParser extends ReportHandler {

	private Map<String, ElementHandler> definedNameHandlers;
	private Map<String, ElementHandler> tableHandlers;
	private Map<String, ElementHandler> sheetHandlers;
	private Map<String, ElementHandler> rowHandlers;
	private Map<String, ElementHandler> fontPropHandlers;
	private Map<String, ElementHandler> contentHandlers;
	private Map<String, ElementHandler> cellHandlers;
	private Map<String, ElementHandler> sheetFormatHandlers;
	private Map<String, ElementHandler> sectionHandlers;
	private Map<String, ElementHandler> colorStyleHandlers;
	private Map<String, ElementHandler> groupHandlers;
	private Map<String, ElementHandler> borderProcs;
	private Map<String, ElementHandler> borderChildHandlers;
	private Map<String, ElementHandler> fillHandlers2;
	private Map<String, ElementHandler> cellXfHandlers;
	private Map<String, ElementHandler> cellChildHandlers;
	public ArrayList<TableStyle> tableStyles2;
	/** current table style */
	public TableStyle currentStyle;
	private Document document;
	private Map<Integer, ElementCellProps> cellPropsByIndex = new HashMap<>();
	private Log log = Log.getLogger(XlsxParser.class);
	private ElementWorksheet worksheet;
	private int drawingIndex;
	private PointInt cellRef;
	private int alternateDepth = 0;
	public Table msgTable;
	protected int parseFlags;
	private float defaultRowHeight = 49.72F;

	/**
	 * Handles the start, text and end of one XML element.
	 */
	private class ElementHandler {
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {}

		void characters(XlsxParser parser, String qName, String string) {}

		void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {}
	}

	private class HandlerEntry {
		public String name;
		public Map<String, ElementHandler> handlers;

		public HandlerEntry(String name) {
			this.name = name;
			this.handlers = null;
		}
	}

	public class DrawingInfo {
		public String name;
		public ElementPict pict = new ElementPict();
		public PointInt topLeft;
		public PointInt bottomRight;
		public PointInt extent;
		ElementDrawing drawing;

		public DrawingInfo(){
			super();
			pict.anchorRefX = new HorizontalRelativeFrom((byte) 2);
			pict.anchorRefY = new RelativeFrom((byte) 2);
			pict.setCropInsets(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			topLeft = new PointInt(0,0);
			bottomRight = new PointInt(0,0);
			extent = new PointInt(0,0);
			drawing = null;
		}
	}

	private class CellFormula {
		public PointInt cell;
		public String formula;

		private CellFormula(PointInt refCell, String formula) {
			cell = refCell;
			this.formula = formula;
		}
	}

	private class FontNameHandler extends ElementHandler {
		@Override
		public void characters(XlsxParser parser, String qName, String text) {
			parser.document.getHeader().setFontName(parser.document.getHeader().getFontName() + text);
		}
	}

	private class HeaderTextHandler extends ElementHandler {
		@Override
		public void characters(XlsxParser parser, String qName, String text) {
			parser.document.getHeader().setHeaderText(parser.document.getHeader().getHeaderText() + text);
		}
	}

	private class FooterTextHandler extends ElementHandler {
		@Override
		public void characters(XlsxParser parser, String qName, String text) {
			parser.document.getHeader().setFooterText(parser.document.getHeader().getFooterText() + text);
		}
	}

	/**
	 * stop - a gradient stop, added to the current table style or else to the workbook.
	 */
	private class GradientStopHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
			Background background;
			if (parser.currentStyle != null) {
				background = parser.currentStyle.getBackground();
			} else {
				background = parser.getWorkbook().getBackground();
			}
			String attr = attrs.get("position");
			List<Background.GradientStop> stops = background.getGradientStops();
			stops.add(new Background.GradientStop(Double.parseDouble(attr), ColorProperty.DEFAULT));
			if (parser.currentStyle != null) {
				parser.currentStyle.getStyleProps()
						.setBackground(parser.currentStyle.getStyleProps().getBackground()
						.copyWith(null, null, null, null, null, null, stops, null, null, null, null, null, null));
			} else {
				parser.getWorkbook()
						.setBackground(parser.getWorkbook().getBackground()
						.copyWith(null, null, null, null, null, null, stops, null, null, null, null, null, null));
			}
			parser.setProcs(stopColorHandlers);
		}
	}

	private class SectionHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
			parser.setProcs(sectionHandlers);
		}
	}

	private class ResetSectionHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
			parser.sectionFlag = false;
			parser.setProcs(resetSectionHandlers);
		}
	}

	/**
	 * Collects the column break ids and hands them to the current table.
	 */
	private class ColumnListHandler extends ElementHandler {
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
	 * Get column id from XML data.
	 */
	private class ColumnIdHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
			String col = attrs.get("id");
			parser.columnIds.add(Integer.valueOf(Integer.parseInt(col) - 1));
		}
	}

	/** Appends rows with the default height until the table has numRows rows. */
	private void padRows(int numRows) {
		while ( currentProps().table.getRowCount() < numRows ) {
			currentProps().row = new ElementRow(currentProps().table.getEstimatedColumnCount());
			Integer height = -worksheet.getZoomLevel().getValue();
			currentProps().row.getRowProps().setHeight(height);
			currentProps().table.addRow(currentProps().row);
		}
	}

	/** Appends empty cells so that every row spans numCols columns. */
	private void padColumns(int numCols) {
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
	private class CellHandler2 extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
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

			if (xcf != null) {
				if (xcf.getNumberFormatId().isSet())
					cell.getProps().setNumberFormat(Integer.valueOf(xcf.getNumberFormatId().getValue()));
				if (xcf.getFillId().isSet())
					cell.getProps().setBackground(parser.getWorkbook().getFill(xcf.getFillId().getValue()));
				if (xcf.getBorderId().isSet()) {
					CellBorders brdr = parser.getWorkbook().getBorders(xcf.getBorderId().getValue());
					cell.getProps().setBorders(brdr.getLeft(), brdr.getRight(), brdr.getTop(), brdr.getBottom());
				}

				cell.getProps().setVertical(xcf.getAlignment().getVertical());
				cell.getProps().setAlignment(xcf.getAlignment().getHorizontal());
				cell.getProps().setTextDirection(new TextDirection(xcf.getAlignment().getRotation() == null ? 0 : xcf.getAlignment().getRotation().intValue(), false, false));
				cell.getProps().setReadingOrder(xcf.getAlignment().getReadingOrder());
				cell.getProps().setWrapText(xcf.getAlignment().isWrapText());
			}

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
			if (parser.currentProps().cell.getProps().getHorizontalAlign().getValue() == '*') {
				if (parser.currentProps().cell.getCellType() != 2) {
					if (parser.currentProps().cell.getCellType() == 1)
						parser.currentProps().paragraph.getParaProps().setHorzAlign(new HorzAlignProperty('r'));
					else
						parser.currentProps().paragraph.getParaProps().setHorzAlign(new HorzAlignProperty('l'));
				}
			} else {
				parser.currentProps().paragraph.getParaProps().setHorzAlign(new HorzAlignProperty(cell.getProps().getHorizontalAlign().getValue()));
			}
			if (xcf != null) {
				int indent = (int) ((xcf.getAlignment().getIndent() == null ? 0 : xcf.getAlignment().getIndent().intValue()) * parser.defaultRowHeight * 2.0F);
				if (indent > 0)
					parser.currentProps().paragraph.getParaProps().setIndents(Integer.valueOf(indent), null, null, null);
			}
			parser.currentProps().cell.addElement(parser.currentProps().paragraph);

			// character element is tricky - every attribute for it needs to override the one above - hence we need one for the entire cell, then any data
			// under it can add one (copied) on top of it if needed.
			parser.currentProps().runChar = new ElementChar();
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
			parser.currentProps().fieldChar = new ElementChar(parser.currentProps().runChar);
			parser.currentProps().listBody.append(parser.currentProps().fieldChar);
			parser.currentProps().spanChar = parser.currentProps().fieldChar;
			parser.setProcs(cellChildHandlers);
		}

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
				String value = cell.getFormula();
				if (value != null && value.length() > 0 && !value.toLowerCase().contains("autotag")) {
					HorzAlignProperty horiz = new HorzAlignProperty('r');
					parser.currentProps().paragraph.getParaProps().setHorzAlign(horiz);
					cell.getProps().setAlignment(horiz);
				}
			}

			parser.popProps();
			parser.currentProps().cell = null;
		}
	}

	private void applyFormatFont(ElementChar chr, int formatIndex) {
		int fontIndex = document.getHeader().getWorkbook().getCellFormat(formatIndex).getFontId().getValue();
		ExcelFont font = document.getHeader().getWorkbook().getFont(fontIndex);
		chr.setFontSize(Integer.valueOf(font.getSize()));
		chr.setFontSizeCs(Integer.valueOf(font.getSize()));
		chr.setFont(new FontProperty(font.attributes.getDisplayName()));
		if (font.color != null)
			chr.setForeColor(font.color);
	}

	private ElementCell addEmptyCell() {
		return newCell(new ElementCell(), (byte) 7);
	}

	private ElementCell newCell(ElementCell cell, byte cellType) {
		ElementRow row = currentProps().row;
		int nCol = row.getColumnSpan();
		ColumnInfo column = worksheet.getColumn(nCol);
		cell.setCellType(cellType);
		int width = column != null ? worksheet.getColumns2().getWidth(nCol) : ColumnInfo.DEFAULT_WIDTH;
		cell.getProps().setWidth(Character.valueOf('d'), Integer.valueOf(width));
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
								CellRef[] refArr = CellRef.parseCells(item.getText());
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

		@Override
		void characters(XlsxParser parser, String qName, String text) {
			if (parser.currentProps().cell.getFormula() != null)
				text = parser.currentProps().cell.getFormula() + text;
			parser.currentProps().cell.setFormula(text);
			if (parser.drawingIndex != -1) {
				parser.indexedFormats.put(parser.drawingIndex, new CellFormula(new PointInt(parser.cellRef), text));
			}
		}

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

	private class CellHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) {
			parser.setProcs(commentHandlers);
			parser.currentProps().inText = true;
		}
	}

	/**
	 * v - contents of the cell
	 */
	private class CellValueHandler2 extends ElementHandler {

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

		@Override
		void endElement(XlsxParser vParser, String qName) throws TinyException, TemplateParseException {
			switch (vParser.currentProps().cell.getCellType()) {
				case 0:
					try {
						int index = Integer.parseInt(textBuffer.toString());
						ListBody body = vParser.listBodies.get(index);
						vParser.currentProps().cell.setBodyValue(body);
					} catch (Exception e) {
						DebugException2.breakIfDebug();
					}
					break;
				case 1: {
					String text = textBuffer.toString();
					Number val = NumberUtils.parseLocalized(text, null);
					if (val != null)
						vParser.currentProps().cell.setNumberValue(val);
					else {
						vParser.currentProps().cell.setCellType((byte) 0);
						vParser.currentProps().cell.setTextValue(text);
					}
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

	private class MergeHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
			super.startElement(parser, qName, attrs);
			parser.setProcs(corePropsHandlers);
		}
	}

	private class FlagScopeHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
			super.startElement(parser, qName, attrs);
			parser.inDrawing = true;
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
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
			parser.getWorkbook().setOutputMode(outputMode);
			parser.setProcs(drawingHandlers2);
		}
	}

	private class ItalicHandler2 extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
			super.startElement(parser, qName, attrs);
			parser.cellPending = true;
			parser.listBodies = new ArrayList<>();
			parser.setProcs(footerHandlers);
		}

		@Override
		void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
			super.endElement(parser, qName);
			parser.cellPending = false;
		}
	}

	/**
	 * table - reads the range and the header and totals rows of a table.
	 */
	private class TableHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
			super.startElement(parser, qName, attrs);
			parser.setProcs(tableHandlers);
			parser.tableParaStyle = ParaStyle.create(parser.getDocHeader(), 1);
			String location = attrs.get("ref");
			String endp = location.substring(location.indexOf(":") + 1, location.length());
			String startp = location.substring(0, location.indexOf(":"));
			String val = attrs.get("headerRowCount");
			Boolean firstRow = null;
			Boolean lastRow = null;
			if (val == null)
				firstRow = true;
			val = attrs.get("totalsRowCount");
			if (val != null && Integer.parseInt(val) > 0)
				lastRow = true;
			parser.tableStyleProps = new TableStyleProps(firstRow, lastRow, CellRef.parsePoint(startp),
					CellRef.parsePoint(endp));
		}
	}

	private class GroupHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
			super.startElement(parser, qName, attrs);
			parser.setProcs(groupHandlers);
		}
	}

	/**
	 * worksheet - creates the worksheet for the current sheet and adds it to the document.
	 */
	private class WorksheetHandler extends ElementHandler {
		@Override
		void startElement(XlsxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
			super.startElement(parser, qName, attrs);
			if (parser.workbookSetupPending) {
				parser.completeWorkbookSetup();
				parser.workbookSetupPending = false;
			}
			parser.currentProps().listBody = parser.document.getBody();
			ElementWorkbook.Sheet sheet = parser.document.getHeader().getWorkbook().getSheet(parser.sheetIndex);
			parser.worksheet = new ElementWorksheet(parser.document.getHeader(), sheet.getName());
			parser.worksheet.setState(sheet.getState());
			parser.currentProps().listBody.append(parser.worksheet);
			parser.document.getHeader().addWorksheet(parser.worksheet);
			parser.setProcs(worksheetHandlers);
		}

		@Override
		void endElement(XlsxParser parser, String qName) throws TinyException, TemplateParseException {
			parser.worksheet.setTable(parser.currentTable);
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
		FontAttributes font = new FontAttributes();
		font.setName(name);
		font.setCharset(0);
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
				font.setCharset(2);
				break;
			case "MS Mincho":
				font.setFamily(3);
				font.setPitch(1);
				font.setCharset(128);
				break;
			default:
				font.setFamily(4);
				font.setPitch(2);
				break;
		}
		return parser.document.getHeader().registerFont(font);
	}

	/** Number of cells in the longest row of the table. */
	private int getMaxCellCount(ElementTable table) {
		int maxCells = 0;
		for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
			maxCells = Math.max(maxCells, table.getRow(rowOn).getCellCount());
		}
		return maxCells;
	}
}
