package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Calculate the square root of a number.
 * <p/>
 * <pre>
 *     net.evsavo.util.macro.function.SqrtFunction
 * </pre>
 * <p/>
 * This function takes a single parameter - a float value. It returns its square root.
 * <p/>
 *
 */
public class SqrtFunction extends Function {
    public SqrtFunction() {
        super(1);
        name = "SQRT";
        syntax = "SQRT(number)";
        description = "Returns a positive square root.";
        paramCount = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the number, any real number."};
        paramTypes = new String[]{"number"};
        category = "Math & Trig";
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
        // Only a missing argument throws; extra arguments are ignored.
        if (children.size() < 1)
            throw new EquationException("Missing parameter for DEGREES()", 1);

        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // An error value from the argument is passed through unchanged.
        Object rtn = getError(x);
        if (rtn != null)
            return rtn;
        if (x instanceof Number) {
            // Negative input gives #NUM! rather than NaN; non-numbers give #VALUE!.
            if (((Number) x).doubleValue() < 0)
                return "#NUM!";
            else
                return NumberUtils.sqrt((Number) x, properties.getBoolean("use.decimal"));
        } else
            return "#VALUE!";
    }

}
