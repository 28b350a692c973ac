package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Calculate the MAX of a series of numbers.
 * <p/>
 * <pre>
 *     net.evsavo.util.macro.function.MaxFunction
 * </pre>
 * <p/>
 * This function takes zero or more parameters of Number objects, or arrays of these. It
 * calculates the maximum of the set.
 * <p/>
 * <p/>
 *
 */
public class MaxFunction extends Function {
    // constructor
    public MaxFunction() {
        super(1);
        name = "MAX";
        syntax = "MAX(number1,number2,...)";
        description = "Returns the largest value in a set of values. Ignores logical values and text.";
        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numbers for which you want the maximum."};
        paramTypes = new String[]{"number"};
        category = "Statistical";
    }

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
        // Stays null when no numeric value is found, so MAX of no numbers returns null, not 0.
        Number numMax = null;
        for (int index = 0; index < children.size(); index++) {
            Token tok = children.get(index);
            // Ignorable children are skipped before they are evaluated, so their errors never
            // surface.
            if (isIgnorable(tok))
                continue;
            Object[] values = tok.evaluateArray(topNode, nodeStack, locale, properties);
            for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                Object value = values[valueIndex];
                // The first error value found anywhere stops the scan and is returned.
                Object rtn = getError(value);
                if (rtn != null)
                    return rtn;
                // Text and booleans are skipped silently.
                if (value instanceof Number) {
                    Number numValue = (Number) value;
                    if (numMax == null)
                        numMax = numValue;
                    else if (NumberUtils.compare(numValue, numMax, properties.getBoolean("use.decimal")) > 0)
                        numMax = numValue;
                }
            }
        }
        return numMax;
    }
}
