package net.evsavo.report.data;

/**
 * The mode of expansion to be engaged.
 *
 */

public enum ExpansionMode {
	/** Not inited */
	DEFAULT,
	EXPANSION,
	LOGIC;

	/**
	 * Returns a fresh array so callers may change it without affecting other callers.
	 */
	public static ExpansionMode[] valuesCopy() {
		return values().clone();
	}

	/**
	 * Helper method to get the ExpansionMode enum value based on the string value for the same.
	 * @param name The name/string value of the enum value.
	 * @return The corresponding ExpansionMode enum value.
	 */
	public static ExpansionMode fromName(String name) {
		// Throws IllegalArgumentException when the name matches no constant and
		// NullPointerException when it is null.
		return Enum.valueOf(ExpansionMode.class, name);
	}

}
