package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;

/**
 * The element representing a footnotes document.
 */
public class ElementFootnotesDoc  extends Element {
	/**
	 * Constructor.
	 */
	public ElementFootnotesDoc(){
	}
	
    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementFootnotesDoc(ElementFootnotesDoc src) {
        // No fields of its own, so the copy only carries what the base class copies.
        super(src);
    }

    /**
     * Returns a copy of this element.
     */
    public ElementFootnotesDoc copy(int copyProps, int copyBody) {
        return new ElementFootnotesDoc(this);
    }

    public int getType(){
		return 51;
	}

    @Override
    public Element duplicate(int copyProps, int copyBody) {
    	return copy(copyProps, copyBody);
    }

}
