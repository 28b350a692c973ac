/*
 * Implements TOUTCTIME. The single argument is turned into an EvsavoDateTime, and the same instant
 * is re-expressed at offset UTC. A null argument gives "#N/A". Any other failure inside the try is
 * wrapped in an EquationException that names the argument's expression.
 */
package net.evsavo.util.macro.function;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Converts a local DateTime to a UTC DateTime.
 */
public class ToUtcTime extends Function {
    public ToUtcTime() {
        super(1);

        name = "TOUTCTIME";
        syntax = "ToUtcTime(date)";
        description = "Converts a local DateTimeToken to a UTC DateTimeToken.";
        paramNames = new String[] {"date"};
        paramDescriptions = new String[] {"A datetime that is in the local timezone."};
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
        if (children.size() != 1)
            throw new EquationException("Invalid number of parameters for ToUtcTime() (need 1; found " + children.size() + ")", 1);

        try {
            Object param = getChild(0).evaluateScalar(topNode, nodeStack, locale, reportProperties);
            if (param == null)
                return "#N/A";

            OffsetDateTime utcDatetime = ((EvsavoDateTime)EvsavoDateTime.tryParse(param)).getOffsetDateTime();
            // The instant is kept and the offset becomes Z. For example, 14:00+02:00 becomes
            // 12:00Z.
            ZonedDateTime zdt  = utcDatetime.atZoneSameInstant(ZoneOffset.UTC);
            // The result is built from an OffsetDateTime, so it carries a plain Z offset rather
            // than a region zone.
            return new EvsavoDateTime(zdt.toOffsetDateTime());
        } catch (Exception e) {
            // Exceptions from the child's evaluation are caught here as well and rewrapped.
            throw new EquationException("Problem evaluating ToUtcTime function for expression: " + children.get(0), e, 0);
        }

    }
}
