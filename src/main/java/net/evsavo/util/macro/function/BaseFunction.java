/*
 * Converts a whole number to text in a radix from 2 to 16, left-padding it with zeros to an
 * optional minimum length. The first two arguments are required and are checked for error values.
 * The optional third must be a Number, or the result is #VALUE!.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class BaseFunction extends Function
{
    public BaseFunction() {
        super(1);
        name = "Base";
        syntax = "Base(number,radix,min_length)";
        description = "Converts a number into a text representation with the given radix (base).";
        paramCount = 2;
        paramNames = new String[]{"Number", "Radix","Min_length"};
        paramDescriptions = new String[]{"is the base number, any integer number greater than or equal 0 and less than 2^53.", "is the base number, any integer number from 2 to 16 inclusive.","Optional.The minimum length of the returned string. Must be an integer greater than or equal to 0."};
        paramTypes = new String[]{"number","number","number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
            throws EquationException {
        if (children.size() < 2)
            throw new EquationException("Missing parameter for BASE()", 1);

        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);

        Object rtn = firstError(x, y);
        if (rtn != null)
            return rtn;

        // Any non-Number third argument returns #VALUE! here, before the first two are
        // type-checked.
        Object z = null;
        if (children.size() > 2)
        {
            z = getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);
            if (!(z instanceof Number))
                return "#VALUE!";
        }

        if ((x instanceof Number) && (y instanceof Number)) {
            // longValue truncates a fractional number before the range check. Accepted inputs are
            // 0 <= n < 2^53, a radix from 2 to 16 and a minimum length of 0 or more; anything else
            // gives #NUM!.
            long n = ((Number) x).longValue();
            long l = (long)Math.pow(2,53);
            long base = ((Number) y).longValue();
            long minlen = 1;
            if (z != null)
                minlen = ((Number) z).intValue();

            if (!((n < 0) || (n >= l) || (base < 2) || (base > 16) || (minlen < 0)))
            {
                String res = Long.toString(n, (int)base);
                // minlen becomes the count of zeros still needed. BASE(255, 16, 4) gives "ff",
                // which leaves 2, so "00ff" is returned; a string that is already long enough gets
                // no padding. Long.toString uses lowercase digits.
                minlen -= res.length();
                while (minlen-- > 0)
                {
                    res = '0' + res;
                }
                return res;
            }else {
                return "#NUM!";
            }
        } else
            return "#VALUE!";
    }
}
