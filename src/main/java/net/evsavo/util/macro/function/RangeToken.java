package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.xmlreport.ReportProperties;

/**
 * An empty range: what a null value becomes in an equation. Functions skip it, binary operators
 * count it as 0.
 */
public class RangeToken extends Expression {

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) {
        // an empty array, which evaluate and evaluateScalar turn into null
        return new Object[0];
    }

    /**
     * Prints as nothing, so an empty range leaves no text in a printed equation.
     */
    @Override
    public String toString() {
        return "";
    }
}
