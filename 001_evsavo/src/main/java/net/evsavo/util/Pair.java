package net.evsavo.util;

/**
 * Represents a 2-tuple.
 *
 * @param <K> The type to use for the left part of the pair.
 * @param <V> The type to use for the right part of the pair.
 */
public class Pair<K, V> {
    /**
     * The key is fixed at creation; only the value can change.
     */
    private final K key;
    private V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Get the key (left part of the pair).
     *
     * @return The key.
     */
    public K getKey() {
        return key;
    }

    /**
     * Get the value (right part of the pair).
     *
     * @return The value.
     */
    public V getValue() {
        return value;
    }

    /**
     * Set the value (right part of the pair).
     *
     * @param value The value to set.
     * @return The value set.
     */
    public V setValue(V value) {
        // Returns the new value, not the one it replaced.
        return this.value = value;
    }
}
