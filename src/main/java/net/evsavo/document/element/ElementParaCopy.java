package net.evsavo.document.element;

/** a copy of a paragraph. */
public class ElementParaCopy extends ElementPara implements IElementCopy {

	/** copy constructor
	 @param src the object to copy */
	public ElementParaCopy(final ElementPara src) {
		// Copies with copy modes 1 and 1.
		super(src, 1, 1);
	}

}
