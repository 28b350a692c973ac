/*
 * Rounds a number to a given count of decimal places using half-up rounding. It returns a
 * BigDecimal when the use.decimal property is set, and otherwise a long or a double. An error
 * found by firstError in either argument is returned as it is, and a non-numeric value or a
 * fractional digit count gives "#VALUE!".
 */
package net.evsavo.util.macro.function;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The WFC Round function.
 */
public class RoundFunction extends Function {
    public RoundFunction() {
        super(1);
        name = "ROUND";
        syntax = "ROUND(number,number)";
        description = "Returns a number rounded to a specified number of digits. ";
        paramCount = 2;

        paramNames = new String[]{"Number", "Number"};
        paramDescriptions = new String[]{"is the number, any real number.", "is the number of digits."};
        paramTypes = new String[]{"number", "number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() < 2)
            throw new EquationException("Missing parameter for ROUND()", 1);

        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        Object rtn = firstError(x, y);
        if (rtn != null)
            return rtn;

        // y is checked to be a Number before it is cast, so a non-numeric digit count
        // gives "#VALUE!".
        if (!(x instanceof Number) || !(y instanceof Number) || !net.evsavo.util.number.NumberUtils.isIntegerType((Number)y))
            return "#VALUE!";

        // Built from the number's text rather than its binary value, so 2.675 stays exactly 2.675
        // and rounds to 2.68 at two places.
        BigDecimal bd = new BigDecimal(x.toString());
        // A negative count rounds to the left of the point: 125 at -1 gives 130, and at -2 gives
        // 100.
        bd = bd.setScale(((Number) y).intValue(), BigDecimal.ROUND_HALF_UP);

        if (properties.getBoolean("use.decimal")) {
            net.evsavo.env.DebugException2.breakIfDebug();
            return bd;
        }
        // The test runs on the already rounded value, so ROUND(2.5, 0) tests 3. A value that
        // NumberUtils.isWhole accepts comes back as a long; any other comes back as a double.
        if (net.evsavo.util.number.NumberUtils.isWhole(bd))
            return bd.longValue();
        else
            return bd.doubleValue();
    }
}
