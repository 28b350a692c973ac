package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Represents a function in an equation.
 */
public abstract class Function extends Token {
    /**
     * Current state of this macro (variables & all).
     */
    public IMacroState macroState = null;
    
    /**
     * Set by each subclass constructor. It is also what toString returns and what checkParamCount
     * puts in its message.
     */
    protected String name = "";

    /**
     * Returns the name of the function, e.g., "Count".
     * @return the name of the function, e.g., "Count".
     */
    public String getName() {
        return name;
    }

    /**
     * Stays empty unless a subclass assigns it.
     */
    protected String fullName = "";

    /**
     * Returns the full name of the function (for custom functions, the name shown when it is not
     * written in a cell).
     * @return the full name of the function.
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * True if the function returns an array (a range) rather than a single value.
     */
    protected boolean returnsArray;

    protected String syntax = "";

    /**
     * Returns a representation of the function syntax, e.g., "If(logical_test,value_if_true,value_if_false)".
     * @return a representation of the function syntax, e.g., "If(logical_test,value_if_true,value_if_false)".
     */
    public String getSyntax() {
        return syntax;
    }

    protected String description = "";

    /**
     * Returns a description of what the function does.
     * @return a description of what the function does.
     */
    public String getDescription() {
        return description;
    }

    /**
     * checkParamCount compares this exactly with the child count, so a function that takes a
     * variable number of arguments cannot use that check.
     */
    protected Integer paramCount = 0;

    /**
     * Returns the number of parameters, e.g., 3 for If(logical_test,value_if_true,value_if_false).
     * @return The number of parameters.
     */
    public Integer getParamCount() {
        return paramCount;
    }

    /**
     * paramNames, paramDescriptions and paramTypes are indexed by parameter position and stay null
     * unless a subclass constructor sets them.
     */
    protected String[] paramNames;

    /**
     * Returns the names of the parameters, e.g., "Logical_test" for parameter one (0-based) of If.
     * @return The names of the parameters.
     */
    public String[] getParamNames() {
        return paramNames;
    }

    protected String[] paramDescriptions;

    /**
     * Returns descriptions of the parameters, e.g., "is any value or expression that can be evaluated to TRUE or FALSE." for parameter one (0-based) of If.
     * @return Descriptions of the parameters.
     */
    public String[] getParamDescriptions() {
        return paramDescriptions;
    }

    protected String[] paramTypes;

    /**
     * Returns the parameter types, e.g., "logical" for parameter one (0-based) of If.
     * @return The parameter types.
     */
    public String[] getParamTypes() {
        return paramTypes;
    }

    protected String category = "";

    /**
     * Returns the category, e.g., "Logical" for If.
     * @return The category.
     */
    public String getCategory() {
        return category;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * This is separate from isVolatile(). Nothing in this class sets it, so it stays false unless
     * a subclass assigns it.
     */
    protected boolean volatileFlag;

    /**
     * Returns true if this function is flagged as volatile.
     * @return the volatile flag.
     */
    public boolean isVolatileFlag() {
        return volatileFlag;
    }

    /**
     * Construct a function with the given operator strength.
     * @param priority how high this priority is, higher means we will do this before a lower one even if they are at the same level in the tree.
     * A higher number means it is closer to the value so will be done first.
     */
    public Function(int priority) {
        super(priority);
    }

    /**
     * The child count must equal paramCount exactly, so extra arguments also raise the "Missing
     * parameter" error.
     */
    protected void checkParamCount() throws EquationException {
        if (childCount() != paramCount)
            throw new EquationException("Missing parameter for " + name + "()", 1);
    }

    /**
     * Evaluate all the parameters of the function (not including anything inside nested functions).
     * Parameters that evaluate to null are skipped.
     * @return a list of all the parameter values.
     * @throws EquationException if could not evaluate all the parameters (e.g., unspecifed variables).
     */
    protected List<Object> evaluateAll(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        int nParams = childCount();
        List<Object> values = new ArrayList<Object>(nParams);
        for (int i = 0; i < nParams; ++i) {
            Object param = getChild(i).evaluateScalar(topNode, nodeStack, locale, properties);
            // Null results are dropped, so the list can be shorter than the child count and its
            // positions may no longer match parameter positions.
            if (param != null)
                values.add(param);
        }
        return values;
    }

    /**
     * Evaluate the parameter at the given index as a date/time object.
     * @return the parsed date/time, or "#N/A" if the parameter is null.
     */
    protected Object evaluateDateAt(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, int index, ReportProperties properties) throws EquationException {
        Object param = getChild(index).evaluateScalar(topNode, nodeStack, locale, properties);
        // Only null becomes #N/A. Every other value goes to EvsavoDateTime.parse unchanged.
        if (param == null) {
            return "#N/A";
        }

        return EvsavoDateTime.parse(param);
    }

    /**
     * Calculates all the function child values (e.g., if children are 1, 2, functionName (1, 3), 5.
     * We generate a single list of [1, 2, 2, 5].
     *
     * @return a list of all numbers from the children. Returns if find errors or non-numbers.
     */
    protected Object collectNumbers(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // At least one child is required, and the message text is the same whichever function
        // calls this.
        if (children.size() < 1) {
            throw new EquationException("Missing parameter for STDEVA()", 1);
        }

        // walk through the children one at a time getting numbers (arrays are expanded into numbers).
        List<Number> nums = new ArrayList<Number>();
        for (int i = 0; i < children.size(); i++) {
            // Each child is read as an array, so a range contributes every value it holds.
            Object[] data = getChild(i).evaluateArray(topNode, nodeStack, locale, properties);

            // add in numbers found for this child.
            for (Object datum : data) {
                // The first error value stops collection and is returned in place of the list.
                // Callers must check for a List before using the result.
                Object rtn = getError(datum);
                if (rtn != null)
                    return rtn;
                if (datum instanceof Number)
                    nums.add((Number)datum);

                else if (datum instanceof String) {
                    DebugException2.breakIfDebug();
                    // Text is parsed using the caller's locale. Text that does not parse gives
                    // #VALUE! and stops collection.
                    Number num = NumberUtils.parseLocalized((String)datum, locale);
                    if (num == null) {
                        return "#VALUE!";
                    }
                    nums.add(num);
                } else if (datum instanceof Boolean) {
                    DebugException2.breakIfDebug();
                    // Booleans count as 1 and 0, so TRUE and FALSE change the result instead of
                    // being skipped.
                    nums.add(((Boolean) datum) ? 1 : 0);

                } else {
                    DebugException2.breakIfDebug();
                    // Any other type stops collection with #VALUE!.
                    return "#VALUE!";
                }
            }
        }

        return nums;
    }
}
