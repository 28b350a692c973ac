package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.EvsavoEventHandler;

/**
 * Adds the supplied amount to the running grand total. Returns an empty string unless returnTotal is set.
 */
public class AddTotal extends Function {
    public AddTotal() {
        super(1);

        name = "ADDTOTAL";
        syntax = name + "(number, key)";
        description = "Adds number to running total.";
        paramNames = new String[] {"Number", "Key"};
        paramDescriptions = new String[] {"the number you want to add to the running total", "the name of the running total to use"};
        paramTypes = new String[] {"number", "text"};
        paramCount = paramNames.length;
        category = "Statistical";
    }

    protected boolean returnTotal = false;

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        int numberOfParameters = childCount();
        // Any count other than two, including too many arguments, is reported as a missing
        // parameter.
        if (numberOfParameters != paramCount)
            throw new EquationException("Missing parameter for " + name + "()", 1);

        // First get all the data and do error and null handling.
        ArrayList<Object> values = new ArrayList<Object>();
        for (int i = 0; i < numberOfParameters; i++) {
            Object parameter = this.getChild(i).evaluateScalar(topNode, nodeStack, locale, reportProperties);
            // missing values count as 0
            if (parameter == null) {
                values.add(i, 0);
            } else {
                Object rtn = getError(parameter);
                // an error value is returned as is
                if (rtn != null)
                    return rtn;
                values.add(i, parameter);
            }
        }

        // Then do type conversion.
        Number numberParameter = NumberUtils.parseNumber(values.get(0).toString(), reportProperties.getBoolean("use.decimal"));
        String keyParameter = values.get(1).toString();

        // Total going into this element
        Number result = NumberUtils.convert(0, reportProperties.getBoolean("use.decimal"));

        // Get the value (if any) out of the event handler, and add to it and put it back.
        if (macroState != null) {
            EvsavoEventHandler eventHandler = macroState.getEventHandler();
            if (eventHandler != null) {
                Object data = eventHandler.getData(keyParameter);
                // A stored value that is not a Number, or no stored value, restarts the total from
                // 0.
                if (data instanceof Number) {
                    result = (Number) data;
                }
                result = NumberUtils.add(result, numberParameter, reportProperties.getBoolean("use.decimal"));
                // The running total is kept per key in the event handler and shared by every call
                // that uses the same key.
                eventHandler.setData(keyParameter, result);
            }
        }

        // Return the result
        if (returnTotal) {
            // Only subclasses that set returnTotal get the total back; otherwise the call outputs
            // nothing.
            return result;
        } else {
            return "";
        }
    }
}
