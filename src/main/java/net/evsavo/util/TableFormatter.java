package net.evsavo.util;

import java.util.Iterator;
import java.util.Locale;

import net.evsavo.document.DocHeader;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.EquationException;
import net.evsavo.env.xml.TinyException;

/**
 * Formats the cells of a worksheet table of a spreadsheet document. Number, date and boolean
 * cells of a spreadsheet hold only their raw value; for any output other than a spreadsheet the
 * value is written into the cell as text, formatted with the cell's number format (as the
 * spreadsheet shows it). A spreadsheet report keeps the raw values, which its writer stores with
 * their number formats.
 */
public class TableFormatter {

	private final DocHeader header;
	private final ElementWorksheet worksheet;
	private final ElementTable table;

	/**
	 * @param header the header of the document (it holds the workbook's number formats).
	 * @param worksheet the worksheet the table is on.
	 * @param table the table of the worksheet.
	 */
	public TableFormatter(DocHeader header, ElementWorksheet worksheet, ElementTable table) {
		this.header = header;
		this.worksheet = worksheet;
		this.table = table;
	}

	/**
	 * Format the table.
	 * @param locale the locale of the report (null for the default).
	 * @param xlsxReport true if the report is a spreadsheet.
	 * @throws EquationException if a value cannot be formatted.
	 */
	public void format(Locale locale, boolean xlsxReport) throws TinyException, EquationException {
		// A spreadsheet report keeps the raw values for its writer to store with their number
		// formats, so nothing is written into the cells.
		if (xlsxReport)
			return;

		for (Iterator<ElementRow> rows = table.rowIterator(); rows.hasNext(); ) {
			ElementRow row = rows.next();
			// Rows and cells can be null in a sparse table; they are skipped rather than
			// formatted.
			if (row == null)
				continue;
			for (Iterator<ElementCell> cells = row.cellIterator(); cells.hasNext(); ) {
				ElementCell cell = cells.next();
				if (cell != null)
					formatCell(cell, locale);
			}
		}
	}

	/**
	 * Write the raw value of a cell that has no text as its formatted text.
	 */
	private void formatCell(ElementCell cell, Locale locale) throws EquationException {
		Object value = cell.getRawValue();
		// A cell that already has text is left alone, so formatting the same table twice does not
		// add the value a second time.
		if ((value == null) || !cell.getText().isEmpty())
			return;

		// A missing or empty format code falls back to "General" below.
		String format = header.getWorkbook().getFormatCode(cell.getProps().resolveNumberFormat());
		String text;
		// Booleans are spelled TRUE or FALSE whatever the locale and number format.
		if (value instanceof Boolean)
			text = ((Boolean) value) ? "TRUE" : "FALSE";
		else
			text = ValueFormatter.formatValue(StringUtils.isNullOrEmpty(format) ? "General" : format, value, locale).getText();
		// An empty result adds nothing, not even run properties.
		if (StringUtils.isNullOrEmpty(text))
			return;

		// the text goes after the run properties of the cell's last paragraph, if it has any.
		ListBody body = cell.getTextBody();
		boolean hasChar = false;
		for (Element elem : body) {
			if (elem instanceof ElementChar) {
				hasChar = true;
				break;
			}
		}
		// An ElementChar is added only when the body has none, so the text always follows run
		// properties.
		if (!hasChar)
			body.append(new ElementChar());
		body.append(new ElementText(text));
	}
}
