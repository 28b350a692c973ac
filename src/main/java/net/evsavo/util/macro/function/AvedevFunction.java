/*
 * Computes the average absolute deviation of every Long or Double value from the non-range
 * arguments, in two passes. The first pass sums the values and records them in a list; the second
 * sums each value's absolute distance from the mean. Whole-number arithmetic is kept while every
 * value is a Long, and a result stays Long only when its division comes out exact. An error value
 * in any argument is returned at once.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class AvedevFunction extends Function
{
    /** number of elements included in the calculation */
    private int count = 0;

    public AvedevFunction()
    {
        super(1);
        name = "AVEDEV";
        syntax = "AVEDEV(number1,number2,...)";
        description = "Returns the average of the absolute deviations of data points from their mean.";
        paramCount = -255;
        paramNames = new String[] {"Number"};
        paramDescriptions = new String[] {"number1,number2,... are 1 to 255 numeric arguments for which you want the average."};
        paramTypes = new String[] {"number"};
        category = "Statistical";
    }

    @Override
    public boolean isVolatile()
    {
        return true;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
            throws EquationException
    {
        // count lives on the instance and persists between evaluations, so it is cleared at the
        // start of each call.
        count = 0;
        long lTotal = 0;
        double dTotal = 0;
        boolean isLong = true;
        ArrayList<Number> numberList = new ArrayList<Number>();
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
                    // On the first Double, the totals switch to double arithmetic, with dTotal
                    // seeded from the long sum so far; later Longs are then added to dTotal too.
                    // Values of any other type are skipped and not counted.
                    if (isLong && (value instanceof Double))
                    {
                        isLong = false;
                        dTotal = lTotal;
                    }
                    if (isLong && (value instanceof Long))
                    {
                        lTotal += (Long) value;
                        numberList.add((Number)value);
                        count++;
                    }
                    else if ((value instanceof Long) || (value instanceof Double))
                    {
                        dTotal += ((Number) value).doubleValue();
                        numberList.add((Number)value);
                        count++;
                    }
                }
            }
        }
        if (count == 0)
            return "#DIV/0!";

        Number mean = 0.0;
        if (isLong)
        {
            // The mean stays Long only when the division is exact: values 2 and 4 give a mean of
            // 3, while values 1 and 2 give 1.5 as a Double.
            if (lTotal % count == 0)
                mean = lTotal / count;
            else
                mean = (double)lTotal / count;
        }
        else
            mean = dTotal / count;

        long lres = 0;
        double dres = 0;
        for (int i = 0; i < numberList.size(); i++)
        {
            if (mean instanceof Long)
            {
                lres += Math.abs(numberList.get(i).longValue() - mean.longValue());
                // isLong is reset here to follow the mean's type, so the final division below uses
                // the same arithmetic as the deviations.
                isLong = true;
            }
            else if (mean instanceof Double)
            {
                dres += Math.abs(numberList.get(i).doubleValue() - mean.doubleValue());
                isLong = false;
            }
        }
        if (isLong)
        {
            // For 1, 2 and 3 the mean is 2 and the deviations sum to 2; 2 / 3 is not exact, so
            // about 0.667 is returned as a Double.
            if (lres % count == 0)
                return lres / count;
            return (double)lres / count;
        }
        else
            return dres / count;
    }
}
