/*
 * Computes the secant of a numeric argument as 1 divided by its cosine, with the angle in radians
 * as Math.cos requires. A non-number, null included, gives "#VALUE!". The double result is passed
 * to NumberUtils.convert along with the use.decimal property.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The WFC Sec function.
 */
public class SecFunction extends Function {
    public SecFunction() {
        super(1);
        name = "SEC";
        syntax = "SEC(number)";
        description = "Returns the secant of an angle.";
        paramCount = 1;

        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the number, any real number."};
        paramTypes = new String[]{"number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() < 1)
            throw new EquationException("Missing parameter for SEC()", 1);

        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        if (x instanceof Number) {
            Double m = ((Number) x).doubleValue();
            // For example, SEC(0) is 1 / 1 = 1.0, and SEC(Math.PI / 3) is about 2, since its
            // cosine is about 0.5.
            return net.evsavo.util.number.NumberUtils.convert(1 / Math.cos(m), properties.getBoolean("use.decimal"));
        }
        return "#VALUE!";
    }
}
