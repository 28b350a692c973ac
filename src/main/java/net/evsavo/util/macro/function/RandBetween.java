package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.Random;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

public class RandBetween extends Function {
    private static final Random random = new Random();

    public RandBetween() {
        super(1);

        name = "RANDBETWEEN";
        syntax = "RANDBETWEEN(Bottom,Top)";
        description = "Returns a random integer number between the numbers you specify.";
        paramCount = 2;
        paramNames = new String[]{"Bottom", "Top"};
        paramDescriptions = new String[]{"is the smallest integer RANDBETWEEN will return.", "is the largest integer RANDBETWEEN will return."};
        paramTypes = new String[]{"number", "number"};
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
     * Returns a uniform integer from bottom to top inclusive. Both bounds are truncated to int
     * first.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() < 2)
            throw new EquationException("Missing parameter for RandBetween()", 1);

        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        Object rtn = firstError(x, y);
        if (rtn != null)
            return rtn;

        if (x instanceof Number && y instanceof Number) {
            int max = ((Number) y).intValue();
            int min = ((Number) x).intValue();
            // Example: min 3 and max 5 give range 3, so nextInt yields 0..2 and the result is
            // 3..5. When top < bottom, range is zero or negative and an error value is returned.
            int range = max - min + 1;
            if (range <= 0)
                return "#NUM!";
            return NumberUtils.convert(random.nextInt(range) + min, properties.getBoolean("use.decimal"));
        } else
            return "#VALUE!";
    }

}
