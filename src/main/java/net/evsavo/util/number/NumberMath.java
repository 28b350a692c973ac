/*
 * Adds or divides two Number values whose boxed types may differ, choosing the arithmetic from the
 * runtime classes of both operands. divide widens both sides to BigDecimal when either is
 * BigDecimal or BigInteger; otherwise it takes the first matching type in the order Double, Float,
 * Long, Integer, Short, Byte. Integer-typed pairs use long division, which truncates, so 7 / 2
 * gives 3. add uses a similar order but range-checks each sum against the shared BigInteger bounds
 * to pick the result's boxed type, and calls toBigDecimal for its BigDecimal branch.
 */
package net.evsavo.util.number;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import net.evsavo.env.DebugException2;

/**
 * Static utilities targeted at math.
 */
public final class NumberMath {

	private NumberMath() {
		// Utility classes do not need to be instantiated.
	}

	/**
	 * Divide!
	 *
	 * @param numerator   Numerator for divide.
	 * @param denominator Denominator for divide.
	 * @return the result.
	 */
	public static Number divide(Number numerator, Number denominator) {
		// If either side is a BigDecimal or BigInteger, both are turned into BigDecimal. The
		// quotient is rounded to 34 significant digits (DECIMAL128), so 1/3 gives 0.333...3;
		// dividing by zero throws ArithmeticException.
		if (numerator instanceof BigDecimal || denominator instanceof BigDecimal ||
				numerator instanceof BigInteger || denominator instanceof BigInteger) {
			DebugException2.breakIfDebug();
			// handle real carefully
			BigDecimal decNumerator, decDenominator;
			// Double and Float go through new BigDecimal(double), which keeps the exact binary
			// value, so 0.1 enters as 0.1000000000000000055511151231257827021181583404541015625
			// before the division is rounded. Integer types convert exactly through longValue.
			if (!(numerator instanceof BigDecimal)) {
				if (numerator instanceof BigInteger)
					decNumerator = new BigDecimal((BigInteger) numerator);
				else if (numerator instanceof Double || numerator instanceof Float)
					decNumerator = new BigDecimal(numerator.doubleValue());
				else if (numerator instanceof Long || numerator instanceof Integer || numerator instanceof Short || numerator instanceof Byte)
					decNumerator = new BigDecimal(numerator.longValue());
				else
					decNumerator = new BigDecimal(numerator.doubleValue());
			} else
				decNumerator = (BigDecimal) numerator;
			if (!(denominator instanceof BigDecimal)) {
				if (denominator instanceof BigInteger)
					decDenominator = new BigDecimal((BigInteger) denominator);
				else if (denominator instanceof Double || denominator instanceof Float)
					decDenominator = new BigDecimal(denominator.doubleValue());
				else if (denominator instanceof Long || denominator instanceof Integer || denominator instanceof Short || denominator instanceof Byte)
					decDenominator = new BigDecimal(denominator.longValue());
				else
					decDenominator = new BigDecimal(denominator.doubleValue());
			} else
				decDenominator = (BigDecimal) denominator;
			return decNumerator.divide(decDenominator, MathContext.DECIMAL128);
		} else if (numerator instanceof Double || denominator instanceof Double)
			return numerator.doubleValue() / denominator.doubleValue();
		else if (numerator instanceof Float || denominator instanceof Float)
			return numerator.doubleValue() / denominator.doubleValue();
		else if (numerator instanceof Long || denominator instanceof Long)
			return numerator.longValue() / denominator.longValue();
		else if (numerator instanceof Integer || denominator instanceof Integer)
			return numerator.longValue() / denominator.longValue();
		else if (numerator instanceof Short || denominator instanceof Short)
			return numerator.longValue() / denominator.longValue();
		else if (numerator instanceof Byte || denominator instanceof Byte)
			return numerator.longValue() / denominator.longValue();
		else {
			// Reached for Number subclasses outside the listed types, for example AtomicLong
			// paired with another such type; both are divided as doubles.
			DebugException2.breakIfDebug();
			return numerator.doubleValue() / denominator.doubleValue();
		}
	}

	private static final BigInteger MAX_INT = BigInteger.valueOf(Integer.MAX_VALUE);
	private static final BigInteger MIN_INT = BigInteger.valueOf(Integer.MIN_VALUE);
	private static final BigInteger MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);
	private static final BigInteger MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);

	/**
	 * Add two numbers.
	 *
	 * @param n1 left operand.
	 * @param n2 right operand.
	 * @return the sum.
	 */
	public static Number add(Number n1, Number n2) {
		if (n1 instanceof BigDecimal || n2 instanceof BigDecimal) {
			if (!(n1 instanceof BigDecimal))
				n1 = toBigDecimal(n1);
			if (!(n2 instanceof BigDecimal))
				n2 = toBigDecimal(n2);
			// The exact BigDecimal sum is turned back into a Double, so the result has no more
			// precision than double arithmetic would give.
			return ((BigDecimal) n1).add((BigDecimal) n2).doubleValue();
		} else if (n1 instanceof Double || n2 instanceof Double)
			return n1.doubleValue() + n2.doubleValue();
		else {
			DebugException2.breakIf(n1 instanceof Float || n2 instanceof Float);
			// Float operands are summed in float precision and return a Float.
			if (n1 instanceof Float || n2 instanceof Float)
				return n1.floatValue() + n2.floatValue();
			else if (n1 instanceof BigInteger || n2 instanceof BigInteger) {
				DebugException2.breakIfDebug();
				if (!(n1 instanceof BigInteger)) {
					DebugException2.breakIfDebug();
					n1 = BigInteger.valueOf(n1.longValue());
				}
				if (!(n2 instanceof BigInteger)) {
					DebugException2.breakIfDebug();
					n2 = BigInteger.valueOf(n2.longValue());
				}
				// BigInteger 5 + Integer 3 gives Integer 8; a sum outside the int range stays a
				// BigInteger.
				BigInteger bi = ((BigInteger) n1).add((BigInteger) n2);
				if (MIN_INT.compareTo(bi) <= 0 && bi.compareTo(MAX_INT) <= 0) {
					DebugException2.breakIfDebug();
					return bi.intValue();
				} else {
					DebugException2.breakIfDebug();
					return bi;
				}
			} else if (n1 instanceof Long || n2 instanceof Long) {
				DebugException2.breakIfDebug();
				// do we need to BigInteger this?
				BigInteger bi = BigInteger.valueOf(n1.longValue()).add(BigInteger.valueOf(n2.longValue()));
				// The sum is first built as a BigInteger so overflow is caught: Long.MAX_VALUE + 1
				// returns BigInteger 9223372036854775808 instead of wrapping. A sum in range is
				// recomputed as a plain long.
				if (MIN_LONG.compareTo(bi) <= 0 && bi.compareTo(MAX_LONG) <= 0) {
					DebugException2.breakIfDebug();
					return n1.longValue() + n2.longValue();
				} else {
					DebugException2.breakIfDebug();
					return bi;
				}
			} else if (n1 instanceof Integer || n2 instanceof Integer) {
				long num = n1.longValue() + n2.longValue();
				// Both bounds are exclusive, so 2147483646 + 1 returns Long 2147483647 rather than
				// an Integer.
				if (Integer.MIN_VALUE < num && num < Integer.MAX_VALUE)
					return (int) num;
				else {
					DebugException2.breakIfDebug();
					return num;
				}
			} else if (n1 instanceof Short || n2 instanceof Short) {
				// Also reached for Short paired with Byte; Short 30000 + Short 5000 returns
				// Integer 35000.
				int num = n1.intValue() + n2.intValue();
				if (Short.MIN_VALUE < num && num < Short.MAX_VALUE)
					return (short) num;
				else
					return num;
			} else if (n1 instanceof Byte && n2 instanceof Byte) {
				// Only Byte + Byte lands here; 100 + 100 is outside the exclusive bounds and
				// returns Short 200.
				int num = n1.intValue() + n2.intValue();
				if (Byte.MIN_VALUE < num && num < Byte.MAX_VALUE)
					return (byte) num;
				else {
					DebugException2.breakIfDebug();
					return (short) num;
				}
			} else {      // convert to most likely types
				// Operands whose float and long values match are treated as whole numbers and
				// summed as long; otherwise the sum is a double.
				if (n1.floatValue() - n1.longValue() == 0 && n2.floatValue() - n2.longValue() == 0) {
					DebugException2.breakIfDebug();
					return n1.longValue() + n2.longValue();
				} else
					return n1.doubleValue() + n2.doubleValue();
			}
		}
	}

	/**
	 * Convert all numeric types to a BigDecimal.
	 */
	private static BigDecimal toBigDecimal(Number num) {
		// BigDecimal.valueOf(double) goes through the double's shortest decimal string, so 0.1
		// becomes exactly 0.1, unlike the conversion in divide.
		if (num instanceof BigInteger)
			return new BigDecimal((BigInteger) num);
		else if (num instanceof Long || num instanceof Integer || num instanceof Short || num instanceof Byte)
			return BigDecimal.valueOf(num.longValue());
		else
			return BigDecimal.valueOf(num.doubleValue());
	}

}
