package net.evsavo.datasource.abstract_datasource;

import java.util.Iterator;
import java.util.List;

import net.evsavo.env.DataSourceException;

/**
 * Per-backend operations used by AbstractDataSource, ParsedQuery and VarResults to run queries and
 * substitute parameters.
 */
public interface IDataSourceQueryHelper
{
    /** Executes a query that is already correctly formatted and returns results.
     * @param query The (already formatted) query to execute.
     * @param tagType For error messages - are we in a forEach or if tag?
     * @return The results of the query.
     * @throws DataSourceException If the query has a problem or the data source has a problem.
     */
    IDataSourceResultSet getQueryResults(String query, String tagType) throws DataSourceException;

    /** Loop through the query string inserting all the parameters where there is a ~^|
     * @param queryParts The substrings between markers in the query.
     * @param toSubstitute The values to substitute between the query parts.
     * @param paramsText Original query string.
     * @param parameters The variables of the query.
     * @return The query string with the parameters inserted, or null.
     * @throws DataSourceException If the substitution fails.
     */
    String substituteVariables(String[] queryParts, Object[] toSubstitute, String paramsText, List<VarResults> parameters) throws DataSourceException;

    /** Converts a value to its string form for a query.
     * @param value The value to convert.
     * @return The value as a string.
     */
    String valueToString(Object value) throws DataSourceException;

    /** Loop through the set of rows and return the nodes. */
    Iterator selectNodes(IDataSourceResultSet objQry);

    /** Returns false if value should be treated as an empty set. */
    boolean isValidSet(Object value);

    /** Returns the value that goes with a key. */
    String getValueFromKey(Object value);

    /** Do any test necessary to make sure this is a valid query.*/
    boolean isValidQuery(String query);

    /** Adjusts the query for the given result row before it is run. */
    String fixQuery(String query, IDataSourceResultRow result) throws DataSourceException;

    /** Returns a String of the resultset from the given query... */
    Object resultSetToString( String query) throws DataSourceException;
}
