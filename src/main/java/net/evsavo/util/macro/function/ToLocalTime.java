/*
 * Implements TOLOCALTIME. The single argument is turned into an EvsavoDateTime, and the same
 * instant is re-expressed in the JVM's default time zone. A null argument gives "#N/A". Every
 * other failure inside compute is wrapped in an EquationException that names the argument's
 * expression.
 */
package net.evsavo.util.macro.function;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Converts a UTC DateTime to the DateTime in the local timezone.
 */
public class ToLocalTime extends Function {
    public ToLocalTime() {
        super(1);

        name = "TOLOCALTIME";
        syntax = "ToLocalTime(date)";
        description = "Converts a UTC DateTimeToken to the DateTimeToken in the local timezone.";
        paramNames = new String[] {"date"};
        paramDescriptions = new String[] {"A datetime that is in the UTC timezone."};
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
        // This count check sits outside the try, so its exception is not rewrapped.
        if (children.size() != 1)
            throw new EquationException("Invalid number of parameters for ToLocalTime() (need 1; found " + children.size() + ")", 1);

        try {
            Object param = getChild(0).evaluateScalar(topNode, nodeStack, locale, reportProperties);
            // A null argument gives "#N/A"; any other failure, including a value tryParse cannot
            // turn into a EvsavoDateTime, becomes an EquationException.
            if (param == null)
                return "#N/A";

            // The input's own offset is used to locate the instant. A value that is not actually
            // UTC is still converted from the moment it represents.
            OffsetDateTime utcDatetime = ((EvsavoDateTime)EvsavoDateTime.tryParse(param)).getOffsetDateTime();
            // atZoneSameInstant keeps the instant and changes the wall-clock time. For example,
            // 12:00Z with a default zone at +02:00 becomes 14:00.
            ZonedDateTime zdt  = utcDatetime.atZoneSameInstant(ZoneId.systemDefault());
            return new EvsavoDateTime(zdt);
        } catch (Exception e) {
            // This catch also catches an EquationException thrown by the child's evaluation, so
            // such an error arrives wrapped with this message.
            throw new EquationException("Problem evaluating ToLocalTime function for expression: " + children.get(0), e, 0);
        }
    }
}
