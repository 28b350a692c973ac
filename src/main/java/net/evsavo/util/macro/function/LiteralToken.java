/*
 * Holds a fixed string within a parsed expression. It reports itself as constant, and both
 * evaluation and toString return that same string, ignoring the data node, node stack, locale and
 * properties.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A constant string value in an expression.
 */
public class LiteralToken extends Expression {
    public String value;

    public LiteralToken(String val) {
        value = val;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
            ReportProperties properties) {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
