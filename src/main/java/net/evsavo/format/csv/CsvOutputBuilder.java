/*
 * Turns the main story of a document into CSV text while the document is walked element by
 * element. Text collects in a shared buffer. Outside tables each paragraph ends one line. In a
 * top-level table each cell becomes one field and each row ends a line, while nested tables only
 * add their text to the enclosing cell. Fields are trimmed or quoted when flushed, with embedded
 * quote characters doubled, and flushPdfs must run last to write any buffered text and flush the
 * writer.
 */
package net.evsavo.format.csv;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.EnvUtils;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.LocaleParser;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.ProcessCsv;
import net.evsavo.xmlreport.ProcessCsvAPI;

/**
 * Writes the document's top level tables and paragraphs as CSV text. */
public class CsvOutputBuilder extends OutputBuilder {
	protected BufferedWriter writer;
	// table depth we are at
	protected int tableDepth = 0;
	private ProcessCsvAPI csvOptions;
    private ElementField.FieldData fieldData;

    /**
	 * True if at start of document (for avoiding blank lines at start of doc).
	 */
	protected boolean atDocStart;
	protected boolean inCell;
	private int cellIndex;
	protected StringBuffer cellText;
	String quoteString;
	String doubleQuote;

	public CsvOutputBuilder(Document document, OutputStream file, ProcessCsv process) throws IOException, OutputLimitationException {
		super(process, document);
        String charset;
        // Charset codes 1 and 3 take the document's code page, 2 selects UTF-16, and any other
        // value is itself passed on as a code page.
        switch (process.getCharset()) {
            case 1:
            case 3:
                charset = LocaleParser.charsetName(document.getHeader().getCodePage());
                break;
            case 2:
                charset = "utf-16";
                break;
            default:
                charset = LocaleParser.charsetName(process.getCharset());
        }
		writer = new BufferedWriter(EnvUtils.wrapWriter(file, charset));
		csvOptions = process;
        fieldData = new ElementField.FieldData(document.getHeader());
		// Starting true means the first paragraph mark adds no line break to the buffer.
		inCell = true;
		atDocStart = true;
		cellText = new StringBuffer();
		// build our handy quote strings for the future.
		char[] quote = new char[2];
		// Both slots hold the quote character, giving a one-character quote and its doubled escape
		// form.
		quote[0] = quote[1] = process.getQuoteChar();
		quoteString = new String(quote, 0, 1);
		doubleQuote = new String(quote);
	}

    @Override
    public void writeSection(ElementSection elem) throws IOException, OutputLimitationException {
        fieldData.enterSection(elem, -1);
    }

    @Override
	public boolean acceptElement(Element elem) throws IOException, OutputLimitationException  {
        // Only elements of the main story (story mode 0, not headers, footers or footnotes) are
        // accepted.
        if (getIterator().getStoryMode() == 0)
            return true;
        return false;
	}

	@Override
	public void writeTable(ElementTable elem) throws IOException {
		// Text gathered before a top-level table is written as its own line, so it is not merged
		// into the first cell.
		if (tableDepth == 0 && cellText.length() != 0) {
			flushCell();
			writer.write(csvOptions.getNewline());
		}
		// a table's first paragraph is a cell's, not a line of the document's start
		atDocStart = false;
		tableDepth++;
	}

	@Override
	public void writeTableEnd(ElementTableEnd elem) throws IOException {
		tableDepth--;
	}

	@Override
	public void writeRow(ElementRow elem) throws IOException, OutputLimitationException  {
		// Only top-level rows reset the field counter; rows of nested tables leave it alone.
		if (tableDepth == 1)
			cellIndex = 0;
	}

	@Override
	public void writeRowEnd(ElementRowEnd elem) throws IOException, OutputLimitationException  {
		if (tableDepth == 1)
			writer.write(csvOptions.getNewline());
	}

	@Override
	public void writeCell(ElementCell elem) throws IOException, OutputLimitationException  {
		if (tableDepth != 1)
			return;
		// A separator goes before every field but the first, e.g. cells a, b, c give "a,b,c" with
		// a comma separator.
		if (cellIndex != 0)
			writer.write(csvOptions.getCellSeparator());
		cellIndex++;
		inCell = true;
	}

	@Override
	public void writeCellEnd(ElementCellEnd elem) throws IOException {
		if (tableDepth != 1)
			return;
		// Cells of nested tables return early above, so their text stays in the buffer and ends up
		// inside the enclosing top-level cell.
		flushCell();
		inCell = false;
	}

	protected void flushCell() throws IOException {
		String text = cellText.toString();
		boolean enclose = false;
		// With trimming on, whitespace at either edge is dropped; otherwise it is kept and the
		// field is quoted so the whitespace survives.
		if (csvOptions.isTrimWhitespace())
			text = text.trim();
		else if (text.length() > 0 && (Character.isWhitespace(text.charAt(0)) || Character.isWhitespace(text.charAt(text.length() - 1))))
			enclose = true;
		boolean hasQuotes = text.indexOf(csvOptions.getQuoteChar()) != -1;
		// Example with quote '"' and separator ',': the text say "hi", ok contains a quote, so
		// each quote is doubled to give say ""hi"", ok and the whole field is then enclosed in
		// quotes.
		enclose = enclose || hasQuotes || text.indexOf(csvOptions.getCellSeparator()) != -1 || text.indexOf(csvOptions.getNewline()) != -1;
		if (hasQuotes)
			text = StringUtils.replace(text, quoteString, doubleQuote);
		if (enclose)
			text = csvOptions.getQuoteChar() + text + csvOptions.getQuoteChar();
		writer.write(text);
		// Clearing here keeps one field's text from leaking into the next.
		cellText.delete(0, cellText.length());
	}

	@Override
	public void writeEoln(ElementEoln elem) throws IOException {
		cellText.append("\r\n");
	}

	@Override
	public void writePara(ElementPara elem, ElementChar nextChar) throws IOException {
		// An empty first paragraph writes nothing, which avoids a blank first line; if text is
		// already buffered, the method falls through and writes it.
		if (atDocStart) {
			atDocStart = false;
			if (cellText.length() == 0)
				return;
		}
		if (tableDepth == 0) {
			flushCell();
			writer.write(csvOptions.getNewline());
			return;
		}
		// Within a cell the first paragraph mark adds nothing, and each later one appends CRLF to
		// the buffer.
		if (!inCell)
			cellText.append("\r\n");
		inCell = false;
	}

	@Override
	public void writeDisplay(ElementDisplay elem) throws IOException {
		cellText.append(elem.getDisplayName());
	}

	@Override
	public void flushPdfs() throws IOException, OutputLimitationException, TemplateParseException {
		// Text after the last paragraph mark is written as a final line, and the BufferedWriter is
		// flushed before the superclass step runs.
		if (cellText.length() > 0) {
			flushCell();
			writer.write(csvOptions.getNewline());
		}
		writer.flush();
		super.flushPdfs();
	}

}
