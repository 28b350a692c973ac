/*
 * Implements the / operator by dividing, element by element, the number lists that
 * collectArguments gathers. When the lists differ in length, the shorter one keeps reusing its
 * last element. A single quotient is returned as a plain Number rather than an array.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the / operator.
 */
public class DivideOperator extends BinaryFunction {

    public DivideOperator() {
        super(2);
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        Arguments params = collectArguments(topNode, nodeStack, locale, 1, properties);
        // An error found while collecting the arguments is returned before any division.
        if (params.error != null)
            return params.error;
        int xNumArgs = params.lists[0].size();
        int yNumArgs = params.lists[1].size();
        Number[] argsAdded = new Number[Math.max(xNumArgs,yNumArgs)];
        for (int index = 0; index < argsAdded.length; index++) {
            // Math.min clamps the index to the last element, so x {10, 20, 30} over y {2} gives
            // {5, 10, 15}.
            Number y = (Number) params.lists[1].get(Math.min(index, yNumArgs - 1));
            // A zero divisor anywhere replaces the whole result with a one-element "#DIV/0!"
            // array, even if other quotients succeeded.
            if (y.doubleValue() == 0) {
                return new Object[] {"#DIV/0!"};
            }
            argsAdded[index] = NumberUtils.divide((Number) params.lists[0].get(Math.min(index, xNumArgs - 1)),
                    y, properties.getBoolean("use.decimal"));
        }
        // If both lists are empty, the result is an empty array.
        return argsAdded.length == 1 ? argsAdded[0] : argsAdded;
    }

    @Override
    public String toString() {
        return "/";
    }
}
