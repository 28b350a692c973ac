package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberAccumulator;
import net.evsavo.xmlreport.ReportProperties;

public class Product extends Function {
    private int count = 0;

    public Product() {
        super(1);

        name = "PRODUCT";
        syntax = "PRODUCT(number1,number2,...)";
        description = "Returns the multiplication of all number given as arguments, which can be numbers of names, arrays, or references that contain numbers.";
        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments for which you want the average."};
        paramTypes = new String[]{"number"};
        category = "Statistical";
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
     * Multiplies every numeric value found in the arguments, starting from 1. Errors are returned
     * immediately, and non-numeric values are skipped.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        NumberAccumulator total = new NumberAccumulator(1, properties);
        int count = 0;
        for (int index = 0; index < children.size(); index++) {
            // Don't include range tokens because we have the child tokens to suck those values from below.
            Token tok = children.get(index);
            if (tok instanceof RangeToken)
                continue;

            Object[] values = tok.evaluateArray(topNode, nodeStack, locale, properties);
            for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                Object value = values[valueIndex];
                Object rtn = getError(value);
                if (rtn != null)
                    return rtn;

                if (value instanceof Number) {
                    total.multiply((Number) value);
                    // count is local to this call, so it starts at zero on every evaluation.
                    count++;
                }
            }
        }

        // With no numbers the result is 0 rather than the empty product 1.
        if (count == 0)
            return (long) 0;

        return total.getProduct();
    }
}
