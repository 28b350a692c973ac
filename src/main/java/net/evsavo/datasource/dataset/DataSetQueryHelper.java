package net.evsavo.datasource.dataset;

import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Log;

/**
 * Runs queries and formats values by delegating to the wrapped source's own query helper, so SQL
 * dialect rules stay those of that source.
 */
public class DataSetQueryHelper implements IDataSourceQueryHelper {
    protected AbstractDataSource dsp;
    String dataSetQuery;
    String dataSetName;
    private static Log log = Log.getLogger(DataSetQueryHelper.class);

    public DataSetQueryHelper(AbstractDataSource dsp, String dataSetQuery, String dataSetName) {
        this.dsp = dsp;
        this.dataSetQuery = dataSetQuery;
        this.dataSetName = dataSetName;
    }

    /** Returns the results of the query.
     *
     * @param query
     * @param tagType
     * @return
     */
    public DataSetResultSet getQueryResults(String query, String tagType) throws DataSourceException {
        // The data set's select goes in place of $[name] in the query.
        return makeDataSetResultSet(dsp.combineQueryForDataSet(dataSetQuery, query, dataSetName), tagType);
    }

    /**
     * Make a result set class.
     * @param query SQL query string being run.
     * @param tagType the type attribute of the tag that is running the query - may be null.
     * @return  result set for this data set.
     * @throws DataSourceException
     */
    protected DataSetResultSet makeDataSetResultSet(String query, String tagType) throws DataSourceException {
        // Wraps the parent's result set so the query text travels with it; the parent query runs
        // right away, and its exceptions reach the caller.
        return new DataSetResultSet(query,
                dsp.getQueryHelper().getQueryResults(query, tagType));
    }

    public String substituteVariables(String[] queryParts, Object[] toInsert, String query, List<VarResults> parameters)
            throws DataSourceException {
        return dsp.getQueryHelper().substituteVariables(queryParts, toInsert, query, parameters);
    }

    public String valueToString(Object object) throws DataSourceException {
        return dsp.getQueryHelper().valueToString(object);
    }

    public Iterator selectNodes(IDataSourceResultSet resultSet) {
        return dsp.getQueryHelper().selectNodes(resultSet);
    }

    public boolean isValidSet(Object value) {
        return dsp.getQueryHelper().isValidSet(value);
    }

    public String getValueFromKey(Object o) {
        return dsp.getQueryHelper().getValueFromKey(o);
    }

    public boolean isValidQuery(String query) {
        return dsp.getQueryHelper().isValidQuery(query);
    }

    /**
     * Returns the query unchanged; a data set applies no per-row rewriting.
     */
    public String fixQuery(String query, IDataSourceResultRow resultRow) {
        return query;
    }

    /**
     * Returns the query text itself rather than any rendering of results.
     */
    public Object resultSetToString(String query) {
        return query;
    }
}
