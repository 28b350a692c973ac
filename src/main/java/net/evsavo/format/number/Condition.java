package net.evsavo.format.number;

/**
 * Condition in format string. */
public class Condition {
	private final static int OP_EQ = 0;
	private final static int OP_GT = 1;
	private final static int OP_GE = 2;
	private final static int OP_LT = 3;
	private final static int OP_LE = 4;
	private final static int OP_NE = 5;

	// operator for this condition. May be =, >, >=, <, <=, or <>.
	private int operator;
	// threshold value. If value < threshold and operator is < then we return true (condition is met).
	private double threshold;

	/**
	 * Create a condition by parsing the string passed in. */
	public Condition(String conditionSpec) {
		// The spec must start with =, > or <. A spec of fewer than two characters throws
		// StringIndexOutOfBoundsException.
		char first = conditionSpec.charAt(0);
		switch (first) {
			case '=':
				operator = OP_EQ;
				break;
			case '>':
				operator = OP_GT;
				break;
			case '<':
				operator = OP_LT;
				break;
			default:
				throw new IllegalArgumentException("Invalid condition.");
		}

		char second = conditionSpec.charAt(1);
		int indVal = 1;
		// '>=' becomes GE, '<=' LE and '<>' NE. '==' is rejected. Any other second character stays
		// part of the number, so '<-5' is LT with -5.
		if (second == '=') {
			switch (operator) {
				case OP_GT:
					operator = OP_GE;
					indVal = 2;
					break;
				case OP_LT:
					operator = OP_LE;
					indVal = 2;
					break;
				default:
					throw new IllegalArgumentException("Invalid condition.");
			}
		} else if (second == '>') {
			if (operator == OP_LT) {
				operator = OP_NE;
				indVal = 2;
			}
		}

		String valStr = conditionSpec.substring(indVal);
		try {
			// For '>=10' this parses '10', giving GE with 10.0. Leading or trailing whitespace
			// around the number is accepted.
			threshold = Double.parseDouble(valStr);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Invalid condition.", ex);
		}
	}

	/**
	 * Does this value meet the condition? Return true if so. */
	public boolean matches(double v) {
		switch (operator) {
			case OP_EQ:
				// Exact floating-point comparison.
				return v == threshold;
			case OP_GT:
				return v > threshold;
			case OP_GE:
				return v >= threshold;
			case OP_LT:
				return v < threshold;
			case OP_LE:
				return v <= threshold;
			case OP_NE:
				return v != threshold;
		}
		throw new RuntimeException("An internal error lead to an illegal operator for condition.");
	}
}
