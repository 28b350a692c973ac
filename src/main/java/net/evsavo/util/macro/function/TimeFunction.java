/*
 * Implements the TIME expression function, turning three evaluated arguments into a date-time. The
 * constructor fills in the name, syntax, help text and three numeric parameter types. compute
 * evaluates hour, minute and second one at a time through CellValue. When all three are numbers,
 * it builds a time in UTC and wraps it in an EvsavoDateTime.
 */
package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.value.CellValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Compute the Time
 */
public class TimeFunction extends Function {

    public TimeFunction() {
        super(1);
        this.name = "TIME";
        syntax = this.name + "(hour,minute,second)";
        description = "Returns the time of the given hour, minute, and second.";
        // paramCount and the three arrays describe hour, minute and second in that order, matching
        // the child indexes 0, 1 and 2 that compute reads.
        paramCount = 3;
        paramNames = new String[]{"Hour", "Minute", "Second"};
        paramDescriptions = new String[]{"is the number for the hour.", "is the number for the minute.", "is the number for the second."};
        paramTypes = new String[]{"number", "number", "number"};
        category = "Date & Time";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
            ReportProperties properties) throws EquationException {
        // A wrong argument count throws an EquationException, unlike the argument checks below,
        // which return an error value.
        if (children.size() != 3) {
            throw new EquationException("Invalid number of parameters for Time() (need 3; found " + children.size() + ")", 1);
        }

        Object objectHourArray = this.getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // A null from getNumber means the argument did not resolve to a number, and getError then
        // supplies the value handed back.
        CellValue hourParam = CellValue.of(objectHourArray);
        // The arguments are checked in order, so the first one without a number returns its error
        // and the later ones are not evaluated.
        if (hourParam.getNumber() != null) {
            Number hour = hourParam.getNumber();

            Object objectMinuteArray = this.getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
            CellValue minuteParam = CellValue.of(objectMinuteArray);
            if (minuteParam.getNumber() != null) {
                Number minute = minuteParam.getNumber();

                Object objectSecondArray = this.getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);
                CellValue secondParam = CellValue.of(objectSecondArray);
                if (secondParam.getNumber() != null) {
                    Number second = secondParam.getNumber();
                    // The values are truncated to int. Anything outside 0-23, 0-59 or 0-59 makes
                    // LocalTime.of throw a DateTimeException.
                    LocalTime lt = LocalTime.of(hour.intValue(), minute.intValue(), second.intValue());
                    // The date is the current UTC date, so the same arguments yield different
                    // values on different days.
                    OffsetDateTime odt = OffsetDateTime.of(LocalDate.now(ZoneOffset.UTC), lt, ZoneOffset.UTC);
                    // For TIME(13, 30, 0) the result is 13:30:00 at offset UTC on the current UTC
                    // date.
                    return new EvsavoDateTime(odt);
                } else {
                    return secondParam.getError();
                }
            } else {
                return minuteParam.getError();
            }
        } else {
            return hourParam.getError();
        }
    }

}
