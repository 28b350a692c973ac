package net.evsavo.util;

/** A pair of items.
 * Usually we use Map.Entry for a pair of items, but Entry is mutable - no reason to be that.
 * The first item can also be read as the key (getKey) and the second as the value (getValue,
 * setValue).
 */
public class Pair<T1, T2> {
    /**
     * The first item is final; the second can be replaced with setValue. The objects they refer
     * to may still change.
     */
    public final T1 first;
    public T2 second;

    public Pair(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Get the key (left part of the pair).
     *
     * @return The key.
     */
    public T1 getKey() {
        return first;
    }

    /**
     * Get the value (right part of the pair).
     *
     * @return The value.
     */
    public T2 getValue() {
        return second;
    }

    /**
     * Set the value (right part of the pair).
     *
     * @param value The value to set.
     * @return The value set.
     */
    public T2 setValue(T2 value) {
        // Returns the new value, not the one it replaced.
        return this.second = value;
    }

    /**
     * equals and hashCode stay Object's, so two pairs holding equal items are not equal.
     */
    @Override
    public String toString() {
        return "(" + first + "," + second + ")";
    }
}
