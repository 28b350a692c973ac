package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 *  Operator for comparing.
 */
public class GreaterThanOperator extends ComparisonOperator {
	/**
	 * Instance of the macro token.
	 */
	public GreaterThanOperator() {
		super(4);
	}

	/**
	 * Calculates ">" for the child values.
	 *
	 * @return true if first child is greater than the second.
	 */
    @Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
		Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
       // Both sides are evaluated first, and the first error found is returned.
       Object rtn = firstError(x, y);
       if (rtn != null)
           return rtn;

		// Strictly greater: equal numbers give FALSE. use.decimal is honoured, and numbers are
		// compared before any date parsing.
		if (x instanceof Number && y instanceof Number)
            return (NumberUtils.compare((Number)x, (Number)y, properties.getBoolean("use.decimal")) > 0) ? Boolean.TRUE : Boolean.FALSE;

        // Anything that is not two numbers is retried as two dates. Any other pair, such as text
        // against a number, gives #VALUE!.
        x = EvsavoDateTime.tryParse(x);
        y = EvsavoDateTime.tryParse(y);
        if (x instanceof EvsavoDateTime && y instanceof EvsavoDateTime)
            return ((EvsavoDateTime)x).compareTo(y) > 0;

		return "#VALUE!";
	}

	/**
	 * Returns a character representation of the operator.
	 *
	 * @return a character representation of the operator.
	 */
    @Override
	public String toString() {
		return ">";
	}

}
