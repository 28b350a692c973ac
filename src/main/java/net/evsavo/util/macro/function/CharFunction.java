/*
 * Turns a whole-number code into a single character by casting it to char. Only Long values are
 * accepted, so a Double such as 65.0 gives #VALUE!. Codes outside 0 to 255 give a one-element
 * array holding #NUM!, and an error in the argument is passed through.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class CharFunction extends Function
{
    public CharFunction() {
        super(1);
        name = "CHAR";
        syntax = "CHAR(num)";
        description = "Returns the character specified by a number.";
        paramCount = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the number between 1 & 255"};
        paramTypes = new String[]{"number"};
        category = "Text";
    }

    /**
     * Given the same argument, CHAR returns the same result.
     *
     * @return false to cache the values.
     */
    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * Evaluate the CHAR function
     *
     * @return the character for the given code
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        if (children.size() < 1)
            throw new EquationException("Missing parameter for CHAR()", 1);

        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        String rtn = getError(x);
        if (rtn != null)
            return rtn;

        if (x instanceof Long)
        {
            int m = ((Number) x).intValue();
            if (m < 0 || m > 255)
                return new Object[]{"#NUM!"};
            
            // The cast yields a Character; for example, 65 becomes 'A'.
            return (char)m;
        } 
        else
            return "#VALUE!";
    }
}
