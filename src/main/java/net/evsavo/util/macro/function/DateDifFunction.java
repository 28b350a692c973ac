package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The DATEDIF function calculates the number of days, months, or years between two dates.
 */
public class DateDifFunction extends Function {

    /**
     * Creates a new instance of DateDifFunction.
     */
    public DateDifFunction() {
        super(1);
        name = "DATEDIF";
        fullName = "DATEDIF(start_date,end_date,unit)";
        description = "Calculates the number of days, months, or years between two dates.";
        paramNames = new String[]{"StartDate", "EndDate", "Units"};
        paramDescriptions = new String[]{"A date that represents the first, or starting, date of the period.", "A date that represents the last, or ending, date of the period.", "D, M, MD, Y, YD, or YM"};
        paramTypes = new String[]{"date", "date", "text"};
        paramCount = paramNames.length;
        category = "Date & Time";
    }

    /**
     * This is not a factory function - we actually want a separate instance of this token type
     * per instance.
     *
     * @return <code>false</code> - this is not a factory function - we actually want a separate instance of this token type
     *         per instance.
     */
    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * Determine the result for the DATEDIF function.
     *
     * @param topNode  The current position in the data tree.
     * @param nodeStack The stack of data nodes in use.
     * @return the # of days, months, or years between dates.
     * @throws net.evsavo.env.EquationException if there was a problem determining the result.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties props) throws EquationException {
        if (children.size() != 3)
            throw new EquationException("Invalid number of parameters for DATEDIF() (need 3; found " + children.size() + ")", 1);


        Object data;

        // A non-date argument, such as an error value, is returned wrapped in a one-element array,
        // not as a number.
        data = evaluateDateAt(topNode, nodeStack, locale, 0, props);
        if (!(data instanceof EvsavoDateTime))
            return new Object[]{data};
        LocalDate start = ((EvsavoDateTime)data).getLocalDate();

        data = evaluateDateAt(topNode, nodeStack, locale, 1, props);
        if (!(data instanceof EvsavoDateTime))
            return new Object[]{data};
        LocalDate end = ((EvsavoDateTime)data).getLocalDate();

        Object arrUnits = getChild(2).evaluateScalar(topNode, nodeStack, locale, props);
        if (!(arrUnits instanceof String))
            return "#N/A";
        String units = (String)arrUnits;

        // ignore the end year when using YD, YM or MD.
        boolean negateResult = false;
        // YD, YM and MD move the end date into the start year, so only month and day are compared.
        // If the end day does not exist in that year, e.g. Feb 29, the last valid day of that
        // month is used.
        if ("YD".equals(units) || "YM".equals(units) || "MD".equals(units)) {
            if ("YM".equals(units)) {
                // For YM, a start year later than the end year flips the sign; the swap below can
                // flip it again.
                if (start.getYear() > end.getYear()) {
                    negateResult = true;
                }
            }
            end = end.withYear(start.getYear());
        }
        // Dates are put in ascending order so the between() calls return non-negative counts;
        // negateResult restores the sign. DATEDIF(2021-03-01, 2021-01-01, "D") gives -59.
        if (start.compareTo(end) > 0) {
            LocalDate tmp = end;
            end = start;
            start = tmp;
            negateResult = !negateResult;
        }
        int result;
        if ("D".equals(units))
            result = (int)ChronoUnit.DAYS.between(start, end);
        else if ("M".equals(units))
            result = (int)ChronoUnit.MONTHS.between(start, end);
        else if ("MD".equals(units)) {
            // Year 1999 is not a leap year, so a Feb 29 date makes LocalDate.of throw.
            LocalDate d1 = LocalDate.of(1999, start.getMonth(), start.getDayOfMonth());
            LocalDate d2 = LocalDate.of(1999, end.getMonth(), end.getDayOfMonth());
            // In the same month, MD returns the day difference; with the same day, the month
            // count; otherwise, the raw month-number difference.
            if (d1.getMonth() == d2.getMonth())
                result = (int)ChronoUnit.DAYS.between(d1, d2);
            else if (d1.getDayOfMonth() == d2.getDayOfMonth())
                result = (int)ChronoUnit.MONTHS.between(d1, d2);
            else
                result = d2.getMonth().getValue() - d1.getMonth().getValue();
        } else if ("Y".equals(units))
            result = (int)ChronoUnit.YEARS.between(start, end);
        else if ("YD".equals(units))
            result = (int)ChronoUnit.DAYS.between(start, end);
        else if ("YM".equals(units))
            result = (int)ChronoUnit.MONTHS.between(start, end);
        else
            throw new EquationException("DATEDIF units parameter unrecognized: " + units, 2);
        // Units are case-sensitive: "d" is rejected by the else branch above.
        if (negateResult)
            result = -result;
        return result;
    }
}
