package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements MOD(number,divisor) and the % / mod operator: the remainder after dividing, with
 * the sign of the divisor.
 */
public class ModFunction extends Function {

    public ModFunction() {
        // As an operator it binds like * and /.
        super(2);

        name = "MOD";
        syntax = "MOD(number,divisor)";
        description = "Returns the remainder after a number is divided by a divisor.";
        paramCount = 2;
        paramNames = new String[]{"Number", "Divisor"};
        paramDescriptions = new String[]{"is the number for which you want to find the remainder after the division is performed.",
                "is the number by which you want to divide Number."};
        paramTypes = new String[]{"number", "number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * x - y * FLOOR(x / y), so the result has the sign of the divisor: MOD(-7, 3) gives 2 and
     * MOD(7, -3) gives -2.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Only the first two arguments are used; any extra ones are ignored.
        if (children.size() < 2)
            throw new EquationException("Missing parameter for MOD()", 1);

        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        // Errors in either argument pass through before the type check, and the left argument's
        // error wins.
        Object rtn = firstError(x, y);
        if (rtn != null)
            return rtn;

        if (!(x instanceof Number) || !(y instanceof Number))
            return "#VALUE!";

        boolean useDecimal = properties.getBoolean("use.decimal");
        // The zero test is done as a double before remainder is called, so zero divisors of any
        // Number type are caught.
        if (((Number) y).doubleValue() == 0)
            return "#DIV/0!";

        // The remainder takes the sign of the dividend: remainder(-7, 3) is -1. The signs differ,
        // so adding 3 gives 2. An exact multiple stays 0 and is not adjusted.
        Number remainder = NumberUtils.remainder((Number) x, (Number) y, useDecimal);
        // Java's remainder has the sign of the dividend; move it to the sign of the divisor.
        if ((remainder.doubleValue() != 0) && ((remainder.doubleValue() < 0) != (((Number) y).doubleValue() < 0)))
            remainder = NumberUtils.add(remainder, (Number) y, useDecimal);
        return remainder;
    }
}
