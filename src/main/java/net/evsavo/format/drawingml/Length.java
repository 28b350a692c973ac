/*
 * Parses measurements such as "12pt" into a number and a unit, and converts them to pixels;
 * unreadable input becomes zero pixels.
 */
package net.evsavo.format.drawingml;

public class Length {

	/*
	 * A value without known units is treated as a zero length
	 * in pixels.
	 */

	private static final Length DEFAULT_LENGTH = new Length(0.0d, "px");

	/**
	 * An input with no known unit, such as "100" or null, or with an unreadable number, such as
	 * "pt" alone, yields DEFAULT_LENGTH.
	 */
	public static Length parse(String s) {
		String units;
		int index = findUnitsIndex(s);
		if (index == -1) {
			return DEFAULT_LENGTH;
		}
		try {
			double value = Double.parseDouble(s.substring(0, index));
			units = s.substring(index);
			return new Length(value, units);
		} catch (NumberFormatException ex) {
			return DEFAULT_LENGTH;
		}
	}

	// Returns the index of the first known unit found, or -1
	private static int findUnitsIndex(String s) {
		if (s == null || s.length() == 0) {
			return -1;
		}
		// Units are tried in this order rather than by position in the string, and the search
		// stops at the first one found.
		String[] knownUnits = new String[]{"pt", "px", "in"};
		int index = -1;
		for (int i = 0; i < knownUnits.length; i++) {
			index = s.indexOf(knownUnits[i]);
			if (index != -1) {
				break;
			}
		}
		return index;
	}

	private double value;

	private String units;

	public Length(double value, String units) {
		this.value = value;
		this.units = units;
	}

	@Override
	public String toString() {
		return String.valueOf(value) + units;
	}

	public double toPixels() {
		// Assumes 96 pixels per inch, so 12pt gives 16px and 2in gives 192px; px and any other
		// unit text pass through unchanged.
		if (units.equals("pt")) {
			return value / 0.75d;
                } else if (units.equals("in")) {
                        double dpi = 96.0;
			return value * dpi;
		} else {
			return value;
		}
	}
}
