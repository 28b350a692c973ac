package net.evsavo.util.number;

import java.math.BigDecimal;

import net.evsavo.xmlreport.ReportProperties;

/**
 * Encapsulates the logic to sum or multiply a collection of numbers.
 */
public class NumberAccumulator {

	/** These constants are used to initialize an instance to either sum or multiply a series of numbers. */
	public static final int OP_SUM = 0;
	/**
	 * Any other operation value sets up a sum.
	 */
	public static final int OP_PRODUCT = 1;

	private final ReportProperties properties;
	private long longResult;
	private double doubleResult;
	/**
	 * Stays null until a value that is neither integer nor floating point is given.
	 */
	private BigDecimal decimalResult;

	public NumberAccumulator(int operation, ReportProperties properties) {
		this.properties = properties;
		switch (operation) {
			case OP_PRODUCT:
				longResult = 1;
				doubleResult = 1.;
				decimalResult = null;
				break;
			default:
				longResult = 0;
				doubleResult = 0.;
				decimalResult = null;
		}
	}

	public void add(Number number) {
		// Each kind of number builds up separately, so long values keep exact integer math until
		// they are combined.
		if (NumberUtils.isIntegerType(number)) {
			longResult += number.longValue();
		} else if (NumberUtils.isFloatingPoint(number)) {
			doubleResult += number.doubleValue();
		} else {
			BigDecimal decimal = NumberUtils.toBigDecimal(number);
			decimalResult = decimalResult == null ? decimal : decimalResult.add(decimal);
		}
	}

	public void multiply(Number number) {
		if (NumberUtils.isIntegerType(number)) {
			longResult *= number.longValue();
		} else if (NumberUtils.isFloatingPoint(number)) {
			doubleResult *= number.doubleValue();
		} else {
			BigDecimal decimal = NumberUtils.toBigDecimal(number);
			decimalResult = decimalResult == null ? decimal : decimalResult.multiply(decimal);
		}
	}

	public Number getSum() {
		// getSum combines the partial results without storing them, so it can be called again.
		if (properties.getBoolean("use.decimal") || decimalResult != null) {
			BigDecimal sum = decimalResult == null ? new BigDecimal(0) : decimalResult;
			// new BigDecimal(double) keeps the exact binary value, for example 0.1 becomes
			// 0.1000000000000000055511151231257827...
			sum = sum.add(new BigDecimal(doubleResult));
			sum = sum.add(new BigDecimal(longResult));
			return sum;
		} else {
			// A double total of exactly 0 returns the Long alone, even if it came from values such
			// as 0.5 and -0.5.
			if (doubleResult != 0)
				return doubleResult + longResult;
			else
				return longResult;
		}
	}

	public Number getProduct() {
		if (properties.getBoolean("use.decimal") || decimalResult != null) {
			BigDecimal product = decimalResult == null ? new BigDecimal(1) : decimalResult;
			product = product.multiply(new BigDecimal(doubleResult));
			// Combined without storing, so a second call gives the same product.
			product = product.multiply(new BigDecimal(longResult));
			return product;
		} else {
			// A double product of exactly 1 returns just the long product, as a Long.
			if (doubleResult != 1.)
				return doubleResult * longResult;
			else
				return longResult;
		}
	}
}
