package net.evsavo.util;

/**
 * Parses a spreadsheet range reference (as a defined name such as the print area holds it).
 */
public class RangeParser {

	/**
	 * @param reference a reference such as "Sheet1!$A$1:$D$20"; when it lists several ranges
	 *                  (separated by ','), the first is used; a single cell gives a range of that
	 *                  cell.
	 * @return the range
	 */
	public static SpreadsheetRefs.CellRange parseRange(String reference) {
		String ref = reference.trim();
		// Only the first of several ranges is kept; "A1:B2,C3:D4" gives A1:B2.
		int comma = ref.indexOf(',');
		if (comma != -1)
			ref = ref.substring(0, comma).trim();
		// A single cell such as "Sheet1!$B$3" becomes the range B3:B3, whose end is a copy of its
		// start.
		if (ref.indexOf(':') == -1) {
			SpreadsheetRefs.CellRef cell = new SpreadsheetRefs.CellRef(ref);
			return new SpreadsheetRefs.CellRange(cell, new SpreadsheetRefs.CellRef(cell));
		}
		return new SpreadsheetRefs.CellRange(ref);
	}
}
