package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A database equation or data equation.
 */
public class DataFunction extends Function {

    /**
     * Creates a new instance of DataFunction.
     */
    public DataFunction() {
        super(1);
        name = "DATA";
        fullName = "DATA(text)";
        description = "Returns a dataset using the text.";
        paramCount = 1;
        paramNames = new String[]{"Text"};
        paramDescriptions = new String[]{"is the data query for which you would like to retrieve data"};
        paramTypes = new String[]{"text"};
        category = "Database";
    }

    /**
     * These get reevaluated each and every time they are called (they are considered "dynamic").
     */
    @Override
    public boolean isVolatile() {
        return true;
    }

    /**
     * Determine the result value for the data function.
     *
     * @param topNode  The current position in the data tree.
     * @param nodeStack The stack of data nodes in use.
     * @return the result value; likely a Number, String or an array.
     * @throws net.evsavo.env.EquationException if there was a problem determining the result.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties props) throws EquationException {
        if (children.size() < 1)
            throw new EquationException("Missing parameter for data()", 1);

        Object selectStatement = null; // for debugging exceptions
        try {
            Object data;// get data and if we are accessing multiple rows, send back the rows.
            // A variable reference is evaluated as an array directly and never goes through the
            // query; selectStatement stays null, so error messages then show "null".
            if (getChild(0) instanceof VariableRef)
                data = getChild(0).evaluateArray(topNode, nodeStack, locale, props);
            else {
                selectStatement = getChild(0).evaluateScalar(topNode, nodeStack, locale, props);

                // if there's no data, there's nothing to output.
                if (selectStatement == null)
                    return null;

                // Only a String can be run as a query; any other value becomes a
                // DataSourceException, reported below with error code 4.
                if (!(selectStatement instanceof String))
                    throw new DataSourceException("Error getting data from: " + selectStatement.toString(), 1);

                data = topNode.getEquationData((String)selectStatement, nodeStack, locale);
            }

            // return arrays of size 1 as just that single element.
            if (data instanceof Object[]) {
                Object[] arr = (Object[])data;

                // A single-row result is returned as a scalar. A String or Integer value is first
                // parsed and evaluated as a macro, so a stored expression yields its computed
                // value.
                if (arr.length == 1 ) {
                    if (arr[0] instanceof String || arr[0] instanceof Integer) {
                        Token tempToken = MacroEvaluator.createToken(arr[0].toString(), true, false, props);
                        Object tempValue = tempToken.evaluateScalar(topNode, nodeStack, locale, props);
                        arr[0] = tempValue;
                    }
                    return arr[0];
                }
            }

            if (!(data instanceof Object[]))
                return data;

            // iterate over the array and convert any strings.
            Object[] arr = (Object[])data;
            // An empty array is returned unchanged.
            if (arr.length == 0)
                return arr;

            // All elements are unboxed before the conversion pass.
            for (int ind = 0; ind < arr.length; ind++) {
                arr[ind] = EvsavoWrapper.unbox(arr[ind]);
            }
            // Strings and Integers are evaluated as macros in place, but only up to the first
            // element of any other type. Later elements stay as they came, so {"1", 2.5, "3"}
            // converts only "1".
            for (int index = 0; index < arr.length; index++) {
                if (arr[index] instanceof String || arr[index] instanceof Integer) {
                    Token tempToken = MacroEvaluator.createToken(arr[index].toString(), true, false, props);
                    Object tempValue = tempToken.evaluateScalar(topNode, nodeStack, locale, props);
                    arr[index] = tempValue;
                } else
                    break; // stop at the first value that is not a string or integer.
            }
            // data and arr are the same array, so the in-place conversions are returned.
            return data;
        } catch (DataSourceException ex) {
            throw new EquationException("DataToken.eval: getToken(0).eval requires a string, returned " + selectStatement + " class:" + ((selectStatement == null) ? "null" : selectStatement.getClass().getName()), ex, 4);
        } catch (Exception ex) {
            throw new EquationException("DataToken.eval() getToken(0).eval returned " + selectStatement + " class:" + ((selectStatement == null) ? "null" : selectStatement.getClass().getName()), ex, 4);
        }
    }
}
