/*
 * Supplies the TODAY() function. It takes no arguments and returns midnight at the start of the
 * current UTC date, wrapped as an EvsavoDateTime with the UTC zone.
 */
package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

public class Today extends Function {

    public Today() {
        super(1);

        name = "TODAY";
        syntax = "TODAY()";
        // Declared non-volatile, so the date may be reused rather than recomputed on every call.
        description = "Returns the current date in the UTC timezone.";
        // No parameters are declared, and compute never looks at its children.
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
     * The date is read in UTC, so close to midnight it can differ from the date in the server's
     * own time zone. The time part is always 00:00:00.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,  ReportProperties reportProperties) throws EquationException {
        // start of the current day, in UTC
        return new EvsavoDateTime(LocalDate.now(ZoneId.of("UTC")).atStartOfDay().atZone(ZoneId.of("UTC")));
    }
}
