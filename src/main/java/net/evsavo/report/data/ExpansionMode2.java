package net.evsavo.report.data;

/**
 * Used for internal expansion tag processing.
 */
enum ExpansionMode2 {
	NONE,
	LEGACY,
	ROW,
	COLUMN;

	/**
	 * Returns values() (a newly created array) in order to avoid having contents of
	 * values() modified from outside this class.
	 *
	 * @see Enum#values()
	 */

	public static ExpansionMode2[] copyValues() {
		// Returns a copy so callers cannot change the array the enum hands out.
		return values().clone();
	}
	
	public static ExpansionMode2 parse(final String name) {
	    // Throws IllegalArgumentException for an unknown name; the match is case-sensitive.
	    return Enum.valueOf(ExpansionMode2.class, name);
    }
	
}
