package net.evsavo.document;

/**
 * Defines a simple property that stores a byte (and has the changed flag).
 */
public class ByteProperty extends Property {

  private byte value;
  private boolean set;

  /**
   * Constructor.
   */
  public ByteProperty(){
      this.value = 0;
      this.set = false;
  }

  /**
   * Constructor.
   *
   * @param value The initial value (not marked as set).
   */
  public ByteProperty(byte value) {
    this.value = value;
    this.set = false;
  }

    /**
     * Constructor.
     *
     * @param src the source to copy
     */
    public ByteProperty(ByteProperty src) {
        this.value = src.value;
        this.set = src.set;
    }

    /**
     * Recalculates this object by merging with another (source) object.
     *
     * @param src   The source object (to merge into this object).
     * @param type  How to calculate new actual value.
     */
    public void assign(ByteProperty src, int type) {
        final boolean areEqual = value == src.value;
        boolean valueCopied = false;

        // 0x400 keeps the destination value
        if (calcAssignMode(set, src.set, type))
        {
            if ((type & 0x400) == 0)
            {
                value = src.value;
                valueCopied = true;
            }
        }

        // The new set flag depends on whether the values matched before the merge and whether a
        // copy happened, so areEqual has to be read before value changes.
        set = calcSet(areEqual, set, src.set, valueCopied, type);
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
    public byte getValue() {
        return value;
    }

    /**
     * Sets a byte value, set the changed flag.
     *
     * @param value The byte value to assign to this property.
     */
    public void setValue(byte value) {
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
     * @param value The byte to assign to the current value.
     */
    public void setRawValue(byte value) {
        this.value = value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ByteProperty that = (ByteProperty) o;

        if (set != that.set) return false;
        //noinspection RedundantIfStatement
        if (value != that.value) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Equal objects have equal set flags and values, which keeps this hash consistent with
        // equals.
        return value + (set ? 0x1F : 0);
    }

    @Override
    public String toString() {
        // The value is also shown cast to char, so a negative byte prints as a high character.
        return Byte.toString(value)+"/"+(char)value+"("+set+')';
    }
}
