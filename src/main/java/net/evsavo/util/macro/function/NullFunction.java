package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Creates a null (empty) value.
 */
public class NullFunction extends Function {

    /**
     * Arguments passed to NULL() are never read, so NULL(1) also gives null.
     */
    public NullFunction() {
		super(1);
		name = "NULL";
		syntax = "NULL()";
		description = "Returns the null (empty) value.";
		paramCount = 0;
		paramNames = new String[0];
		paramDescriptions = new String[0];
		paramTypes = new String[0];
		category = "Logical";
	}

    /**
     * Returns false: the result never changes.
     */
    @Override
    public boolean isVolatile() {
        return false;
    }

	/**
	 * Return null always.
	 *
	 * @return null.
	 */
    @Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		return null;
	}
}
