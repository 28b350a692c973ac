package net.evsavo.document.element;

/**
 * This element marks the end of a header &amp; footer for the section. It is just a "marker" element.
 **/
public class ElementHeaderEnd extends Element {
	/**
	 * Create an ElementHeaderEnd for this document.
	 */
	public ElementHeaderEnd() {
	}

	/**
	 * Copy Constructor (do not copy body or container (set null)).
	 * 
	 * @param src Element to copy from.
	 */
	public ElementHeaderEnd(ElementHeaderEnd src) {
		super(src);
	}

	/**
	 * Return true if this is the same element as the other (just checking type).
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Any two ElementHeaderEnd instances are equal; it carries no data beyond its type.
		return obj instanceof ElementHeaderEnd;
	}

	/**
	 * Create a copy of this element and return it. Note that the new element will have no container or parent.
	 *
	 * @param copyProps    not used.
	 * @param copyBody     not used.
	 * @return the copied element
	 */
	public ElementHeaderEnd copyElement(int copyProps, int copyBody) {
		// A marker with no state, so the copy needs only the base fields.
		return new ElementHeaderEnd(this);
	}

	/**
	 * Return the Element type.
	 *
	 * @return the type of element this is.
	 */
	public int getType() {
		return 22;
	}

	/**
	 * Return a description of this Object.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "ElementHeaderEnd";
	}

	public Element duplicate(int propertyProcessing, int context) {
		// Arguments are passed on but copyElement ignores them.
		return copyElement(propertyProcessing, context);
	}
}
