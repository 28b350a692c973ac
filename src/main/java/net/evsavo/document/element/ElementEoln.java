package net.evsavo.document.element;

/**
 * This element is either a soft or a hard line break.
 **/
public class ElementEoln extends ElementLine {
	/** No line break. */
	public static final int breakNone = 0;
	/** Hard line break. */
	public static final int breakHard = 1;
	/** End of page marker. */
	public static final int breakPage = 2;
	/** End of column marker. */
	public static final int breakColumn = 3;

	/** Same as breakHard. */
	public static final int breakHardAlt = 1;
	/** Soft line break. */
	public static final int breakSoft = 2;


	/**
	 * Every constructor overwrites this default: one takes the caller's type, the other takes the
	 * source's type.
	 */
	private int breakType = breakSoft;

	// derived / used by layout
	private int clearance = 0;

	/**
	 * Neither clearance nor this flag is copied by copyFrom or compared in equals. A copy starts
	 * with clearance 0 and the flag false.
	 */
	private boolean insertedManually = false;

	/**
	 * Return an Element of the specific type - must then be init'ed with values and added to document.
	 * 
	 * @param breakType breaking style to use.
	 */
	public ElementEoln(int breakType) {
		this.breakType = breakType;
	}

	/**
	 * Copy Constructor (do not copy body or container (set null)).
	 * 
	 * @param src Element to copy from.
	 */
	public ElementEoln(ElementEoln src) {
		super(src);

		copyFrom(src);
	}

	/**
	 * Set the line values and the break type of this element from src.
	 * <p>
	 * NOTE: Does NOT copy any container or body related stuff.
	 * </p>
	 * 
	 * @param src Element to copy from.
	 */
	public void copyFrom(ElementEoln src) {
		super.copyFrom(src);

		// Only breakType is added on top of the line values. clearance and insertedManually are
		// not carried over.
		breakType = src.breakType;
	}

	/**
	 * Return true if these two elements are "equal", comparing the line values and the break type.
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ElementEoln))
			return false;

		if (!super.equals(obj))
			return false;
		ElementEoln tab = (ElementEoln) obj;

		// The line metrics compared by the parent's equals plus breakType decide equality.
		// clearance and the manual flag do not.
		if (tab.breakType != breakType)
			return false;

		return true;
	}

	/**
	 * Compute the hashCode of this element.
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash uses only breakType. Elements that are equal always share it, but lines with
		// different metrics and the same break type collide.
		return breakType;
	}

	/**
	 * Create a copy of this element and return it. Note that the new element will have no container or parent.
	 *
	 * @param copyProps    not used.
	 * @param copyBody     not used.
	 * @return the copied element
	 */
	public ElementEoln copyElement(int copyProps, int copyBody) {
		// Both arguments are ignored; the copy has no container or parent.
		return new ElementEoln(this);
	}

	/**
	 * <b>Layout:</b> Clearance from previous line.
	 *
	 * @return the clearance, in twips.
	 */
	public int getClearance() {
		return clearance;
	}

	/**
	 * <b>Layout:</b> Clearance from previous line.
	 *
	 * @param clear The clearance to use, in twips.
	 */
	public void setClearance(int clear) {
		clearance = clear;
	}

	/**
	 * Return the Element type.
	 *
	 * @return the type of element this is.
	 */
	public int getType() {
		return 4;
	}

	/** returns the break type. */
	public int getBreakType() {
		return breakType;
	}

	/**
	 * Return the name used to query elements of this kind.
	 *
	 * @return the name used to query elements of this kind.
	 */
	public String queryableName() {
		return "eolns";
	}

	/** Set if this line break was inserted manually. */
	public void setInsertedManually(boolean insertedManually) {
		this.insertedManually = insertedManually;
	}

	public boolean isInsertedManually() {
		return insertedManually;
	}

	/**
	 * Return a description of this Object.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Any type other than breakSoft prints as {hard}.
		return "eoln " + (breakType == breakSoft ? "{soft} " : "{hard} ") + super.toString();
	}

	public Element duplicate(int propertyProcessing, int context) {
		// Delegates to copyElement, so both arguments are ignored.
		return copyElement(propertyProcessing, context);
	}
}
