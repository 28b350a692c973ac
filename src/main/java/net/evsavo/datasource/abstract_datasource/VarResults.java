package net.evsavo.datasource.abstract_datasource;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.SelectFilter;
import net.evsavo.datasource.SelectList;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.StringUtils;
import net.evsavo.util.macro.MacroEvaluator;

/** Contains a value, target/query, and result mode for each variable used in a query, text, or
 *  other parameter substitutions. */
public class VarResults
{
    /**
     * modeFromCode only produces QUERY, VALUE and NODE_NOT_EXISTS; INDEX_PAST_END and EVAL are set
     * elsewhere.
     */
    public enum VarResultsMode
    {
        /** Return the value itself. */
        VALUE,
        /** A query text was used to create this. */
        QUERY,
        /** An index past the end of the results. */
        INDEX_PAST_END,
        /** There is no node that matches. */
        NODE_NOT_EXISTS,
        /** Evaluate the result as a macro expression. */
        EVAL
    }

    /** How the result is returned. */
    private VarResultsMode mode;
    /** The value or query that results in the value, row or result set. */
    private Object result;
    /** The node of the context this query is running in.  */
    private AbstractDataSourceNode node;
    /** For error messages - are we in a forEach or if tag? */
    private String tagType;
    /** The name of the variable. */
    private String varName;

    private AbstractDataSource abstractDataSource;

    /** Create and populate a new instance. */
    public VarResults(AbstractDataSource abstractDataSource, VarResultsMode mode, Object result, DataSourceNode node, String tagType, String varName)
    {
        this.varName = varName;
        this.tagType = tagType;

        // Only the first list item or first filter value is kept; an empty list throws
        // IndexOutOfBoundsException.
        if (result instanceof SelectList)
            result = ((SelectList) result).getItems().get(0);
        if (result instanceof SelectFilter)
            result = ((SelectFilter.Filter) (((SelectFilter) result).getFilters().get(0))).getValue();
        this.mode = mode;
        // Other node types leave node null, which the EVAL and query branches of getResult then
        // pass on or dereference.
        if (node instanceof AbstractDataSourceNode)
            this.node = (AbstractDataSourceNode) node;
        this.result = result;
        this.abstractDataSource = abstractDataSource;
    }

    /** Returns the VarResultsMode that goes with the value.
     * @param value The mode code to lookup.
     * @return The VarResultsMode.  */
    static VarResultsMode modeFromCode(int value)
    {
        // Unknown codes fall back to QUERY.
        VarResultsMode mode;
        switch (value)
        {
            case -1:
                mode = VarResults.VarResultsMode.NODE_NOT_EXISTS;
                break;
            case 0:
                mode = VarResults.VarResultsMode.QUERY;
                break;
            case 1:
                mode = VarResults.VarResultsMode.VALUE;
                break;
            default:
                mode = VarResults.VarResultsMode.QUERY;
        }
        return mode;
    }


    /** Returns whether the value should be literally substituted into the query text.
     * @return False for param mode 2, true for param mode 0, otherwise true if the variable name starts with an underscore. */
    public boolean isLiteralSubstitution()
    {
        if (abstractDataSource.getParamMode() == 2)
            return false;
        if (abstractDataSource.getParamMode() == 0)
            return true;
        return varName != null && varName.startsWith("_");
    }

    /** Return the final result.   */
    public Object getResult() throws DataSourceException
    {
        // In QUERY mode, sets and rows are returned whole; in other modes they are reduced to the
        // first row's value.
        if ((result instanceof IDataSourceResultSet) && mode == VarResultsMode.QUERY)
            return result;

        if (result instanceof IDataSourceResultSet)
        {
            if (result instanceof DataSourceResultSetEmpty)
                return null;
            IDataSourceResultRow firstRow = ((IDataSourceResultSet) result).getFirst();
            if (firstRow == null)
                return null;

            // The empty tagType means a failure here has no forEach or if context in its message.
            return firstRow.getValue(1, "");
        }
        if ((result instanceof DataSourceResultRow) && mode == VarResultsMode.QUERY)
            return result;
        else if (result instanceof DataSourceResultRow)
            return ((DataSourceResultRow) result).getValue(1, "");
        else if (mode == VarResultsMode.EVAL)
        {
            Object res = MacroEvaluator.evaluate(null, result.toString(), null, node, null, Locale.getDefault(), abstractDataSource.getProperties());
            if (res instanceof Object[])
                return ((Object[]) res)[0].toString();
            return res;
        }
        else if (mode != VarResultsMode.VALUE && (result instanceof String))
        {
            if (abstractDataSource.getQueryHelper() == null)
                throw new DataSourceException("No queryHelper has been created!", 0);
            // The return value is ignored and nothing is substituted into the text; fixQuery works
            // on the original result.
            abstractDataSource.getQueryHelper().substituteVariables(new String[]{(String) result}, new String[0], (String)result, new ArrayList<VarResults>());
            String rootQuery = abstractDataSource.getQueryHelper().fixQuery((String) result, node.resultRow);

            if (StringUtils.isNullOrEmpty(rootQuery))
                return null;
            return abstractDataSource.getQueryHelper().getQueryResults(rootQuery, tagType);
        }
        else  // else it's just a value
            return EvsavoWrapper.unbox(result);
    }

    /** Return the raw result. */
    public Object getResultValue()
    {
        return result;
    }

    public VarResultsMode getMode()
    {
        return mode;
    }

    public AbstractDataSourceNode getNode()
    {
        return node;
    }

    public String getTagType()
    {
        return tagType;
    }

    public String getVarName()
    {
        return varName;
    }
}
