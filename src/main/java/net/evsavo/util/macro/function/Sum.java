/*
 * Implements SUM, which adds up the numbers found in all of its arguments. Each argument that is
 * not ignorable is evaluated as an array, and the first error value found in any element is
 * returned at once. Every other element goes through BinaryFunction.validate, and only those that
 * come out as Numbers are added to an accumulator that starts at 0.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberAccumulator;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Compute the sum
 */
public class Sum extends Function {

    public Sum() {
        super(1);
        name = "SUM";
        syntax = "SUM(number1,number2,...)";
        description = "Adds all the numbers in a range of values.";
        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numbers to sum. " +
                "Logical values and text are ignored, included if types as arguments"};
        paramTypes = new String[]{"number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
            ReportProperties properties) throws EquationException {
        // start from 0 and add it up.
        NumberAccumulator number = new NumberAccumulator(0, properties);

        for (int i = 0; i != children.size(); i++) {
            Token token = children.get(i);
            // Tokens that isIgnorable accepts are skipped without being evaluated.
            if (isIgnorable(token))
                continue;
            Object[] values = token.evaluateArray(topNode, nodeStack, locale, properties);
            for (int j = 0; j != values.length; j++) {
                Object value = values[j];
                // The first error found ends the whole sum, even if numbers have already been
                // added.
                Object rtn = getError(value);
                if (rtn != null)
                    return rtn;
                value = BinaryFunction.validate(value);
                // Values that are still not numbers after validation, such as text, are ignored
                // rather than raising an error.
                if (value instanceof Number) {
                    number.add((Number) value);
                }
            }
        }

        return number.getSum();
    }

}
