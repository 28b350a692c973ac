package net.evsavo.util;

/**
 * The pair as the 001 sources name it; the same as Pair (first, second).
 */
public class ImportPair<T1, T2> extends Pair<T1, T2> {

    public ImportPair(T1 first, T2 second) {
        super(first, second);
    }
}
