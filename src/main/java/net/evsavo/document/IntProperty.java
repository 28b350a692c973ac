package net.evsavo.document;

/**
 * Integer properties - just stores an integer (and flag for if its actually set and used).
 */
public class IntProperty extends Property
{
	/** Value of the property. */
	protected int value;
  /** If value actually set. */
	protected boolean set;

	/** Default constructor. */
	public IntProperty()
  {
    this.value = 0;
  	this.set = false;
  }

	/** Create a property from these values. */
	public IntProperty(int value)
  {
	  // This constructor stores the value but leaves it marked as not set.
	  this.value = value;
    this.set = false;
	}

	/** Copy constructor. */
	public IntProperty(IntProperty src)
	{
		super();
		value = src.value;
		set = src.set;
	}

	/** Assign from src if this is not set and src is. */
	public void assign(IntProperty src)
	{
		if (!set && src.set)
			setValue(src.getValue());
	}

	/**
	 * Mark this value as set if it is not set and the master has a different value set.
	 */
	public void mask(IntProperty master)
	{
		// Marks the current value as set, not the master's value, when it differs from a set
		// master value.
		if (!set && master.set && value != master.value)
			setValue(value);
	}

	/**
	 * Copy the value from src according to the assign mode and update the set flag.
	 */
	public void assign(IntProperty src, int mode)
	{
		boolean areEqual = value == src.value;
		boolean valueCopied = false;
		// The mode bit 0x400 stops the value from being copied, but the set flag is still
		// recalculated.
		if (calcAssignMode(set, src.set, mode) && (mode & 0x400) == 0)
		{
			value = src.value;
			valueCopied = true;
		}
		// areEqual is taken before the copy, so it compares the old value.
		set = calcSet(areEqual, set, src.set, valueCopied, mode); 
	}

	/** Clear all set values. */
	public void reset()
	{
		value = 0;
		set = false;
	}

	/** Get the value of this property. */
	public int getValue()
	{
		return value;
	}

	/** Set the value of this property. */
	public void setValue(int value)
	{
		this.value = value;
		this.set = true;
	}

	/** Set the value of this property, without setting dirty. */
	public void setValueNoDirty(int value)
	{
		// Leaves the set flag unchanged.
		this.value = value;
	}

	/** Check if this property is actually set and used. */
	public boolean isSet()
	{
		return set;
	}

	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		IntProperty that = (IntProperty) o;

		if (set != that.set) return false;
		if (value != that.value) return false;

		return true;
	}

	public int hashCode()
	{
		// The set flag is ORed into bit 25, so values that already use that bit hash the same
		// whether set or not.
		return value | (set ? 33554432 : 0);
	}

	/** Pretty print this property. */
	public String toString()
  {
    return value + "(" + set + ')';
  }
}
