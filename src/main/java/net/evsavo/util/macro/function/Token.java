package net.evsavo.util.macro.function;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The parent class used by all token classes.
 */
public abstract class Token {

    /** The parent token. This will be null if this is the top token. */
    private Token parent;

    /** If true then the value is to be used as the string value, not as the value it represents (for DateTimeToken values). */
    private boolean useStringValue;

    /** The child nodes, if any. */
    protected ArrayList<Token> children = new ArrayList<Token>();

    /** The priority for an operator token. */
    private int priority;

    /**
     * Constructs a Token with the given priority.
     */
    public Token(int p) {
        priority = p;
    }

    /**
     * Get the child at the specified index.
     *
     * @param index The zero based index of the child to get.
     * @return The child's node if it exists.
     */
    public Token getChild(int index) {
        // An out-of-range index returns null rather than throwing; callers that dereference the
        // result must check the count first.
        if (children.size() <= index) {
            return null;
        }

        return children.get(index);
    }

    /**
     * Get the number of children of this node.
     *
     * @return The number of children.
     */
    public int childCount() {
        if (children == null) {
            return 0;
        }

        return children.size();
    }

    /**
     * Sets the Token at this position, inserting it if the position is not yet filled.
     *
     * @param index The position to put the Token at.
     * @param node  The Token to add.
     */
    public void setChild(int index, Token node) {
        // With index equal to size this appends; an index beyond size makes ArrayList.add throw
        // IndexOutOfBoundsException.
        if (children.size() <= index)
            children.add(index, node);
        else
            children.set(index, node);

        // The parent link is always set, even when replacing an existing child.
        node.setParent(this);
    }

    /**
     * Get the parent of this Token.
     *
     * @return The parent of this Token.
     */
    public Token getParent() {
        return parent;
    }

    /**
     * Set the parent of this Token.
     *
     * @param parent The parent of this Token.
     */
    public void setParent(Token parent) {
        this.parent = parent;
    }

    /**
     * Get the priority for an operator token. This is used during token parsing. It can be ignored by other
     * classes.
     *
     * @return The priority of the token.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Set the priority for an operator token.
     *
     * @param priority The priority for the token.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns true if this module is marked as volatile - that is, it should always be executed as it can return
     * different values on every call.
     *
     * @return True if marked as volatile
     */
    public boolean isVolatile() {
        return false;
    }

    /**
     * If true then the value is to be used as the string value, not as the value it represents (for DateTimeToken values).
     *
     * @return If true then the value is to be used as the string value, not as the value it represents.
     */
    public boolean getUseStringValue() {
        return useStringValue;
    }

    /**
     * If true then the value is to be used as the string value, not as the value it represents (for DateTimeToken values).
     *
     * @param useStringVal If true then the value is to be used as the string value, not as the value it represents.
     */
    public void setUseStringValue(boolean useStringVal) {
        useStringValue = useStringVal;
    }

    /**
     * A utility function for use by classes used to format tokens. Returns true if the Token is to have no
     * output generated. This includes a null token, a range token, or a completely empty LiteralToken.
     * @param token The token to check if ignorable.
     * @return True if the Token is to have no output generated.
     */
    protected static boolean isIgnorable(Token token) {
        // A null LiteralToken value would throw here, since isEmpty is called on it directly.
        if ((token == null) || (token instanceof RangeToken) || ((token instanceof LiteralToken) && (((LiteralToken)token).value.isEmpty())))
            return true;
        return false;

    }

    /**
     * Returns the error string if the param is an error string, else will return null.
     */
    public String getError(Object param) {
        // Only strings that MacroEvaluator recognises as error markers count; other strings give
        // null.
        if ((param instanceof String) && MacroEvaluator.isErrorString((String) param))
            return (String) param;
        return null;
    }

    /**
     * Returns the first error string of the passed in params, else will return null.
     */
    public String firstError(Object param1, Object param2) {
        // param1 is checked first, so its error wins when both are errors.
        String rtn = getError(param1);
        if (rtn != null)
            return rtn;
        return getError(param2);
    }

    /**
     * Get the result this Token computes.
     *
     * @param topNode       The DataSourceNode representing the top of the data.
     * @param nodeStack     The current data source node used during iteration.
     * @param locale        The locale to use for any internationalization-dependent features.
     * @param reportProperties The properties object of the report.
     * @return The result the token represents.
     * @throws EquationException If there is an error in the expression for this token.
     */
    public Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        // Returns compute's result unchanged, whether scalar or array.
        return compute(topNode, nodeStack, locale, reportProperties);
    }

    /**
     * Get one scalar value this Token refers to.
     *
     * @param topNode       The DataSourceNode representing the top of the data.
     * @param nodeStack     The current data source node used during iteration.
     * @param locale        The locale to use for any internationalization-dependent features.
     * @param reportProperties The properties object of the report.
     * @return The scalar result of the equation.
     * @throws EquationException If there is an error in the expression for this token.
     */
    public Object evaluateScalar(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        Object res = compute(topNode, nodeStack, locale, reportProperties);

        // A scalar is returned as is; an array is reduced to its first element.
        if (!(res instanceof Object[])) {
            return res;
        }

        Object[] arr = (Object[]) res;
        // An empty array maps to null, after a debug-only break hook.
        if (arr.length == 0) {
            DebugException2.breakIfDebug();
            return null;
        }

        return arr[0];
    }

    /**
     * Get a complete array of the items this Token refers to.
     *
     * @param topNode       The DataSourceNode representing the top of the data.
     * @param nodeStack     The current data source node used during iteration.
     * @param locale        The locale to use for any internationalization-dependent features.
     * @param reportProperties The properties object of the report.
     * @return The complete array of items the token represents.
     * @throws EquationException If there is an error in the expression for this token.
     */
    public Object[] evaluateArray(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        Object res = compute(topNode, nodeStack, locale, reportProperties);

        // A null result stays null rather than becoming an empty array.
        if (res instanceof Object[])
            return (Object[]) res;
        if (res == null) {
            return null;
        }

        // The array element type is the value's runtime class, so later stores must match that
        // class or throw ArrayStoreException.
        Object[] arr = (Object[]) Array.newInstance(res.getClass(), 1);
        arr[0] = res;
        return arr;
    }

    /**
     * Run the code for this Token, in the context of the parameters specified, and return the result.
     *
     * @param topNode       The DataSourceNode representing the top of the data.
     * @param nodeStack     The current data source node used during iteration.
     * @param locale        The locale to use for any internationalization-dependent features.
     * @param reportProperties The properties object of the report.
     * @return The result of the equation.
     * @throws EquationException If there is an error in the expression for this token.
     */
    abstract Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException;

    /**
     * Returns true if the function is an "aggregation" function, in which case it needs to be handled differently than
     * other functions.
     *
     * @return True if is marked as an aggregation.
     */
    public boolean isAggregate() {
        return false;
    }

    /**
     * Add a child to this Token.
     *
     * @param child The child to add.
     */
    public void addChild(Token child) {
        if (child != null) {
            child.setParent(this);
            children.add(child);
        }
    }

    /**
     * Return the string representation of this Token, as represented in the equation.
     *
     * @return The string representation of this Token, as represented in the equation.
     */
    public abstract String toString();

    protected String formatValue(Object parameter) {
        if (parameter == null)
            return null;

        if ((parameter instanceof Date) || (parameter instanceof EvsavoDateTime)) {
            if (parameter instanceof Date) {
                synchronized (isoFormat) {
                    return isoFormat.format((Date)parameter);
                }
            }
            return ((EvsavoDateTime)parameter).toString("yyyy-MM-dd'T'HH:mm:ss");
        }

        // else don't change anything
        return parameter.toString();
    }

    /**
     * SimpleDateFormat is not thread-safe and this instance is shared by every Token.
     */
    private static SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

}
