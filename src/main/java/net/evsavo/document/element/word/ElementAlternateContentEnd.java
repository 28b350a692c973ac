package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Pseudo end marker that closes an ElementAlternateContent and points back to it through getOwner.
 */
public class ElementAlternateContentEnd extends ElementPsuedoEnd {
    private ElementAlternateContent content;

    /**
     * Constructor.
     */
    public ElementAlternateContentEnd(ElementAlternateContent content) {
        this.content = content;
    }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementAlternateContentEnd(ElementAlternateContentEnd src) {
        super(src);
        // Shares the owner with the source rather than copying it, so both ends point to the same
        // block.
        this.content = src.content;
    }

    /**
     * Returns a copy of this element.
     */
    public Element duplicate(int copyProps, int copyBody) {
        return new ElementAlternateContentEnd(this);
    }

    /**
     * Returns our parent (for pseudo elements).
     */
    @Override
    public Element getOwner() {
        return content;
    }

    /**
     * Returns true if the other object is also an ElementAlternateContentEnd.
     */
    @Override
    public boolean equals(Object obj) {
        // Any two instances are equal no matter which block they close. hashCode is not overridden
        // to match.
        if (!(obj instanceof ElementAlternateContentEnd))
            return false;
        return true;
    }

    /**
     * Returns a constant identifying the type of this element.
     */
    public int getType() {
        return 40;
    }

    public String toString() {
        return "alternateContentEnd";
    }
}
