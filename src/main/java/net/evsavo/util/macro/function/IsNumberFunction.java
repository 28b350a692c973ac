package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns TRUE if the value is a number.
 */
public class IsNumberFunction extends Function {
    /**
     * Initializes a new instance of the ISNUMBER function.
     */
    public IsNumberFunction() {
        super(1);
        name = "ISNUMBER";
        syntax = "ISNUMBER(ANY)";
        description = "Returns the logical value TRUE if value is a number; otherwise, it returns FALSE.";
        paramCount = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is a value number or string."};
        paramTypes = new String[]{"number"};
        category = "Logical";
    }

    /**
     * Return true if this function should be re-evaluated after every data item.
     *
     * @return true
     */
    @Override
    public boolean isVolatile() {
        return true;
    }

    /**
     * Performs an IS function. Returns TRUE if the supplied parms is a number, otherwise false.
     *
     * @return true if the supplied parms is a number, otherwise false.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Only the first argument is read; any further arguments are ignored.
        if (children.size() < 1)
            throw new EquationException("Missing parameter for ISNUMBER()", 1);

        // No error check is made: an error value or null is simply not a Number, so the result is
        // FALSE instead of the error.
        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // Only Number instances count; numeric text such as "12" gives FALSE.
        if (x instanceof Number)
            return Boolean.TRUE;

        return Boolean.FALSE;
    }
}
