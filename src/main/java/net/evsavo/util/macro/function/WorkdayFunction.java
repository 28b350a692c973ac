/*
 * Computes the date reached by stepping a given number of calendar days forward from a start date
 * built from year, month and day arguments. The result moves one day later for each stepped day
 * that matches an optional holiday date. compute evaluates the arguments in order and stops at the
 * first one without a number, returning that value's error instead. The holiday is read from
 * arguments 4 to 6 as plain Numbers, and the result is an EvsavoDateTime at UTC midnight.
 */
package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.value.CellValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * *****************************************************************************
 * "WORKDAY" function.
 */
public class WorkdayFunction extends Function {

    /**
     * paramCount is 4 here, but compute reads up to seven arguments and checks only for a minimum
     * of four.
     */
    public WorkdayFunction() {
        super(1);
        name = "WORKDAY";
        syntax = "WORKDAY(year,month,day,days,year_holiday1,month_holiday1,day_holiday1,.....)";
        description = "Returns the date after a specified number of workdays with custom weekend parameters.";
        paramCount = 4;
        paramNames = new String[]{"Year", "Month", "Day", "Days", "WeekEnd"};
        paramDescriptions = new String[]{"is the number for the year.", "is the number for the month.", "is the number for the day.",
                "The number of workdays  after the start_date.", "Optional. Indicates the days of the week that are weekend days and are not considered working days."};
        paramTypes = new String[]{"number", "number", "number", "number", "number"};
        category = "Date & Time";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * Indexed by weekend code; each row lists ISO day numbers, 1 being Monday and 7 Sunday, and an
     * empty row marks an unused code.
     */
    public static int weekendMasks[][] = {
            {},
            {7, 1},
            {1, 2},
            {2, 3},
            {3, 4},
            {4, 5},
            {5, 6},
            {6, 7},
            {},
            {},
            {},
            {1},
            {2},
            {3},
            {4},
            {5},
            {6},
            {7},
    };

    /**
     * The checks are nested, so each argument is evaluated only after the previous one produced a
     * number; a failing year leaves the month, day and count arguments unevaluated.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
                   ReportProperties properties)
            throws EquationException {
        // At least four arguments are required: year, month, day and the number of workdays.
        if (children.size() < 4)
            throw new EquationException("Invalid number of parameters for WORKDAY.INTL() (need 3; found " + children.size() + ")",
                    1);
        Object objectYearArray  = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        CellValue yearParam = CellValue.of(objectYearArray);

        if (yearParam.getNumber() != null) {
            // year, month and day are kept as Numbers here because the object variables are
            // overwritten by the holiday arguments below.
            Number year = yearParam.getNumber();

            Object objectMonthArray  = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
            CellValue monthParam = CellValue.of(objectMonthArray);

            if (monthParam.getNumber() != null) {
                Number month = monthParam.getNumber();

                Object objectDayArray  = getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);
                CellValue dayParam = CellValue.of(objectDayArray);
                if (dayParam.getNumber() != null) {
                    Number day = dayParam.getNumber();


                    Object objectDaysArray  = getChild(3).evaluateScalar(topNode, nodeStack, locale, properties);
                    CellValue daysParam = CellValue.of(objectDaysArray);
                    if (daysParam.getNumber() != null) {
                        // Fractional workday counts are truncated toward zero; zero or a negative
                        // count skips the loop.
                        int numBusinessDays = daysParam.getNumber().intValue();

                        // Parse Holidays parameter
                        ArrayList<LocalDate> holidays = new ArrayList<LocalDate>();
                        // The holiday date is built from arguments 4 to 6.
                        if (children.size() > 4) {
                            // YEAR
                            objectYearArray = getChild(4).evaluateScalar(topNode, nodeStack, locale, properties);
                            // Holiday parts must already be Number instances; they are checked
                            // with instanceof rather than going through CellValue as the start
                            // date does.
                            if (!(objectYearArray instanceof Number))
                                return new Object[]{"#N/A"};
                            Number yearH = (Number) objectYearArray;
                            // MONTH
                            objectMonthArray = getChild(5).evaluateScalar(topNode, nodeStack, locale, properties);
                            if (!(objectMonthArray instanceof Number))
                                return new Object[]{"#N/A"};
                            Number monthH = (Number) objectMonthArray;
                            // DAY
                            objectDayArray = getChild(6).evaluateScalar(topNode, nodeStack, locale, properties);
                            if (!(objectDayArray instanceof Number))
                                return "#N/A";
                            Number dayH = (Number) objectDayArray;

                            // LocalDate.of throws DateTimeException for out-of-range month or day.
                            LocalDate holidayItem = LocalDate.of(yearH.intValue(), monthH.intValue(), dayH.intValue());
                            // At most one holiday is ever added, since only arguments 4 to 6 are
                            // read.
                            holidays.add(holidayItem);
                        }

                        // The start date is built after the holiday, so an out-of-range holiday
                        // throws first; intValue truncates fractional parts, so for example day
                        // 15.7 becomes 15.
                        LocalDate cd = LocalDate.of(year.intValue(), month.intValue(), day.intValue());
                        // Weekends are not skipped.
                        int numNonBusinessDays = 0;
                        // Example: start 2024-01-01 with days 3 steps to 2024-01-04; a holiday on
                        // 2024-01-03 adds 1 to give 2024-01-05.
                        for (int i = 0; i < numBusinessDays; i++) {
                            // Stepping starts on the day after the start date, so a count of 1
                            // returns the next calendar day.
                            cd = cd.plusDays(1);

                            //  Check for holidays here
                            for (int j = 0; j < holidays.size(); j++) {
                                // Only days inside the stepped range count, so a holiday on the
                                // start date or after the last stepped day adds nothing.
                                if(cd.isEqual(holidays.get(j))) {
                                    numNonBusinessDays++;
                                }
                            }
                        }

                        if (numNonBusinessDays > 0) {
                            // The extra days are added in one jump after the loop, and those added
                            // days are not themselves compared with the holiday list.
                            cd = cd.plusDays(numNonBusinessDays);
                        }

                        // Returned as a UTC midnight date-time, whereas WORKD.INTL returns a
                        // serial day number.
                        return new EvsavoDateTime(cd.atStartOfDay().atZone(ZoneOffset.UTC));
                    } else {
                        // The days argument's error value is returned unchanged; the same pattern
                        // applies to day, month and year below.
                        return daysParam.getError();
                    }
                } else {
                    return dayParam.getError();
                }
            } else {
                return monthParam.getError();
            }
        } else {
            return yearParam.getError();
        }
    }
}
