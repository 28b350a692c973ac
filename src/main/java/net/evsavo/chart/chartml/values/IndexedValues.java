package net.evsavo.chart.chartml.values;

/**
 * Provides a way to query for a list of values in a sequence.  Values can come from a variety of sources and this is
 * a wrapper around all of them to provide a simple API for getting the number of values and retrieving a value at a
 * certain index.
 *
 */
public interface IndexedValues {

    /**
     * Returns the number of values.
     */
    public int size();

    /**
     * Retrieves the value at a certain index.
     */
    public Object valueAt(int i);
}
