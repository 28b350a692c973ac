package net.evsavo.document.element;

/**
 * An element (sub-element) that can be physically displayed (basically has a width).
 **/
public abstract class ElementDisplay extends ElementPosition {
	/** The width of this element (as displayed). */
	private int width;

	/** The position of the far (right) side of the element (as displayed), in twips. This does NOT take wrap-flow into account. */
	private int rightEdge;

	/** Initialize for laying out the document. */
	protected ElementDisplay() {
		// rightEdge keeps its default of 0 until layout sets it.
		width = 0;
	}

	/**
	 * Copy Constructor (do not copy body or container (set null)).
	 * 
	 * @param src Element to copy from.
	 */
	protected ElementDisplay(ElementDisplay src) {
		super(src);

		// The copy constructor copies rightEdge as well as width; copyFrom below copies only
		// width.
		width = src.width;
		rightEdge = src.rightEdge;
	}

	/**
	 * Compute the hashCode of this element (normally called by child).
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// rightEdge is left out of the hash. Equal elements always share it, so the hash stays
		// consistent with equals.
		return super.hashCode() ^ width;
	}

	/**
	 * Set this element's position values and width from src (normally called by child).
	 * <p>
	 * NOTE: Only copies position stuff and the width, NOT any container or body related stuff.
	 * </p>
	 * 
	 * @param src Element to copy from.
	 */
	public void copyFrom(ElementDisplay src) {
		super.copyPosition(src);
		// rightEdge is left unchanged here, so after copyFrom the two elements can still differ in
		// equals.
		width = src.width;
	}

	/**
	 * Return true if these two elements are "equal", comparing the parent's values, the width and the right edge.
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ElementDisplay))
			return false;

		if (!super.equals(obj))
			return false;
		ElementDisplay disp = (ElementDisplay) obj;

		if (disp.width != width)
			return false;

		if (disp.rightEdge != rightEdge)
			return false;

		return true;
	}

	/**
	 * <b>Layout:</b> Get the physical horizontal width of this element.
	 *
	 * @return current width of element, in twips.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * <b>Layout:</b> Set the physical horizontal width of this element.
	 *
	 * @param twips The width to use, in twips.
	 */
	public void setWidth(int twips) {
		width = twips;
	}

	/**
	 * The position of the far (right) side of the element (as displayed), in twips. This does NOT take wrap-flow into account.
	 *
	 * @return the display position of the right side of the element.
	 */
	public int getRightEdge() {
		return rightEdge;
	}

	/**
	 * <b>Display:</b> Set the position of the far (right) side of the element (as displayed), in twips. This does NOT take wrap-flow into account.
	 *
	 * @param rightEdge    The right side of the element, as displayed, in twips.
	 */
	public void setRightEdge(int rightEdge) {
		this.rightEdge = rightEdge;
	}


	/**
	 * Return a display name for this element.
	 * 
	 * @return a display name for this element.
	 */
	public abstract String getDisplayName();

	/**
	 * Return the text this element displays (the display name unless the element has text of
	 * its own).
	 *
	 * @return the text this element displays.
	 */
	public String getText() {
		return getDisplayName();
	}

	/**
	 * Return a description of this Object.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return super.toString() + ":" + width;
	}

	/**
	 * <b>Init:</b> Scale element and sub-elements by the scale factor.
	 * 
	 * @param section The parent section to work on.
	 * @param pct     The scale factor to use.
	 */
	@Override
	public void scale(ElementSection section, double pct) {
		super.scale(section, pct);

		// Only width is scaled at this level; rightEdge keeps its value until it is set again.
		width = scaleWidth(width, pct);
	}
}
