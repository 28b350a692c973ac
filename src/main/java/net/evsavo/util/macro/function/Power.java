/*
 * Raises the first argument to the power of the second. Both children are evaluated as scalars,
 * and an error value from either is returned as is. Two numbers are passed to NumberUtils.pow
 * together with the use.decimal property.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

public class Power extends Function {

    public Power() {
        super(1);

        name = "POWER";
        syntax = "POWER(number,power)";
        description = "Returns the result of a number raised to a power.";
        paramCount = 2;
        paramNames = new String[]{"Number", "Power"};
        paramDescriptions = new String[]{"is the base number, any real number.", "is the exponent, to which the base number is raised."};
        paramTypes = new String[]{"number", "number"};
        category = "Math & Trig";
    }

    /**
     * Any function that gets affected by other events in the system is volatile (eg |Rand| will return different
     * results even if you type in the same equation).
     *
     * @return true if volatile.
     */
    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Fewer than two children throw EquationException; children after the second are never
        // evaluated.
        if (children.size() < 2)
            throw new EquationException("Missing parameter for POWER()", 1);

        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        Object rtn = firstError(x, y);
        if (rtn != null)
            return rtn;

        // If either argument is not a Number, the result is the error string "#VALUE!" rather than
        // an exception.
        if (x instanceof Number && y instanceof Number)
            return NumberUtils.pow((Number) x, (Number) y, properties.getBoolean("use.decimal"));
        else
            return "#VALUE!";
    }

}
