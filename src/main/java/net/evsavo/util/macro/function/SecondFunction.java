/*
 * Reads the seconds field, 0 to 59, from a single date/time argument. The argument must evaluate
 * to an EvsavoDateTime. Anything else, null included, raises an EquationException that names the
 * class it received.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The WFC Second function.
 */
public class SecondFunction extends Function {
    public SecondFunction() {
        super(1);
        name = "SECOND";
        syntax = "SECOND(date)";
        description = "Returns the seconds value of the given date/time object.";
        paramCount = 1;

        paramNames = new String[]{"Date"};
        paramDescriptions = new String[]{"is the date/time to extract the second from."};
        paramTypes = new String[]{"date/time object"};
        category = "Date & Time";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Zero arguments, or two or more, raise an error that reports how many were found.
        if (children.size() != 1)
            throw new EquationException("Invalid number of parameters for Second() (need 1; found " + children.size() + ")", 1);

        // lets evaluate the object
        Object objArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // Only EvsavoDateTime is accepted, and a plain Date is not converted.
        if (!(objArray instanceof EvsavoDateTime))
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray == null ? "null" : objArray.getClass().getName()), 1);

        EvsavoDateTime dateTime = (EvsavoDateTime) objArray;

        // getSecond gives only the second within the minute, not a running total, so a time of
        // 10:15:42 returns 42.
        return dateTime.getOffsetDateTime().getSecond();
    }
}
