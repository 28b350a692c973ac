package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/** *****************************************************************************
 * "MONTH" function.
 */
public class MonthFunction extends Function {

    public MonthFunction() {
        super(1);
        name = "MONTH";
        syntax = "MONTH(date)";
        description = "Returns the month of the given date, a number from 1 (January) to 12 (December).";
        paramCount = 1;
        paramNames = new String[]{"Date"};
        paramDescriptions = new String[]{"is the date to extract the month from."};
        paramTypes = new String[]{"date/time object"};
        category = "Date & Time";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
                   ReportProperties properties)
            throws EquationException {
        // Exactly one argument is required. More or fewer throws rather than returning an error
        // value.
        if (children.size() != 1)
            throw new EquationException("Invalid number of parameters for Month() (need 1; found " + children.size() + ")",
                    1);

        // Text is not parsed as a date here; only an EvsavoDateTime value passes the check below.
        Object objArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // A null argument is reported as an equation error.
        if (!(objArray instanceof EvsavoDateTime))
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " +
                    (objArray == null ? "null" : objArray.getClass().getName()), 1);

        // The result is 1 to 12.
        EvsavoDateTime dateTime = (EvsavoDateTime) objArray;
        // Month is read at the value's own offset, so it may differ from the UTC month for times
        // near midnight at a month end.
        return dateTime.getOffsetDateTime().getMonthValue();
    }
}
