/*
 * Resolves a named variable in an equation against the data source node tree. evaluate asks the
 * top node for the variable's values and unboxes each one. It then re-parses every String, Integer
 * or BigDecimal as a token, so the value is interpreted as equation input rather than used raw.
 * The optional macro state supplies an "input" format attribute and handles embedded "${"
 * references during that re-parse.
 */
package net.evsavo.util.macro.function;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;

/** *****************************************************************************
 * A variable reference in an equation.
 */
public class VariableRef extends Expression {
    /**
     * Name passed to getVariableValue and returned by toString.
     */
    String variableName;
    /**
     * Stays null when the one-argument constructor is used. In that case no input format is looked
     * up, and the "${" branch passes null to createToken.
     */
    public IMacroState macroState;

    public VariableRef(String val) {
        variableName = val;
    }

    public VariableRef(String val, IMacroState macroState) {
        variableName = val;
        this.macroState = macroState;
    }

    @Override
    public boolean isVariable() {
        return true;
    }

    @Override
    public Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
                           ReportProperties properties)
            throws EquationException {
        try {
            // The returned array is overwritten in place and returned, so callers receive the
            // converted values in the same array object.
            Object newData[] = topNode.getVariableValue(variableName, nodeStack, locale);

            if (newData == null)
                return null;

            // Unbox each value; text and numbers are evaluated again as tokens so the input format applies.
            for (int index = 0; index < newData.length; index++) {
                newData[index] = EvsavoWrapper.unbox(newData[index]);

                // Only these three types are re-tokenized. Other unboxed values, such as Boolean
                // or Double, stay as unbox returned them.
                if (newData[index] instanceof String || newData[index] instanceof Integer || newData[index] instanceof BigDecimal) {
                    // A String "input" attribute wins over the "${" check: with a format set, even
                    // text containing "${" goes through the format-based createToken.
                    Object inputFormat = macroState == null ? null : macroState.getAttributes().get("input");

                    Token tempToken;
                    if (inputFormat instanceof String) {
                        tempToken = MacroEvaluator.createToken(newData[index].toString(), true, false, properties, (String) inputFormat, null);
                    } else if ((newData[index] instanceof String) && ((String) newData[index]).contains("${")) {
                        tempToken = MacroEvaluator.createToken(newData[index].toString(), true, false, properties, macroState);
                    } else {
                        tempToken = MacroEvaluator.createToken(newData[index].toString(), true, false, properties);
                    }

                    // The token is evaluated against the same node stack, so the converted value
                    // can still depend on the current data context.
                    Object tempValue = tempToken.evaluateScalar(topNode, nodeStack, locale, properties);
                    newData[index] = tempValue;
                }
            }
            return newData;
        } catch (DataSourceException ex) {
            // Data source failures become equation errors with code 5 and keep the variable name
            // in the message.
            throw new EquationException("Problem evaluating variable: " + this.variableName, ex, 5);
        }
    }

    @Override
    public String toString() {
        return variableName;
    }
}
