/*
 * Supplies UTCNOW(), a function with no arguments that returns the current instant as an
 * EvsavoDateTime. The value holds an OffsetDateTime with offset zero.
 */
package net.evsavo.util.macro.function;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

public class UtcNow extends Function {
    /**
     * A new value is read on each evaluation although the function is declared non-volatile.
     */
    public UtcNow() {
        super(1);

        name = "UTCNOW";
        syntax = "UTCNOW()";
        description = "Returns the current UTC date and time.";
        // No parameters are declared, and compute does not evaluate any children.
        paramCount = 0;
        paramNames = new String[0];
        paramDescriptions = new String[0];
        paramTypes = new String[0];
        category = "Date & Time";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * Unlike TODAY, the time of day is kept. It uses a fixed zero offset rather than a named zone.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        // don't convert - return DateTime object for formatting
        return new EvsavoDateTime(OffsetDateTime.now(ZoneOffset.UTC));
    }
}
