package net.evsavo.util.macro.function;

import java.time.OffsetDateTime;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

public class NowFunction extends Function {

    public NowFunction() {
        super(1);
        name = "NOW";
        syntax = "NOW()";
        description = "Returns the current date and time, in the time zone of this system.";
        // No parameters; compute does not look at any arguments that are given anyway.
        paramCount = 0;
        paramNames = new String[0];
        paramDescriptions = new String[0];
        paramTypes = new String[0];
        category = "Date & Time";
    }

    /**
     * A new value is read on each evaluation.
     */
    @Override
    public boolean isVolatile() {
        return true;
    }

    /**
     * Each call reads the system clock in the default time zone, and that offset is kept in the
     * returned value.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        // don't convert - return DateTime object for formatting
        return new EvsavoDateTime(OffsetDateTime.now());
    }
}
