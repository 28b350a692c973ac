/*
 * Finds the date a given number of workdays after a start date given as year, month and day
 * numbers. An optional code chooses which days of the week count as weekend. Parameters are
 * evaluated in order, and evaluation stops at the first one without a number, returning that
 * parameter's CellValue error. Days are then stepped forward one at a time, skipping weekend days,
 * and the final date is returned as DaysFunction.serialDate produces it.
 */
package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.value.CellValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * *****************************************************************************
 * "WORKD.INTL" function.
 */
public class WorkdayIntlFunction extends Function {

    public WorkdayIntlFunction() {
        super(1);
        name = "WORKD.INTL";
        syntax = "WORKD.INTL(year,month,day,days,weekend)";
        description = "Returns the date after a specified number of workdays with custom weekend parameters.";
        paramCount = 5;
        paramNames = new String[]{"Year", "Month", "Day", "Days", "WeekEnd (optional)"};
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
     * Indexed by the weekend code. Each row holds ISO day-of-week numbers, matched against
     * LocalDate.getDayOfWeek().getValue() in the loop below. Empty rows mark codes that compute
     * rejects with "#NUM!".
     */
    public static int weekendMasks[][] = {
            {},
            {6, 7},
            {7, 1},
            {1, 2},
            {2, 3},
            {3, 4},
            {4, 5},
            {5, 6},
            {},
            {},
            {},
            {7},
            {1},
            {2},
            {3},
            {4},
            {5},
            {6},
    };

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
                   ReportProperties properties)
            throws EquationException {
        // Four parameters are the minimum because the weekend code is optional.
        if (children.size() < 4)
            throw new EquationException("Invalid number of parameters for WORKDAY.INTL() (need 4; found " + children.size() + ")",
                    1);
        Object objectYearArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        CellValue yearParam = CellValue.of(objectYearArray);

        if (yearParam.getNumber() != null) {
            Number year = yearParam.getNumber();

            Object objectMonthArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
            CellValue monthParam = CellValue.of(objectMonthArray);

            if (monthParam.getNumber() != null) {
                Number month = monthParam.getNumber();

                Object objectDayArray = getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);
                CellValue dayParam = CellValue.of(objectDayArray);
                if (dayParam.getNumber() != null) {
                    Number day = dayParam.getNumber();


                    Object objectDaysArray = getChild(3).evaluateScalar(topNode, nodeStack, locale, properties);
                    CellValue daysParam = CellValue.of(objectDaysArray);
                    if (daysParam.getNumber() != null) {
                        // intValue truncates, so 2.9 workdays counts as 2.
                        int numBusinessDays = daysParam.getNumber().intValue();

                        // Holds the ISO day numbers that do not count as workdays.
                        java.util.HashSet<Integer> wes = new java.util.HashSet<Integer>();

                        // Configuring the weekend days
                        if (children.size() > 4) {
                            Object objectWEArray = getChild(4).evaluateScalar(topNode, nodeStack, locale, properties);
                            // Unlike the first four parameters, this one must already be a Number
                            // instance. A numeric string gets "#N/A" rather than a CellValue
                            // conversion.
                            if (!(objectWEArray instanceof Number))
                                return "#N/A";
                            int weekEnd = ((Number) objectWEArray).intValue();

                            // Negative codes, codes past the end of the table and codes with an
                            // empty row all give "#NUM!".
                            if ((weekEnd < 0) || (weekEnd >= weekendMasks.length) || (weekendMasks[weekEnd].length == 0))
                                return "#NUM!";

                            int array[] = weekendMasks[weekEnd];

                            for (int i = 0; i < array.length; i++)
                                wes.add(array[i]);
                        } else {
                            // With no weekend code, days 6 and 7 are skipped, which is the same
                            // set as row 1 of the table.
                            wes.add(6);
                            wes.add(7);
                        }

                        // LocalDate.of throws DateTimeException for an impossible month or day,
                        // and this method does not catch it.
                        LocalDate ld = LocalDate.of(year.intValue(), month.intValue(), day.intValue());
                        // The start date is never counted; the first candidate is the next day.
                        // Starting on a Friday with 1 workday and the default weekend skips
                        // Saturday (6) and Sunday (7) and stops on Monday. A count of zero or less
                        // leaves the start date unchanged.
                        for (int i = 0; i < numBusinessDays;) {
                            ld = ld.plusDays(1);
                            if (!wes.contains(ld.getDayOfWeek().getValue()))
                                i++;
                        }

                        // The result is a serial date number, not a LocalDate or EvsavoDateTime.
                        return DaysFunction.serialDate(ld.getYear(), ld.getMonth().getValue(), ld.getDayOfMonth());
                    } else {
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
