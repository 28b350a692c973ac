/*
 * Computes the ISO week number of a single date argument for the formula engine. compute checks
 * the argument count against paramCount, evaluates the one child to a scalar, and throws for a
 * null or non-date value. It then reads the week field from the date's offset date-time, so the
 * result is an Integer from 1 to 53.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/**
 * *****************************************************************************
 * "WEEKNUM" function.
 */
public class WeekNumFunction extends Function {

    /**
     * Sets the name, syntax, parameter metadata and category; paramCount 1 is also the exact
     * argument count that compute demands.
     */
    public WeekNumFunction() {
        super(1);
        name = "WEEKNUM";
        syntax = "WEEKNUM(date)";
        description = "Returns the week number of a specific date.";
        paramCount = 1;
        paramNames = new String[]{"date"};
        paramDescriptions = new String[]{"is the date to extract the week number from."};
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
        // The check compares against paramCount, so changing that field also changes which calls
        // are accepted.
        if (children.size() != paramCount)
            throw new EquationException("Invalid number of parameters for WeekNum() (need 1; found " + children.size() + ")",
                    1);

        Object objArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);

        // Null throws with code 4, while a value of the wrong type throws with code 1, so missing
        // data and a bad type get distinct codes.
        if (objArray == null)
            throw new EquationException("Passed in value was no data", 4);

        if (!(objArray instanceof EvsavoDateTime))
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " +
                    objArray.getClass().getName(), 1);

        // ISO week numbering: weeks start on Monday and week 1 holds the first Thursday, so 1
        // January can fall in week 52 or 53.
        EvsavoDateTime datetime = (EvsavoDateTime) objArray;
        // The value's own date is read, at its own offset, as WEEKDAY reads it.
        return datetime.getOffsetDateTime().get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }
}
