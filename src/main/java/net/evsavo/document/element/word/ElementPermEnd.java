package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;

/**
 * End of a permission range. It has no fields beyond ElementPerm and differs from the start only
 * by type 54.
 */
public class ElementPermEnd extends ElementPerm {

    /**
     * Constructor.
     */
    public ElementPermEnd(int location) {
        // The location is passed straight to ElementPerm.
        super(location);
        }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementPermEnd(ElementPermEnd src) {
        super(src);
    }

    /**
     * Returns a copy of this element.
     */
    public ElementPermEnd copy(int copyProps, int copyBody) {
        return new ElementPermEnd(this);
    }

    /**
     * Returns a constant identifying the type of this element.
     */
    public int getType() {
        return 54;
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
    	return copy(copyProps, copyBody);
    }
}
