package net.evsavo.util.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One piece of a spreadsheet formula, as tokenize splits it so that the cell references in it
 * can be moved (a shared formula is written once and used in other cells, with its relative
 * references shifted by the distance to each cell).
 *
 * The types: TEXT (operators, numbers, function and other names, sheet names, fully absolute
 * references: anything written back unchanged), STRING (a quoted string literal), REF_ROW_RELATIVE
 * ($A1: only the row moves), REF_COLUMN_RELATIVE (A$1: only the column moves), REF_RELATIVE (A1:
 * both move), RANGE (A1:B2, both ends relative).
 */
public class FormulaToken {

	public static final int TEXT = 1;
	public static final int STRING = 2;
	public static final int REF_ROW_RELATIVE = 3;
	public static final int REF_COLUMN_RELATIVE = 4;
	public static final int REF_RELATIVE = 5;
	public static final int RANGE = 6;

	/** a cell reference: optional $, 1 to 3 column letters, optional $, row number. */
	private static final Pattern CELL_REF = Pattern.compile("(\\$?)([A-Za-z]{1,3})(\\$?)([0-9]+)");

	/** the last column (XFD) and row of a spreadsheet. */
	private static final int MAX_COLUMN = 16384;
	/**
	 * MAX_COLUMN is XFD, which is 24*676 + 6*26 + 4 = 16384 in the base-26 count of refType.
	 */
	private static final int MAX_ROW = 1048576;

	private final int type;
	private final String text;

	public FormulaToken(int type, String text) {
		this.type = type;
		this.text = text;
	}

	/** @return the type of this piece (TEXT, STRING, REF_..., RANGE). */
	public int getType() {
		return type;
	}

	/** @return the text of this piece, as written in the formula. */
	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * Split a formula into its pieces. Joining the texts of the pieces gives the formula back.
	 *
	 * @param formula the formula (without the leading '=').
	 * @param splitRanges true to return a range (A1:B2) as its two references with the ':'
	 *                    between them, each typed by which of its parts are absolute; false to
	 *                    return a range whose two ends are fully relative as one RANGE piece.
	 * @return the pieces.
	 */
	public static FormulaToken[] tokenize(String formula, boolean splitRanges) {
		List<FormulaToken> tokens = new ArrayList<FormulaToken>();
		StringBuilder text = new StringBuilder();
		int len = formula.length();
		int pos = 0;
		while (pos < len) {
			char ch = formula.charAt(pos);

			// string literal; "" inside is an escaped quote.
			if (ch == '"') {
				int end = pos + 1;
				while (end < len) {
					if (formula.charAt(end) == '"') {
						if ((end + 1 < len) && (formula.charAt(end + 1) == '"'))
							end += 2;
						else
							break;
					} else
						end++;
				}
				// An unterminated literal runs to the end of the formula; min keeps end within the
				// text.
				end = Math.min(end + 1, len);
				flush(tokens, text);
				tokens.add(new FormulaToken(STRING, formula.substring(pos, end)));
				pos = end;
				continue;
			}

			// quoted sheet name ('My Sheet'!A1): copied as it is.
			if (ch == '\'') {
				// A quoted sheet name goes into the pending text, so a name such as 'A1' is never
				// taken for a reference. Doubled quotes stay inside it.
				int end = pos + 1;
				while (end < len) {
					if (formula.charAt(end) == '\'') {
						if ((end + 1 < len) && (formula.charAt(end + 1) == '\''))
							end += 2;
						else
							break;
					} else
						end++;
				}
				end = Math.min(end + 1, len);
				text.append(formula, pos, end);
				pos = end;
				continue;
			}

			// Operators and other single characters collect in the pending text until the next
			// reference or literal.
			if (!isWordChar(ch)) {
				text.append(ch);
				pos++;
				continue;
			}

			// a word: a name, number, function or reference.
			int end = pos;
			// '$', '_' and '.' belong to a word, so "$A$1" stays whole and a dotted name is never
			// split into a reference.
			while ((end < len) && isWordChar(formula.charAt(end)))
				end++;
			String word = formula.substring(pos, end);
			int refType = refType(word, formula, end);
			if (refType == 0) {
				text.append(word);
				pos = end;
				continue;
			}

			// a range: reference ':' reference
			if ((end < len) && (formula.charAt(end) == ':')) {
				// Only reference:reference forms a range; otherwise the first word is handled
				// alone and the ':' falls into text on the next pass.
				int end2 = end + 1;
				while ((end2 < len) && isWordChar(formula.charAt(end2)))
					end2++;
				String word2 = formula.substring(end + 1, end2);
				int refType2 = refType(word2, formula, end2);
				if (refType2 != 0) {
					flush(tokens, text);
					// Mixed ends such as A1:$B2 are split even when splitRanges is false, since
					// each end moves differently.
					if (!splitRanges && (refType == REF_RELATIVE) && (refType2 == REF_RELATIVE)) {
						tokens.add(new FormulaToken(RANGE, formula.substring(pos, end2)));
					} else {
						addRef(tokens, text, word, refType);
						text.append(':');
						addRef(tokens, text, word2, refType2);
					}
					pos = end2;
					continue;
				}
			}

			addRef(tokens, text, word, refType);
			pos = end;
		}
		flush(tokens, text);
		return tokens.toArray(new FormulaToken[tokens.size()]);
	}

	/** A fully absolute reference never moves, so it is written back as text. */
	private static void addRef(List<FormulaToken> tokens, StringBuilder text, String word, int refType) {
		if (refType == TEXT) {
			text.append(word);
			return;
		}
		flush(tokens, text);
		tokens.add(new FormulaToken(refType, word));
	}

	/**
	 * Pending text always becomes a TEXT piece before the next piece is added, so the joined texts
	 * give the formula back.
	 */
	private static void flush(List<FormulaToken> tokens, StringBuilder text) {
		if (text.length() > 0) {
			tokens.add(new FormulaToken(TEXT, text.toString()));
			text.setLength(0);
		}
	}

	private static boolean isWordChar(char ch) {
		return Character.isLetterOrDigit(ch) || (ch == '$') || (ch == '_') || (ch == '.');
	}

	/**
	 * @return 0 if the word is not a cell reference; TEXT for a fully absolute reference; else
	 *         the reference type.
	 */
	private static int refType(String word, String formula, int end) {
		// The whole word must match, so "AAAA1" (four letters) or "A1B" stays plain text.
		Matcher match = CELL_REF.matcher(word);
		if (!match.matches())
			return 0;
		// a name followed by '(' is a function (LOG10(...)).
		int next = end;
		// Spaces before '(' are skipped, so "LOG10 (2)" is a function too; LOG10 would otherwise
		// pass as column 8509, row 10.
		while ((next < formula.length()) && (formula.charAt(next) == ' '))
			next++;
		if ((next < formula.length()) && (formula.charAt(next) == '('))
			return 0;

		String letters = match.group(2).toUpperCase();
		int column = 0;
		// Base 26 with no zero digit: "AB" is 1*26 + 2 = 28.
		for (int ind = 0; ind < letters.length(); ind++)
			column = column * 26 + (letters.charAt(ind) - 'A' + 1);
		long row;
		try {
			// A long takes rows of up to 18 digits without overflow; a longer digit run fails to
			// parse and the word is plain text.
			row = Long.parseLong(match.group(4));
		} catch (NumberFormatException ex) {
			return 0;
		}
		// Row 0, or a column or row past the end of a sheet, makes the word an ordinary name, e.g.
		// "XFE1" (column 16385).
		if ((column > MAX_COLUMN) || (row < 1) || (row > MAX_ROW))
			return 0;

		boolean colAbs = !match.group(1).isEmpty();
		boolean rowAbs = !match.group(3).isEmpty();
		// A '$' before the letters fixes the column, so in $A1 only the row moves.
		if (colAbs && rowAbs)
			return TEXT;
		if (colAbs)
			return REF_ROW_RELATIVE;
		if (rowAbs)
			return REF_COLUMN_RELATIVE;
		return REF_RELATIVE;
	}
}
