package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.reflect.MethodInfo;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Executes a Java method already loaded into memory.
 */
public class CustomFunction extends Function {
    /**
     * The custom function that will handle this.
     */
    public MethodInfo customFunction;

    /**
     * Creates a new instance of CustomFunction.
     *
     * @param libMethod the method that implements this custom function.
     */
    public CustomFunction(MethodInfo libMethod, String fcnName, String fcnFullName, String fcnDesc, Integer numArg, String[] argName, String[] argDesc, String[] ArgType) {
        super(1);
        customFunction = libMethod;
        name = fcnName;
        fullName = fcnFullName;
        description = fcnDesc;
        paramCount = numArg;
        paramNames = argName;
        paramDescriptions = argDesc;
        paramTypes = ArgType;
        category = "Custom";
    }

    /**
     * This is not a factory function - we actually want a separate instance of this token type
     * per instance.
     *
     * @return <CODE>false</CODE> - this token does not act as a factory.
     */
    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * Calculates the value of this equation.
     *
     * @param topNode  The current position in the data tree.
     * @param nodeStack The stack of data nodes in use.
     * @return The value this node will return.
     * @throws net.evsavo.env.EquationException if the parameters are wrong or the custom function fails.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties props) throws EquationException {
        // The argument count must match the Java method's parameter list exactly; extra or missing
        // macro arguments are rejected before any child is evaluated.
        Class[] neededParameters = customFunction.getParameterTypes();
        int foundNumParam = children.size();
        int neededNumParam = neededParameters.length;
        if (foundNumParam != neededNumParam)
            throw new EquationException("Invalid number of parameters for custom function " + customFunction.getName() + " (need " + neededNumParam + "; found " + foundNumParam + ")", 1);

        Object[] foundParameters = new Object[foundNumParam];
        for (int i = 0; i < neededNumParam; i++) {
            Object customMacroValue = getChild(i).evaluate(topNode, nodeStack, locale, props);
            if (!neededParameters[i].isArray()) {
                // A scalar parameter accepts a one-element array as its single value and an empty
                // array as null, so {5} becomes 5 and {} becomes null; two or more elements cannot
                // be narrowed and are an error.
                if (customMacroValue instanceof Object[]) {
                    Object[] arrValue = (Object[])customMacroValue;
                    if (arrValue.length == 0)
                        customMacroValue = null;
                    else if (arrValue.length == 1)
                        customMacroValue = arrValue[0];
                    else
                        throw new EquationException("Custom function " + customFunction.getName() + " returned an array, expected a scalar", 2);
                }
                // String parameters take the String.valueOf form of any other value, so a null
                // argument arrives as the text "null", not as null.
                if ((neededParameters[i] == String.class) && (!(customMacroValue instanceof String)))
                    customMacroValue = String.valueOf(customMacroValue);

                try {
                    foundParameters[i] = EvsavoWrapper.box(customMacroValue);
                } catch (ClassCastException err) {
                    // Only a ClassCastException from boxing is reported as a type mismatch;
                    // customMacroValue is read here for its class name.
                    throw new EquationException("Invalid parameter type for custom function " + customFunction.getName() + " (need " + neededParameters[i].getName() + "; found " + customMacroValue.getClass().getName() + ")", 2);
                }
            } else {
                // array parameters always get an array, wrapping a scalar if needed.
                if (!(customMacroValue instanceof Object[])) {
                    // A scalar passed to an array parameter is wrapped as a one-element array, so
                    // the method always receives an Object[].
                    Object[] arr = new Object[1];
                    arr[0] = customMacroValue;
                    customMacroValue = arr;
                }
                // Boxing is applied to the array's elements; the array itself is what gets passed.
                EvsavoWrapper.box(((Object[])customMacroValue));
                foundParameters[i] = customMacroValue;
            }
        }

        // pass the macro state to the "setmacrostate" custom function, if there is one.
        CustomFunction tokObj = (CustomFunction)MacroEvaluator.functions.get("setmacrostate");
        // A MacroState is created on first use so the "setmacrostate" function never receives
        // null.
        Object[] specialParams = new Object[1];
        if (macroState == null)
            macroState = new MacroState(null, null);
        specialParams[0] = macroState;

        // When a "setmacrostate" function is registered, it is invoked statically before every
        // custom call, so the target method can rely on the state being current. Any failure there
        // aborts the call.
        if (tokObj != null) {
            try {
                tokObj.customFunction.invoke(null, specialParams);
            } catch (Exception e) {
                throw new EquationException("Error storing custom function state " + customFunction.getName(), e, 3);
            }
        }

        Object retObj;
        try {
            // The method is invoked with a null target, so it must be static; every exception it
            // throws is wrapped with error code 3.
            retObj = customFunction.invoke(null, foundParameters);
        } catch (Exception e) {
            throw new EquationException("Error executing custom function " + customFunction.getName(), e, 3);
        }

        return retObj;

    }

    /**
     * Creates the equivalent macro string that will create this object when parsed.
     *
     * @return The equivalent macro representation of this equation object.
     */
    @Override
    public String toString() {
        return customFunction.getName();
    }
}
