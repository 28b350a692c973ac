package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * An operand in an equation: a literal value or a variable reference. An expression evaluates to
 * itself; subclasses implement either compute or evaluate.
 */
public abstract class Expression extends Token {

    /**
     * Operands take the priority a parenthesized group gets, so operators always take them as
     * children.
     */
    public Expression() {
        super(1);
    }

    /**
     * Negate the value (a leading '-' folded into the operand). Only numeric operands can be
     * negated.
     */
    public void negate() {
        // Operands that cannot be negated keep this default and throw, so a leading '-' on them
        // fails instead of being dropped.
        throw new IllegalArgumentException("Cannot negate " + this);
    }

    /**
     * @return true if this is a numeric literal.
     */
    public boolean isNumeric() {
        return false;
    }

    /**
     * @return true if the value never depends on the data.
     */
    public boolean isConstant() {
        return false;
    }

    /**
     * @return true if this is a reference to a variable.
     */
    public boolean isVariable() {
        return false;
    }

    /**
     * The value of an expression is what evaluate returns.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Delegates to evaluate, so a subclass that implements only evaluate still works anywhere
        // compute is called.
        return evaluate(topNode, nodeStack, locale, properties);
    }
}
