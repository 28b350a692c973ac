/*
 * Stores a list index that is either a number, the explicit OFF setting or none, where none means
 * index -1 with off false.
 */
package net.evsavo.document;

import java.io.Serializable;

/**
 * Holds the ListIndex value for the Index property that can be a number or OFF or none
 */
public class ListIndexProperty implements Serializable {
    /**
     * Shared none value: index -1 and off false, so isNone returns true.
     */
    public final static ListIndexProperty DEFAULT = new ListIndexProperty(-1);

    private int index;
    private boolean off;

    public ListIndexProperty(int index) {
        this.index = index;
    }

    /**
     * Creates the OFF setting.
     *
     * @param off true only
     */
    public ListIndexProperty(boolean off) {
        // Any false argument is rejected; a plain index goes through the int constructor instead.
        if (off != true)
            throw new IllegalArgumentException("Only use this constructor with a parameter of true");
        index = -1;
        this.off = off;
    }

    public ListIndexProperty(ListIndexProperty src) {
        this.index = src.index;
        this.off = src.off;
    }

    public int getIndex() {
        return index;
    }

    public boolean isOff() {
        return off;
    }

    public boolean isNone() {
        // OFF also stores index -1, so the off flag is what tells it apart from none.
        return (index == -1 && off == false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ListIndexProperty that = (ListIndexProperty) o;

        if (index != that.index) return false;
        if (off != that.off) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: index 2 with off false gives 31*2+0 = 62, while OFF gives 31*-1+1 = -30.
        int result = index;
        result = 31 * result + (off ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ListIndexProperty{" +
                (off ? "OFF" : "index="+index) +
                '}';
    }
}
