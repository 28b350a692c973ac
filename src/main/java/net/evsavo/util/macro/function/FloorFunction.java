package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Rounds the given number down to the next multiple of the given significance.
 */
public class FloorFunction extends Function {
	/**
     * Initializes a new instance of the functionl.
     */
    public FloorFunction() {
		super(1);
		name = "FLOOR";
		syntax = "FLOOR(number,number)";
		description = "Returns a number rounded down to the nearest integer or to the nearest multiple of significance.";
		paramCount = 2;
		paramNames = new String[] {"Number", "Number"};
		paramDescriptions = new String[] {"is the number, any real number.", "is the number of significance."};
		paramTypes = new String[] {"number", "number"};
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
     * Rounds the first parameter to a multiple of the second parameter value. If exactly one of the two parameters is negative, gives error #NUM!.
     *
     * @return The first parameter rounded to a multiple of the second parameter value.
     */
    @Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
       // Only the first argument is required. With one argument the value is rounded down to an
       // integer.
       if (children.size() < 1)
           throw new EquationException("Missing parameter for FLOOR()", 1);

       Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
       Object rtn = getError(x);
       if (rtn != null)
           return rtn;

       // The second argument is not passed through getError, so an error value there is not a
       // Number and gives #VALUE!.
       if (children.size() > 1) {
           Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
           if (!(x instanceof Number) || !(y instanceof Number)) {
               return "#VALUE!";
           }

           // check for one of the numbers negative, the other positive.
           int neg = 0;
           if (((Number)x).doubleValue() < 0)
               ++neg;
           if (((Number)y).doubleValue() < 0)
               ++neg;
           // Only mixed signs give #NUM!, and zero counts as non-negative. Two negatives are
           // allowed: FLOOR(-7, -2) is FLOOR(3.5)*-2 = 3*-2 = -6.
           if (neg == 1)
               return "#NUM!";

           // Divide, round down, then multiply back by the significance. For example, FLOOR(7, 2)
           // is FLOOR(3.5)*2 = 6.
           Number ceiling = NumberUtils.floor(NumberUtils.divide((Number)x, (Number)y, properties.getBoolean("use.decimal")), properties.getBoolean("use.decimal"));
           return NumberUtils.multiply(ceiling, (Number)y, properties.getBoolean("use.decimal"));
       }

       if (!(x instanceof Number))
           return "#VALUE!";

       // Single-argument form. The type check comes after the error check, so an error value is
       // returned before #VALUE! is considered.
       return NumberUtils.floor((Number)x, properties.getBoolean("use.decimal"));
	}   // compute
}   // end Floor class
