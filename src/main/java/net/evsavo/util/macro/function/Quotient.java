package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

public class Quotient extends Function {

    public Quotient() {
        super(1);

        name = "QUOTIENT";
        syntax = "QUOTIENT(number,number)";
        description = "Returns the integer portion of a division.";
        paramCount = 2;
        paramNames = new String[]{"numerator", "denominator"};
        paramDescriptions = new String[]{"is the numerator number, any real number.", "is the denominator, any real number."};
        paramTypes = new String[]{"number", "number"};
        category = "Math & Trig";
    }

    /**
     * Any function that gets affected by other events in the system is volatile (eg |Rand| will return different
     * results even if you type in the same equation).
     *
     * @return true if volatile.
     */
    @Override
    public boolean isVolatile() {
        return true;
    }

    /**
     * Integer part of x / y, truncated toward zero by longValue(). Example: QUOTIENT(-7, 2) gives
     * -3.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() < 2)
            throw new EquationException("Missing parameter for QUOTIENT()", 1);

        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        Object rtn = firstError(x, y);
        if (rtn != null)
            return rtn;

        // Unlike Power, non-number operands throw instead of returning "#VALUE!".
        if (!(x instanceof Number) || !(y instanceof Number))
            throw new EquationException(
                    "EvsavoMacroEvaluatoruator:DivToken - Can only perform arithmetic on numbers", 2);

        // Division by zero is reported as "#DIV/0!" only when divide throws ArithmeticException.
        try
        {
            Number quotient = NumberUtils.divide((Number) x, (Number) y, properties.getBoolean("use.decimal"));
            // longValue() truncates the fraction, and the result is converted back to the type
            // chosen by "use.decimal".
            return NumberUtils.convert(quotient.longValue(), properties.getBoolean("use.decimal"));
        }
        catch (ArithmeticException e)
        {
            return "#DIV/0!";
        }
    }

}
