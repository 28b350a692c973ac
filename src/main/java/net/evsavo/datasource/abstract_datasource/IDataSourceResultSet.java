package net.evsavo.datasource.abstract_datasource;

import java.util.Iterator;

import net.evsavo.env.DataSourceException;

/** This is a generic comparable to the JDBC's ResultSet object.*/
public interface IDataSourceResultSet
{
    /** Returns the first row returned. To iterate over all result rows, use getRowIterator(). */
    IDataSourceResultRow getFirst() throws DataSourceException;

    /** Return the iterator for the ResultSet so we can loop through the rows. */
    Iterator getRowIterator();

    /**Return the raw query text the data source was called to execute. */
    String getResultSetQuery();

    /** Returns true if the resultset is empty (no rows). */
    boolean isEmpty();

    /** Closes the current Result set. */
    void close();
}
