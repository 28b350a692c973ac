/*
 * Provides DAYS, which counts the days between two date arguments, and the static serialDate
 * helper that DateValueFunction uses to turn a year, month and day into a 1900-based serial
 * number. compute evaluates both children as scalars, requires each to be an EvsavoDateTime, and
 * measures the gap between their instants in UTC.
 */
package net.evsavo.util.macro.function;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the DAYS function.
 */
public class DaysFunction extends Function {

    public DaysFunction() {
        super(1);
        name = "DAYS";
        syntax = "DAYS(date1, date2)";
        description = "Returns the number day of days between the two given dates";
        paramCount = 6;

        paramNames = new String[] { "Date1", "Date2" };
        paramDescriptions = new String[] { "is the first date .", "is the second date." };
        paramTypes = new String[] { "date", "date" };
        category = "Date & Time";

    }
    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Exactly two children are accepted. A non-date argument, including null, raises an
        // exception that names the value's class; no error value is returned.
        if (children.size() != 2) {
            throw new EquationException("Invalid number of parameters for Date() (need 2; found " + children.size() + ")", 1);
        }
        Object objArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        if (! (objArray instanceof EvsavoDateTime)) {
            throw new EquationException("The passed in first parameter needs to be a Date. Passed in value is a " + (objArray == null ? "null" : objArray.getClass().getName()), 1);
        }
        EvsavoDateTime dateTime1 = (EvsavoDateTime)objArray;

        objArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (! (objArray instanceof EvsavoDateTime)) {
            throw new EquationException("The passed in second parameter needs to be a Date. Passed in value is a " + (objArray == null ? "null" : objArray.getClass().getName()), 1);
        }
        EvsavoDateTime dateTime2 = (EvsavoDateTime)objArray;

        // Both instants are placed in UTC, so the result does not depend on the default time zone.
        // ChronoUnit.DAYS counts only complete days from the first date to the second, and the
        // count is negative when the second date is earlier.
        return ChronoUnit.DAYS.between(dateTime1.getInstant().atZone(ZoneId.of("UTC")), dateTime2.getInstant().atZone(ZoneId.of("UTC")));
    }

    /**
     * Compute the serial date of the given year, month and day.
     * @param year1 The year to measure the date from
     * @param month1 The month of the year
     * @param day1 The day of the month
     * @return The days between 1/1/1900 and the given year,month and day.
     */
    public static long serialDate(Number year1, Number month1, Number day1) {
        // intValue truncates fractional inputs. For a year before 1900, years is negative and the
        // loop below runs zero times.
        int years = year1.intValue() - 1900;
        int months = month1.intValue();
        int days = day1.intValue();

        // The count starts at 1 and drops to 0 only when the year is exactly 1900, so 1900-01-01
        // gives 0 + 1 = 1.
        long dayCount = 1;
        if (years == 0) {
            dayCount -= 1;
        }
        // Each pass adds the length of year 1900+i, including the given year itself. Example for
        // 1901-01-01: start at 1, add 365 for 1901 to get 366, add no month offset for January,
        // then add 1 day, giving 367.
        for (int i = 1; i <= years; i++) {
            int year = 1900 + i;
            // The given year's own leap day only counts once its February has passed.
            boolean leapDayPassed = i < years || months > 2;
            // A year is a leap year if it is divisible by 4 but not by 100, or if it is divisible
            // by 400. So 2000 gets 366 through the second branch, while 2100 gets 365.
            if (leapDayPassed && (year % 4 == 0) && (year % 100 != 0)) // Leap Year
            {
                dayCount += 366;
            } else if (leapDayPassed && (year % 100 == 0) && (year % 400 == 0)) {
                dayCount += 366;
            } else {
                dayCount += 365;
            }
        }

        // This adds the days in the months before the given month of a common year, for example 59
        // = 31 + 28 for March. January and any value outside 2..12 add nothing.
        switch(months) {
            case 2:
                dayCount += 31;
                break;
            case 3:
                dayCount += 59;
                break;
            case 4:
                dayCount += 90;
                break;
            case 5:
                dayCount += 120;
                break;
            case 6:
                dayCount += 151;
                break;
            case 7:
                dayCount += 181;
                break;
            case 8:
                dayCount += 212;
                break;
            case 9:
                dayCount += 243;
                break;
            case 10:
                dayCount += 273;
                break;
            case 11:
                dayCount += 304;
                break;
            case 12:
                dayCount += 334;
                break;
            default:
                break;
        }
        // The day is added without a range check, so a day of 40 simply runs past the end of its
        // month.
        dayCount += days;
        return dayCount;
    }
}
