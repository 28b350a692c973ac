/*
 * Implements == through the static compareValues, which other tokens can call, passing themselves
 * as tok, to reuse the same rules. One-element arrays are unwrapped. The values are then compared
 * as booleans, as numbers, as parsed dates, or finally as text.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the == operator.
 */
public class EqualOperator extends ComparisonOperator {

    public EqualOperator() {
        super(4);
    }
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        return compareValues(this, topNode, nodeStack, locale, properties);
    }
    public static Object compareValues(Token tok, DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        Object x = tok.getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object y = tok.getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);

        // Two nulls are equal. A null against any other value, including an error value, gives
        // false.
        if (x == null && y == null)
            return Boolean.TRUE;
        else if (x == null || y == null)
            return Boolean.FALSE;

        // A multi-element array makes the result false before error values are checked.
        if (x instanceof Object[]) {
            Object[] arr = (Object[])x;
            if (arr.length != 1)
                return Boolean.FALSE;
            x = arr[0];
        }
        if (y instanceof Object[]) {
            Object[] arr = (Object[])y;
            if (arr.length != 1)
                return Boolean.FALSE;
            y = arr[0];
        }

        Object rtn = tok.firstError(x, y);
        if (rtn != null)
            return rtn;
        if (x instanceof Boolean && y instanceof Boolean) {
            return (((Boolean) x).booleanValue() == ((Boolean) y).booleanValue()) ? Boolean.TRUE : Boolean.FALSE;
        } else if (x instanceof Number && y instanceof Number) {
            // The use.decimal property is passed to NumberUtils.compare, so numbers of different
            // classes are compared by value rather than with equals.
            return (NumberUtils.compare((Number) x, (Number) y, properties.getBoolean("use.decimal")) == 0) ? Boolean.TRUE : Boolean.FALSE;
        } else {
            // try converting strings to dates, if time, etc
            x = EvsavoDateTime.tryParse(x);
            // Only when tryParse returns an EvsavoDateTime for both sides are they compared as
            // dates. Otherwise the returned values are compared by their toString text.
            y = EvsavoDateTime.tryParse(y);

            if (x instanceof EvsavoDateTime && y instanceof EvsavoDateTime) {
                return x.equals(y);
            }
            
            return x.toString().equals(y.toString()) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    @Override
    public String toString() {
        return "==";
    }
}
