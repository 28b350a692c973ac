package net.evsavo.chart.chartml.values;

import java.util.List;

/**
 * Turns a list of values into an indexed value sequence.
 *
 */
public class ListValues implements IndexedValues {

    private List<Object> values;

    /**
     * The list is kept by reference, not copied, so later changes to it show through size and
     * valueAt.
     */
    public ListValues(List<Object> xVals) {
        values = xVals;
    }


    public int size() {
        return values.size();
    }

    /**
     * Retrieves the value at a certain index.
     */
    public Object valueAt(int i) {
        return values.get(i);
    }
}
