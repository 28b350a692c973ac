/*
 * Evaluates logical AND with short-circuiting. The left operand is evaluated, checked for an error
 * value and normalised through validate. A false left side returns FALSE without the right operand
 * being evaluated.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class AndOperator extends BinaryFunction
{
    public AndOperator()
    { super (5); }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object rtn = getError(x);
        if (rtn != null)
            return rtn;

        // A null or blank operand becomes 0 after validate, and 0 is not a Boolean, so it yields
        // #VALUE! rather than false.
        x = validate(x);
        if (!(x instanceof Boolean))
            return "#VALUE!";
        if (!((Boolean)x).booleanValue())
            return Boolean.FALSE;

        Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        rtn = getError(y);
        if (rtn != null)
            return rtn;

        y = validate(y);
        if (!(y instanceof Boolean))
            return "#VALUE!";

        return ((Boolean)y).booleanValue() ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public String toString()
    {
        return "&&";
    }
}
