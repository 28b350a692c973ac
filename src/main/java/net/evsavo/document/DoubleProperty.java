package net.evsavo.document;

/**
 * Property that can remember a double value.
 */
public class DoubleProperty extends Property {
	protected double value;
	protected boolean set;
	/**
	 * Creates an unset property, initialized to defaults.
	 */
	public DoubleProperty() {
		value = 0;
		set = false;
	}


	/**
	 * Creates an unset property with an initial value.
	 */
	public DoubleProperty(double value) {
		this.value = value;
		set = false;
	}

	/**
	 * Creates a copy of the value and set state of src.
	 * @param src
	 */
	public DoubleProperty(DoubleProperty src) {
		this.value = src.value;
		this.set = src.set;
	}

	/**
	 * Sets the value to the `src` if this property isn't set
	 * and `src` is.
	 *
	 * @param src  -
	 *            The source for the assignment.
	 */
	public void assign(DoubleProperty src) {
		if (!set && src.set)
			setValue(src.getValue());
	}

	/**
	 * Assigns from `src` according to the assignment mode.
	 *
	 * @param src  -
	 *            The source for the assignment.
	 * @param mode  -
	 *            The assignment mode flags.
	 */
	public void assign(DoubleProperty src, int mode) {
		boolean areEqual = this.value == src.value;
		boolean valueCopied = false;
		// Bit 0x400 in mode blocks copying the value, though the set flag is still recalculated.
		if (calcAssignMode(this.set, src.set, mode) && (mode & 0x400) == 0) {
			this.value = src.value;
			valueCopied = true;
		}
		this.set = calcSet(areEqual, this.set, src.set, valueCopied, mode);
	}

	/**
	 * Reset the property to an unset state and revert to default value.
	 */
	@Override
	public void reset() {
		value = 0;
		set   = false;
	}

	public double getValue() {
		return value;
	}


	/**
	 * Sets the current value.
	 *
	 * @param value  -
	 *            The new value.
	 */
	public void setValue(double value) {
		this.value = value;
		set = true;
	}

	/**
	 * Sets the current value, without marking dirty
	 *
	 * @param value  -
	 *            The new value.
	 */
	public void setValueNoDirty(double value) {
		// Unlike setValue, this leaves the set flag unchanged.
		this.value = value;
	}

	/**
	 * Returns true if this property has set a value.
	 * @return true if this property has set a value.
	 *
	 */
	@Override
	public boolean isSet() {
	    return set;
	}

	/**
	 * Override equals.
	 * Must check type and reference to get the same class!
	 *
	 * @param o  -
	 *            The object to check for equality.
	 */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final DoubleProperty that = (DoubleProperty)o;
        if (set != that.set) {
            return false;
        }
        if (value != that.value) {
            return false;
        }

        return true;
    }


    /**
     * Override hashCode.
     *
     * @return int
     */
    @Override
    public int hashCode() {
        // The set state is folded into the hash so equal values with different set flags usually
        // hash apart, matching equals.
        return new Double(this.value).hashCode() | (set ? 0x2000000 : 0);
    }

	/**
	 * Returns the string value.
	 *
	 * @return  -
	 *            The string value.
	 */
	@Override
	public String toString() {
		return value + "(" + set + ')';
	}

}
