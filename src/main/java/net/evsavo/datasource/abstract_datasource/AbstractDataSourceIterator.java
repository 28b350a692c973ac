package net.evsavo.datasource.abstract_datasource;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.AssertException;

/**
 * Base iterator over the results of a forEach tag.
 */
public abstract class AbstractDataSourceIterator implements Serializable, Cloneable, DataSourceIterator
{
    /** The DataSource which created this instance. */
    protected AbstractDataSource abstractDataSource;
    /** The current index of the results. */
    private int index;
    /** The current count of the results. */
    private int count;
    /** The amount to increment the index for each result. */
    private int step;
    /** A not-inclusive upper limit to the results returned from the index.  */
    private int end;
    /** The calling tag - used for errors, mostly. */
    private ForEachTag tag;
    /** The nodes found for this section of data. */
    private AbstractDataSourceNode[] nodes;
    /** Iterator over the nodes selected from the full results. */
    private Iterator itNodes;
    /** The IDataSourceResultSet of all possible results. */
    private IDataSourceResultSet fullResults;
    /** The row iterator of the full result set. */
    protected Iterator<IDataSourceResultRow> fullResultsIterator;

    /** Create a new instance, setting all the pertinent information.
     * @param ds The calling data source instance.
     * @param t The calling forEach tag.
     * @param stack The stack of nodes.
     * @param results The full set of all results.
     * @throws DataSourceException For data source errors.
     */
    public AbstractDataSourceIterator(AbstractDataSource ds, ForEachTag t, DataSourceNode[] stack, IDataSourceResultSet results) throws DataSourceException
    {
        abstractDataSource = ds;
        // Non-numeric begin, step or end attributes throw NumberFormatException out of the
        // constructor.
        int begin = t.containsAttribute("begin") ? Integer.parseInt(t.getAttribute("begin")) : 0;
        step = t.containsAttribute("step") ? Integer.parseInt(t.getAttribute("step")) : 1;
        end = t.containsAttribute("end") ? Integer.parseInt(t.getAttribute("end")) : Integer.MAX_VALUE;
        tag = t;
        count = 0;
        // Starts one step before begin so the first advance by step lands on begin; with begin 5
        // and step 2 the index starts at 3.
        index = begin - step;

        fullResults = results;
        if (fullResults != null)
        {
            fullResultsIterator = fullResults.getRowIterator();
            // skip the rows before begin
            for (int i = -step; i < index; i++)
            {
                if (fullResultsIterator.hasNext())
                    fullResultsIterator.next();
            }
        }
        else
        {
            // A null result set leaves hasNext false from the start.
            fullResultsIterator = null;
        }

        // Holds one node per row of a step, the section handed out by each next.
        nodes = new AbstractDataSourceNode[getStep()];

        // getFullResults may be null here; what selectNodes does with null depends on the helper.
        itNodes = abstractDataSource.getQueryHelper().selectNodes(getFullResults());
    }


    /** Return true if the iteration has more elements. (In other words, returns true
     * if next would return an element rather than throwing an exception.)
     *
     * @return <tt>true</tt> if the iterator has more elements.
     */
    @Override
    public boolean hasNext()
    {
        // if past the end, return false.
        if (this.index >= end)
            return false;
        // Only reports whether any row is left, not whether a whole step of rows remains.
        if (fullResultsIterator != null)
            return fullResultsIterator.hasNext();
        return false;
    }


    /** Returns the next element in the iteration.
     *
     * @return The next element in the iteration.
     */
    @Override
    public abstract Object next();

    /** Returns the node at the specified row offset to the current one. */
    @Override
    public DataSourceNode getNode(int index) throws NoSuchElementException
    {
        // The bound is read again from the tag rather than the step field, matching the check in
        // AbstractDataSource.dataSourceNodeWithIndex.
        int step = getTag().containsAttribute("step") ? Integer.parseInt(getTag().getAttribute("step")) : 1;
        AssertException._assert(0 <= index && index < step);
        return getNodes()[index];
    }


    /** Not supported.
     *
     * @throws java.lang.UnsupportedOperationException always.
     */
    @Override
    public void remove() throws NoSuchElementException
    {
        throw new UnsupportedOperationException("DataSourceIterator does not support remove");
    }


    /** return the data source implementation that created this iterator. */
    public AbstractDataSource getParent()
    {
        return abstractDataSource;
    }

    /** Returns true if we returned the first selected result row. */
    @Override
    public boolean isFirst()
    {
        // Relies on subclasses incrementing count once for each next.
        return getCount() == 1;
    }

    /** Returns true if we returned the last selected result row (the true, real last one in the result set.) */
    @Override
    public boolean isLast()
    {
        // True once end is reached or the rows run out, even if fewer than a full step came back.
        return !hasNext();
    }

    /** Closes the full result set. */
    @Override
    public void close()
    {
        if (getFullResults() != null)
            getFullResults().close();
    }


    /** Returns the nodes for the current section of data.
     * @return the nodes for the current section of data.
     */
    @Override
    public Object getResultSet() throws DataSourceException
    {
        return getNodes();
    }
    /** Get the current index. */
    @Override
    public int getIndex()
    {
        return index;
    }

    /** Set the current index. */
    protected void setIndex(int index)
    {
        this.index = index;
    }

    /** Get the current count. */
    @Override
    public int getCount()
    {
        return count;
    }

    /** Set the current count. */
    protected void setCount(int count)
    {
        this.count = count;
    }

    /** The amount to increment the index for each result. */
    protected int getStep()
    {
        return step;
    }

    /** A not-inclusive upper limit to the results returned from the index.  */
    protected int getEnd()
    {
        return end;
    }

    /** The calling tag - used for errors, mostly. */
    @Override
    public ForEachTag getTag()
    {
        return tag;
    }

    /** Returns the IDataSourceResultSet of all possible results. */
    protected IDataSourceResultSet getFullResults()
    {
        return fullResults;
    }

    /** The nodes found for this section of data. */
    protected AbstractDataSourceNode[] getNodes()
    {
        return nodes;
    }

    /** Iterator over the nodes selected from the full results. */
    protected Iterator getItNodes()
    {
        return itNodes;
    }

    @Override
    public DataSourceIterator clone()
    {
        try
        {
            // Shallow copy: the clone shares the row iterator, node array and result set with the
            // original, so advancing one moves both.
            return (AbstractDataSourceIterator) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }
}
