package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Pseudo end marker that closes an ElementFootnote. getFootnote and getOwner return the same
 * object.
 */
public class ElementFootnoteEnd extends ElementPsuedoEnd {
	private ElementFootnote footnote;

    /**
     * Constructor.
     */
    public ElementFootnoteEnd(ElementFootnote footnote) {
        this.footnote = footnote;
    }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementFootnoteEnd(ElementFootnoteEnd src) {
        super(src);
        // Both copies refer to the same footnote.
        this.footnote = src.footnote;
    }

    /**
     * Returns a copy of this element.
     */
    public ElementFootnoteEnd copy(int copyProps, int copyBody) {
        return new ElementFootnoteEnd(this);
    }

    /**
     * Returns true if the other object is also an ElementFootnoteEnd that ends the same footnote.
     */
    @Override
    public boolean equals(Object obj) {
        // Two instances are equal only if they end the same footnote. hashCode matches this.
        if (!(obj instanceof ElementFootnoteEnd))
            return false;
        return ((ElementFootnoteEnd) obj).footnote == footnote;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(footnote);
    }

    /**
     * Returns the footnote this element ends.
     */
    public ElementFootnote getFootnote() {
        return footnote;
    }

    /**
     * Returns our parent (for pseudo elements).
     */
    @Override
    public Element getOwner() {
        return footnote;
    }

    /**
     * Returns a constant identifying the type of this element.
     */
    @Override
    public int getType() {
        return 50;
    }

    @Override
    public String toString() {
        return "footnoteEnd";
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
    	return copy(copyProps, copyBody);
    }
}
