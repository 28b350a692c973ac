/*
 * Averages all Number values found in the non-range arguments by summing them in a
 * NumberAccumulator and dividing by their count. The use.decimal property chooses decimal or
 * binary arithmetic for the division. The first error value met in any argument is returned
 * instead of a result.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberAccumulator;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

public class AverageFunction extends Function
{
    /** number of elements included in the calculation */
    private int count = 0;

    public AverageFunction()
    {
        super (1);
        name = "AVERAGE";
        syntax = "AVERAGE(number1,number2,...)";
        description = "Returns the average (arithmetic mean) of its arguments, which can be numbers of names, arrays, or references that contain numbers.";
        paramCount = -255;
        paramNames = new String[] {"Number"};
        paramDescriptions = new String[] {"number1,number2,... are 1 to 255 numeric arguments for which you want the average."};
        paramTypes = new String[] {"number"};
        category = "Statistical";
    }

    @Override
    public boolean isVolatile()
    { return true; }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        // count lives on the instance, so it is cleared at each call to keep earlier evaluations
        // from adding to it.
        count = 0;
        NumberAccumulator average = new NumberAccumulator(0, properties);
        for (int index = 0; index < children.size(); index++)
        {
            Token tok = children.get(index);
            if (!(tok instanceof RangeToken))
            {
                Object[] values = tok.evaluateArray(topNode, nodeStack, locale, properties);
                for (int valueIndex = 0; valueIndex < values.length; valueIndex++)
                {
                    Object value = values[valueIndex];
                    Object rtn = getError(value);
                    if (rtn != null)
                        return rtn;

                    // Non-numeric values are skipped without being counted, so arguments 2, a text
                    // value and 4 give 6 / 2 = 3.
                    if (value instanceof Number)
                    {
                        average.add((Number)value);
                        count++;
                    }
                }
            }
        }
        // With no numeric values at all, the #DIV/0! error string is returned instead of dividing
        // by zero.
        if (count == 0)
            return "#DIV/0!";

        return NumberUtils.divide(average.getSum(), Integer.valueOf(count), properties.getBoolean("use.decimal"));
    }
}
