package net.evsavo.datasource;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ForEachTag;

/**
 * <p/>
 * Interface of Iterator returned by DataSourceNode when it is for looping over an array.
 *
 */
public interface DataSourceIterator extends Serializable, Iterator {
    /**
     * Returns whether the iterator has another object to include in the loop.
     *
     * @return True if there are more rows. This must return false if there are no rows.
     */
    public boolean hasNext();

    /**
     * Returns the next DataSourceNode in the iterator.
     *
     * @return DataSourceNode that holds the current row.
     */
    public Object next();

    /**
     * Allow multple nodes to be returned.
     *
     * @param depth Number of nested levels down to return, 0 meaning return current node.
     * @return DataSourceNode that holds the current row.
     */
    public DataSourceNode getNode(int depth) throws NoSuchElementException;

    /**
     * Removes from the underlying collection the last element returned by the iterator.
     *
     * @throws UnsupportedOperationException If removal is not supported.
     */
    public void remove()
            throws UnsupportedOperationException;

    /**
     * The ForEach tag that set up this iterator.
     *
     * @return ForEachTag that started the iterator.
     * @throws DataSourceException
     */
    public ForEachTag getTag()
            throws DataSourceException;

    /**
     * Return the index (current row number, starting at zero).
     *
     * @throws DataSourceException
     */
    public int getIndex()
            throws DataSourceException;

    /**
     * Return the number of rows we are looping over.
     *
     * @throws DataSourceException
     */
    public int getCount()
            throws DataSourceException;

    /**
     * Return true if this is the first row of the loop.
     *
     * @throws DataSourceException
     */
    public boolean isFirst()
            throws DataSourceException;

    /**
     * Return true if this is the last row of the loop.
     *
     * @throws DataSourceException
     */
    public boolean isLast()
            throws DataSourceException;

    /**
     * Close is called at the completion of the loop. Do any pending work
     * and make sure any file/database/object used is closed/freed.
     *
     * @throws DataSourceException If there is a problem cleaning up.
     */
    public void close()
            throws DataSourceException;

    /**
     * Return the datasource specific result set this iterator walks over.
     *
     * @return DS specific data that holds the results being iterated.
     */
    public Object getResultSet()
            throws DataSourceException;

    /**
     * Make a duplicate DataSourceIterator.
     *
     * @return  Copy of this DataSourceIterator.
     */
    public DataSourceIterator clone();
}
