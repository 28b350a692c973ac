package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Logical OR of two scalar operands, evaluated left to right with short-circuit on a true left
 * side.
 */
public class OrOperator extends BinaryFunction
{
    public OrOperator()
    { super (6); } // one looser than and (5), so a or b and c is a or (b and c)

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object rtn = getError(x);
        if (rtn != null)
            return rtn;

        // Only a Boolean after validate is accepted; anything else gives "#VALUE!" before the
        // right side is evaluated.
        x = validate(x);
        if (!(x instanceof Boolean))
            return "#VALUE!";
        // A true left operand returns TRUE at once, so the right operand is never evaluated.
        if (((Boolean)x).booleanValue())
            return Boolean.TRUE;

        // Reached only when the left side is FALSE, so the result is whatever the right side is.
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
        return "||";
    }
}
