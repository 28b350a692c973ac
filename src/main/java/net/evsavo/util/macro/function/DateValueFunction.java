/*
 * Evaluates DATEVALUE. It requires exactly three arguments, evaluates each as a scalar, and passes
 * the year, month and day to DaysFunction.serialDate to get a 1900-based serial number. A
 * non-numeric argument returns an array holding "#N/A". A year below 1900, or a month or day below
 * 1, returns "#NUM!".
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the DATEVALUE function.
 */
public class DateValueFunction extends Function {

    public DateValueFunction() {
        super(1);
        name = "DATEVALUE";
        syntax = "DATEVALUE(year,month,day)";
        description = "Returns the Serial number of the given date defined by the given year, month and day, using the 1900 date system.";
        paramCount = 3;

        paramNames = new String[] { "Year", "Month", "Day" };
        paramDescriptions = new String[] { "is the number for the year.", "is the number for the month.", "is the number for the day." };
        paramTypes = new String[] { "number", "number", "number" };
        category = "Date & Time";

    }
    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Any other argument count raises an EquationException instead of returning an error
        // value.
        if (children.size() != 3) {
            throw new EquationException("Invalid number of parameters for DateValue() (need 3; found " + children.size() + ")", 1);
        }
        // parse the year, month and day values.
        Object objectYearArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // The arguments are checked in order, and the first non-number stops evaluation, so the
        // later children are never evaluated.
        if (!(objectYearArray instanceof Number))
            return new Object[] {"#N/A"};
        Number year = (Number) objectYearArray;

        Object objectMonthArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (!(objectMonthArray instanceof Number))
            return new Object[] {"#N/A"};
        Number month = (Number) objectMonthArray;

        Object objectDayArray = getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);
        if (!(objectDayArray instanceof Number))
            return new Object[] {"#N/A"};
        Number day = (Number) objectDayArray;

        // The bounds are tested on longValue, so fractions are truncated: 1900.9 passes as 1900,
        // and a day of 0.5 becomes 0 and fails. Month and day have no upper bound here.
        if (!(year.longValue() >= 1900) || !(month.longValue() > 0) || !(day.longValue() > 0)) {
            return "#NUM!";
        }

        return DaysFunction.serialDate(year, month, day);
    }
}
