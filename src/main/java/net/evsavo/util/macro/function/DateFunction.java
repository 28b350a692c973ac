/*
 * Builds a date from three numeric arguments, evaluating year, month and day in that order and
 * stopping at the first one that has no number, whose error value is returned instead. The result
 * is an EvsavoDateTime at midnight UTC, reached by adding whole months and days to January 1 of
 * the year, so values outside the normal ranges roll over rather than fail.
 */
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
 * Implements the DATE function.
 */
public class DateFunction extends Function {

    public DateFunction() {
        super(1);
        name = "DATE";
        syntax = "DATE(year,month,day)";
        description = "Returns the date of the given year, month, and day.";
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
        // The count is checked before any argument is evaluated, so a wrong count throws rather
        // than returning an error value.
        if (children.size() != 3) {
            throw new EquationException("Invalid number of parameters for Date() (need 3; found " + children.size() + ")", 1);
        }
        // parse the year, month and day values.
        Object objectYearArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        CellValue yearParam = CellValue.of(objectYearArray);
        // The month is evaluated only when the year is numeric, so a failing year returns its
        // error without evaluating the later arguments.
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
                    // As in Excel, out-of-range months and days roll over: month 13 is January of
                    // the next year and day 31 in April is May 1.
                    try {
                        // intValue drops fractions, so 2024.9 is read as year 2024. Zero and
                        // negative values step backwards: DATE(2024,0,0) starts at 2024-01-01,
                        // subtracts one month to 2023-12-01, then one day to 2023-11-30.
                        OffsetDateTime odt = OffsetDateTime.of(year.intValue(), 1, 1, 0, 0, 0, 0, ZoneOffset.UTC).plusMonths(month.intValue() - 1).plusDays(day.intValue() - 1);
                        return new EvsavoDateTime(odt);
                    } catch (DateTimeException e) {
                        // Only a date outside the range OffsetDateTime supports, such as a very
                        // large year, reaches here; it becomes an EquationException rather than an
                        // error value.
                        throw new EquationException("Invalid date for Date(): " + e.getMessage(), 1);
                    }
                } else
                    return dayParam.getError();
            } else
                return monthParam.getError();
        } else
            return yearParam.getError();
    }
}
