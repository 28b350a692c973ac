package net.evsavo.util.number;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.document.RgbColor;
import net.evsavo.env.DebugException2;
import net.evsavo.util.Fraction;
import net.evsavo.util.StringUtils;
import net.evsavo.util.ValueFormatter;

/**
 * Takes an Excel number format and turns it into a number formatter.
 *
 */
public class ExcelNumberFormat
{
	public static class JavaPattern
	{
		private String javaFormat;
		private RgbColor color;
		private String fractionFormat;
		private boolean exponent;
		private boolean exponentLowerCase;
		private boolean exponentPositive;

		public JavaPattern(String format, RgbColor color, String fractionFormat, boolean isExponent, boolean exponentLowerCase, boolean exponentPositive)
		{
			this.javaFormat = format;
			this.color = color;
			this.fractionFormat = fractionFormat;
			this.exponent = isExponent;
			this.exponentLowerCase = exponentLowerCase;
			this.exponentPositive = exponentPositive;
		}
	}


	/**
	 * Keyed by the pattern with trailing commas removed; the entries do not depend on locale. It
	 * is an unsynchronized HashMap that never evicts entries.
	 */
	private static Map<String, JavaPattern> patternCache = new HashMap<String, JavaPattern>();

	/**
	 * Format a number for excel.
	 *
	 * @param format        The pattern to use.
	 * @param num           The number to format.
	 * @param locale        The locale for the report.
	 * @param useBigDecimal Passed on to the arithmetic that divides the number for trailing ','.
	 * @return The formatted text and its color (null if the pattern has none).
	 */
	public static ValueFormatter.FormattedValue format(String format, Number num, Locale locale, boolean useBigDecimal)
	{
		// if the pattern has trailing ',', divide the number by 1000.
		// Trailing ',' just means the number shown should be divided by 1000 - it does not show the ','.
		// It has nothing to do with ',' in the middle of the pattern, which does signify a thousands-separator.
		while (format.endsWith(","))
		{
			// Each trailing ',' divides by 1000 once, so "0,," turns 5000000 into 5; the commas
			// are stripped before the cache lookup, so they are never part of the cache key.
			num = NumberUtils.divide(num, 1000, useBigDecimal);
			format = format.substring(0, format.length() - 1);
		}

		JavaPattern javaPattern = patternCache.get(format);
		if (javaPattern != null)
			return formatNumber(num, locale, javaPattern);

		StringBuilder javaFormat = new StringBuilder();
		RgbColor clr = null;
		boolean isExponent = false;
		boolean exponentLowerCase = false;
		boolean exponentPositive = false;
		String fracFormat = null;
		boolean hasSectionSeparator = false;

		for (int index = 0; index < format.length(); index++)
		{
			char ch = format.charAt(index);
			char chNext = (index < (format.length() - 1) ? format.charAt(index + 1) : 0);

			if (ch == '"')
			{
				// literal text to add.
				int end = format.indexOf('"', index + 1);
				appendLiteral(javaFormat, format.substring(index + 1, end));
				index = end;
				continue;
			}

			if (ch == '[')
			{
				// color - tell it we're on a color.
				int pos = format.indexOf(']', index);
				if (pos != -1)
				{
					String color = format.substring(index + 1, pos);
					for (int clrOn = 0; clrOn < colorNames.length; clrOn++)
						if (color.equals(colorNames[clrOn]))
						{
							clr = colorValues[clrOn];
							break;
						}
					// is it [DBNUM2] or some other format? Ignore those.
					index = pos;
					continue;
				}
				DebugException2.breakIfDebug();
			}

			if (ch == '?')
			{
				// fraction: one or more '?', a '/' and then a fixed denominator or more '?'.
				Pattern pattern = Pattern.compile("\\?+\\s*/(\\d+|\\?+)");
				Matcher matcher = pattern.matcher(format);
				if (matcher.find())
				{
					String group = matcher.group(0);
					fracFormat = group.trim();
					// The '?' is a placeholder in the Java pattern; formatNumber replaces it with
					// the rendered fraction.
					javaFormat.append('?');
					index += (fracFormat.length() - 1);
				}
				else
					DebugException2.breakIfDebug();
			}
			else if (patternChars.indexOf(ch) != -1)
			{
				// valid pattern character. Just add it to the pattern.
				javaFormat.append(ch);
			}
			else if (ch == 'E' || ch == 'e')
			{
				// check next character for +, -, 0 otherwise just add as a character.
				if (chNext != '+' && chNext != '-' && chNext != '0')
				{
					appendLiteral(javaFormat, format.substring(index, index + 1));
					continue;
				}

				isExponent = true;
				exponentLowerCase = (ch == 'e');
				javaFormat.append('E');
				if (chNext == '+' || chNext == '-')
				{
					exponentPositive = (chNext == '+');
					++index;
				}

				// includes 00 (two digit exponent)
				while ((index + 1) < format.length() && format.charAt(index + 1) == '0')
				{
					javaFormat.append('0');
					++index;
				}
			}
			else if (ch == '_')
			{
				// skip the next character and put a space in its place.
				javaFormat.append(' ');
				++index;
			}
			else if (ch == '\\' && (index + 1) < format.length())
			{
				// just append a literal of the next character (ignoring what it actually means for now).
				appendLiteral(javaFormat, format.substring(index + 1, index + 2));
				++index;
			}
			else if (ch == '$')
				javaFormat.append('\u00A4');
			else if (ch == '@')
			{
				DebugException2.breakIfDebug();
				// text placeholder: quote the rest of the format as literal characters.
				++index;
				while (index < format.length())
				{
					// Every remaining character is quoted one by one, so a ';' section after '@'
					// is not treated as a new section.
					javaFormat.append(String.format("'%c'", format.charAt(index)));
					++index;
				}
				break;
			}
			else if (ch == '*')
			{
				// repeat next character to fill column (which does nothing for us).
				if (chNext != 0)
				{
					// a tab stands in for the fill.
					appendLiteral(javaFormat, String.format("%c\t", chNext));
					++index;
				}
				else
				{
					DebugException2.breakIfDebug();
					javaFormat.append("'*'");
				}
			}
			else if (ch == ';')
			{
				// positive;negative sections map onto the Java pattern; later sections are not used.
				if (hasSectionSeparator)
					break;
				hasSectionSeparator = true;
				javaFormat.append(ch);
			}
			else if (specialChars.indexOf(ch) != -1)
			{
				// put it in quotes.
				appendLiteral(javaFormat, format.substring(index, index + 1));
				continue;
			}
			else
			{
				// not special, add it as is.
				javaFormat.append(ch);
			}
		}

		String strJavaPattern = javaFormat.toString();
		javaPattern = new JavaPattern(strJavaPattern, clr, fracFormat, isExponent, exponentLowerCase, exponentPositive);
		patternCache.put(format, javaPattern);
		return formatNumber(num, locale, javaPattern);
	}


	private static void appendLiteral(StringBuilder javaFormat, String addMe)
	{
		for (int index = 0; index < addMe.length(); index++)
		{
			char ch = addMe.charAt(index);
			if (specialChars.indexOf(ch) == -1)
				javaFormat.append(ch);
			else if (ch == '\'')
			{
				DebugException2.breakIfDebug();
				javaFormat.append("''");
			}
			else if (javaFormat.toString().endsWith("'"))
				javaFormat.insert(javaFormat.length() - 1, ch);
			else
				javaFormat.append(String.format("'%c'", ch));
		}
	}


	private static String patternChars = "0#.-,%\u00A4";
	private static String specialChars = "0#.-,E;%\u2030\u00A4'"; // patternChars + non-pattern that must be in quotes
	private static String literalChars = "+():!^&'~{}<>= "; // spaces are literal


	private static String formatFraction(Number num, String format)
	{
		double val = Math.abs(num.doubleValue() - num.longValue());
		// The whole part is formatted separately, so only the fractional part is rendered here; an
		// exact whole number yields "0/0".
		if (val == 0)
			return "0/0";

		int indexSlash = format.indexOf('/');
		String strDenom = format.substring(indexSlash + 1);
		if (Character.isDigit(strDenom.charAt(0)))
		{
			// simple case: denominator is an int.
			int denom = Integer.parseInt(strDenom);
			// A fixed denominator rounds the numerator: 0.3 with "/8" gives 2/8, not a reduced
			// fraction.
			int numer = (int) Math.round(val * denom);
			return Integer.toString(numer) + '/' + Integer.toString(denom);
		}

		// the number of ? after the '/' sizes the denominator.
		int numTrailingDigits = format.length() - format.indexOf('?', indexSlash);
		Fraction frac = Fraction.approximate(val, numTrailingDigits);
		return Integer.toString(frac.getNumerator()) + '/' + Integer.toString(frac.getDenominator());
	}


	/**
	 * Formats a number with a pattern converted from an Excel pattern.
	 *
	 * @param num         The number to format.
	 * @param locale      The locale to format with.
	 * @param javaPattern A regular java number formatting string (from us pulling stuff out of the Excel pattern).
	 * @return The formatted text and its color.
	 */
	private static ValueFormatter.FormattedValue formatNumber(Number num, Locale locale, JavaPattern javaPattern)
	{
		boolean hasFraction = !StringUtils.isNullOrEmpty(javaPattern.fractionFormat) && javaPattern.javaFormat.indexOf('?') != -1;

		DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(locale);
		formatter.applyPattern(javaPattern.javaFormat);
		// With a fraction the whole part is formatted by longValue, which truncates toward zero,
		// and formatFraction takes the remainder the same way.
		String text = formatter.format(hasFraction ? num.longValue() : num);

		if (hasFraction)
		{
			int indexFraction = text.indexOf('?');
			if (indexFraction != -1)
				text = text.substring(0, indexFraction) + formatFraction(num, javaPattern.fractionFormat) + text.substring(indexFraction + 1);
			else
				DebugException2.breakIfDebug();
		}

		//Provides a transformation of a string representation of a number in Scientific Notation with forcible
		//placed decimal point (sometimes the format used by DecimalFormat doesn't match the decimal point
		//placement in number string).
		try
		{
			if (javaPattern.exponent && text.indexOf('.') != -1)
			{
				// Locates the mantissa digits around the '.', which DecimalFormat always prints
				// after applyPattern with a locale-neutral pattern only when the locale uses '.'.
				int indStartFrac = text.indexOf('.') + 1;
				int indEndFrac = text.indexOf('E', indStartFrac);
				int indStartcoefficient = indStartFrac - 2;

				while (indStartcoefficient > 0 && Character.isDigit(text.charAt(indStartcoefficient - 1)))
					--indStartcoefficient;

				DecimalFormat expFormatter = (DecimalFormat) NumberFormat.getNumberInstance(locale);
				expFormatter.applyPattern(javaPattern.javaFormat.substring(0, javaPattern.javaFormat.indexOf('E')));

				String numPart = text.substring(indStartcoefficient, indEndFrac);
				String textNumPart = expFormatter.format(Double.valueOf(numPart));

				// The mantissa is replaced only when its re-formatted decimal point lands at the
				// same offset, keeping the length of the digits before the point.
				if (textNumPart.indexOf('.') == (indStartFrac - indStartcoefficient - 1))
					text = text.substring(0, indStartcoefficient) + textNumPart + text.substring(indEndFrac);
				else
					DebugException2.breakIfDebug();
			}
		}
		catch (NumberFormatException nfe)
		{
			DebugException2.breakIfDebug();
		}

		if (javaPattern.exponentLowerCase)
		{
			DebugException2.breakIfDebug();
			// Only the first exponent marker is changed; E is always what DecimalFormat emits.
			text = text.replaceFirst("E(\\d)", "e$1");
		}
		if (javaPattern.exponentPositive)
		{
			if (javaPattern.exponentLowerCase)
				text = text.replaceFirst("e(\\d)", "e+$1");
			else
				text = text.replaceFirst("E(\\d)", "E+$1");
		}

		return new ValueFormatter.FormattedValue(text, javaPattern.color);
	}

	private static DecimalFormat plainFormat = new DecimalFormat("0.####################");


	private static String[] colorNames = new String[]{"Black", "Blue", "Cyan", "Green", "Magenta", "Red", "White", "Yellow"};

	private static RgbColor[] colorValues = new RgbColor[]{RgbColor.BLACK, RgbColor.BLUE, RgbColor.CYAN, RgbColor.GREEN, RgbColor.MAGENTA, RgbColor.RED, RgbColor.WHITE,
			RgbColor.YELLOW};


}
