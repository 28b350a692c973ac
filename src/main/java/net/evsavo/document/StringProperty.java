/*
 * Holds an optional string with a flag telling whether it was set explicitly, so merging can tell
 * a stored value from a default. setValue marks the property set, while the constructor taking a
 * value and setValueNoDirty do not. The assign and mask methods use the set flags of both sides to
 * decide whether a value passes across.
 */
package net.evsavo.document;

/** A string property that tracks whether its value has been set.
 * A String property can be reset().
 */

public class StringProperty extends Property {
  private String        value;
  private boolean       set;

  public StringProperty() {
    value = null;
    set = false;
  }

  public StringProperty(String value) {
    this.value = value;
    set = false;
  }

  public StringProperty(StringProperty src) {
    this.value = src.value;
    this.set = src.set;
  }

  public void assign(StringProperty src) {
    if (!set  && src.set)
      setValue(src.getValue());
  }

  /**
   * Only when this property is unset and the master is set, and this value is non-null and differs
   * from the master's, does it mark itself set. It keeps its own value.
   */
  public void mask(StringProperty master) {
    if (!set && master.set) {
      if (value == null || value.equals(master.value))
        return;
      setValue(value);
    }
  }

  public void assign(StringProperty src, int mode) {
    boolean valueCopied = false;

    boolean areEqual;
    // When the mode does not ask for equality checks, the values count as equal. calcSet then
    // derives the new set flag from that result.
    if (!useEqual(mode))
      areEqual = true;
    else if (value == null)
      areEqual = (src.value == null);
    else
      areEqual = value.equals(src.value);

    // copy the value if the assign mode allows it and bit 0x400 of the mode is clear
    if (calcAssignMode(set, src.set, mode) && (mode & 0x400) == 0) {
      value = src.value;
      valueCopied = true;
    }

    set = calcSet(areEqual, set, src.set, valueCopied, mode);
  }

  @Override
  public void reset() {
    value = null;
    set = false;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
    set = true;
  }

  public void setValueNoDirty(String value) {
    this.value = value;
  }

  @Override
  public boolean isSet() {
    return set;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    final StringProperty that = (StringProperty) o;

    if (set != that.set)
      return false;
    if (value != null ? !value.equals(that.value) : that.value != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    return ((value != null ? value.hashCode() : 0) ^ (set ? 0x1f : 0));
  }


  @Override
  public String toString() {
    return value + "(" + set +  ')';
  }
}
