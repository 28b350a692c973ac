/*
 * Returns its arguments as one Object array in argument order. The values are first unboxed, then
 * leading String or Integer values are evaluated again as expressions.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The WFC Range function.
 */
public class RangeFunction extends Function {
    public RangeFunction() {
        super(1);
        name = "RANGE";
        syntax = "RANGE(object1,object2,....)";
        description = "Returns an array of objects.";
        paramCount = -255;

        paramNames = new String[]{"Object"};
        paramDescriptions = new String[]{"is a Range holding one or more object data."};
        paramTypes = new String[]{"Object"};
        category = "Custom";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // The array always has one slot per argument, so a call with no arguments returns an empty
        // array.
        Object[] data = new Object[children.size()];
        for (int i = 0; i < data.length; i++)
            data[i] = getChild(i).evaluateScalar(topNode, nodeStack, locale, properties);

        EvsavoWrapper.unbox(data);

        // lets see if we can convert any found Strings or Integers into expressions
        for (int i = 0; (i < data.length); i++) {
            // Conversion stops at the first value that is neither a String nor an Integer. For
            // arguments "a", 5, 2.5, "b", the first two are parsed and evaluated as expressions,
            // while 2.5 and "b" stay as they were evaluated.
            if ((data[i] instanceof String) || (data[i] instanceof Integer)) {
                Token tempToken = MacroEvaluator.createToken(data[i].toString(), true, false, properties);
                Object tempValue = tempToken.evaluateScalar(topNode, nodeStack, locale, properties);

                data[i] = tempValue;
            } else
                break;
        }
        return data;
    }
}
