package net.evsavo.util;

/**
 * A key-value pair generic type.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
public class KeyValuePair<K,V>
{
    private final K key;
    /**
     * Unlike the key, the value can be replaced after construction.
     */
    private V value;

    /**
     * Constructs an entry with the given key and value.
     *
     * @param key   the key
     * @param value the value
     */
    public KeyValuePair(K key, V value)
    {
        this.key = key;
        this.value = value;
    }

    /**
     * Returns the key.
     *
     * @return the key
     */
    public K getKey()
    {
        return key;
    }

    /**
     * Returns the value.
     *
     * @return the value
     */
    public V getValue()
    {
        return value;
    }

    /**
     * Updates the value.
     *
     * @param value the new value
     * @return the new value
     */
    public V setValue(V value)
    {
        this.value = value;
        return value;
    }
}
