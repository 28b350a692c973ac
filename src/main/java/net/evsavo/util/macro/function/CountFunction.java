/*
 * Counts the elements of all non-range arguments that evaluate to something other than null, and
 * returns the total as a Long.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class CountFunction extends Function
{
    public CountFunction()
    {
        super(1);
        name = "COUNT";
        syntax = "COUNT(value1,value2,...)";
        description = "Counts the number of values in a range that contains numbers.";
        paramCount = -255;
        paramNames = new String[] {"Value"};
        paramDescriptions = new String[] {"value1,value2,... are 1 to 255 arguements that can contain or refer to a variety of different types of data."};
        paramTypes = new String[] {"number"};
        category = "Statistical";
    }

    @Override
    public boolean isVolatile()
    { return true; }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        long count = 0;
        for (int index = 0; index < children.size(); index++)
        {
            Token tok = children.get(index);
            // RangeToken children are skipped entirely and add nothing to the count.
            if (!(tok instanceof RangeToken))
            {
                // No type or error check is made, so text and error values count just like
                // numbers; a null array adds nothing.
                Object[] values = tok.evaluateArray(topNode, nodeStack, locale, properties);
                if (values != null)
                    for (int indValue = 0; indValue < values.length; indValue++)
                    {
                        if (values[indValue] != null)
                            count += 1;
                    }
            }
        }
        return count;
    }
}
