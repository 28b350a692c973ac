package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Pseudo end marker for an ElementFootnotesDoc. The package-private field is shared by copies.
 */
public class ElementFootnotesDocEnd extends ElementPsuedoEnd {
	ElementFootnotesDoc doc;
	
    /**
     * Constructor.
     */
    public ElementFootnotesDocEnd(ElementFootnotesDoc doc) {
    	this.doc = doc;
        }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementFootnotesDocEnd(ElementFootnotesDocEnd src) {
        super(src);
    	// The owning doc is shared, not copied.
    	this.doc = src.doc;
    }

    /**
     * Returns a copy of this element.
     */
    public ElementFootnotesDocEnd copy(int copyProps, int copyBody) {
        return new ElementFootnotesDocEnd(this);
    }
    
    /**
     * Returns our parent (for pseudo elements).
	 */
    @Override
    public Element getOwner(){
    	return doc;
    }
    
    /**
     * Returns a constant identifying the type of this element.
     */
    public int getType() {
        return 52;
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
    	return copy(copyProps, copyBody);
    }
}
