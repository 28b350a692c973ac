package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements an operator that returns an array identical to the passed in array except
 * duplicate values have been removed.
 */
public class DistinctFunction extends Function {

    public DistinctFunction() {
        super(1);
        name = "DISTINCT";
        syntax = "DISTINCT(sourceArray)";
        description = "Returns an array identical to the passed in array except duplicate values have been removed.";
        paramCount = 1;

        paramNames = new String[] { "sourceArray" };
        paramDescriptions = new String[] { "The array to remove duplicate values from." };
        paramTypes = new String[] { "Object []" };
        category = "Custom";
        returnsArray = true;
    }
    @Override
    public boolean isVolatile() {
        return true;
    }
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // get expected parameters
        if (children.size() != 1)
            throw new EquationException("Missing parameter for Distinct()", 1);
        Object source = getChild(0).evaluateArray(topNode, nodeStack, locale, properties);
        // An array result is scanned with equals against every item kept so far, keeping the first
        // occurrence in order; this costs O(n²).
        if (source.getClass().isArray()) {
            List<Object> arr = new ArrayList<>();
            for (Object item : (Object[])source) {
                boolean alreadyHaveIt = false;
                for (Object arrOn : arr) {
                    // A null item already in the list is compared safely with the
                    // next item.
                    if (Objects.equals(arrOn, item)) {
                        alreadyHaveIt = true;
                        break;
                    }
                }
                if (!alreadyHaveIt)
                    arr.add(item);
            }
            return arr.toArray();
        }
        // Non-array results are unexpected here; they are wrapped so callers always get an
        // Object[].
        DebugException2.breakIfDebug(); // shouldn't happen
        if(source instanceof Object[])
            return source; // return everything (already in an Object[])
        return new Object[] {source};
    }
}
