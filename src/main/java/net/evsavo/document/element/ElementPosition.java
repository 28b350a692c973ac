package net.evsavo.document.element;

/**
 This is the base class for all elements that have positions.
 */
public abstract class ElementPosition extends Element {

	/** x position of left side */
	protected int posX;
	/** y position of top */
	protected int posY;

	/**
	 * The position starts at the origin (0,0).
	 */
	protected ElementPosition() { posY = 0; posX = 0; }

	/** duplicates an object
	 @param src object to duplicate */
	protected ElementPosition(final ElementPosition src) {
		super(src);
		posX = src.posX;
		posY = src.posY;
	}

	/**
	 * Only the position is compared; an element of a subclass can equal one of another subclass at
	 * the same point.
	 */
	public boolean equals(final Object obj) {
		if (!(obj instanceof ElementPosition))
			return false;
		if (((ElementPosition)obj).posX != posX)
			return false;
		if (((ElementPosition)obj).posY != posY)
			return false;
		return true;
	}

	/**
	 * XOR hash, so positions (x,y) and (y,x) hash alike, e.g. 3^5 == 5^3 == 6.
	 */
	public int hashCode() { return posX ^ posY; }

	/** copies the position from the other element.
		@param src the object to copy. */
	public void copyPosition(final ElementPosition src) {
		posX = src.posX;
		posY = src.posY;
	}

	/** get the position of left side */
	public int getPosX() { return posX; }

	/** position of left side */
	public void setPosX(final int pos) { posX = pos; }

	/** position of top */
	public int getPosY() { return posY; }

	/** position of top */
	public void setPosY(final int pos) { posY = pos; }

	/** returns the position as "x,y". */
	public String toString() { return (posX) + "," + (posY); }

	/** scales the position of the element. */
	@Override
	public void scale(final ElementSection section, final double pct) {
		super.scale(section, pct);
		// x and y use their own scaling, so the section can treat the two axes differently.
		setPosX(scaleX(section, getPosX(), pct));
		setPosY(scaleY(section, getPosY(), pct));
	}

}
