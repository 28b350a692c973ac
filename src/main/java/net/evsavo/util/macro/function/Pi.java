package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

public class Pi extends Function {

    public Pi() {
        super(1);

        name = "PI";
        syntax = "PI";
        description = "Returns the number 3.141592653589793, the mathematical constant pi, accurate to 15 digits.";
        paramCount = 0;
        paramNames = new String[]{};
        paramDescriptions = new String[]{};
        paramTypes = new String[]{};
        category = "Math & Trig";
    }

    /**
     * Any function that gets affected by other events in the system is volatile (eg |Rand| will return different
     * results even if you type in the same equation).
     *
     * @return true if volatile.
     */
    @Override
    public boolean isVolatile() {
        return true;
    }

    /**
     * Takes no arguments; any parameter throws, although the message text names POWER.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() != 0) {
            throw new EquationException("Missing parameter for POWER()", 1);
        }

        // The "use.decimal" property chooses the numeric type of the result.
        return NumberUtils.convert(Math.PI, properties.getBoolean("use.decimal"));
    }

}
