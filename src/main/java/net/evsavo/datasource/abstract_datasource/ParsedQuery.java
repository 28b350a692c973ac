package net.evsavo.datasource.abstract_datasource;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EvsavoWrapper;

/** This object parses a query text, performing variable substitutions, and returns the Result for it. */
public class ParsedQuery
{
    /** The marker for a parameter in the query text. */
    public static final String PARAM_MARKER = "~^|";
    /** Return a result set. */
    public static final int RETURN_RESULTSET = 0;
    /** Return a result row. */
    public static final int RETURN_ROW = 1;

    /** The data source this is running under. */
    private AbstractDataSource abstractDataSource;
    /** The node that this query is set at the current level. Basically the current context node. */
    private AbstractDataSourceNode node;
    /** The text (and variables) of the query as was passed in. */
    public String querytext;
    /** A list of parameters to put into the text to run the query. */
    private List<VarResults> parameters;
    /** What result we want to return. */
    public VarResults.VarResultsMode mode;
    /** For error messages - are we in a forEach or if tag? */
    private String tagType;

    /** List of all the IDataSourceResultSet's that have been created by this query instance. */
    private List<IDataSourceResultSet> listResultSets = new ArrayList<IDataSourceResultSet>();

    /** Create an instance given the calling data source, the query, and a list of parameters.
     * @param abstractDataSource The data source using this classes services.
     * @param node The node that this query is set at the current level. Basically the current context node.
     * @param text The text (and variables) of the query as was passed in.
     * @param parameters Ordered list of parameters to put into the text to run the query.
     * @param mode What do we want to return.
     * @param tagType For error messages - are we in a forEach or if tag? */
    public ParsedQuery(AbstractDataSource abstractDataSource, AbstractDataSourceNode node, String text, List<VarResults> parameters, VarResults.VarResultsMode mode, String tagType)
    {
        this.abstractDataSource = abstractDataSource;
        this.querytext = text;
        this.parameters = parameters;
        this.mode = mode;
        this.node = node;
        this.tagType = tagType;
    }

    /** Close all the result sets that have been created by this instance. */
    public void close()
    {
        for (IDataSourceResultSet resultSet : listResultSets)
        {
            resultSet.close();
        }
        listResultSets.clear();
    }

    /** Does the node of this query exist? (i.e., is the first row not null)
     * @throws DataSourceException For internal errors. */
    public boolean nodeExists() throws DataSourceException
    {
        // false runs a forEach-only select, not the complete select.
        Object result = getResult(false);
        if (result != null)
        {
            if (!(result instanceof IDataSourceResultSet))
                return true;
            IDataSourceResultRow resultRow = ((IDataSourceResultSet) result).getFirst();
            // A first row with no fields counts as missing.
            if (resultRow == null || resultRow.getFieldNames().length == 0)
                return false;
            return true;
        }
        else
        {
            // A null result means at least one parameter exists; an empty list would throw here.
            AbstractDataSourceNode node = parameters.get(0).getNode();
            if (node == null)
                return false;
            IDataSourceResultSet dsrs = node.data;
            if (dsrs == null)
                return false;
            return dsrs.getFirst() != null;
        }
    }

    /** Get a result set according to the requirements that were passed into this instance.
     * @param completeSelect Do we do complete sql or foreach only sql?
     * @return The result set, or null if the result is not a result set.
     * @throws DataSourceException
     */
    public IDataSourceResultSet getResultSet(boolean completeSelect) throws DataSourceException
    {
        Object obj = getResult(completeSelect);
        if (obj instanceof IDataSourceResultSet)
        {
            return (IDataSourceResultSet) obj;
        }
        return null;
    }

    /** Get a result according to the requirements that were passed into this instance.
     * @param completeSelect Do we do complete sql or foreach only sql?
     * @return The result we are returning.
     * @throws DataSourceException
     */
    public Object getResult(boolean completeSelect) throws DataSourceException
    {
        Object rtn = _getResult(completeSelect);
        // Every result set is recorded so close can release it; call close once the results are no
        // longer needed.
        if (rtn instanceof IDataSourceResultSet)
            listResultSets.add((IDataSourceResultSet) rtn);
        return rtn;
    }
    /** Get a result according to the requirements that were passed into this instance.
     * @param completeSelect Do we do complete sql or foreach only sql?
     * @return The result we are returning.
     * @throws DataSourceException
     */
    private Object _getResult(boolean completeSelect) throws DataSourceException
    {
        // A query that is only the marker passes the parameter through, and runs it only for a
        // complete select in QUERY mode.
        if (querytext.equals(PARAM_MARKER))
        {
            Object result = parameters.get(0).getResult();
            if (mode == VarResults.VarResultsMode.QUERY && completeSelect && (result instanceof String))
            {
                String query = (String) result;
                if (!abstractDataSource.getQueryHelper().isValidQuery(query))
                {
                    // not a valid query, return it as is.
                    return result;
                }
                return abstractDataSource.getQueryHelper().getQueryResults(query, tagType);
            }
            return result;
        }

        // get the non-variable parts of the query.
        String[] queryParts = querytext.split("~\\^\\|", -1);

        // Substitute the parameters on the query text if it does have markers.
        Object[] toSubstitute = new Object[queryParts.length - 1];

        int i = 0;
        for (VarResults param : parameters)
        {
            Object result = param.getResult();

            toSubstitute[i] = EvsavoWrapper.box(result);


            i++;
        }

        String queryWithSubstitutions = abstractDataSource.getQueryHelper().substituteVariables(queryParts, toSubstitute, querytext, parameters);
        // A helper returning null ends the query with a null result.
        if (queryWithSubstitutions == null)
            return null;

        if (mode != VarResults.VarResultsMode.QUERY)
        {
            return abstractDataSource.getQueryHelper().resultSetToString(queryWithSubstitutions);
        }
        else
        {
            // node must be non-null in QUERY mode.
            String fixedQuery = abstractDataSource.getQueryHelper().fixQuery(queryWithSubstitutions, node.resultRow);
            // if the first two comma-separated parts both hold ${, return it as a string instead of running it.
            String[] fixedSplit = fixedQuery.split(",");
            // The contains check ensures fixedSplit[1] exists, since split drops trailing empty
            // parts.
            if (fixedQuery.contains(",") && fixedSplit[0].contains("${") && fixedSplit[1].contains("${"))
            {
                DebugException2.breakIfDebug();
                return abstractDataSource.getQueryHelper().resultSetToString(fixedQuery);
            }
            return abstractDataSource.getQueryHelper().getQueryResults(fixedQuery, tagType);
        }
    }

    /** The raw text parameters that came with this query. */
    public List<VarResults> getParameters()
    {
        return parameters;
    }

    /** Gets the raw text of the query that came with this object. */
    public String getText()
    {
        return querytext;
    }
}
