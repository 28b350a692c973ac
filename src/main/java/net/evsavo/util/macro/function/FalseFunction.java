package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Creates a false boolean value.
 */
public class FalseFunction extends Function {
	/**
     * Initializes a new instance of the functionl.
     */
    public FalseFunction() {
		// The 1 passed to the superclass is not explained here; paramCount below is 0 and FALSE()
		// takes no arguments.
		super(1);
		name = "FALSE";
		syntax = "FALSE()";
		description = "Returns the logical value FALSE.";
		// FALSE() takes no arguments, so every parameter metadata array is empty, matching
		// paramCount.
		paramCount = 0;
		paramNames = new String[0];
		paramDescriptions = new String[0];
		paramTypes = new String[0];
		category = "Logical";
	}

    /**
     * Return true if this function should be re-evaluated after every data item.
     *
     * @return true
     */
    @Override
    public boolean isVolatile() {
                    return true;
            }

	/**
	 * Return false always.
	 *
	 * @return false.
	 */
    @Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// The primitive is autoboxed, so callers receive a Boolean object.
		return false;
	}

}
