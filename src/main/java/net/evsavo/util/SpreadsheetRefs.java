package net.evsavo.util;

import net.evsavo.document.PointInt;

/**
 * Parsing and formatting for Excel spreadsheet cell references
 */
public class SpreadsheetRefs {

	/**
	 * Parse a reference that may be a range
	 * @param formula Excel formula reference, with or without worksheet indicator
	 * @return array of cells; [start, end] if a range, else [cell]
	 */
	public static CellRef[] parseCells(String formula) {
		// if simple cell reference, return it
		if (formula.indexOf(':') == -1) {
			// Any text without a colon goes through the cell parser, so a whole-column or
			// whole-row reference yields an index of -1 on the missing axis.
			CellRef cell = new CellRef(formula);
			return new CellRef[] { cell };
		} else {
			CellRange range = new CellRange(formula);
			// A range is returned as its two parsed ends; each end carries its own sheet name if
			// written, so "Sheet1!A1:B2" gives a start with a sheet and an end without.
			return new CellRef[] { range.start, range.end };
		}
	}

	/**
	 * Return fully absolute formatted reference.
	 * @param formula Excel formula reference, with or without worksheet indicator
	 * @return absolute formatted reference
	 */
	public static String absoluteReference(String formula) {
		CellRef[] cells = parseCells(formula);
		// One element means a single cell; otherwise the array always holds exactly two, as built
		// by parseCells.
		if (cells.length == 1)
			return cells[0].makeAbsolute().formatReference();
		else
			return rangeString(cells[0].makeAbsolute(), cells[1].makeAbsolute());
	}

	/**
	 * Strip '$' indicating absolute addressing from a reference
	 * @param formula source reference
	 * @return proper cell reference
	 */
	public static String stripDollars(String formula) {
		// Every '$' is removed, including any inside a worksheet name.
		return formula.replace("$", "");
	}

	public static String rangeString(CellRef start, CellRef end) {
		// Equal ends collapse to a single reference; otherwise the end is written without its
		// worksheet.
		return new CellRange(start, end).format();
	}

	/**
	 * Return formatted cell reference.
	 * @param sheetname qualifying worksheet name
	 * @param row row offset.
	 * @param column column offset.
	 * @return formatted reference.
	 */
	public static String cellReference(String sheetname, int row, int column) {
		// Both axes are relative, so the result carries no '$'; row and column are 0-based, so (0,
		// 0) gives "A1".
		CellRef xlCell = new CellRef(sheetname, new AxisIndex(column, false), new AxisIndex(row, false));

		return xlCell.formatReference();
	}

	/**
	 * Return formatted range reference.
	 * Offsets represent absolute offsets.
	 * @param sheetname qualifying worksheet name
	 * @param rowStart row offset.
	 * @param columnStart column offset.
	 * @param rowEnd row offset.
	 * @param columnEnd column offset.
	 * @return formatted reference.
	 */
	public static String rangeReference(String sheetname, int rowStart, int columnStart, int rowEnd, int columnEnd) {
		CellRef cellStart = new CellRef(sheetname, new AxisIndex(columnStart, false), new AxisIndex(rowStart, false));
		CellRef cellEnd = new CellRef(sheetname, new AxisIndex(columnEnd, false), new AxisIndex(rowEnd, false));

		// Built through CellRange.format, so when start and end are the same cell only one
		// reference is returned.
		return rangeString(cellStart, cellEnd);
	}

	/**
	 * Return formatted cell reference with row and column both absolute.
	 * @param sheetname qualifying worksheet name
	 * @param row row offset.
	 * @param column column offset.
	 * @return formatted reference.
	 */
	public static String absoluteCellReference(String sheetname, int row, int column) {
		// Both axes are absolute; row 4, column 2 on sheet "S" gives "S!$C$5".
		CellRef xlCell = new CellRef(sheetname, new AxisIndex(column, true), new AxisIndex(row, true));

		return xlCell.formatReference();
	}

	/**
	 * Return formatted range reference with row and column both absolute.
	 * Offsets represent absolute offsets.
	 * @param sheetname qualifying worksheet name
	 * @param rowStart row offset.
	 * @param columnStart column offset.
	 * @param rowEnd row offset.
	 * @param columnEnd column offset.
	 * @return formatted reference.
	 */
	public static String absoluteRangeReference(String sheetname, int rowStart, int columnStart, int rowEnd, int columnEnd) {
		CellRef cellStart = new CellRef(sheetname, new AxisIndex(columnStart, true), new AxisIndex(rowStart, true));
		CellRef cellEnd = new CellRef(sheetname, new AxisIndex(columnEnd, true), new AxisIndex(rowEnd, true));

		// Only the start carries the worksheet in the output, for example "S!$A$1:$B$2".
		return rangeString(cellStart, cellEnd);
	}

	/**
	 * Parses and provides formatting for ranges; start and end reference.
	 */
	public static class CellRange {

		private CellRef start;
		private CellRef end;

		public CellRange(CellRef start, CellRef end) {
			this.start = start;
			this.end = end;
		}

		public CellRange(String refPair) {
			// The split is at the first colon; text with no colon makes substring(0, -1) throw.
			int semi = refPair.indexOf(':');
			start = new CellRef(refPair.substring(0, semi));
			end = new CellRef(refPair.substring(semi + 1));
		}

		public CellRange(CellRange src) {
			// Deep copy: the new range's ends can be shifted without touching the source.
			start = new CellRef(src.start);
			end = new CellRef(src.end);
		}

		public CellRef getStart() {
			return start;
		}

		public CellRef getEnd() {
			return end;
		}

		/**
		 * Format two points as range string start:end.
		 * Coordinates are absolute.
		 * @param xStart x start coordinate.
		 * @param yStart y start coordinate.
		 * @param xEnd x end coordinate.
		 * @param yEnd y end coordiante.
		 * @return concatenated reference.
		 */
		public static String rangeStringFromPoints(int xStart, int yStart, int xEnd, int yEnd) {
			// Coordinates are 0-based; (0, 0, 2, 4) gives "A1:C5". No sheet and no '$' are
			// written.
			return CellRef.referenceFor(xStart, yStart) + ':' + CellRef.referenceFor(xEnd, yEnd);
		}

		/**
		 * Replace unbounded (-1) indexes: start indexes become 0, end indexes the given limits.
		 * @param numRows the row to substitute for an unbounded end row
		 * @param numColumns the column to substitute for an unbounded end column
		 */
		public void resolveUnbounded(int numRows, int numColumns) {
			// An unbounded start becomes index 0, the first column or row; this changes the
			// range's own ends in place.
			if (start.getColumn().isUnbounded())
				start.getColumn().setIndex(0);
			if (start.getRow().isUnbounded())
				start.getRow().setIndex(0);
			// The substituted end index is used as given, with no adjustment by one.
			if (end.getColumn().isUnbounded())
				end.getColumn().setIndex(numColumns);
			if (end.getRow().isUnbounded())
				end.getRow().setIndex(numRows);
		}

		/**
		 * Return string representing range as start:end.
		 * @param start first symbol to include in range.
		 * @param end last symbol to include in range.
		 * @return formatted range pair.
		 */
		public static String pairString(CellRef start, CellRef end) {
			return start.formatReference() + ":" + end.formatReference();
		}

		/**
		 * Return a shorthand reference string for the grouping.
		 * If start and end are the same, just it is returned.
		 * Otherwise the end reference is written without its worksheet.
		 * @return formatted reference string.
		 */
		public String format() {
			// CellRef equality ignores the sheet name, so two ends on different sheets at the same
			// place still collapse to one reference.
			if (start.equals(end))
				return start.formatReference();
			else {
				String endStr = end.formatReference();
				// indexOf returns -1 when there is no '!', so substring(0) keeps the whole end
				// reference.
				return start.formatReference() + ":" + endStr.substring(endStr.indexOf('!') + 1);
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			CellRange range = (CellRange) o;

			if (!end.equals(range.end)) {
				return false;
			}
			if (!start.equals(range.start)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			// Built from the same fields equals compares, so equal ranges hash alike.
			int result = start.hashCode();
			result = 31 * result + end.hashCode();
			return result;
		}
	}


	/**
	 * Parses and provides formatting of cell references (such as 'D23'.)
	 * Parsing assumes that all characters prior to the first exclaimation mark
	 * specify the worksheet, regardless of whether the name is in single quotes.
	 */
	public static class CellRef {

		private String sheetName;
		private AxisIndex column;
		private AxisIndex row;

		/**
		 * Create unanchored reference to the specified cell
		 * @param x column array location, 0-based
		 * @param y row array location, 0-based
		 */
		public CellRef(AxisIndex x, AxisIndex y) {
			column = x;
			row = y;
		}

		/**
		 * Create completely qualified reference
		 * @param sheetName worksheet name
		 * @param x column index, may include absolute indicator
		 * @param y row index, may include absolute indicator
		 */
		public CellRef(String sheetName, AxisIndex x, AxisIndex y) {
			this.sheetName = sheetName;
			column = x;
			row = y;
		}

		/**
		 * Create unanchored reference to the specified cell
		 * @param x column array location, 0-based
		 * @param y row array location, 0-based
		 */
		public CellRef(int x, int y) {
			column = new AxisIndex(x);
			row = new AxisIndex(y);
		}

		/**
		 * @param pt location to reference, 0-based
		 */
		public CellRef(PointInt pt) {
			column = new AxisIndex(pt.getX());
			row = new AxisIndex(pt.getY());
		}

		public CellRef(CellRef src) {
			sheetName = src.sheetName;
			column = new AxisIndex(src.column);
			row = new AxisIndex(src.row);
		}

		/**
		 * Parse location.
		 * If no qualifying worksheet, sheetName is left null
		 * @param reference condensed Excel reference, such as 'sheet1!$A9' or 'Z50'.
		 */
		public CellRef(String reference) {
			// Everything before the first '!' becomes the sheet name, quotes included.
			int pos = reference.indexOf('!');
			if (pos == -1)
				pos = 0;
			else {
				sheetName = reference.substring(0, pos);
				pos++;
			}

			int x = 0;
			boolean xAbs = (pos < reference.length() && reference.charAt(pos) == '$');
			if (xAbs)
				pos++;

			for (; pos < reference.length(); pos++) {
				if (!Character.isLetter(reference.charAt(pos)))
					break;
				// Letters are read as bijective base 26 with A=1: "AB" gives 1*26 + 2 = 28, stored
				// as index 27.
				x = x * 26 + (Character.toUpperCase(reference.charAt(pos)) - 65 + 1);
			}
			// With no letters, x stays 0 and the column becomes -1, the unbounded marker; "5"
			// therefore has no column.
			column = new AxisIndex(x - 1, xAbs);

			boolean yAbs = (pos < reference.length() && reference.charAt(pos) == '$');
			if (yAbs)
				pos++;

			// With no digits the row becomes -1 (unbounded), so "A" covers a whole column; digits
			// that do not parse throw NumberFormatException.
			int y = (pos < reference.length() ? Integer.parseInt(reference.substring(pos).trim()) : 0) - 1;
			row = new AxisIndex(y, yAbs);
		}

		/**
		 * Copy this reference and change start position
		 * @param x column array location, 0-based
		 * @param y row array location, 0-based
		 */
		public CellRef withPosition(int x, int y) {
			// Works on a copy, so the original's indexes and absolute flags are left unchanged.
			CellRef ref = new CellRef(this);
			ref.getColumn().setIndex(x);
			ref.getRow().setIndex(y);
			return ref;
		}

		/**
		 * Create new object according to condensed string parameter
		 * @param reference condensed Excel reference, such as '$A9' or 'Z50'.
		 */
		public static CellRef parseReference(String reference) {
			int x = 0;
			int pos = 0;
			// Unlike the String constructor, a worksheet prefix is not recognised, and bad input
			// yields null instead of throwing.
			boolean xAbs = reference.startsWith("$");
			if (xAbs)
				pos++;

			for (; pos < reference.length(); pos++) {
				if (!Character.isLetter(reference.charAt(pos)))
					break;
				x = x * 26 + (Character.toUpperCase(reference.charAt(pos)) - 65 + 1);
			}
			// Input that is letters only, or empty, has no row part and returns null.
			if (pos >= reference.length())
				return null;

			try {
				boolean yAbs = (reference.charAt(pos) == '$');
				if (yAbs)
					pos++;

				// parseInt rejects surrounding spaces here, unlike the trimmed parse in the String
				// constructor.
				int y = Integer.parseInt(reference.substring(pos)) - 1;
				return new CellRef(new AxisIndex(x - 1, xAbs), new AxisIndex(y, yAbs));
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/**
		 * Format 0-based coordinates into string '(column letter)(row)'.
		 * @param x
		 *		apparent x coordinate.
		 * @param y
		 *		y coordinate.
		 * @return corresponding spreadsheet cell reference.
		 */
		public static String referenceFor(int x, int y) {
			return columnLetters(x) + (y + 1);
		}

		public static String columnLetters(long index) {
			StringBuilder sb = new StringBuilder();
			long base = 26;
			// A negative index, such as an unbounded -1, produces an empty string.
			while (index >= 0) {
				// Each pass writes the last letter and then subtracts one, because the letters
				// have no zero digit: 27 gives 'B' and then 0, which gives "AB".
				sb.insert(0, (char) (65 + (index % base)));
				index = (index / base) - 1;
			}
			return sb.toString();
		}

		/**
		 * Return reference column letters and row number
		 * @return formatted reference
		 */
		public static String toReference(PointInt pt) {
			return referenceFor(pt.getX(), pt.getY());
		}

		/**
		 * Convert cell letter and number reference such as C10 into
		 * column and row numbers (in this case 3 and 10).
		 * Note: the result is 1-based, as in Excel.
		 *
		 * @param CellPosition cell letter and number reference such as C10.
		 * @return an object with the 1-based location.
		 */
		public static PointInt parsePoint(String CellPosition) {
			CellPosition = CellPosition.toUpperCase();
			int RIndex = 0;
			int C = 0;

			int Index = 1;
			// Scanning from the right, RIndex ends at the leftmost digit, and letter weights grow
			// by 26 for each letter seen.
			for (int i = CellPosition.length() - 1; i >= 0; i--) {
				char c = CellPosition.charAt(i);

				if (Character.isDigit(c))
					RIndex = i;
				else if (Character.isLetter(c)) {
					// 1-based column: "C10" gives 3; "AA1" gives 1*26 + 1 = 27.
					C += ((int) c - 65 + 1) * Index;
					Index = Index * 26;
				}
			}

			// A string with no digits leaves RIndex at 0, so the whole string reaches parseInt and
			// it throws.
			int Row = Integer.parseInt(CellPosition.substring(RIndex));
			return new PointInt(C, Row);
		}

		public String getSheetName() {
			return sheetName;
		}

		public void setSheetName(String sheetName) {
			this.sheetName = sheetName;
		}

		public AxisIndex getColumn() {
			return column;
		}

		public AxisIndex getRow() {
			return row;
		}

		public PointInt toPoint() {
			return new PointInt(column.getIndex(), row.getIndex());
		}

		public boolean isAnyAbsolute() {
			// Reads the fields directly; access is allowed because AxisIndex is nested in the same
			// outer class.
			return column.absolute || row.absolute;
		}

		public boolean isColumnAbsolute() {
			return column.absolute;
		}

		public boolean isRowAbsolute() {
			return row.absolute;
		}

		public boolean isFullyAbsolute() {
			return column.absolute && row.absolute;
		}

		public void setPosition(int x, int y) {
			// Changes the shared AxisIndex objects, so the change shows in every holder of these
			// instances.
			column.setIndex(x);
			row.setIndex(y);
		}

		/**
		 * Format reference.
		 * If a worksheet is specified, it is prefixed followed by '!'.
		 * @return formatted reference
		 */
		public String formatReference() {
			StringBuffer buf = new StringBuffer();
			// A null or empty sheet name gives an unqualified reference.
			if (sheetName != null && sheetName.length() > 0)
				buf.append(sheetName).append('!');
			if (column.absolute)
				buf.append('$');
			buf.append(columnLetters(column.getIndex()));
			if (row.absolute)
				buf.append('$');
			// The stored index is 0-based; the displayed row is one higher.
			buf.append(row.getIndex() + 1);
			return buf.toString();
		}
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			CellRef cell = (CellRef) o;

			// The sheet name takes no part in equality or hashing.
			if (!column.equals(cell.column))
				return false;
			if (!row.equals(cell.row))
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = column.hashCode();
			result = 31 * result + row.hashCode();
			return result;
		}

		@Override
		public String toString() {
			return formatReference();
		}

		/**
		 * Make a copy with fully absolute addressing
		 * @return copy with absolute addressing for column and row numbers
		 */
		public CellRef makeAbsolute() {
			// Returns this itself when already fully absolute, so callers must not change the
			// result expecting a separate copy.
			if (isFullyAbsolute())
				return this;

			CellRef cell = new CellRef(this);
			// The copy's AxisIndex objects are new, so setting the flags leaves the source
			// unchanged.
			cell.column.absolute = true;
			cell.row.absolute = true;
			return cell;
		}
	}

	/**
	 * The index of a spreadsheet column or row, possibly absolute (unable to be moved during a move operation.)
	 */
	public static class AxisIndex {

		private int index;
		private boolean absolute;

		/**
		 * @param dimen 0-based index of this column or row.
		 * @param isAbsolute true if addressing is absolute.
		 */
		public AxisIndex(int dimen, boolean isAbsolute) {
			// -1 marks an unbounded axis, for example a whole-column reference; see isUnbounded.
			index = dimen;
			absolute = isAbsolute;
		}

		private AxisIndex(int dimen) {
			index = dimen;
			absolute = false;
		}

		public AxisIndex(AxisIndex src) {
			index = src.index;
			absolute = src.absolute;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int dimen) {
			index = dimen;
		}

		public boolean isAbsolute() {
			return absolute;
		}

		/**
		 * Unilaterally change index
		 * @param diff amount to add to the index
		 */
		public void offset(int diff) {
			index += diff;
		}

		/**
		 * Change index in response to a move.
		 * Index is changed only when addressing is non-absolute.
		 * @param diff amount to add to the index
		 */
		public void offsetIfRelative(int diff) {
			// Absolute ('$') axes stay fixed when cells are moved; only relative ones shift.
			if (!absolute)
				index += diff;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			AxisIndex that = (AxisIndex) o;

			if (index != that.index)
				return false;
			if (absolute != that.absolute)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = index;
			// Built from the same two fields equals compares, so equal objects hash alike.
			result = 31 * result + (absolute ? 1 : 0);
			return result;
		}

		public boolean isUnbounded() {
			return index == -1;
		}
	}

}
