package net.evsavo.util;

/**
 * Collection of finger saving array checks.
 */

public class ArrayChecks {
    /**
     * Simple check for checking if an array is null or below a certain length.
     *
     * @param array The array we are checking.
     * @param len   The length we must be above.
     * @return True if array is null or shorter than len.
     */
    public static boolean isNullOrShorter(Object[] array, int len)
    {
        // A null array counts as shorter, so callers can test null and length together; a len of 0
        // is true only for null.
        return array == null || array.length < len;
    }

    /**
     * Returns true if any of the passed in values are null.
     *
     * @param a The list of values.
     * @return True if any values are null.
     */
    public static boolean anyNull(Object... a)
    {
        // The varargs array itself must not be null; null elements end the scan at the first one
        // found.
        for (Object part : a) {
            if (part == null)
                return true;
        }
        return false;
    }
}
