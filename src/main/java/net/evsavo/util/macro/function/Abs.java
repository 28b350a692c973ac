package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

public class Abs extends Function {

    public Abs() {
        super(1);

        name = "ABS";
        syntax = "ABS(number)";
        description = "Returns the absolute value of a number, a number without a sign.";
        paramCount = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the real number for which you want the absolute value"};
        paramTypes = new String[]{"number"};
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

    /**
     * Returns the absolute value of the single argument, or an error value when the argument is an
     * error or not a number.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() == 0)
            throw new EquationException("Missing parameter for ABS()", 1);

        // Only the first child is read; children is checked above so getChild(0) exists.
        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // An error value in the argument is passed through unchanged instead of being treated as a
        // non-number.
        Object rtn = getError(x);
        if (rtn != null)
            return rtn;

        // The "use.decimal" property chooses the numeric type of the result; non-numbers yield a
        // one-element array holding "#VALUE!", not a bare string.
        if (x instanceof Number)
            return NumberUtils.abs((Number) x, properties.getBoolean("use.decimal"));
        else
            return new Object[]{"#VALUE!"};
    }

}
