package net.evsavo.util;

/** A pair of items.
 * Usually we use Map.Entry for a pair of items, but Entry is mutable - no reason to be that.
 */
public class Pair<T1, T2> {
    /**
     * Both fields are final, though the objects they refer to may still change.
     */
    public final T1 first;
    public final T2 second;

    public Pair(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }

    /**
     * equals and hashCode stay Object's, so two pairs holding equal items are not equal.
     */
    @Override
    public String toString() {
        return "(" + first + "," + second + ")";
    }

}
