package net.evsavo.document.element;

/** base class for end markers */
public abstract class ElementPsuedoEnd extends Element {

	/**
	 * Marker made with no source; subclasses set what it owns.
	 */
	protected ElementPsuedoEnd() {
	}

	/** copy constructor
	 @param src the object to copy. */
	protected ElementPsuedoEnd(final Element src) {
		super(src);
	}

	/** returns the element this marks the end of. */
	public abstract Element getOwner();
}
