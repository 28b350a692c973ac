package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Calculate the MEDIAN of a series of numbers.
 * <p/>
 * <pre>
 *     net.evsavo.util.macro.function.MedianFunction
 * </pre>
 * <p/>
 * This function takes zero or more parameters of Number objects, or arrays of these. It
 * calculates the median of the set.
 * <p/>
 *
 */
public class MedianFunction extends Function {
    /** number of numerical values in range (ignores text) */
    private int valueCount = 0;

    // constructor
    public MedianFunction() {
        super(1);
        name = "MEDIAN";
        syntax = "MEDIAN(number1,number2,...)";
        description = "Returns the median of the given numbers. The median is the number in the middle of a set of numbers.";
        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments for which you want the median."};
        paramTypes = new String[]{"number"};
        category = "Statistical";
    }

    /**
     * Return whether this function is volatile (it changes value without being given a new value).
     * Subclasses override.
     *
     * @return whether this function is volatile
     */
    @Override
    public boolean isVolatile() {
        return true;
    }

    /**
     * This internal routine actually calculates the value for the function.
     *
     * @param topNode    Node the equation is being evaluated from. Can be null.
     * @param nodeStack  Stack of nodes we are in (top is rightmost) when the equation was started (in case we reference
     *                   a higher level). Can be null.
     * @param locale     Localization information to use.
     * @param properties Properties to use.
     * @return Function value. Normally a String, Number or Boolean, or
     * one of the special Excel error values. May be an Object array or
     * RangeToken if returnsArray() is true.
     * @throws EquationException
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Reset on every call, because the field keeps its value between evaluations of this
        // instance.
        valueCount = 0;
        ArrayList<Number> vals = new ArrayList<Number>();

        // collect the numeric values, skipping range tokens
        for (int index = 0; index < children.size(); index++) {
            Token tok = children.get(index);
            // Range tokens are skipped entirely, whatever values they hold.
            if (tok instanceof RangeToken)
                continue;
            Object[] values = tok.evaluateArray(topNode, nodeStack, locale, properties);
            for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                Object value = values[valueIndex];
                Object rtn = getError(value);
                if (rtn != null)
                    return rtn;
                if (value instanceof Number) {
                    vals.add((Number) value);
                    valueCount++;
                }
            }
        }

        // With no numeric values the result is 0, unlike MAX, which returns null.
        if (valueCount == 0) {
            return (0);
        }

        Collections.sort(vals, new NumberUtils.NumberComparator(properties.getBoolean("use.decimal")));
        // For 5 values, midF = 2 picks the third sorted value; for 4 values, the result is the
        // mean of sorted indices 2 and 1.
        int midF = valueCount / 2;
        if (valueCount % 2 != 0)
            return (NumberUtils.convert(vals.get(midF), properties.getBoolean("use.decimal")));

        return (NumberUtils.divide(NumberUtils.add(vals.get(midF), vals.get(valueCount / 2 - 1), properties.getBoolean("use.decimal")), 2, properties.getBoolean("use.decimal")));
    }
}
