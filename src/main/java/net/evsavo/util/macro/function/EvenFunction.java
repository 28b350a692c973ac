/*
 * Rounds one numeric argument away from zero to the nearest even integer: ceil or floor by sign,
 * then one more step away from zero when the whole number is odd. Errors in the argument are
 * returned unchanged, non-numbers give "#VALUE!", and "use.decimal" is passed to each NumberUtils
 * call.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the EVEN function.
 */
public class EvenFunction extends Function {

    public EvenFunction() {
        super(1);
        name = "EVEN";
        syntax = "EVEN(number)";
        description = "Returns number rounded up to the nearest even integer.";
        paramCount = 1;

        paramNames = new String[] { "Number" };
        paramDescriptions = new String[] { "is the number, any real number." };
        paramTypes = new String[] { "number" };
        category = "Math & Trig";

    }
    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // get expected parameters
        if (children.size() < 1)
            throw new EquationException("Missing parameter for EVEN()", 1);
        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);

        Object rtn = getError(x);
        if (rtn != null)
            return rtn;

        if (! (x instanceof Number))
            return "#VALUE!";

        // The value goes through double first, so a BigDecimal argument loses precision beyond a
        // double before rounding.
        Double num = ((Number) x).doubleValue();
        Number numEvened;
        // Rounds away from zero before forcing evenness: 1.5 becomes 2, -1.5 becomes -2, and 3
        // becomes 4.
        if (num >= 0) {
             numEvened = NumberUtils.ceil(num, properties.getBoolean("use.decimal"));
        } else {
            // -0.5 floors to -1, which is odd and becomes -2; 0 takes the ceil branch and stays 0.
            numEvened = NumberUtils.floor(num, properties.getBoolean("use.decimal"));
        }

        // longValue truncates, which is fine here because the value is already whole after ceil or
        // floor.
        if (numEvened.longValue() % 2 != 0) {
            // An odd whole number is never 0, so this sign test picks the direction: 2.1 ceils to
            // 3 and becomes 4, and -3 becomes -4.
            if (numEvened.longValue() >= 0)
                numEvened = NumberUtils.add(numEvened, 1, properties.getBoolean("use.decimal"));
            else
                numEvened = NumberUtils.subtract(numEvened, 1, properties.getBoolean("use.decimal"));
        }
        return numEvened;


    }
}
