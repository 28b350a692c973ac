/*
 * Extracts the calendar year of a single date argument for the formula engine. compute requires
 * exactly one argument and evaluates it to a scalar. It throws an EquationException with code 1
 * for anything that is not an EvsavoDateTime, null included, and otherwise returns the year as an
 * Integer.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/** *****************************************************************************
 * "YEAR" function.
 */
public class YearFunction extends Function {

    public YearFunction() {
        super(1);
        name = "YEAR";
        syntax = "YEAR(date)";
        description = "Returns the year of the given date.";
        paramCount = 1;
        paramNames = new String[]{"Date"};
        paramDescriptions = new String[]{"is the date to extract the year from."};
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
        // Unlike WEEKNUM, the count is checked against a literal 1 rather than against paramCount.
        if (children.size() != 1)
            throw new EquationException("Invalid number of parameters for Year() (need 1; found " + children.size() + ")",
                    1);

        Object objArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // A null value fails the instanceof test, so the message reports it as the text null
        // instead of calling getClass on it.
        if (!(objArray instanceof EvsavoDateTime))
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " +
                    (objArray == null ? "null" : objArray.getClass().getName()), 1);

        EvsavoDateTime dateTime = (EvsavoDateTime) objArray;
        // Year is read at the value's own offset, so it may differ from the UTC year for times
        // near midnight on 1 January.
        return dateTime.getOffsetDateTime().getYear();
    }
}
