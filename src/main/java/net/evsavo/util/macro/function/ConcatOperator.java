package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the &amp; operator: joins the text of two values.
 */
public class ConcatOperator extends Token {

    public ConcatOperator() {
        // Binds looser than + and -, left to right with the comparisons.
        super(4);
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() != 2)
            throw new EquationException("You must pass exactly 2 arguments. You passed " + children.size(), 2);
        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);

        // A non-null result from firstError is returned as is, so joining happens only when it
        // finds nothing.
        Object rtn = firstError(x, y);
        if (rtn != null)
            return rtn;

        return toText(x) + toText(y);
    }

    /**
     * The text of a value as a spreadsheet joins it: empty for a missing value, TRUE / FALSE for
     * booleans, whole numbers without a decimal point.
     */
    private String toText(Object value) {
        if (value == null)
            return "";
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue() ? "TRUE" : "FALSE";
        if ((value instanceof Double) || (value instanceof Float)) {
            double num = ((Number) value).doubleValue();
            // NaN fails the rint comparison and falls through; 3.0 gives "3", while 3.5 or 1e15 go
            // on to formatValue.
            if ((num == Math.rint(num)) && !Double.isInfinite(num) && (Math.abs(num) < 1e15))
                return Long.toString((long) num);
        }
        if (value instanceof java.math.BigDecimal)
            return ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString();
        return formatValue(value);
    }

    @Override
    public String toString() {
        return "&";
    }
}
