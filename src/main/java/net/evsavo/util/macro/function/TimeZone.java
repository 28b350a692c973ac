/*
 * Implements TIMEZONE. It evaluates its single argument and, for an EvsavoDateTime, returns the
 * zone ID of its ZonedDateTime as text. Any other value is returned unchanged.
 */
package net.evsavo.util.macro.function;

import java.time.ZonedDateTime;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns the time zone of a datetime.
 */
public class TimeZone extends Function {
    public TimeZone() {
        super(1);

        name = "TIMEZONE";
        syntax = "TimeZone(datetime)";
        description = "Returns the time zone of a datetime.";
        paramNames = new String[] {"date"};
        paramDescriptions = new String[] {"A datetime"};
        paramTypes = new String[] { "date"};
        paramCount = paramNames.length;
        category = "Date & Time";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        // Exactly one child is required, and any other count throws.
        if (children.size() != 1)
            throw new EquationException("Invalid number of parameters for TimeZone() (need 1; found " + children.size() + ")", 1);

        // Anything that is not a EvsavoDateTime, including nulls and error strings, is passed
        // through unchanged.
        Object data = getChild(0).evaluateScalar(topNode, nodeStack, locale, reportProperties);
        if (!(data instanceof EvsavoDateTime))
            return data;

        ZonedDateTime zdt = ((EvsavoDateTime) data).getZonedDateTime();
        // ZoneId.getId yields a region ID such as "Europe/Paris" or an offset ID such as "+02:00",
        // depending on the zone the ZonedDateTime carries.
        return zdt.getZone().getId();
    }
}
