package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the != (&lt;&gt;) operator: the opposite of ==.
 */
public class NotEqualOperator extends ComparisonOperator {

    public NotEqualOperator() {
        super(4);
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // The == comparison is reused with this operator passed in, so != gives the opposite of ==
        // for the same operands.
        Object equal = EqualOperator.compareValues(this, topNode, nodeStack, locale, properties);
        // An error from the comparison is passed through unchanged.
        if (equal instanceof Boolean)
            return ((Boolean) equal).booleanValue() ? Boolean.FALSE : Boolean.TRUE;
        return equal;
    }

    @Override
    public String toString() {
        return "!=";
    }
}
