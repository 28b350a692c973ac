package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.util.AssertException;

/** Base class for all properties, providing some common methods */
public abstract class Property implements Serializable {

    protected Property() {
    }

    public abstract void reset();

    public abstract boolean isSet();

    // Constants for the assign mode.
    /** Copy when the destination is already set */
    public static final int COPY_DEST_SET = 0x1;
    /** Copy when the destination is not yet set */
    public static final int COPY_DEST_UNSET = 0x2;
    /** Copy regardless of whether the destination was already set */
    public static final int COPY_DEST_ALL = COPY_DEST_SET | COPY_DEST_UNSET;
    /** Copy when the source is set */
    public static final int COPY_SRC_SET = 0x4;
    /** Copy when the source is not set */
    public static final int COPY_SRC_UNSET = 0x8;
    /** Copy regardless of whether the source was set */
    public static final int COPY_SRC_ALL = COPY_SRC_SET | COPY_SRC_UNSET;
    /** Copy regardless of whether the destination or the source is set */
    public static final int COPY_ALL = COPY_DEST_ALL | COPY_SRC_ALL;
    /** Leave the set flag unchanged */
    public static final int SET_UNCHANGED = 0x10;
    /** The set flag becomes the source's set flag */
    public static final int SET_COPIED = 0x20;
    /** Mark the set flag if the value was copied, otherwise leave it unchanged */
    public static final int SET_TRUE = 0x40;
    /** Clear the set flag if the value was copied, otherwise leave it unchanged */
    public static final int SET_FALSE = 0x80;
    /** Only set the set flag if the source and destination values are different */
    public static final int SET_DIFFERENT = 0x100;
    /** Only set the set flag if the source and destination values are the same */
    public static final int SET_SAME = 0x200;
    /** Makes calcAssignMode return true regardless of the set flags */
    public static final int COPY_NONE = 0x400;
    /** Assume the source value is set, regardless of the actual set flag */
    public static final int SRC_IS_SET = 0x800;
    /** Common mode for assigning property values */
    public static final int MODE_ASSIGN = COPY_ALL | SET_COPIED;
    /** Common mode for initializing property values */
    public static final int MODE_INIT = COPY_ALL | SET_FALSE;
    /** Mode for setting values when the source is set */
    public static final int MODE_SET_SRC_SET = COPY_DEST_ALL | COPY_SRC_SET | SET_TRUE;


    /**
     * Rules the assign method should use to determine whether a value should be copied.
     *
     * @param valueSet true if the property value is set.
     * @param otherSet true if the other property value is set
     * @param mode     The method for copying, one or more of the constants
     */
    public static boolean calcAssignMode(boolean valueSet, boolean otherSet, int mode) {
        // COPY_NONE short-circuits every other rule, so the value is always copied when it is
        // present.
        if ((mode & COPY_NONE) != 0)
            return true;
        // SRC_IS_SET makes an unset source behave like a set one for the source check only.
        if ((mode & SRC_IS_SET) != 0)
            otherSet = true;
        // Both the destination and the source conditions must allow the copy. For example,
        // MODE_SET_SRC_SET copies to any destination but only from a set source.
        if ((mode & (valueSet ? COPY_DEST_SET : COPY_DEST_UNSET)) != 0 &&
                (mode & (otherSet ? COPY_SRC_SET : COPY_SRC_UNSET)) != 0) return true;
        return false;
    }


    /** Returns true if a test for equality of values is needed (vs. having set/unset be enough) */
    protected boolean useEqual(int mode) {
        return (mode & (SET_DIFFERENT | SET_SAME)) != 0;
    }

    /**
     * Determine how set should be set based on the calcSet mode, and other values in property.
     *
     * @param equal     the equality of the two values (or true if n/a).
     * @param valueSet  true if the property value (to be set) is set.
     * @param otherSet  true if the other property value is set
     * @param valueCopy true if the property value was copied.
     */
    protected boolean calcSet(boolean equal, boolean valueSet, boolean otherSet,
            boolean valueCopy, int mode) {
        // The mask 0x3f0 keeps only the SET_* bits (0x10 to 0x200), so COPY_* bits, COPY_NONE and
        // SRC_IS_SET do not affect the result.
        switch (mode & 0x3f0) {
        // With no SET_* flag given, the set flag stays unchanged, the same as SET_UNCHANGED.
        case 0:
        case SET_UNCHANGED:
            return valueSet;
        case SET_COPIED:
            return otherSet;
        case SET_TRUE:
            // SET_TRUE marks the property set if it was copied, and never clears an existing set
            // flag.
            return valueCopy || valueSet;
        case SET_FALSE:
            // SET_FALSE clears the set flag only when a copy happened, and otherwise keeps the
            // previous state.
            return !valueCopy && valueSet;
        // SET_DIFFERENT and SET_SAME depend on the equality argument. Callers compute it only when
        // useEqual(mode) is true.
        case SET_DIFFERENT:
            return !equal;
        case SET_SAME:
            return equal;
        default:
            AssertException._assert(false);
        }

        // Reached only after the assertion in the default branch, returning unset.
        return false;
    }
}
