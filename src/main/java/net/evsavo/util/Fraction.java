package net.evsavo.util;

/**
 * A fraction numerator/denominator, as number formats with '?/??' placeholders show a value.
 */
public class Fraction {

	private final int numerator;
	private final int denominator;

	public Fraction(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	public int getNumerator() {
		return numerator;
	}

	public int getDenominator() {
		return denominator;
	}

	/**
	 * The fraction closest to the value whose denominator has at most the given number of digits
	 * (for "?/??" the denominator is at most 99). Of equally close fractions the one with the
	 * smallest denominator is taken.
	 * @param val the value, normally the part after the decimal point (0 &lt;= val &lt; 1).
	 * @param numDigits the most digits the denominator may have (at least 1).
	 * @return the fraction.
	 */
	public static Fraction approximate(double val, int numDigits) {
		// maxDenom is numDigits nines: 1 gives 9, 2 gives 99, 3 gives 999. numDigits is clamped to
		// 1..9, so the largest bound is 999999999, which still fits an int.
		int maxDenom = 9;
		for (int i = 1; i < Math.min(Math.max(numDigits, 1), 9); i++)
			maxDenom = maxDenom * 10 + 9;

		int bestNum = (int) Math.round(val);
		int bestDenom = 1;
		double bestErr = Math.abs(val - bestNum);
		// The loop stops as soon as an exact fraction is found. Strict less-than keeps the smaller
		// denominator on ties, so 0.5 gives 1/2 and never 2/4.
		for (int denom = 2; denom <= maxDenom && bestErr > 0; denom++) {
			int num = (int) Math.round(val * denom);
			double err = Math.abs(val - (double) num / denom);
			if (err < bestErr) {
				bestErr = err;
				bestNum = num;
				bestDenom = denom;
			}
		}
		return new Fraction(bestNum, bestDenom);
	}

	@Override
	public String toString() {
		return numerator + "/" + denominator;
	}
}
