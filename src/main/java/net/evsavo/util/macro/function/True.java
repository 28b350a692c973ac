/*
 * Implements TRUE, which takes no arguments and always evaluates to the Boolean value true.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns the logical value TRUE.
 */
public class True extends Function {
    public True() {
        super(1);

        name = "TRUE";
        syntax = "TRUE()";
        description = "Returns the logical value TRUE.";
        paramCount = 0;
        paramNames = new String[0];
        paramDescriptions = new String[0];
        paramTypes = new String[0];
        category = "Logical";
    }

    @Override
    public boolean isVolatile() {
        // The function is marked volatile, which the Token contract defines as always being
        // executed.
        return true;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        return true;
    }
}
