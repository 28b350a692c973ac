/*
 * Implements TIMESPAN, which builds a DateTimeSpan from hours, minutes and seconds that can later
 * be added to or subtracted from a date. Exactly three arguments are required, and each is
 * evaluated in order as a scalar. The first one that is not a Number makes the function return
 * "#N/A".
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Compute the Timespan
 */
public class TimespanFunction extends Function {

    public TimespanFunction() {
        super(1);
        this.name = "TIMESPAN";
        syntax = this.name + "(hours,minutes,seconds)";
        description = "Can be added to a time to offset it.";
        paramCount = 3;
        paramNames = new String[]{"Hours", "Minutes", "Seconds"};
        paramDescriptions = new String[]{"is the number of hours to offset.", "is the number of minutes to offset.", "is the number of seconds to offset."};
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
        // Unlike the missing-value cases below, a wrong argument count throws an exception instead
        // of returning "#N/A".
        if (children.size() != 3) {
            throw new EquationException("Invalid number of parameters for " + name + "() (need 3; found " + children.size() + ")", 1);
        }

        Object objectHourArray = this.getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);

        if (!(objectHourArray instanceof Number)) {
            return "#N/A";
        }

        Number hours = (Number) objectHourArray;

        Object objectMinuteArray = this.getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);

        if (!(objectMinuteArray instanceof Number)) {
            return "#N/A";
        }

        Number minutes = (Number) objectMinuteArray;


        Object objectSecondArray = this.getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);

        if (!(objectSecondArray instanceof Number)) {
            return "#N/A";
        }

        Number seconds = (Number) objectSecondArray;

        // Years, months and days are set to zero, so when Subtract applies this span its Period is
        // zero and only the time part moves the date.
        DateTimeSpan span = new DateTimeSpan(0, 0, 0, hours, minutes, seconds);

        return span;
    }

}
