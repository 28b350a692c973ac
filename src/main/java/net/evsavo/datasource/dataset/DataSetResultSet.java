/*
 * Wraps the result set that the underlying data source returns for the combined data-set query,
 * and passes row access, emptiness checks and closing straight through to it.
 */
package net.evsavo.datasource.dataset;

import java.util.Iterator;

import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DataSourceException;

/**   Query results.
 *
 */
public class DataSetResultSet implements IDataSourceResultSet {
    protected String query;
    protected IDataSourceResultSet results;

    public DataSetResultSet(String query, IDataSourceResultSet results) {
        this.query = query;
        this.results = results;
    }

    public IDataSourceResultRow getFirst() throws DataSourceException {
         return results.getFirst();
    }

    public Iterator getRowIterator() {
        return results.getRowIterator();
    }

    /**
     * Reports the wrapped set's own query, not the query string given to the constructor.
     */
    public String getResultSetQuery() {
        return results.getResultSetQuery();
    }

    public boolean isEmpty() {
        return results.isEmpty();
    }

    /**
     * Closing does nothing when no wrapped set was given.
     */
    public void close() {
        if (results != null)
            results.close();
    }
}
