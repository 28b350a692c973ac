package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Performs an if expression returning eitehr param 2 or param 3 based on the result of the expression in the first param.
 */
public class IfFunction extends Function {
    /**
     * Initializes a new instance of the if function.
     */
    public IfFunction() {
		super(1);
		name = "IF";
		syntax = "IF(logical_test,value_if_true,value_if_false)";
		description = "Checks whether a condition is met, and returns one value if TRUE, and another value if FALSE.";
		paramCount = 3;
		paramNames = new String[]{"Logical_test", "Value_if_true", "Value_if_false"};
		paramDescriptions = new String[]{"is any value or expression that can be evaluated to TRUE or FALSE.", "is the value that is returned if Logical_test is TRUE.", "is the value that is returned if Logical_test is FALSE."};
		paramTypes = new String[]{"logical", "any", "any"};
		category = "Logical";
	}

    /**
     * Return true if this function should be re-evaluated after every data item.
     *
     * @return false
     */
    @Override
    public boolean isVolatile() {
                    return false;
            }

	/**
     * Returns the second parameter if the first parameter is TRUE, otherwise the third parameter.
     *
     * @return the selected parameter value, or "#N/A" if the test is not a boolean or the selected value is null.
     */
    @Override
	   Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
       // Only the branch that is taken is evaluated and checked for presence, so IF(TRUE, 1) works
       // without a third argument.
       if (children.size() == 0)
           throw new EquationException("Missing parameter for if()", 1);

       Object objectStringArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
       // The test is not coerced: a number such as 1, text such as "TRUE", or an error value all
       // give #N/A.
       if (!(objectStringArray instanceof Boolean))
           return "#N/A";
       Boolean ifResult = (Boolean)objectStringArray;

       if (ifResult) {
           if (children.size() < 2)
               throw new EquationException("Missing parameter for if()", 1);

           Object objectTrueResultArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
           // A null result from the chosen branch is reported as #N/A instead of being returned.
           if (objectTrueResultArray == null)
               return "#N/A";
           return objectTrueResultArray;
       }
       // Reached only when the test is false, so the third argument is required only here.
       if (children.size() < 3)
           throw new EquationException("Missing parameter for if()", 1);


       Object objectFalseResultArray = getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);
       if (objectFalseResultArray == null)
           return "#N/A";
       return objectFalseResultArray;
	}
}
