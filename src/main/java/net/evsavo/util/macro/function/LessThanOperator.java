package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the &lt; comparison operator.
 * <p/>
 * <pre>
 *     net.evsavo.util.macro.function.LessThanOperator
 * </pre>
 * <p/>
 * This compares two values returning true if the first is less than the second.
 * <p/>
 *
 */
public class LessThanOperator extends ComparisonOperator {
    /**
     * Create a new <code>LessThanOperator</code>.
     */
    public LessThanOperator() {
        super(4);
    }

    /**
     * Returns a textual representation of the clause subtree using this operator.
     */
    @Override
    public String toString() {
        return ("<");
    }

    /**
     * This internal routine actually calculates the value for the token.
     *
     * @param topNode    Node the equation is being evaluated from. Can be null.
     * @param nodeStack   Stack of nodes we are in (top is rightmost) when the equation was started (in case we reference
     *                   a higher level). Can be null.
     * @param locale      Localization information to use.
     * @param properties  Properties to use.
     * @return Token value. Normally a String, Number or Boolean, or
     *          one of the special Excel error values. May be an Object array or
     *          RangeToken if returnsArray() is true.
     * @throws EquationException
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // Both sides are unwrapped before comparing, so wrapped values compare by their content.
        x = EvsavoWrapper.unbox(x);
        Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        y = EvsavoWrapper.unbox(y);
        // An error value on either side is returned, with the left side checked first.
        Object rtn = firstError(x, y);
        if (rtn != null)
            return rtn;
        // if both are numbers
        if ((x instanceof Number) && (y instanceof Number))
            return (NumberUtils.compare((Number) x, (Number) y, properties.getBoolean("use.decimal")) < 0) ? Boolean.TRUE : Boolean.FALSE;

        // if both are Dates
        x = EvsavoDateTime.tryParse(x);
        // Non-number pairs are tried as date/times; anything else, including two plain strings,
        // gives #VALUE!.
        y = EvsavoDateTime.tryParse(y);
        if ((x instanceof EvsavoDateTime) && (y instanceof EvsavoDateTime))
            return ((EvsavoDateTime) x).compareTo(y) < 0;

        return ("#VALUE!");
    }

}
