/*
 * Rounds a number up, or up to a multiple of an optional significance, with the use.decimal
 * property selecting decimal or binary arithmetic in NumberUtils. An error in the first argument
 * is returned as is; any non-numeric argument gives #VALUE!.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

public class CeilingFunction extends Function
{
    public CeilingFunction()
    {
        super(1);
        name = "CEILING";
        syntax = "CEILING(number,significance)";
        description = "Returns a number rounded up,away from zero to the nearest integer or to the nearest multiple of significance.";
        paramCount = 1;
        paramNames = new String[]{"Number", "Significance"};
        paramDescriptions = new String[]{"is the number, any real number."};
        paramTypes = new String[]{"number", "number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile()
    { return true; }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        if (children.size() < 1)
            throw new EquationException("Missing parameter for CEILING()", 1);

        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        String rtn = getError(x);
        if (rtn != null)
            return rtn;

        // The second argument is not checked with getError, so an error value there falls through
        // to the #VALUE! return.
        if (children.size() > 1)
        {
            Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
            if (x instanceof Number && y instanceof Number)
            {
                // ceil(x / y) * y. For example, CEILING(7, 3) gives ceil(2.33) = 3, then 3 * 3 =
                // 9. A zero significance reaches divide unguarded.
                Number ceiling = NumberUtils.ceil(NumberUtils.divide((Number) x, (Number) y, properties.getBoolean("use.decimal")), properties.getBoolean("use.decimal"));
                return NumberUtils.multiply(ceiling, (Number) y, properties.getBoolean("use.decimal"));
            }
        }
        else
        {
            // With a single argument, NumberUtils.ceil is applied directly and no multiple is
            // involved.
            if (x instanceof Number)
                return NumberUtils.ceil((Number) x, properties.getBoolean("use.decimal"));
        }

        return "#VALUE!";
    }
}
