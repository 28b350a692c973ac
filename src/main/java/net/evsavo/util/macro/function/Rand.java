package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

public class Rand extends Function {

    public Rand() {
        super(1);

        name = "RAND";
        syntax = "RAND";
        description = "Returns an evenly distributed random real number greater than or equal to 0 and less than 1.";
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
     * Takes no arguments; any parameter throws. The result is in [0, 1), and its type is chosen by
     * "use.decimal".
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() != 0)
            throw new EquationException("Missing parameter for Rand()", 1);

        return NumberUtils.convert(Math.random(), properties.getBoolean("use.decimal"));
    }

}
