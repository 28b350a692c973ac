package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Calculate the standardized value (normal).
 * <p/>
 * <pre>
 *     net.evsavo.util.macro.function.StandardizeFunction
 * </pre>
 * <p/>
 * This function takes three parameter - all float values. It returns the normalized value.
 * <p/>
 *
 */
public class StandardizeFunction extends Function {
    public StandardizeFunction() {
        super(1);
        name = "STANDARDIZE";
        syntax = "STANDARDIZE(number,mean,standard_dev)";
        description = "Returns a normalized value from a distribution characterized by mean and standard_dev.";
        paramCount = 3;
        paramNames = new String[]{"Number", "Mean", "Standard_dev"};
        paramDescriptions = new String[]{"is the number to be normalized, any real number.",
                "is the arithmetic mean of the distribution.", "is the standard deviation of the distribution."};
        paramTypes = new String[]{"number", "number", "number"};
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
        // All three arguments are required; extra arguments are ignored.
        if (children.size() < 3)
            throw new EquationException("Missing parameter for STANDARDIZE()", 1);

        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object mean = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        Object stndev = getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);
        // Errors are checked in argument order, so an error in number or mean wins over one in
        // standard_dev.
        Object rtn = firstError(x, mean);
        if (rtn != null)
            return rtn;
        rtn = getError(stndev);
        if (rtn != null)
            return rtn;
        if ((x instanceof Number) && (mean instanceof Number) && (stndev instanceof Number)) {
            // A zero deviation gives #DIV/0! instead of Infinity or NaN; a negative deviation is
            // not rejected.
            if (((Number) stndev).doubleValue() == 0)
                return "#DIV/0!";
            // Worked out in double whatever the input types: (7 - 5) / 2 = 1.0.
            return (((Number) x).doubleValue() - ((Number) mean).doubleValue()) / ((Number) stndev).doubleValue();
        } else
            return "#VALUE!";
    }

}
