/*
 * Computes the sample standard deviation of the collected numbers. It makes one pass to find the
 * mean and a second pass to sum the squared distances from it, then divides by one less than the
 * count and takes the square root. A non-List result from collectNumbers is returned unchanged.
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
public class StdDevS extends Function {

    public StdDevS() {
        super(1);
        name = "STDEVS";
        syntax = "STDEVS(number,...)";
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
        // Subtracting one from the count gives the sample form. For 1 and 3 the mean is 2 and the
        // squared distances sum to 2, so 2 / 1 = 2 and the result is the square root of 2, about
        // 1.414.
        stdeva /= nums.size() - 1;
        return (Math.sqrt(stdeva));
    }

}
