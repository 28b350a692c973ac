package net.evsavo.util.macro.function;

import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.value.CellValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns a EvsavoDateTime instance based on the Date, Hours, Minutes, Seconds.
 */
public class DateTimeFunction extends Function {

    /**
     * Creates a new instance of DateTimeFunction.
     */
    public DateTimeFunction() {
        super(1);
        name = "DATETIME";
        fullName = "DATETIME(year,month,day,hour,minute,second)";
        description = "Returns the requested date and time.";
        // Only three of the six argument names and counts are listed here, while compute requires
        // all six.
        paramCount = 3;
        paramNames = new String[]{"Year", "Month", "Day, Hour, Minute, Second"};
        paramDescriptions = new String[]{"is the number for the year.", "is the number for the month.", "is the number for the day.", "is the number for the hour (0..23).", "is the number for the minute.", "is the number for the second."};
        paramTypes = new String[]{"number", "number", "number", "number", "number", "number"};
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
     * Determine the result value for the DATETIME function.
     *
     * @param topNode  The current position in the data tree.
     * @param nodeStack The stack of data nodes in use.
     * @return the date for the parameters.
     * @throws net.evsavo.env.EquationException if there was a problem determining the result.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties props) throws EquationException {
        // All six parts are required; the time is built in UTC.
        if (children.size() != 6)
            throw new EquationException("Invalid number of parameters for Date() (need 6; found " + children.size() + ")", 1);

        Number year;
        Number month;
        Number day;
        Number hour;
        Number minute;
        Number second;

        // Arguments are checked in order, and the first non-numeric one returns its error without
        // evaluating the rest.
        Object objectYearArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, props);
        CellValue yearParam = CellValue.of(objectYearArray);
        if (yearParam.getNumber() != null) {
            year = yearParam.getNumber();
        } else {
            return yearParam.getError();
        }

        Object objectMonthArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, props);
        CellValue monthParam = CellValue.of(objectMonthArray);
        if (monthParam.getNumber() != null) {
            month = monthParam.getNumber();
        } else {
            return monthParam.getError();
        }

        Object objectDayArray = getChild(2).evaluateScalar(topNode, nodeStack, locale, props);
        CellValue dayParam = CellValue.of(objectDayArray);
        if (dayParam.getNumber() != null) {
            day = dayParam.getNumber();
        } else {
            return dayParam.getError();
        }

        Object objectHourArray = getChild(3).evaluateScalar(topNode, nodeStack, locale, props);
        CellValue hourParam = CellValue.of(objectHourArray);
        if (hourParam.getNumber() != null) {
            hour = hourParam.getNumber();
        } else {
            return hourParam.getError();
        }

        Object objectMinuteArray = getChild(4).evaluateScalar(topNode, nodeStack, locale, props);
        CellValue minuteParam = CellValue.of(objectMinuteArray);
        if (minuteParam.getNumber() != null) {
            minute = minuteParam.getNumber();
        } else {
            return minuteParam.getError();
        }

        Object objectSecondArray = getChild(5).evaluateScalar(topNode, nodeStack, locale, props);
        CellValue secondParam = CellValue.of(objectSecondArray);
        if (secondParam.getNumber() != null) {
            second = secondParam.getNumber();
        } else {
            return secondParam.getError();
        }

        // intValue() truncates fractions, so 2.9 becomes 2. Values out of range, such as month 13
        // or hour 24, make OffsetDateTime.of throw DateTimeException, which is reported as an EquationException.
        OffsetDateTime odt;
        try {
            odt = OffsetDateTime.of(year.intValue(), month.intValue(), day.intValue(), hour.intValue(), minute.intValue(), second.intValue(), 0, ZoneOffset.UTC);
        } catch (DateTimeException e) {
            throw new EquationException("Invalid date or time for DATETIME(): " + e.getMessage(), 1);
        }
        return new EvsavoDateTime(odt);
    }
}
