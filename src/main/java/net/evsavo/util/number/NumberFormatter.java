package net.evsavo.util.number;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.RgbColor;
import net.evsavo.env.DebugException2;
import net.evsavo.env.LocaleSymbols;
import net.evsavo.env.Log;
import net.evsavo.env.MyParsePosition;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.Fraction;
import net.evsavo.util.LocaleParser;
import net.evsavo.util.StringUtils;
import net.evsavo.util.ValueFormatter;
import net.evsavo.util.ValueFormatter.FormattedValue;

/**
 * Static utilities targeted at finding and formatting numbers in a locale-friendly way.
 */
public class NumberFormatter {

    /**
     * Pattern cache, keyed "pattern^locale" and kept in access order, so the least recently used
     * entry is dropped once there are more than 64. A key mapped to null means the pattern is not
     * simple or failed before, and takes the slow path. Access to it synchronizes on the map.
     */
    private static Map<String, String> formatCache = Collections.synchronizedMap(new LinkedHashMap<String, String>(101, .75F, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry eldest)
        {
            return size() > 64;
        }
    });

    /**
     * Plain decimal with up to 20 fraction digits and no grouping, so the digit-by-digit fill in
     * formatNumber sees only digits and '.'.
     */
    private static DecimalFormat plainFormat = new DecimalFormat("0.####################", DecimalFormatSymbols.getInstance(Locale.US));

    private static String[] colorNames = new String[] {"Black", "Blue", "Cyan", "Green", "Magenta", "Red", "White", "Yellow"};

    private static RgbColor[] colorValues = new RgbColor[] { RgbColor.BLACK, RgbColor.BLUE, RgbColor.CYAN,
            RgbColor.GREEN, RgbColor.MAGENTA, RgbColor.RED, RgbColor.WHITE, RgbColor.YELLOW };

    /**
     * Logging support.
     */
    private static Log logger = Log.getLogger(NumberFormatter.class);

    /**
     * Parse a "number" from a string. This will be done:
     * 1) If format is given, use it (a "locale" sub-property of the format sets the locale)
     * 2) If neither format nor locale is given, first try parsing without a locale
     * 3) If no format, parse with the symbols of the locale
     * 4) Else fall back to parsing in the locale; throws NumberFormatException if that fails too
     */
    public static Number parse(String strNumber, String pattern, Locale locale) {
        // A "locale" sub-property in the pattern overrides the locale argument.
        if (!StringUtils.isNullOrEmpty(pattern)) {
            String inLocale = BaseTag.getFormatSubProp(pattern, "locale");
            if (!StringUtils.isNullOrEmpty(inLocale))
                locale = LocaleParser.toLocale(inLocale);
        }
        // If no format string and no locale specified, try without a locale
        if (StringUtils.isNullOrEmpty(pattern) && locale == null) {
            // Only taken when neither pattern nor locale was given; a null result falls through to
            // the default locale.
            Number rtn = NumberUtils.parseLocalized(strNumber, null);
            if (rtn != null)
                return rtn;
        }

        if (locale == null)
            locale = Locale.getDefault();
        try {
            NumberFormat numFmt;
            if (!StringUtils.isNullOrEmpty(pattern))
                numFmt = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
            else {
                DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
                // Here the pattern is empty, so only the locale symbols drive the parse.
                numFmt = new DecimalFormat(pattern, symbols);
            }
            MyParsePosition pos = new MyParsePosition(0);
            Number num = numFmt.parse(strNumber, pos);
            // The parse must consume the input as MyParsePosition judges it; otherwise fall back
            // to the localized parse below.
            if (!pos.isError(strNumber))
                return num;
        } catch (Exception ex) {
            // fall through to the parse in the locale
        }

		Number rtn = NumberUtils.parseLocalized(strNumber, locale);
		if (rtn != null)
			return rtn;

		throw new NumberFormatException("Could not parse: " + strNumber);
	}

	/**
	 * Format a number using the given format. Format is similar to Excel.
	 * <pre>
	 1111.11111 #,##0.00   = 1,111.11
	 1111.11111 @ = 1111.11111
	 1111.11111 $#,##0.00 = $1,111.11
	 1111.11111 "$"#,##0.00 = $1,111.11
	 1111.11111 \@#,##0.00 = @1,111.11
	 1111.11111 #,##0.00"| this is funny" = 1,111.11| this is funny
	 </pre>
	 *
	 * @param pattern  pattern to use to format the value.
	 * @param number  number to be formatted.
	 * @param locale   locale to use in formatting the number.
	 * @return the formatted number.
	 */
	public static ValueFormatter.FormattedValue formatNumber(String pattern, Number number, Locale locale) {
		// The locale is part of the key because the same pattern gives different separators per
		// locale.
		String key = pattern + '^' + locale.toString();
		boolean checkIfFast = true;
		if (formatCache.containsKey(key)) {
			String pat2 = formatCache.get(key);
			// A null value means the pattern was found to be non-simple or failed before, so the
			// fast path is skipped.
			if (pat2 != null) {
				DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
				df.applyPattern(pat2);
				return new FormattedValue(df.format(number), null);
			}
			checkIfFast = false;   // Not simple, or exception last time
		}

		boolean simpleFormat = false;
		if (checkIfFast)
			simpleFormat = isSimplePattern(pattern);
		if (simpleFormat) {
			try {
				// Cached before applyPattern; if it throws, the null put below overwrites this
				// entry.
				formatCache.put(key, pattern);
				DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
				df.applyPattern(pattern);
				return new FormattedValue(df.format(number), null);
			} catch (Exception ex) {
				DebugException2.breakIfDebug();
			}
		}

		// Put dummy in cache to ensure does not go into simple if format fails
		formatCache.put(key, null);
		// 0 = look, 1 = in number, 2 = in text after number, 3 = number again after text.
		int mode = 0;
		boolean currency = false, quote = false;
		// Scan the pattern, skipping quoted text and [] blocks, to find a digit group followed by
		// literal text and then more digits (mode 3). For "000-00-0000" the first '-' moves mode
		// to 2 and the next '0' moves it to 3.
		for (int ind = 0; ind < pattern.length(); ind++) {
			boolean isNumber = false;
			char ch = pattern.charAt(ind);
			isNumber = (ch == '0' || ch == '#' || ch == '.' || ch == ',' || ch == 'E' || ch == '+');
			if (!quote) {
				if (ch == '[') {
					// Anything inside [] is color or currency symbol.
					currency = true;
				}
				if (currency && ch == ']') {
					currency = false;
					continue;
				} else if (currency)
					continue;
			}
			if (quote && ch == '"') {
				quote = false;
			} else if (ch == '"') {
				quote = true;
			} else if (!quote && (mode != 0 || isNumber)) {
				if (mode == 0 && isNumber)
					mode = 1;
				else if (mode == 1 && isNumber)
					;
				else if (mode == 1 && !isNumber)
					mode = 2;
				else if (mode == 2 && !isNumber)
					;
				else {
					mode = 3;
					break;
				}
			}
		}

		// Mode 3 fills placeholders one digit at a time, so literals between digit groups stay
		// where they are.
		if (mode == 3) {
			// Digits mixed with literal text: fill the placeholders digit by digit.
			String numStr = plainFormat.format(number.doubleValue());

			StringBuffer rtn = new StringBuffer();

			int indNumber = numStr.indexOf('.');
			int indFormat = pattern.indexOf('.');
			// handle decimal part of format - could contain tokens
			if (indFormat != -1) {
				// Fraction placeholders take digits left to right after the number's '.'; with no
				// '.' in the number, '#' adds nothing and '0' pads with '0'.
				int numIndex = indNumber + 1;
				for (int fmtIndex = indFormat + 1; fmtIndex < pattern.length(); fmtIndex++) {
					switch (pattern.charAt(fmtIndex)) {
						case '#':
							// if number specified (doesn't matter which digit) add it
							if (indNumber >= 0 && numIndex < numStr.length())
								rtn.append(numStr.charAt(numIndex));
							numIndex++;
							break;
						case '0':
							// if number specified (doesn't matter which digit) add it, else pad with 0
							rtn.append(indNumber >= 0 && numIndex < numStr.length() ? numStr.charAt(numIndex) : '0');
							numIndex++;
							break;
						default:    // keep rest
							rtn.append(pattern.charAt(fmtIndex));
							break;
					}
				}
				// The separator is only prepended when the fraction part produced text, so "#"
				// after '.' with an integer value leaves no separator.
				if (rtn.length() > 0)
					rtn.insert(0, ((DecimalFormat) DecimalFormat.getInstance(locale)).getDecimalFormatSymbols().getDecimalSeparator());
			}

			if (indNumber != -1)
				numStr = numStr.substring(0, indNumber);
			if (indFormat != -1)
				pattern = pattern.substring(0, indFormat);

			// handle left side of format - could contain tokens
			int fmtIndex = pattern.length() - 1;
			int numIndex = numStr.length() - 1;
			// Integer placeholders are filled right to left from the last digit. Digits left over
			// once the pattern is used up are dropped, and '0' pads missing digits: 5 with "00-0"
			// gives "00-5".
			while (fmtIndex >= 0) {
				switch (pattern.charAt(fmtIndex)) {
					case '#':
						// if number specified (doesn't matter which digit) add it
						if (numIndex >= 0)
							rtn.insert(0, numStr.charAt(numIndex));
						numIndex--;
						break;
					case '0':
						// if number specified (doesn't matter which digit) add it, else pad with 0
						rtn.insert(0, numIndex >= 0 ? numStr.charAt(numIndex) : '0');
						numIndex--;
						break;
					default:    // keep rest
						rtn.insert(0, pattern.charAt(fmtIndex));
				}
				fmtIndex--;
			}

			return new FormattedValue(rtn.toString(), null);
		}

		RgbColor clr = null;
		StringBuffer buf = new StringBuffer();
		StringBuffer numFmt = new StringBuffer();
		StringBuffer dateFmt = new StringBuffer();
		// With a '/' anywhere, the number sections before the fraction get only the whole part;
		// the final section after the loop gets the full value.
		boolean haveFraction = (pattern.indexOf('/') != -1);

		boolean inDenominator = false;
		boolean inText = false;
		for (int ind = 0; ind < pattern.length(); ind++) {
			char ch = pattern.charAt(ind);
			char chNext = (ind < pattern.length() - 1 ? pattern.charAt(ind + 1) : 0);
			if (inText) {
				if (ch == '"')
					inText = !inText;
				else {
					buf.append(ch);
					dateFmt.append(ch);
				}
			} else {

				// add char to the number format section, else deal with non number section
				boolean isExp = ((ch == 'E' || ch == 'e') && (chNext == '-' || chNext == '+'));
				// ',', '.', '%', '/' and exponents only count as number format once a digit
				// placeholder has started it; before that they are literal text.
				if (ch == '0' || ch == '#' || ch == '?'
						|| (inDenominator && Character.isDigit(ch))
						|| (numFmt.length() > 0 && (ch == ',' || ch == '.' || ch == '%' || ch == '/' || isExp))) {
					numFmt.append(ch);
					if (ch == '/')
						inDenominator = true;
					if (isExp) {
						// "E+" or "e-" stay together in the number format, so the sign is not
						// treated as literal text.
						numFmt.append(chNext);     // include the sign
						ind++;    // and swallow next char
					}
				} else {
					inDenominator = false;
					if (numFmt.length() > 0) {
						Number val;
						// A Long is passed unchanged because it has no fractional part to strip.
						if (haveFraction && !(number instanceof Long)) {
							// With a fraction only the whole part goes here: truncate toward zero
							if (number.doubleValue() >= 0)
								val = new Double(Math.floor(number.doubleValue()));
							else
								val = new Double(Math.ceil(number.doubleValue()));
						} else
							val = number;
						buf.append(formatWithPattern(numFmt.toString(), val, locale));
						numFmt.delete(0, numFmt.length());
					}
					if (ch == '"')
						inText = !inText;
					else if (ch == '@') {
						buf.append(number.toString());
						// '@' writes the raw value, and the next pattern character is skipped too.
						ind++;    // swallow next char
					} else if (ch == '\\') {
						buf.append(chNext);
						dateFmt.append(chNext);
						ind++;    // swallow next char
					} else if (ch == '*') {
						if (chNext != 0) {
							char leader = chNext;
							buf.append(leader);
							dateFmt.append(leader);
							buf.append('\t');
							dateFmt.append('\t');
							ind++;    // swallow next char
						} else {
							buf.append(ch);
							dateFmt.append(ch);
						}
					} else if (ch == '_') {
						buf.append(' ');
						dateFmt.append(' ');
						// '_' skips the next character and writes a single space in its place.
						ind++;    // swallow next char
					} else if (ch == '$' || ch == '\u00A4') {
						buf.append(LocaleSymbols.getCurrencySymbol(locale));
					} else {
						if (ch == '[' && (chNext == '$' || chNext == '\u00A4')) {
							// currency symbol in braces.
							int pos = pattern.indexOf(']', ind);
							if (pos != -1) {
								// In "[$x...]" the character after '$' is used as the symbol
								// unless it is '-' or a digit, which selects the locale currency
								// instead.
								char curr = pattern.charAt(ind + 2);
								boolean haveCurr = (curr != '-' && !Character.isDigit(curr));
								buf.append(haveCurr ? (Object) Character.valueOf(curr) : (Object) LocaleSymbols.getCurrencySymbol(locale));
								ind = pos;
								continue;
							}
							DebugException2.breakIfDebug();
						}
						// Every '[' not handled above arrives here; the text up to ']' is matched
						// exactly and case-sensitively against colorNames, and an unknown name is
						// dropped.
						if (ch == '[' && (chNext != '$' || chNext == '\u00A4')) {
							// color or name of color in braces.
							int pos = pattern.indexOf(']', ind);
							if (pos != -1) {
								String color = pattern.substring(ind + 1, pos);
								for (int clrOn = 0; clrOn < colorNames.length; clrOn++) {
									if (color.equals(colorNames[clrOn])) {
										clr = colorValues[clrOn];
										break;
									}
								}
								ind = pos;
								continue;
							}
							DebugException2.breakIfDebug();
						}
						buf.append(ch);
						dateFmt.append(ch);
					}
				}
			}
		}
		// The number format at the end of the pattern gets the full, untruncated value.
		if (numFmt.length() > 0)
			buf.append(formatWithPattern(numFmt.toString(), number, locale));

		// Sections separated by ';' are not split.

		return new FormattedValue(buf.toString(), clr);
	}

	private static boolean isSimplePattern(String pattern) {
		for (int ind = 0; ind < pattern.length(); ind++) {
			char ch = pattern.charAt(ind);
			// Only a leading sign is allowed; everything else must be a placeholder, separator or
			// '%'.
			if ((ind == 0 && (ch == '-' || ch == '+')))     // first can be sign
				continue;

			if ("#0.,%".indexOf(ch) == -1)   // only digit placeholders, separators and percent
				return false;
		}
		return true;
	}


	/**
	 * Format a number into a string using a simplified Excel-like pattern. Supports exponents and fractions, not
	 * negatives or sections.
	 */
	private static String formatWithPattern(String format, Number number, Locale locale) {
		try {
			// remove trailing commas (divide by thousand for each one: 1,200.1 -> 1.2)
			while (format.endsWith(",")) {
				number = NumberUtils.divide(number, 1000, false);
				format = format.substring(0, format.length() - 1);
			}

			// make a note of trailing zeros (may need to do exponential)
			int numTrailingZeros = 0;
			int numTrailingDigits = 0;
			int divBy = 1;
			int mulBy = 1;
			boolean isFraction = false;
			boolean beforeDecimal = true;
			boolean afterExp = false;
			for (int ind = 0; ind < format.length(); ind++) {
				switch (format.charAt(ind)) {
					case '%':
						mulBy *= 100;
						break;
					case '#':
						numTrailingDigits += (beforeDecimal ? 0 : 1);
						break;
					case '?':
						numTrailingDigits += (beforeDecimal ? 0 : 1);
						break;
					case '0':
						if (!afterExp) {
							numTrailingZeros += (beforeDecimal ? 0 : 1);
							numTrailingDigits += (beforeDecimal ? 0 : 1);
						}
						break;
					case '.':
						beforeDecimal = false;
						break;
					case 'E':
					case 'e':
						afterExp = true;
						break;
					// A comma after the decimal point is counted as a divide by 1000, used only on
					// the fraction path.
					case ',':
						if (!beforeDecimal)
							divBy *= 1000;
						break;
					case '/':
						beforeDecimal = false;
						isFraction = true;
						break;
				}
			}

			if (!afterExp && !isFraction) {
				// simple math format
				DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
				df.applyPattern(format);
				String str = df.format(number);
				// With a '#' just before the decimal point, or at the end of a pattern with no
				// point, zero loses its leading "0": "#.00" gives ".00".
				if (number.doubleValue() == 0) {
					int pos = format.indexOf('.');
					DebugException2.breakIf(pos == 0);   // a pattern is not expected to start with '.'
					boolean zeroIsBlank = (pos != 0 && (pos == -1 ? (format.charAt(format.length() - 1) == '#') : (format.charAt(pos - 1) == '#')));
					if (zeroIsBlank) {
						if (str.startsWith("0"))
							str = str.substring(1);
					}
				}
				return str;
			}

			if (afterExp) {
				DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
				StringBuilder pattern = new StringBuilder(format);
				// DecimalFormat does not accept "E+", so the '+' is removed here and put back
				// after formatting.
				int posExponent = pattern.toString().indexOf("E+");
				if (posExponent != -1)
					pattern.deleteCharAt(posExponent + 1);
				posExponent = pattern.toString().indexOf("e+");
				if (posExponent != -1)
					pattern.deleteCharAt(posExponent + 1);
				df.applyPattern(pattern.toString());
				StringBuilder rtn = new StringBuilder(df.format(number));

				posExponent = rtn.toString().indexOf('E');
				int posMantissa = rtn.toString().indexOf('.');
				if (posExponent != -1 && posMantissa != -1 && posMantissa < posExponent) {
					// mantissa has more or fewer decimals than the pattern allows: reformat it with a fixed count
					int lenMantissa = posExponent - posMantissa - 1;
					// DecimalFormat may give a mantissa whose decimal count is outside the
					// pattern's range. It is formatted again with exactly numTrailingDigits
					// decimals, and the digits are moved back to the first result's point
					// position.
					if (lenMantissa > numTrailingDigits || lenMantissa < numTrailingZeros) {
						pattern.delete(0, pattern.length());
						for (int ind = 0; ind < posMantissa; ind++)
							pattern.append('0');
						pattern.append('.');
						for (int ind = 0; ind < numTrailingDigits; ind++)
							pattern.append('0');
						pattern.append("E0");
						df.applyPattern(pattern.toString());
						StringBuilder numPart = new StringBuilder(df.format(number));

						DebugException2.breakIf(numPart.toString().indexOf('.') != rtn.toString().indexOf('.'));
						numPart.deleteCharAt(numPart.toString().indexOf('.'));
						numPart.insert(rtn.toString().indexOf('.'), '.');
						rtn.delete(0, rtn.toString().indexOf('E'));
						rtn.insert(0, numPart.substring(0, numPart.toString().indexOf('E')));
					}
				}

				posExponent = rtn.toString().indexOf('E');
				// A '+' is added only before a non-negative exponent, so "1.2E3" becomes "1.2E+3".
				if (posExponent != -1 && posExponent < rtn.length() - 1 && Character.isDigit(rtn.charAt(posExponent + 1)))
					rtn.insert(posExponent + 1, '+');
				return rtn.toString();
			}

			if (mulBy != 1) {
				// scale by 100 for each '%'
				if (number instanceof Long)
					number = number.longValue() * mulBy;
				else
					number = number.doubleValue() * mulBy;
			}
			if (divBy != 1) {
				if (number instanceof Long)
					number = number.longValue() / divBy;
				else
					number = number.doubleValue() / divBy;
			}

			// fractional part relative to the whole part, which is truncated toward zero
			double whole = number.doubleValue() >= 0 ? Math.floor(number.doubleValue()) : Math.ceil(number.doubleValue());
			double val = Math.abs(number.doubleValue() - whole);
			// An exact whole number gives "0/0", not an empty fraction.
			if (val == 0)
				return "0/0";

			String strDenom = format.substring(format.indexOf('/') + 1);
			if (Character.isDigit(strDenom.charAt(0))) {
				// specific denominator.
				final int denom = Integer.parseInt(strDenom);
				// A fixed denominator rounds to the nearest numerator: 0.3 with "/8" gives 2.4,
				// shown as "2/8" and never reduced.
				final int numer = (int) Math.round(val * denom);        // nearest numerator for this denominator
				return Integer.toString(numer) + '/' + Integer.toString(denom);
			} else {
				// As many digits as possible.
				Fraction frac = Fraction.approximate(val, numTrailingDigits);
				return Integer.toString(frac.getNumerator()) + '/' + Integer.toString(frac.getDenominator());
			}

		} catch (Exception ex) {
			logger.warn("Could not format with pattern: " + format + ", number: " + number + ", locale: " + locale, ex);
			// Any failure logs and falls back to the number's toString.
			return number.toString();
		}
	}


}
