/*
 * Implements TIMEVALUE, which turns hour, minute and second arguments into a fraction of a day.
 * Each argument is evaluated in turn. The first one that is not a Number, including null, stops
 * evaluation and yields "#N/A". Each value is truncated with longValue before the seconds are
 * summed.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class TimeValue extends Function {

    public TimeValue() {
        super(1);

        name = "TIMEVALUE";
        syntax = "TIMEVALUE(hour,minute,second)";
        description = "Returns the decimal number of the time.";
        // Three parameters are expected, and compute enforces exactly that many.
        paramCount = 3;
        paramNames = new String[] { "Hour", "Minute", "Second" };
        paramDescriptions = new String[] { "is the number for the hour.",
                "is the number for the minute.",
                "is the number for the second." };
        paramTypes = new String[] { "number", "number", "number" };
        category = "Date & Time";

    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        // Too few or too many children is an expression error rather than an "#N/A" result.
        if (children.size() != 3)
            throw new EquationException("Invalid number of parameters for TimeValue() (need 3; found " + children.size() + ")", 1);

        Object o = getChild(0).evaluateScalar(topNode, nodeStack, locale, reportProperties);
        // When the hour fails this check, the minute and second expressions are never evaluated.
        if (!(o instanceof Number)) return "#N/A";
        Number hour = (Number)o;

        o = getChild(1).evaluateScalar(topNode, nodeStack, locale, reportProperties);
        if (!(o instanceof Number)) return "#N/A";
        Number minute = (Number)o;

        o = getChild(2).evaluateScalar(topNode, nodeStack, locale, reportProperties);
        if (!(o instanceof Number)) return "#N/A";
        Number second = (Number)o;

        // fraction of a day
        double actualTime = (1 * 60 * 60 * hour.longValue() +
                1 * 60 * minute.longValue() +
                second.longValue());
        double totalTime = 1 * 60 * 60 * 24;
        // For 6, 30, 0: 6*3600 + 30*60 = 23400 seconds, and 23400 / 86400 = 0.2708. No range is
        // checked, so hour 30 gives more than 1 and negative inputs give a negative fraction.
        return actualTime / totalTime;
    }
}
