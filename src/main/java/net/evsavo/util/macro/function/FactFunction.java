package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Calculates the factorial of a passed in value.
 */
public class FactFunction extends Function {
    /**
     * Initializes a new instance of the facrotial function.
     */
    public FactFunction() {
		super(1);
		name = "Fact";
		syntax = "Fact(number)";
		description = "Returns the factorial of a number. The factorial of a number is equal to 1*2*3*...* number.";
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
     * Calculate the factorial value of the first parameter.
     *
     * @return the factorial value of the first parameter.
     */
    @Override
   Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
       // Only a missing argument is rejected; any children after the first are ignored.
       if (children.size() < 1)
           throw new EquationException("Missing parameter for Fact()", 1);

       Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
       Object rtn = getError(x);
       if (rtn != null)
           return rtn;

       if (!(x instanceof Number))
           return "#VALUE!";
       // longValue truncates toward zero, so Fact(3.9) is Fact(3) = 6, and Fact(-0.5) becomes 0
       // and returns 1 rather than #NUM!.
       long num = ((Number)x).longValue();

       if (num < 0)
           return "#NUM!";

       // 0! and 1! come back as a plain Long, whatever use.decimal says.
       if (num <= 1)
           return 1L;

       Number fact = NumberUtils.convert(1L, properties.getBoolean("use.decimal"));
        // Starting from 1 means the first step multiplies by 1, so Fact(5) is 1*1*2*3*4*5 = 120.
        for (int i = 1; i <= num; i++)
            fact = NumberUtils.multiply(fact, i, properties.getBoolean("use.decimal"));
        return fact;
	  }
	}
