package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns if the given number is odd.
 */
public class IsOddFunction extends Function {
	/**
     * Initializes a new instance of the functionl.
     */
    public IsOddFunction() {
		super(1);
		name = "ISODD";
		syntax = "ISODD(number)";
		description = "Returns TRUE if number is odd, or FALSE if number is even.";
		paramCount = 1;
		paramNames = new String[] {"Number"};
		paramDescriptions = new String[] {"is the number, any real number."};
		paramTypes = new String[] {"number"};
		category = "Math & Trig";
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
     * Performs an odd function. Returns TRUE if the supplied parm is an odd number, otherwise false.
     *
     * @return true if the supplied parms is an odd number, otherwise false.
     */
    @Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
       if (children.size() < 1)
           throw new EquationException("Missing parameter for ISODD()", 1);

       Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
       // Error values from the argument are returned as they are, instead of a boolean.
       Object rtn = getError(x);
       if (rtn != null)
           return rtn;

       if (x instanceof Number) {
           // longValue truncates toward zero, so 3.7 is tested as 3 and gives TRUE.
           Long n = ((Number)x).longValue();
           // Compared with 0, not 1, because a negative odd number leaves -1, for example -3 % 2
           // == -1.
           return (n % 2) != 0;
       }

       // Any value that is not a Number, including numeric text, gives #VALUE!.
       return "#VALUE!";
	}
}
