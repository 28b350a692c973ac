/*
 * Returns the whole days between two dates divided by a day-count base, as a fraction of a year.
 * Both dates must be EvsavoDateTime values, or an exception is raised. Dates in different calendar
 * years give "#N/A". An optional third numeric argument picks the base: 365 for 3, 366 or 365 for
 * 1 depending on a leap year, otherwise 360. The division goes through NumberUtils.divide, and the
 * "use.decimal" report property is passed to it.
 */
package net.evsavo.util.macro.function;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/** *****************************************************************************
 * "YEARFRAC" function.
 */
public class YearFracFunction extends Function {

    public YearFracFunction() {
        super(1);
        name = "YEARFRAC";
        syntax = "YEARFRAC(date1, date2)";
        description = "Returns the fraction of the year represented by the number of whole days between two dates.";
        paramCount = 6;
        paramNames = new String[]{"Date1", "Date2"};
        paramDescriptions = new String[]{"is the first date .", "is the second date."};
        paramTypes = new String[]{"date", "date"};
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
        // Two or three children are accepted; the third is the basis.
        if (children.size() != 2 && children.size() != 3)
            throw new EquationException("Invalid number of parameters for Date() (need 2; found " + children.size() + ")",
                    1);

        Object objArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        if (!(objArray instanceof EvsavoDateTime))
            throw new EquationException("The passed in first parameter needs to be a Date. Passed in value is a " +
                    (objArray == null ? "null" : objArray.getClass().getName()), 1);
        EvsavoDateTime dateTime1 = (EvsavoDateTime) objArray;

        objArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (!(objArray instanceof EvsavoDateTime))
            throw new EquationException("The passed in second parameter needs to be a Date. Passed in value is a " +
                    (objArray == null ? "null" : objArray.getClass().getName()), 1);
        EvsavoDateTime dateTime2 = (EvsavoDateTime) objArray;

        ZonedDateTime from = dateTime1.getZonedDateTime();
        ZonedDateTime to = dateTime2.getZonedDateTime();

        // Whole days between the two instants; negative when the second date is earlier. The
        // years below are each value's own.
        long ndays = ChronoUnit.DAYS.between(from, to);

        // The year check comes after the day count but before the basis is read. A non-numeric
        // basis is therefore never reported for dates in different years.
        if (from.getYear() != to.getYear())
            return "#N/A";

        int type = 0;
        if (children.size() == 3) {
            Object objectBasis = getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);
            // A basis that is not a Number gives "#N/A", and a fractional basis is truncated by
            // intValue.
            if (!(objectBasis instanceof Number))
                return "#N/A";
            Number basis = (Number) objectBasis;
            type = basis.intValue();
        }

        // Any basis other than 1 or 3, including 0 or an unknown code, keeps 360. For example, 90
        // days with basis 0 gives 90/360 = 0.25.
        double base = 360.0;
        if (type == 3)
            base = 365.0;
        else if (type == 1) {
            // Only the first date's year decides between 366 and 365. For example, 90 days in a
            // leap year with basis 1 gives 90/366, about 0.246.
            if (from.toLocalDate().isLeapYear())
                base = 366.0;
            else
                base = 365.0;
        }
        // A negative day count, when the second date is earlier, gives a negative fraction.
        return NumberUtils.divide(Long.valueOf(ndays), Double.valueOf(base),
                properties.getBoolean("use.decimal"));
    }
}
