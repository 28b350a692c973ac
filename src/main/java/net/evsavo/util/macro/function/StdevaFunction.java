/*
 * Computes the same sample standard deviation as STDEV, with the same steps. The mean of the
 * collected numbers comes first, then the sum of squared deviations is divided by count minus one
 * and square-rooted. Results from collectNumbers that are not a List, such as error values, are
 * returned as they are.
 */
package net.evsavo.util.macro.function;

import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * *****************************************************************************
 * STDEVA() function.
 */
public class StdevaFunction extends Function {
    public StdevaFunction() {
        super(1);
        name = "STDEVA";
        syntax = "STDEVA(number,...)";
        description = "Returns the standard deviation of group of numbers.";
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
                   ReportProperties properties)
            throws EquationException {
        // Only a List continues to the arithmetic; any other result is handed back to the caller
        // untouched.
        Object data = collectNumbers(topNode, nodeStack, locale, properties);
        if (!(data instanceof List))
            return data;

        // Determine average
        List<Number> nums = (List<Number>) data;
        double mean = 0.0;
        for (int i = 0; i < nums.size(); i++)
            mean += nums.get(i).doubleValue();

        mean /= nums.size();
        
        double stdeva = 0.0;
        for (int i = 0; i < nums.size(); i++) {
            stdeva += Math.pow(nums.get(i).doubleValue()-mean, 2D);
        }
        // For 1, 3 the mean is 2 and the squared deviations sum to 2. Dividing by 1 gives 2, so
        // the result is about 1.414.
        stdeva /= (nums.size()-1);
        return Math.sqrt(stdeva);
    }
}
