/*
 * Computes the population standard deviation of the collected numbers under the name STDEVPA. It
 * sums the values to find the mean, sums the squared distances from that mean, divides by the
 * count and takes the square root. A non-List result from collectNumbers is returned directly
 * instead of a number.
 */
package net.evsavo.util.macro.function;

import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Compute the standard deviation
 */
public class StdDevPA extends Function {

    public StdDevPA() {
        super(1);
        name = "STDEVPA";
        syntax = "STDEVPA(number,...)";
        description = "Calculates standard deviation of group of numbers based on the entire population.";
        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is number, any real number."};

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
        // get the list
        Object data = collectNumbers(topNode, nodeStack, locale, properties);
        if (!(data instanceof List)) {
            return data;
        }
        List<Number> nums = (List<Number>) data;

        double mean = 0;

        for (int i = 0; i < nums.size(); i++) {
            mean += nums.get(i).doubleValue();
        }
        mean /= nums.size();

        double stdeva = 0;

        for (int i = 0; i < nums.size(); i++) {
            stdeva += Math.pow(nums.get(i).doubleValue() - mean, 2);
        }
        // The divisor is the full count of numbers. For 1 and 3 the mean is 2 and the squared
        // distances sum to 1 + 1 = 2, so 2 / 2 = 1 and the returned deviation is 1.
        stdeva /= nums.size();
        return (Math.sqrt(stdeva));
    }

}
