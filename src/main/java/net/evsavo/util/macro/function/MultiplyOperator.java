package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the * operator.
 */
public class MultiplyOperator extends BinaryFunction {

    public MultiplyOperator() {
        super(2);
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // An error found while collecting either operand is returned as the result, before any
        // multiplying.
        Arguments params = collectArguments(topNode, nodeStack, locale, NUMBER_OK, properties);
        if (params.error != null)
            return params.error;
        int xNumArgs = params.lists[0].size();
        int yNumArgs = params.lists[1].size();
        // The result is as long as the longer operand list, e.g. 2 for [2,3] * [4].
        Number[] argsMultiplied = new Number[Math.max(xNumArgs, yNumArgs)];
        // The shorter list reuses its last element, so [2,3] * [4] gives [8,12].
        for (int index = 0; index < argsMultiplied.length; index++) {
            // The use.decimal property is handed to NumberUtils to choose how the multiplication
            // is done.
            argsMultiplied[index] = NumberUtils.multiply((Number) params.lists[0].get(Math.min(index, xNumArgs - 1)),
                    (Number) params.lists[1].get(Math.min(index, yNumArgs - 1)), properties.getBoolean("use.decimal"));
        }
        // A single result is returned as a scalar and several as an array.
        return argsMultiplied.length == 1 ? argsMultiplied[0] : argsMultiplied;
    }

    @Override
    public String toString() {
        return "*";
    }
}
