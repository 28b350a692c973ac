/*
 * Acts as a result set with no rows: getFirst yields null, isEmpty is true and close does nothing,
 * while asking for a row iterator or query text throws UnsupportedOperationException.
 */
package net.evsavo.datasource.abstract_datasource;

import java.util.Iterator;

import net.evsavo.env.DataSourceException;

public class DataSourceResultSetEmpty implements IDataSourceResultSet
{
    @Override
    public IDataSourceResultRow getFirst() throws DataSourceException
    {
        return null;
    }

    /**
     * Callers must check isEmpty before iterating, since there are no rows to walk.
     */
    @Override
    public Iterator getRowIterator()
    {
        throw new UnsupportedOperationException("There's no get iterator in an empty result set");
    }

    @Override
    public String getResultSetQuery()
    {
        throw new UnsupportedOperationException("There's no set query in an empty result set");
    }

    @Override
    public boolean isEmpty()
    {
        return true;
    }

    @Override
    public void close()
    {
    }
}
