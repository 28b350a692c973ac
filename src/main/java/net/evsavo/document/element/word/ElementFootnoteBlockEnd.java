package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Pseudo end marker for an ElementFootnoteBlock. The package-private field is shared by copies.
 */
public class ElementFootnoteBlockEnd extends ElementPsuedoEnd {
	ElementFootnoteBlock block;
	
    /**
     * Constructor.
     */
    public ElementFootnoteBlockEnd(ElementFootnoteBlock block) {
    	this.block = block;
        }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementFootnoteBlockEnd(ElementFootnoteBlockEnd src) {
        super(src);
    	// The owner is shared, not copied.
    	this.block = src.block;
    }

    /**
     * Returns a copy of this element.
     */
    public ElementFootnoteBlockEnd copy(int copyProps, int copyBody) {
        return new ElementFootnoteBlockEnd(this);
    }
    
    /**
     * Returns our parent (for pseudo elements).
	 */
    @Override
    public Element getOwner(){
    	return block;
    }
    
    /**
     * Returns a constant identifying the type of this element.
     */
    public int getType() {
        return 57;
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
    	return copy(copyProps, copyBody);
    }
}
