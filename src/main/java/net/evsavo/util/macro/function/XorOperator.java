/*
 * Implements the "^" operator as a logical exclusive-or of two operands. Both sides are evaluated,
 * error values are passed through, and each operand goes through nullToFalse. Two Booleans give
 * the XOR result; any other pair gives "#VALUE!".
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/** *****************************************************************************
 * '=TRUE^FALSE' operator.
 */
public class XorOperator extends ComparisonOperator {
    public XorOperator() {
        super(5);
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
                   ReportProperties properties)
            throws EquationException {
        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);

        Object rtn = firstError(x, y);
        if (rtn != null)
            return rtn;

        x = nullToFalse(x);
        y = nullToFalse(y);

        // TRUE^FALSE gives TRUE and TRUE^TRUE gives FALSE. A number on either side gives "#VALUE!"
        // instead of being treated as a truth value.
        if ((x instanceof Boolean) && (y instanceof Boolean))
            return ((Boolean) x).booleanValue() ^ ((Boolean) y).booleanValue() ? Boolean.TRUE : Boolean.FALSE;
        else
            return "#VALUE!";
    }

    @Override
    public String toString() {
        // The operator symbol is what prints when the expression is rendered.
        return "^";
    }
}
