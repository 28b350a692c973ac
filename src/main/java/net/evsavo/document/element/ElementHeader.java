package net.evsavo.document.element;

import net.evsavo.document.PageHeader;

/**
 * This element holds headers &amp; footers for the section.
 **/
public class ElementHeader extends Element {
	/**
	 * The copy constructor shares this header object; only copyElement replaces it with a copy.
	 */
	private PageHeader header;

	private int headerIndex;

	/**
	 * Create an ElementHeader for this document.
	 * 
	 * @param headerInd Which header this is in the section (such as first page header or header).
	 * @param header    The header to use.
	 */
	public ElementHeader(int headerInd, PageHeader header) {
		this.header = header;
		this.headerIndex = headerInd;
	}

	/**
	 * Copy Constructor (do not copy body or container (set null)).
	 * 
	 * @param src Element to copy from.
	 */
	public ElementHeader(ElementHeader src) {
		super(src);

		this.header = src.header;
		this.headerIndex = src.headerIndex;
	}


	/**
	 * Return the header held by this element.
	 *
	 * @return current Header.
	 */
	public PageHeader getHeader() {
		return header;
	}

	/**
	 * Return the index of this header (which one in the section it is).
	 *
	 * @return the index of this header (which one in the section it is).
	 */
	public int getHeaderIndex() {
		return headerIndex;
	}

	/**
	 * Return true if the header held is on (not turned off).
	 *
	 * @return true if the header is in use.
	 */
	public boolean getHeaderValue() {
		return (header != null) && header.isEnabled();
	}

	/**
	 * Return true if this is the same element as the other (just checking type).
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// All ElementHeader instances are equal, whatever header or index they hold.
		return obj instanceof ElementHeader;
	}

	/**
	 * Create a copy of this element and return it, with a copy of the header.
	 *
	 * @param copyProps    not used.
	 * @param copyBody     passed on when copying the header.
	 * @return the copied element
	 */
	public ElementHeader copyElement(int copyProps, int copyBody) {
		ElementHeader hdr = new ElementHeader(this);

		// Copies the shared header into the section that is the header's parent. It throws
		// ClassCastException if that parent is not an ElementSection.
		if (header != null)
			hdr.header = hdr.header.copyWithBody((ElementSection) header.getParent(), copyBody);

		return hdr;
	}

	/**
	 * Return the Element type.
	 *
	 * @return the type of element this is.
	 */
	public int getType() {
		return 21;
	}

	/**
	 * Return a description of this Object.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "ElementHeader";
	}

	public Element duplicate(int propertyProcessing, int context) {
		// Goes through copyElement, so the header is copied with context passed as copyBody.
		return copyElement(propertyProcessing, context);
	}
}
