package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.EvsavoEventHandler;

/**
 * Find the current value of a running total and return it.
 */
public class GetTotalFunction extends Function {
	/**
     * Initializes a new instance of the functionl.
     */
    public GetTotalFunction() {
		super(1);
		name = "GETTOTAL";
		syntax = name + "(key)";
		description = "Get number of running total.";
		paramNames = new String[] {"Key"};
		paramDescriptions = new String[] {"the name of the running total you want to return"};
		paramTypes = new String[] {"text"};
		// Taken from paramNames so the count and the metadata arrays stay in step; here it is 1.
		paramCount = paramNames.length;
		category = "Statistical";
	}

	/**
	 * Returns the current value of the specified running total,
	 * or 0 if there is none.
	 *
	 * @return value of the running total.
	 */
    @Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        int numberOfParameters = this.childCount();
		// Exactly one argument is accepted; both too few and too many arguments raise this same
		// message.
		if (numberOfParameters != this.paramCount)
			throw new EquationException("Missing parameter for " + name + "()", 1);

		ArrayList<Object> values = new ArrayList<Object>();
		for (int i = 0; i < numberOfParameters; i++) {
			Object parameter = getChild(i).evaluateScalar(topNode, nodeStack, locale, properties);
			// A null key gives #N/A and an error value is returned unchanged, both before any
			// lookup.
			if (parameter == null)
				return "#N/A";
			Object rtn = getError(parameter);
			if (rtn != null)
				return rtn;
			values.add(i, parameter);
		}

		String keyParameter = values.get(0).toString();

		// Kept when there is no macro state, no event handler, or no data stored under the key.
		Number result = 0;
		if (macroState != null) {
		    EvsavoEventHandler eventHandler = macroState.getEventHandler();
		    if (eventHandler != null) {
		        Object data = eventHandler.getData(keyParameter);
		        if (data != null) {
		            // The stored value must be a Number; anything else makes this cast throw a
		            // ClassCastException.
		            result = (Number)data;
		        }
		    }

		}

		return result;

	}

}
