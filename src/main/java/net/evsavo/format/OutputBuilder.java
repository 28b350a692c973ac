package net.evsavo.format;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import net.evsavo.chart.chartml.ChartPictBuilder;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementPptxConnectorShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementAlternateContentEnd;
import net.evsavo.document.element.word.ElementChoice;
import net.evsavo.document.element.word.ElementChoiceEnd;
import net.evsavo.document.element.word.ElementFallback;
import net.evsavo.document.element.word.ElementFallbackEnd;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementFootnoteBlockEnd;
import net.evsavo.document.element.word.ElementFootnoteEnd;
import net.evsavo.document.element.word.ElementFootnoteRef;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementFootnotesDoc;
import net.evsavo.document.element.word.ElementFootnotesDocEnd;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.csv.CsvOutputBuilder;
import net.evsavo.format.htm.CssOutputBuilder;
import net.evsavo.format.htm.HtmOutputBuilder;
import net.evsavo.format.image.ImageOutputBuilder;
import net.evsavo.format.pdf.PdfOutputBuilder;
import net.evsavo.format.postscript.PostScriptOutputBuilder;
import net.evsavo.format.pptx.PptxOutputBuilder;
import net.evsavo.format.printer.PrinterOutputBuilder;
import net.evsavo.format.rtf.RtfOutputBuilder;
import net.evsavo.format.txt.TxtOutputBuilder;
import net.evsavo.format.wordml.WordMLOutputBuilder;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ProcessCsv;
import net.evsavo.xmlreport.ProcessDocx;
import net.evsavo.xmlreport.ProcessHtml;
import net.evsavo.xmlreport.ProcessHtmlAPI;
import net.evsavo.xmlreport.ProcessImage;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessPostScript;
import net.evsavo.xmlreport.ProcessPptx;
import net.evsavo.xmlreport.ProcessPrinter;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessRtf;
import net.evsavo.xmlreport.ProcessTxt;
import net.evsavo.xmlreport.ProcessXlsx;

/**
 * Base for every output format: it receives one write call per element the iterator visits and
 * tracks open tables, rows and cells so subclasses can ask where they are.
 */
public abstract class OutputBuilder {
    protected ProcessReport options;
    protected Document document;
    protected ChartPictBuilder chartBuilder;
    protected DocIterator iterator;

    /**
     * Position inside one open table; one entry per nesting level in tablePositions.
     */
    private static class TablePos {
        ElementTable table;

		TablePos(ElementTable t) {
            table = t;
        }

        ElementRow row = null;            // current row in this table
        int rowIndex = 0;               // 0 based current row in this table
        ElementCell cell = null;          // current cell in row.
        int cellIndex = 0;              // 0 based current cell in row.
        Object data = null;             // row data for the current row in this table
    }

    /**
     * Table positions, built up as elements are sent to us. The first position is the top level table, the last
     * position is always the innermost open table.
     */
    private LinkedList<TablePos> tablePositions = new LinkedList<>();

    /**
     * True while at least one table is open; the getters below that use getLast throw on an empty
     * list, so check this first.
     */
    protected boolean hasTables() {
		return tablePositions.size() > 0;
	}


	/**
     * @return the number of currently open (nested) tables; 0 outside of any table.
     */
    protected int getTableDepth() {
		return tablePositions.size();
	}


	/**
     * @return the current Table the iterator is processing. If a table is in
     *         another table, it is the inner one.
     */
    protected ElementTable getTable() {
		// Throws NoSuchElementException when no table is open.
		return tablePositions.getLast().table;
	}

    /**
     * @param level 0 based depth, 0 for the outermost table.
     * @return the table at the specified depth.
     */
	protected ElementTable getTableAt(int level) {
        // Throws IndexOutOfBoundsException unless 0 <= level < getTableDepth().
        return tablePositions.get(level).table;
    }


	/**
     * @return the current Row the iterator is processing. If a row in
     *         a table is in another table, it is the inner one. Null if no row has started yet.
     */
	protected ElementRow getRow() {
		// Null between the table start and its first row.
		return tablePositions.getLast().row;
	}


    /**
     * @param level 0 based depth, 0 for the outermost table.
     * @return the current row of the table at the specified depth.
     */
	protected ElementRow getRowAt(int level) {
        return tablePositions.get(level).row;
    }

    /**
	 * @return the 0 based index of the current row in the innermost table.
	 */
	protected int getRowIndex() {
		// Counts finished rows, because endElement increments it on each row end; during the
		// third row this is 2.
		return tablePositions.getLast().rowIndex;
	}

    /**
     * @return the current Cell the iterator is processing in the innermost table. Null if no cell has started yet.
     */
	protected ElementCell getCell() {
		return tablePositions.getLast().cell;
	}

    /**
     * @return the 0 based index of the current cell in the current row of the innermost table.
     */
	protected int getCellIndex() {
		// Reset to 0 on each row start and incremented on each cell end, so during the second cell
		// of a row it is 1.
		return tablePositions.getLast().cellIndex;
	}

    protected OutputBuilder(ProcessReport proc, Document doc) {
		options = proc;
		document = doc;
        chartBuilder = new ChartPictBuilder(proc, doc);
	}

	/**
	 * @return the row data for the current row.
	 */
	protected Object getData() {
		return tablePositions.getLast().data;
	}

    /**
     * @param level 0 based depth, 0 for the outermost table.
     * @return the row data of the table at the specified depth.
     */
	protected Object getDataAt(int level) {
        return tablePositions.get(level).data;
    }

	/**
	 * Set the row data for the current row.
	 */
	protected void setData(Object data) {
		// Throws when no table is open; the data stays with the innermost table and is dropped
		// when that table ends.
		tablePositions.getLast().data = data;
	}

    /**
     * @param level 0 based depth, 0 for the outermost table.
     * @param data  the row data to set for the table at the specified depth.
     */
	protected void setDataAt(int level, Object data) {
        tablePositions.get(level).data = data;
    }

    public DocIterator getIterator() {
        return iterator;
    }

    public void setIterator(DocIterator li) {
        iterator = li;
    }


	/**
	 * Picks the concrete builder from the report type and casts options to the matching Process
	 * class, so a mismatched options object fails with ClassCastException.
	 */
	public static OutputBuilder createBuilder(Document doc, ProcessReport options, OutputStream out) throws IOException, IllegalArgumentException, OutputLimitationException, InvalidImportException {
		try {
			switch (options.getReportType()) {
				case 1:
					return new RtfOutputBuilder(doc, out, (ProcessRtf) options);

				case 2:
					return new PdfOutputBuilder(doc, out, (ProcessPdf) options);

				case 3:
					// A CSS type of 0 selects the plain HTML builder; any other value selects the
					// CSS builder.
					if (((ProcessHtmlAPI) options).getCssType() == 0)
						return new HtmOutputBuilder(doc, out, (ProcessHtml) options);
					else
						return new CssOutputBuilder(doc, out, (ProcessHtml) options);

				case 4:
					return new TxtOutputBuilder(doc, out, (ProcessTxt) options);

				case 8:
					return new WordMLOutputBuilder(doc, out, (ProcessDocx) options);

				case 9:
					return new XlsxOutputBuilder(doc, out, (ProcessXlsx) options);

				case 10:
					return new PptxOutputBuilder(doc, out, (ProcessPptx) options);

				case 11:
					// The printer and image builders take no output stream; out is ignored for
					// these types.
					return new PrinterOutputBuilder(doc, (ProcessPrinter) options);

				case 12:
					return new CsvOutputBuilder(doc, out, (ProcessCsv) options);

				case 13:
					ProcessImage procImage = (ProcessImage) options;
					return new ImageOutputBuilder(doc, procImage, procImage.getImageFormat(), procImage.getDpi());

				case 14:
					return new PostScriptOutputBuilder(doc, out, (ProcessPostScript) options);
			}
		} catch (TinyException | TemplateParseException e) {
			// Wraps parse failures as IOException and keeps the original as the cause.
			throw new IOException(e.getMessage(), e);
		}

		// Reached for any type code not handled above, including 5, 6 and 7.
		throw new IllegalArgumentException("Unknown report type: " + options.getReportType());
	}

	/**
	 * @return true if this format requires paginated input.
	 */
    protected boolean isPaginated() {
		return false;
	}

    public abstract void writeDisplay(ElementDisplay elem) throws IOException, OutputLimitationException, TemplateParseException, InvalidImportException;

    /**
     * Stack of outer table states, so that a nested context can start with no open tables and
     * restore the outer tables afterwards.
     */
    private LinkedList<LinkedList<TablePos>> savedTablePositions = new LinkedList<>();
    private int choiceDepth = 0;

    /**
     * Must be paired with popTablePositions; until then every table getter sees only tables opened
     * after this call.
     */
    protected void pushTablePositions() {
        savedTablePositions.add(tablePositions);
        tablePositions = new LinkedList<>();
    }

    protected void popTablePositions() {
        // Throws NoSuchElementException if there was no matching push.
        tablePositions = savedTablePositions.removeLast();
    }

    public boolean isInChoice(){
        return choiceDepth > 0;
    }


    /**
     * Tracks the table, row and cell positions when a table element starts.
     */
    public void writeElement(Element elem) throws IOException, OutputLimitationException, TinyException {
		switch (elem.getType()) {
		case Element.TYPE_CELL:
			// A cell outside any table throws here because the list is empty.
			tablePositions.getLast().cell = (ElementCell) elem;
			break;
		case Element.TYPE_TABLE:
            // Only a table start pushes; a matching table end must pop it, or depth keeps growing.
            tablePositions.add(new TablePos((ElementTable) elem));
			break;
		case Element.TYPE_ROW:
            TablePos pos = tablePositions.getLast();
            pos.row = (ElementRow) elem;
            // Only cellIndex is reset here; rowIndex keeps counting across rows of the same table.
            pos.cellIndex = 0;
			break;
		}

	}

    /**
     * Tracks the table, row and cell positions when a table element ends.
     */
    public void endElement(Element elem) {
		switch (elem.getType()) {
		case Element.TYPE_TABLE_END:
			// Dropping the entry also drops that table's row data and indexes.
			tablePositions.removeLast();
			break;
		case Element.TYPE_ROW_END:
			tablePositions.getLast().rowIndex++;
			break;
		case Element.TYPE_CELL_END:
			tablePositions.getLast().cellIndex++;
			break;
		}
	}

    public void writeSection(ElementSection elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
	}

    public void writeSectionEnd(ElementSectionEnd elem) throws IOException, OutputLimitationException {
	}

	/**
	 * Handler for the start of a header.
	 *
	 * @param elem
	 *            the element that spawned this event.
	 */
	public void writeHeader(ElementHeader elem) throws IOException, OutputLimitationException {
	}

	/**
	 * Handler for end of header.
	 */
	public void writeHeaderEnd(ElementHeaderEnd elem) throws IOException, OutputLimitationException {
	}

	/**
	 * A single character element.
	 *
	 * @param elem
	 *            Element that spawned this event
	 */
	public void writeChar(ElementChar elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * A line break -- a new line in the same paragraph.
	 */
    public void writeEoln(ElementEoln elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * Start of a field.
	 */
	public void writeField(ElementField elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * End of a field.
	 */
	public void writeFieldEnd(ElementFieldEnd elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * Start of a mark.
	 */
	public void writeMark(ElementMark elem) throws IOException, OutputLimitationException {
	}

	/**
	 * End of a mark.
	 */
	public void writeMarkEnd(ElementMarkEnd elem) throws IOException, OutputLimitationException {
	}

	/**
	 * Start of a paragraph.
	 *
	 * @param nextChar the character element that follows the paragraph start.
	 */
	public void writePara(ElementPara elem, ElementChar nextChar) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * End of a paragraph.
	 */
	public void writeParaEnd(ElementParaEnd elem) throws IOException, OutputLimitationException, TemplateParseException, InvalidImportException {
	}

	/**
     * Start of a table.
	 * 
	 * @param elem
	 *            Element that spawned this event
	 */
	public void writeTable(ElementTable elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
     * End of a table.
	 */
	public void writeTableEnd(ElementTableEnd elem) throws IOException, OutputLimitationException, TinyException {
	}

    /**
     * Each row in a table.
     */
	public void writeRow(ElementRow elem) throws IOException, OutputLimitationException, TinyException {
	}
    /**
     * Each row end in a table.
     */
	public void writeRowEnd(ElementRowEnd elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
	}

	/**
	 * Each cell in a table.
	 * 
	 * @param elem
	 *            the element that spawned this event.
	 */
	public void writeCell(ElementCell elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * Each cell end in a table.
	 * 
	 * @param elem
	 *            the element that spawned this event.
	 */
	public void writeCellEnd(ElementCellEnd elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * A page, column or similar break in the contents.
	 * 
	 * @param elem
	 *            the element that spawned this event.
	 */
	public void writeBreak(ElementBreak elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
	}

	/**
	 * A picture.
	 * 
	 * @param elem
	 *            Element that spawned this event
	 */
	public void writePict(ElementPict elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
	}


	/**
	 * A shape.
	 * 
	 * @param elem
	 *            Element that spawned this event
	 */
	public void writeShape(ElementShape elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * End of a shape.
	 */
	public void writeShapeEnd(ElementShapeEnd elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * Start of a group shape.
	 * 
	 * @param elem
	 *            Element that spawned this event
	 */
	public void writeGroupShape(ElementGroupShape elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * End of a group shape.
	 */
	public void writeGroupShapeEnd(ElementGroupShapeEnd elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * A tab character.
	 */
	public void writeTab(ElementTab elem) throws IOException, OutputLimitationException, TinyException {
	}


    public void writeLink(ElementLink elem) throws IOException, OutputLimitationException, TinyException {
    }

    public void writeLinkEnd(ElementLinkEnd elem) throws IOException, OutputLimitationException {
    }
    protected LinkedList<ElementPdf> pdfElements = new LinkedList<>();

	/**
	 * Embedded PDF document; kept until flushPdfs is called.
	 */
    public void writePdf(ElementPdf elem) throws IOException, OutputLimitationException, TemplateParseException {
		pdfElements.add(elem);
	}

	/**
	 * An Excel worksheet (the whole sheet).
	 * 
	 * @param elem
	 *            Element that spawned this event
	 */
	public void writeWorksheet(ElementWorksheet elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
	}

	public void writeTextbox(ElementTextbox elem) throws IOException, OutputLimitationException, TinyException {
	}

	public void writeTextboxEnd(ElementTextboxEnd elem) throws IOException, OutputLimitationException, TinyException {
	}

	public void writeContentControlTag(ElementContentControlTag elem) throws IOException, OutputLimitationException, TinyException, InvalidImportException {
		try {
	        // A null tag writes nothing.
	        if (elem.getTag() != null)
	            writeDisplay(new ElementText(elem.getTag().toText()));
        } catch (TagException | TemplateParseException te) {
            // Tag and parse failures are reported as an OutputLimitationException with code 0,
            // carrying the original cause.
            throw new OutputLimitationException(0, "tag " + elem.toString(), te);
        }
	}

	public void writeContentControl(ElementContentControl elem) throws IOException, OutputLimitationException {
	}

	public void writeContentControlEnd(ElementContentControlEnd elem) throws IOException, OutputLimitationException {
	}


	/**
	 * A chart in a document; written as a rendered picture by default.
	 */
    public void writeChart(ElementChart elem) throws IOException, OutputLimitationException, TinyException, InvalidImportException {
		writeChartBase((ElementChartBase) elem);
	}

	/**
	 * A native chart in a document; written as a rendered picture by default.
	 */
    public void writeChartNative(ElementChartNative elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
		writeChartBase((ElementChartBase) elem);
	}

    /**
     * Renders the chart as a picture at position 0,0 and sends it through writePict, so a subclass
     * that ignores pictures also drops charts.
     */
    private void writeChartBase(ElementChartBase chart) throws OutputLimitationException, IOException, TinyException, InvalidImportException {
		try {
			ElementPict pict = chartBuilder.createPict(chart, 0, 0);
			writePict(pict);
        } catch (DataSourceException | TemplateParseException e) {
            // Data source and parse failures become an OutputLimitationException with code 8.
            throw new OutputLimitationException(8, e.getMessage(), e);
        }
    }

	/**
	 * @param elem
	 *            the element that spawned this event.
	 */
	public void writeAlternateContent(ElementAlternateContent elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * @param elem
	 *            the element that spawned this event.
	 */
	public void writeChoice(ElementChoice elem) throws IOException, OutputLimitationException, TinyException {
        // choices are not expected to be nested
        DebugException2.breakIf(choiceDepth > 0);
        // The depth is still incremented when nested, so isInChoice stays true until every choice
        // end has arrived.
        choiceDepth++;
    }

	/**
	 * @param elem
	 *            the element that spawned this event.
	 */
	public void writeChoiceEnd(ElementChoiceEnd elem) throws IOException, OutputLimitationException {
		// No lower bound; an unmatched end makes the depth negative, and isInChoice then returns
		// false.
		choiceDepth--;
	}

	/**
	 * @param elem
	 *            the element that spawned this event.
	 */
	public void writeFallback(ElementFallback elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * @param elem
	 *            the element that spawned this event.
	 */
	public void writeFallbackEnd(ElementFallbackEnd elem) throws IOException, OutputLimitationException {
	}

	/**
	 * @param elem
	 *            the element that spawned this event.
	 */
	public void writeAlternateContentEnd(ElementAlternateContentEnd elem) throws IOException, OutputLimitationException {
	}

	/**
	 * @param elem
	 *            the element that spawned this event.
	 */
    public void writeObject(ElementObject elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
		// handled as a picture by default
		writePict((ElementPict) elem);
	}

	/**
	 * @param elem
	 *            the element that spawned this event.
	 */
	public void writeDrawing(ElementDrawing elem) throws IOException, OutputLimitationException {
	}

	/**
	 * Footnote reference in the document; written as text by default.
	 */
	public void writeFootnoteReference(ElementFootnoteReference elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
		writeDisplay(new ElementText(elem));
	}

	/**
	 * Footnote reference within the footnote text; written as text by default.
	 */
	public void writeFootnoteRef(ElementFootnoteRef elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
		writeDisplay(new ElementText(elem));
	}

	/**
	 * Start of a single footnote.
	 */
	public void writeFootnote(ElementFootnote elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * End of a single footnote.
	 */
	public void writeFootnoteEnd(ElementFootnoteEnd elem) throws IOException, OutputLimitationException {
	}

	/**
	 * Start of the footnotes document.
	 */
	public void writeFootnotesDoc(ElementFootnotesDoc elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * End of the footnotes document.
	 */
	public void writeFootnotesDocEnd(ElementFootnotesDocEnd elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * Start of a footnote block.
	 */
	public void writeFootnoteBlock(ElementFootnoteBlock elem) throws IOException, OutputLimitationException {
	}

	/**
	 * End of a footnote block.
	 */
	public void writeFootnoteBlockEnd(ElementFootnoteBlockEnd elem) throws IOException, OutputLimitationException {
	}

	/**
	 * A permission zone start. Not currently implemented.
	 */
	public void writePermStart(ElementPermStart elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * A permission zone end. Not currently implemented.
	 */
	public void writePermEnd(ElementPermEnd elem) throws IOException, OutputLimitationException, TinyException {
	}

	/**
	 * A symbol. Conditional and non-breaking hyphens are written as text.
	 */
	public void writeSymbol(ElementSymbol elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
		switch (elem.getSymbolType()) {
		case 1:
			// Symbol type 1 is written as a soft hyphen (U+00AD); other types write nothing.
			writeDisplay(new ElementText("\u00AD"));
			break;
		case 2:
			// Symbol type 2 is written as a non-breaking hyphen (U+2011).
			writeDisplay(new ElementText("\u2011"));
			break;
		}
	}

	public void flushPdfs() throws IOException, OutputLimitationException, TinyException, TemplateParseException {
		// Closes every held PDF. The list is not cleared, so a second call closes them again.
		for (ElementPdf elemPdf : pdfElements) {
			elemPdf.close();
		}
	}

	public void writeConnectorShape(ElementPptxConnectorShape connectorShape) {
    }


	public boolean acceptElement(Element elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
		// Returning false lets a subclass skip an element; the base accepts everything.
		return true;
	}

	public void finish() throws IOException, OutputLimitationException, TinyException, InvalidImportException {
	}
}
