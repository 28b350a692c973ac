package net.evsavo.document;

/**
 * Functional Word document hierarchy.
 */
public class BoolProperty extends Property {

    private boolean value;
    private boolean set;

    /**
     * constructor.
     */
    public BoolProperty() {
        value = false;
        set = false;
    }   // constructor

    /**
     * constructor.
     *
     * @param value The value for the property.
     */
    public BoolProperty(boolean value) {
        this.value = value;
        // Passing a value here does not mark it set. It acts as a default that assign(src) may
        // override.
        set = false;
    }   // constructor

    /**
     * Copy constructor. Makes a copy of the source.
     *
     * @param src The object to copy from.
     */
    public BoolProperty(BoolProperty src) {
        value = src.value;
        set = src.set;
    }   // copy constructor

    /**
     * Assigns values from src to this - but not overriding values previously set in this.
     *
     * @param src The object to copy values from.
     */
    public void assign(BoolProperty src) {
        // Only an unset target takes src's value, so explicit settings survive merges.
        if ((!set) && (src.set))
            setValue(src.getValue());
    }   // assign

    /**
     * Assigns values from src to this, as the mode specifies.
     *
     * @param src  The object to copy values from.
     * @param mode A ADD_XXX mode to specify how the values are assembled.
     */
    public void assign(BoolProperty src, int mode) {
        // Equality is captured before any copy because calcSet needs the prior state.
        final boolean areEqual = (value == src.value);
        boolean valueCopied = false;

        // Mode bit 0x400 suppresses copying the value; calcSet may still update the set flag.
        if (calcAssignMode(set, src.set, mode) && ((mode & 0x400) == 0)) {
            value = src.value;
            valueCopied = true;
        }   // if needed
        set = calcSet(areEqual, set, src.set, valueCopied, mode);
    }   // assign

    /**
     * Resets the property back to its default value (unset and any other default value).
     */
    @Override
    public void reset() {
        value = false;
        set = false;
    }   // reset

    /**
     * @return The value of the property. If not set, the default or initial value.
     */
    public boolean getValue() {
        return value;
    }   // getValue

    /**
     * Sets the new value and marks the property as set (thus dirty).
     *
     * @param value the new value.
     */
    public void setValue(boolean value) {
        this.value = value;
        this.set = true;
    }   // setValue

    /**
     * @return true if the property has been set.
     */
    @Override
    public boolean isSet() {
        return set;
    }   // isSet

    /**
     * Sets the new value. The property is not marked as set/dirty.
     *
     * @param value the new value.
     */
    public void setValueNoDirty(boolean value) {
        this.value = value;
    }   // setValueNoDirty

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        BoolProperty that = (BoolProperty) o;

        // Both value and set flag must match. An unset false is not equal to a set false.
        return !(set != that.set || value != that.value);
    }   // equals

    @Override
    public int hashCode() {
        // The value goes in bit 0 and the set flag in bit 1, giving four distinct hashes.
        return (value ? 1 : 0) | (set ? 2 : 0);
    }   // hashCode

    @Override
    public String toString() {
        return value + "(" + set + ')';
    }   // toString

}   // BoolProperty
