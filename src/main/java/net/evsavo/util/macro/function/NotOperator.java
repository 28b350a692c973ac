package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Logical NOT of one operand, written as !x, not x or NOT(x).
 */
public class NotOperator extends Function {

    public NotOperator() {
        // Binds tighter than the comparison and logical operators, so !a == b is (!a) == b.
        super(2);
        name = "NOT";
        syntax = "NOT(logical)";
        description = "Changes FALSE to TRUE, or TRUE to FALSE.";
        paramCount = 1;
        paramNames = new String[]{"Logical"};
        paramDescriptions = new String[]{"is a value or expression that can be evaluated to TRUE or FALSE."};
        paramTypes = new String[]{"logical"};
        category = "Logical";
    }

    /**
     * Returns false: the result depends only on the operand.
     */
    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Exactly one argument is accepted; NOT() or NOT(a,b) throws instead of returning an error
        // value.
        if (children.size() != 1)
            throw new EquationException("Invalid number of parameters for Not() (need 1; found " + children.size() + ")", 1);

        // The operand is reduced to one value before the type checks below.
        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object rtn = getError(x);
        if (rtn != null)
            return rtn;

        // A missing value counts as false; a number is true when it is not zero.
        x = ComparisonOperator.nullToFalse(x);
        if (x instanceof Boolean)
            return ((Boolean) x).booleanValue() ? Boolean.FALSE : Boolean.TRUE;
        if (x instanceof Number)
            return (((Number) x).doubleValue() != 0) ? Boolean.FALSE : Boolean.TRUE;
        // Text and any other type give "#VALUE!" instead of throwing.
        return "#VALUE!";
    }

    @Override
    public String toString() {
        return "!";
    }
}
