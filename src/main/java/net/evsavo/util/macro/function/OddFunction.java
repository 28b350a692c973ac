package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the ODD function.
 */
public class OddFunction extends Function {

    public OddFunction() {
        super(1);
        name = "ODD";
        syntax = "ODD(number)";
        description = "Returns number rounded up to the nearest odd integer.";
        paramCount = 1;

        paramNames = new String[] { "Number" };
        paramDescriptions = new String[] { "is the number, any real number." };
        paramTypes = new String[] { "number" };
        category = "Math & Trig";

    }
    @Override
    public boolean isVolatile() {
        return true;
    }

    /**
     * Arguments after the first are ignored; only a missing one throws.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // get expected parameters
        if (children.size() < 1)
            throw new EquationException("Missing parameter for ODD()", 1);
        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);

        Object rtn = getError(x);
        if (rtn != null)
            return rtn;

        // Anything but a number, including text, gives "#VALUE!".
        if (! (x instanceof Number))
            return "#VALUE!";

        Double num = ((Number) x).doubleValue();
        Number numOdded;
        // Rounds away from zero before forcing oddness: 1.5 becomes 3, -1.5 becomes -3, 0 becomes
        // 1 and 2 becomes 3.
        if (num >= 0) {
             numOdded = NumberUtils.ceil(num, properties.getBoolean("use.decimal"));
        } else {
            numOdded = NumberUtils.floor(num, properties.getBoolean("use.decimal"));
        }

        // The value is already whole after ceil or floor, so longValue does not truncate.
        if (numOdded.longValue() % 2 == 0) {
            // Negative even values move down, e.g. -2 becomes -3, so the result stays on the side
            // of zero where it started.
            if (numOdded.longValue() >= 0)
                numOdded = NumberUtils.add(numOdded, 1, properties.getBoolean("use.decimal"));
            else
                numOdded = NumberUtils.subtract(numOdded, 1, properties.getBoolean("use.decimal"));
        }
        return numOdded;
    }
}
