package net.evsavo.util.number;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.evsavo.env.DebugException2;
import net.evsavo.env.MyParsePosition;
import net.evsavo.util.LocaleHelper;
import net.evsavo.util.StringUtils;

/**
 * Utilities for manipulating Numbers with non-typed code. These routines take any mix of Byte, Short,
 * Integer, Long, Float, Double, BigInteger and BigDecimal and convert between the types as needed.
 * The useBigDecimal flag switches the routines from using Double and Long for the calculations
 * to always using BigDecimal. Without it, BigDecimal is only used when one of the inputs is a
 * BigDecimal or BigInteger.
 */
@SuppressWarnings("unchecked")
public class NumberUtils
{
    public static class NumberComparator implements Comparator
    {
        private boolean useBigDecimal;


        public NumberComparator(boolean useBigDecimal)
        {
            this.useBigDecimal = useBigDecimal;
        }


        public int compareNumbers(Number o1, Number o2)
        {
            // Delegates to compare, so the natural order follows the same coercion rules as the
            // arithmetic methods; a non-Number argument fails with ClassCastException.
            return NumberUtils.compare(o1, o2, useBigDecimal);
        }


        @Override
        public int compare(Object o, Object o1)
        {
            return compareNumbers((Number) o, (Number) o1);
        }
    };

    public static Number abs(Number number, boolean useBigDecimal)
    {
        number = coerce(number, number, true, useBigDecimal);
        if (number instanceof BigDecimal)
            return ((BigDecimal) number).abs();
        if (isIntegerType(number))
            return Math.abs(number.longValue());
        return Math.abs(number.doubleValue());
    }


    /**
     * Add two numbers.
     *
     * @param num1        the 1st number.
     * @param num2        the 2nd number.
     * @param useBigDecimal always use BigDecimal (cannot overflow or underflow), otherwise only use it if it was used on one of the inputs.
     * @return <code>num1 + num2</code>
     */
    public static Number add(Number num1, Number num2, boolean useBigDecimal)
    {
        num1 = coerce(num1, num2, true, useBigDecimal);
        num2 = coerce(num2, num1, true, useBigDecimal);

        // Both arguments were coerced against each other, so num2 has the same kind as num1 here;
        // long overflow wraps silently unless useBigDecimal is set.
        if (isIntegerType(num1))
            return num1.longValue() + num2.longValue();
        if (isFloatingPoint(num1))
            return num1.doubleValue() + num2.doubleValue();
        return ((BigDecimal) num1).add((BigDecimal) num2);
    }


    public static Number ceil(Number number, boolean useBigDecimal)
    {
        number = coerce(number, number, true, useBigDecimal);
        if (number instanceof BigDecimal)
            return ((BigDecimal) number).setScale(0, RoundingMode.CEILING);
        // The result here is a Double, not a Long, unlike the floating point branch below.
        if (isIntegerType(number))
            return Math.ceil(number.longValue());
        // The cast to long saturates: values past the long range clamp to Long.MAX_VALUE or
        // MIN_VALUE, and NaN becomes 0.
        return (long) Math.ceil(number.doubleValue());
    }


    /**
     * Returns -1 if num1 &lt; num2, 0 if num1 == num2 and 1 if num1 &gt; num2.
     *
     * @param num1        the 1st number.
     * @param num2        the 2nd number.
     * @param useBigDecimal always use BigDecimal (cannot overflow or underflow), otherwise only use it if it was used on one of the inputs.
     * @return compare
     */
    public static int compare(Number num1, Number num2, boolean useBigDecimal)
    {
        num1 = coerce(num1, num2, false, useBigDecimal);
        num2 = coerce(num2, num1, false, useBigDecimal);

        if (isIntegerType(num1))
            return (num1.longValue() < num2.longValue() ? -1 : (num1.longValue() == num2.longValue() ? 0 : 1));
        if (isFloatingPoint(num1))
            return (num1.doubleValue() < num2.doubleValue() ? -1 : (num1.doubleValue() == num2.doubleValue() ? 0 : 1));
        return ((BigDecimal) num1).compareTo((BigDecimal) num2);
    }


    /**
     * Divide two numbers.
     *
     * @param numerator   the 1st number (the numerator).
     * @param denominator the 2nd number.
     * @param useBigDecimal always use BigDecimal. See comments above.
     * @return <code>numerator / denominator</code>
     */
    public static Number divide(Number numerator, Number denominator, boolean useBigDecimal)
    {
        numerator = coerce(numerator, denominator, true, useBigDecimal);
        denominator = coerce(denominator, numerator, true, useBigDecimal);

        if (isIntegerType(numerator))
        {
            // Exact quotients stay long, so 6/3 gives 2L while 7/2 gives 3.5 as a Double. A zero
            // denominator throws ArithmeticException from the % before any division.
            if ((numerator.longValue() % denominator.longValue()) == 0)
                return numerator.longValue() / denominator.longValue();
            return numerator.doubleValue() / denominator.doubleValue();
        }
        if (isFloatingPoint(numerator))
            return numerator.doubleValue() / denominator.doubleValue();
        // Scale 6 with the rounding mode HALF_EVEN, so 1/3 gives 0.333333.
        return ((BigDecimal) numerator).divide((BigDecimal) denominator, 6, RoundingMode.HALF_EVEN);
    }


    public static Number floor(Number number, boolean useBigDecimal)
    {
        number = coerce(number, number, true, useBigDecimal);
        if (number instanceof BigDecimal)
            return ((BigDecimal) number).setScale(0, RoundingMode.FLOOR);
        if (isIntegerType(number))
            return Math.floor(number.longValue());
        return (long) Math.floor(number.doubleValue());
    }


    /**
     * Return true if the number is a BigDecimal or BigInteger.
     *
     * @param number The number to test.
     * @return true if the number is BigDecimal or BigInteger.
     */
    public static boolean isBigNumber(Number number)
    {
        return (number instanceof BigDecimal || number instanceof BigInteger);
    }


    public static boolean isFloatingPoint(Number number)
    {
        return (number instanceof Double || number instanceof Float);
    }


    public static boolean isWhole(BigDecimal bd)
    {
        // scale() is checked before stripTrailingZeros so the common cases skip building a new
        // BigDecimal; 1.500 scales to 1.5 and is not whole, 2.00 strips to 2 and is.
        return (bd.signum() == 0 || bd.scale() <= 0 || bd.stripTrailingZeros().scale() <= 0);
    }


    /**
     * Return true if the number is a floating point infinity.
     *
     * @param number The number to check.
     * @return true if the number is infinite.
     */
    public static boolean isInfinite(Number number)
    {
        if (isIntegerType(number))
            return false;
        if (!isBigNumber(number))
            return Double.isInfinite(number.doubleValue());
        return false;
    }


    /**
     * Return true if the number is a floating point NaN.
     *
     * @param number The number to check.
     * @return true if the number is not a number.
     */
    public static boolean isNaN(Number number)
    {
        if (isIntegerType(number))
            return false;
        if (!isBigNumber(number))
            return Double.isNaN(number.doubleValue());
        return false;
    }


    public static boolean isIntegerType(Number number)
    {
        return (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte);
    }


    public static BigDecimal toBigDecimal(Number number)
    {
        if (number instanceof BigDecimal)
            return (BigDecimal) number;
        if (number instanceof BigInteger)
            return new BigDecimal((BigInteger) number);
        // Goes through toString so a Double gives its shortest decimal text rather than its exact
        // binary value; NaN or infinity throws NumberFormatException.
        return new BigDecimal(number.toString());
    }


    /**
     * Remainder of dividing two numbers.
     *
     * @param numerator   the 1st number.
     * @param denominator the 2nd number.
     * @param useBigDecimal always use BigDecimal (cannot overflow or underflow), otherwise only use it if it was used on one of the inputs.
     * @return <code>numerator % denominator</code>
     */
    public static Number remainder(Number numerator, Number denominator, boolean useBigDecimal)
    {
        numerator = coerce(numerator, denominator, true, useBigDecimal);
        denominator = coerce(denominator, numerator, true, useBigDecimal);

        if (isIntegerType(numerator))
            return numerator.longValue() % denominator.longValue();
        if (isFloatingPoint(numerator))
            return numerator.doubleValue() % denominator.doubleValue();
        return ((BigDecimal) numerator).remainder((BigDecimal) denominator);
    }


    /**
     * Multiply two numbers
     *
     * @param num1        the 1st number.
     * @param num2        the 2nd number.
     * @param useBigDecimal always use BigDecimal (cannot overflow or underflow), otherwise only use it if it was used on one of the inputs.
     * @return <code>num1 * num2</code>
     */
    public static Number multiply(Number num1, Number num2, boolean useBigDecimal)
    {
        num1 = coerce(num1, num2, true, useBigDecimal);
        num2 = coerce(num2, num1, true, useBigDecimal);

        if (isIntegerType(num1))
            return num1.longValue() * num2.longValue();
        if (isFloatingPoint(num1))
            return num1.doubleValue() * num2.doubleValue();
        return ((BigDecimal) num1).multiply((BigDecimal) num2);
    }


    public static Number pow(Number number, Number power, boolean useBigDecimal)
    {
        number = coerce(number, power, true, useBigDecimal);
        if (isIntegerType(number) || isFloatingPoint(number))
            return Math.pow(number.doubleValue(), power.doubleValue());
        // The power is truncated to int and BigDecimal.pow rejects negatives, so 2.5 raised to 1.9
        // uses power 1, and a negative power throws ArithmeticException.
        return ((BigDecimal) number).pow(power.intValue());
    }


    public static Number sqrt(Number number, boolean useBigDecimal)
    {
        number = coerce(number, number, true, useBigDecimal);
        if (isIntegerType(number) || isFloatingPoint(number))
            return Math.sqrt(number.doubleValue());
        // The square root is computed in double, so the BigDecimal result carries only double
        // precision.
        return new BigDecimal(Math.sqrt(number.doubleValue()));
    }


    /**
     * Subtract two numbers
     *
     * @param num1        the 1st number.
     * @param num2        the 2nd number.
     * @param useBigDecimal always use BigDecimal (cannot overflow or underflow), otherwise only use it if it was used on one of the inputs.
     * @return <code>num1 - num2</code>
     */
    public static Number subtract(Number num1, Number num2, boolean useBigDecimal)
    {
        num1 = coerce(num1, num2, true, useBigDecimal);
        num2 = coerce(num2, num1, true, useBigDecimal);

        if (isIntegerType(num1))
            return num1.longValue() - num2.longValue();
        if (isFloatingPoint(num1))
            return num1.doubleValue() - num2.doubleValue();
        return ((BigDecimal) num1).subtract((BigDecimal) num2);
    }


    /**
     * Convert a Number to the appropriate type based on the useBigDecimal setting.
     *
     * @param number       the number to convert.
     * @param useBigDecimal always use BigDecimal (cannot overflow or underflow), otherwise only use it if it was used on one of the inputs.
     * @return the number passed in but converted.
     */
    public static Number convert(Number number, boolean useBigDecimal)
    {
        return coerce(number, number, true, useBigDecimal);
    }


    /**
     * Parses a string to a number.
     *
     * @param strNumber      the string form of the number.
     * @param useBigDecimal return a BigDecimal or BigInteger, otherwise a Double or Long.
     * @return a Number for strNumber.
     */
    public static Number parseNumber(String strNumber, boolean useBigDecimal)
    {
        // Only '.' marks a fraction, so "1e5" goes to BigInteger or Long and throws
        // NumberFormatException.
        boolean isFloat = strNumber.contains(".");
        if (useBigDecimal)
        {
            if (isFloat)
                return new BigDecimal(strNumber);
            return new BigInteger(strNumber);
        }

        if (isFloat)
            return new Double(strNumber);
        return Long.valueOf(strNumber);
    }


    private static Number coerce(Number convertMe, Number matchMe, boolean forceDecimal, boolean useBigDecimal)
    {
        // forceDecimal is false only for compare, so comparing never switches to BigDecimal just
        // because of the flag; a BigDecimal or BigInteger on either side always does.
        if ((forceDecimal && useBigDecimal) || isBigNumber(convertMe) || isBigNumber(matchMe))
        {
            if (convertMe instanceof BigDecimal)
                return convertMe;
            if (isIntegerType(convertMe))
                return new BigDecimal(convertMe.longValue());
            // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
            // 0.1000000000000000055511151231257827...; toBigDecimal goes through toString and
            // gives 0.1.
            if (isFloatingPoint(convertMe))
                return new BigDecimal(convertMe.doubleValue());
            if (convertMe instanceof BigInteger)
                return new BigDecimal((BigInteger) convertMe);
            DebugException2.breakIfDebug();
            // Reached for Number types that are none of the eight handled ones (such as
            // AtomicLong); any fraction is dropped by longValue.
            return new BigDecimal(convertMe.longValue()); // unknown Number type, at least use what we have.
        }

        // usingFloatingPoint
        if (isIntegerType(convertMe) && isFloatingPoint(matchMe))
            return (double) convertMe.longValue();

        return convertMe;
    }


    /**
     * Allows an optional sign, optional integer digits, and an optional exponent, so ".5" and
     * "-3e10" match while "5." and "1,000" do not.
     */
    private static Pattern numberPattern = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?");

    public static boolean isNumeric(String str)
    {
        if (StringUtils.isNullOrEmpty(str))
            return false;
        return numberPattern.matcher(str).matches();
    }


    /**
     * Test to see is the string is in it's canonical form (ie numeric and when parsed to a number turns back exactly to the same string).
     *
     * @param str The value to test.
     * @return true if in canonical form.
     */
    public static boolean isCanonical(String str)
    {
        if (!isNumeric(str))
            return false;
        try
        {
            if (str.indexOf('.') == -1)
            {
                long num = Long.parseLong(str);
                // Round-tripping rejects forms such as "007" or "+5", which parse but print
                // differently.
                return Long.toString(num).equals(str);
            }
            double num = Double.parseDouble(str);
            // Double.toString always shows a fraction digit and switches to exponent form outside
            // 10^-3 to 10^7, so "1.50" and "12345678.0" are not canonical while "1.5" is.
            return Double.toString(num).equals(str);
        }
        catch (Exception ex)
        {
            DebugException2.breakIfDebug();
            return false;
        }
    }


    /**
     * Access-ordered LinkedHashMap that drops the least recently used locale once more than 100
     * are held. Access to it synchronizes on the map itself.
     */
    private static Map<Locale, DecimalFormatSymbols> symbolsCache = new LinkedHashMap<Locale, DecimalFormatSymbols>(101, 0.75f, true)
    {
        @Override
        public boolean removeEldestEntry(Map.Entry eldest)
        {
            return size() > 100;
        }
    };

    /**
     * Parses a localized string version of a number to a number object.
     *
     * @param num The number to parse.
     * @param locale The locale to use (null uses the default locale).
     * @return the parsed number, or null if it is empty or could not be parsed.
     */
    public static Number parseLocalized(String num, Locale locale)
    {
        if (StringUtils.isNullOrEmpty(num))
            return null;
        if (locale == null)
            locale = LocaleHelper.DEFAULT_LOCALE;

        DecimalFormatSymbols sym;
        synchronized (symbolsCache)
        {
            sym = symbolsCache.get(locale);
            if (sym == null)
            {
                sym = new DecimalFormatSymbols(locale);
                symbolsCache.put(locale, sym);
            }
        }
        char decimalSep = sym.getDecimalSeparator();
        // Tests for the locale's decimal separator, not '.', so "1.234" in a locale that uses ','
        // is still treated as a possible integer.
        boolean maybeAnInt = (num.indexOf(decimalSep) == -1);

        boolean probANum = isNumeric(num);
        // Plain digit strings in the default locale skip NumberFormat entirely.
        if (locale.equals(Locale.getDefault()) && probANum)
        {
            // if it's a canonical format US number, we're done.
            try
            {
                if (maybeAnInt)
                    return Long.valueOf(num);
                return Double.valueOf(num);
            }
            catch (NumberFormatException e) { // we checked it would work, so don't sweat it
            }
        }

        if (maybeAnInt)
        {
            // let's try an integer parse first.
            try
            {
                NumberFormat numFmt = NumberFormat.getIntegerInstance(locale);
                MyParsePosition pos = new MyParsePosition(0);
                Number rtn = numFmt.parse(num, pos);
                // The parse position must consume the whole string; otherwise "12abc" would return
                // 12 rather than fall through.
                if (!pos.isError(num))
                    return rtn;
                // if it didn't parse to an integer, so it may not really be an integer. Parse it as a double.
            }
            catch (Exception e) { // fall through to the number parse
            }
        }

        try
        {
            NumberFormat numFmt = NumberFormat.getNumberInstance(locale);
            MyParsePosition pos = new MyParsePosition(0);
            Number rtn = numFmt.parse(num, pos);
            if (!pos.isError(num))
                return rtn;
        }
        catch (Exception e) { // fall through to parsing it at face value
        }

        if (!probANum)
            return null;

        // ok, the code to this point didn't work so take it at face value.
        maybeAnInt = (maybeAnInt && (num.indexOf('.') == -1));
        try
        {
            if (maybeAnInt)
                return Long.valueOf(num);
            return Double.valueOf(num);
        }
        catch (NumberFormatException numEx)
        {
            // a number without a . in it that's > 2^63 is a valid double but not a valid long.
            if (!maybeAnInt)
                return null;

            try
            {
                return Double.valueOf(num);
            }
            catch (NumberFormatException numEx2)
            {
                return null;
            }
        }
    }
}
