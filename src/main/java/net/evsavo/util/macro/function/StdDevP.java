/*
 * Computes the population standard deviation of the numbers gathered from the arguments. It first
 * averages them, then averages their squared distances from that mean, and finally takes the
 * square root. When collectNumbers returns anything other than a List, that value is passed back
 * unchanged, so a non-list result from collection reaches the caller as is.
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
public class StdDevP extends Function {

    public StdDevP() {
        super(1);
        name = "STDEVP";
        syntax = "STDEVP(number,...)";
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
        // Dividing by the count itself, not by the count minus one, makes this the population
        // form. For 2, 4, 4, 4, 5, 5, 7, 9 the mean is 5 and the squared distances sum to 32, so
        // 32 / 8 = 4 and the result is 2.
        stdeva /= nums.size();
        return (Math.sqrt(stdeva));
    }

}
