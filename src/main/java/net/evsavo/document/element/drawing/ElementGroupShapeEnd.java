package net.evsavo.document.element.drawing;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * The end marker of a ElementGroupShape.
 */
public class ElementGroupShapeEnd extends ElementPsuedoEnd {
	/**
	 * A reference to the start of this group shape.
	 */
	private ElementGroupShape start;

	/**
	 * Create an End marker for the group shape start passed in.
	 * 
	 * @param start group shape start to create an end marker for.
	 */
	public ElementGroupShapeEnd(final ElementGroupShape start) {
		this.start = start;
	}
	
	@Override
	public Element getOwner() {
		return start;
	}

	@Override
	public Element duplicate(int copyProps, int copyBody) {
		// The duplicate still points at the original start, not at a copy of it.
		return new ElementGroupShapeEnd(start);
	}

	@Override
    public int getType() {
		return 62;
	}
}
