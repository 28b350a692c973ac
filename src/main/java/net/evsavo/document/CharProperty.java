package net.evsavo.document;

/**
 * Defines a simple property that stores a char (and has the changed flag).
 */
public class CharProperty extends Property {

  private char value;
  private boolean set;

  /**
   * Constructor.
   */
  public CharProperty(){
      this.value = 0;
      this.set = false;
  }

  /**
   * Constructor.
   *
   * @param value The initial value (not marked as set).
   */
  public CharProperty(char value) {
    this.value = value;
    this.set = false;
  }

    /**
     * Constructor.
     *
     * @param src the source to copy
     */
    public CharProperty(CharProperty src) {
        this.value = src.value;
        this.set = src.set;
    }

    /**
     * Copy the source if it is set and the destination is not.
     *
     * @param src Where to copy the value from (if set).
     */
    public void copyIfUnset(CharProperty src) {
        // Going through setValue marks this property as set once it copies.
        if (!set && src.set)
            setValue(src.getValue());
    }

    /**
     * Recalculates this object by merging with another (source) object.
     *
     * @param src   The source object (to merge into this object).
     * @param type  How to calculate new actual value.
     */
    public void mergeFrom(CharProperty src, int type) {
        // Equality is taken before the merge so calcSet sees the values as they were beforehand.
        final boolean equal = value == src.value;

        boolean valueCopied = false;

        // 0x400 keeps the destination value
        if (calcAssignMode(set, src.set, type))
            if ((type & 0x400) == 0)
            {
                value = src.value;
                valueCopied = true;
            }
        set = calcSet(equal, set, src.set, valueCopied, type);
    }

    /**
     * Sets to the unset state (no value, but not set (changed)).
     */
    @Override
    public void reset() {
        value = 0;
        set = false;
    }

    /**
     * Get the current value as set in this class.
     *
     * @return The current unconverted property value. <b>Always</b> valid, even if isSet() is false.
     */
    public char getValue() {
        return value;
    }

    /**
     * Sets a char value, set the changed flag.
     *
     * @param value The char value to assign to this property.
     */
    public void setValue(char value) {
        this.value = value;
        this.set = true;
    }

    @Override
    public boolean isSet() {
        return set;
    }

    /**
     * Set the value directly, without changing the change flag.
     *
     * @param value The char to assign to the current value.
     */
    public void setRawValue(char value) {
        this.value = value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final CharProperty that = (CharProperty) o;

        if (set != that.set) return false;
        //noinspection RedundantIfStatement
        if (value != that.value) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The char widens to 0..65535 and 0x1F is added when set, consistent with equals.
        int result = (int) value;
        result += set ? 0x1F : 0;
        return result;
    }

    @Override
    public String toString() {
        return value + "(" + set + ')';
    }
}
