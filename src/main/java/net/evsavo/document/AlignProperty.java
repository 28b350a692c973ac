/*
 * Holds one immutable char, set by subclasses either directly or by copying another instance's
 * char.
 */
package net.evsavo.document;

import java.io.Serializable;

/**
 * Functional Word document hierarchy.
 */
public abstract class AlignProperty implements Serializable {
    final protected char value;
    public static final char VALUE_BANG = '!';
    public static final char VALUE_STAR = '*';
    public static final char VALUE_A = 'a';

    protected AlignProperty(char value) {
        this.value = value;
    }

    protected AlignProperty(AlignProperty src) {
        value = src.value;
    }

    public char getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact runtime class must match, so different subclasses holding the same char are
        // never equal.
        if (o == null || getClass() != o.getClass()) return false;

        AlignProperty that = (AlignProperty) o;

        if (value != that.value) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The char widens to its code, so 'a' hashes to 97, matching equals.
        return value;
    }

    @Override
    public String toString() {
        return "AlignProperty{" +
                "value=" + value +
                '}';
    }
}
