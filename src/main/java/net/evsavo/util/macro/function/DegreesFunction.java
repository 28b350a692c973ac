/*
 * Converts one radian argument to degrees with Math.toDegrees, passing any error in the argument
 * straight through and returning "#VALUE!" for anything that is not a Number. The "use.decimal"
 * property chooses between a Double and a BigDecimal result.
 */
package net.evsavo.util.macro.function;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the DEGREES function.
 */
public class DegreesFunction extends Function {

    public DegreesFunction() {
        super(1);
        name = "DEGREES";
        syntax = "DEGREES(number)";
        description = "Return degrees of a radian angle,Converts radians into degrees.";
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
            throw new EquationException("Missing parameter for DEGREES()", 1);
        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);

        // Errors are checked before the type, so an error value is returned as it is rather than
        // turned into "#VALUE!".
        Object rtn = getError(x);
        if (rtn != null)
            return rtn;

        if (! (x instanceof Number))
            return "#VALUE!";

        // Every Number, including a BigDecimal, passes through double here, so precision beyond a
        // double is lost; Math.PI gives 180.0.
        Double m = ((Number) x).doubleValue();
        // With "use.decimal" set, the double result is wrapped in a BigDecimal, so it keeps the
        // binary error of the double.
        if (! properties.getBoolean("use.decimal"))
            return Math.toDegrees(m);
        else
            return new BigDecimal(Math.toDegrees(m.doubleValue()));
    }
}
