package net.evsavo.util;

/** A triplet.
 * Usually we use Map.Entry for a pair of items, but java doesn't
 * have a similar class for a triple of items. This is that.
 */
public class Triple<T1, T2, T3> extends Pair<T1, T2> {
    public final T3 third;

    /**
     * Extends Pair, so a Triple can be passed wherever a Pair is expected.
     */
    public Triple(T1 first, T2 second, T3 third) {
        super(first, second);
        this.third = third;
    }

    @Override
    public String toString() {
        // For example, (1,"a",'x') prints as (1,a,x); null items print as "null".
        return "(" + first + "," + second + "," + third + ")";
    }

}
