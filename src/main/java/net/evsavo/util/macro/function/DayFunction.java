/*
 * Returns the day of the month, from 1 to 31, of a single date argument; anything other than an
 * EvsavoDateTime throws instead of returning an error value.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the DAY operator.
 */
public class DayFunction extends Function {

    public DayFunction() {
        super(1);
        name = "DAY";
        syntax = "DAY(date)";
        description = "Returns the day of the given year, month, and day.";
        paramCount = 1;

        paramNames = new String[] { "date" };
        paramDescriptions = new String[] { "is the date to extract the day of the month from." };
        paramTypes = new String[] { "number" };
        category = "Date & Time";

    }
    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() != 1) {
            throw new EquationException("Invalid number of parameters for Day() (need 1; found " + children.size() + ")", 1);
        }
        Object objArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // Numbers are rejected too, so a serial date such as one from serialDate cannot be passed
        // here.
        if (! (objArray instanceof EvsavoDateTime)) {
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray == null ? "null" : objArray.getClass().getName()), 1);
        }
        EvsavoDateTime dateTime = (EvsavoDateTime)objArray;
        // The day is read in the offset held by the OffsetDateTime, not in UTC, so
        // 2024-03-01T00:30+02:00 gives 1 although the same instant is February 29 in UTC; it is
        // returned as an Integer.
        return dateTime.getOffsetDateTime().getDayOfMonth();
    }
}
