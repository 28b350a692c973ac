/*
 * Returns the day of the week of a single date argument as the ISO number from java.time, where
 * Monday is 1 and Sunday is 7. A missing value or a non-date argument raises an EquationException
 * instead of returning an error value.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/**
 * *****************************************************************************
 * "WEEKDAY" function.
 */
public class WeekdayFunction extends Function {

    public WeekdayFunction() {
        super(1);
        name = "WEEKDAY";
        syntax = "WEEKDAY(date)";
        description = "Returns a Variant (Integer) containing a whole number representing the day of the week.";
        paramCount = 1;
        paramNames = new String[]{"date"};
        paramDescriptions = new String[]{"is the date to extract the weekday from."};
        paramTypes = new String[]{"number"};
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
        // Exactly one child is required; any other count fails before anything is evaluated.
        if (children.size() != 1)
            throw new EquationException("Invalid number of parameters for Day() (need 1; found " + children.size() + ")",
                    1);

        Object objArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // A null result is reported with error code 4, separate from the type mismatch below,
        // which uses code 1.
        if (objArray == null)
            throw new EquationException("Passed in value was no data", 4);

        if (!(objArray instanceof EvsavoDateTime))
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " +
                    objArray.getClass().getName(), 1);

        EvsavoDateTime datetime = (EvsavoDateTime) objArray;
        // DayOfWeek.getValue yields 1 through 7, with 1 for Monday. A date that falls on a
        // Wednesday returns 3, and one on a Sunday returns 7.
        return datetime.getOffsetDateTime().getDayOfWeek().getValue();
    }
}
