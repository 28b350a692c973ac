package net.evsavo.util;

/**
 * Cell references under the name the 001 sources use; the same as SpreadsheetRefs.
 */
public class RangeReference extends SpreadsheetRefs {

	/** @see SpreadsheetRefs#parseCells(String) */
	public static CellRef[] parse(String formula) {
		return parseCells(formula);
	}
}
