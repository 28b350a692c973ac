package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Pseudo end marker that closes an ElementFallback. getOwner returns that fallback.
 */
public class ElementFallbackEnd  extends ElementPsuedoEnd  {
	private ElementFallback fallback;

    /**
     * Constructor.
     */
    public ElementFallbackEnd(ElementFallback fallback) {
        this.fallback = fallback;
    }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementFallbackEnd(ElementFallbackEnd src) {
        super(src);
        // Shares the owning fallback with the source.
        this.fallback = src.fallback;
    }

    /**
     * Returns a copy of this element.
     */
    public ElementFallbackEnd copy(int copyProps, int copyBody) {
        return new ElementFallbackEnd(this);
    }

    /**
     * Returns our parent (for pseudo elements).
     */
    @Override
    public Element getOwner() {
        return fallback;
    }

    /**
     * Returns true if the other object is also an ElementFallbackEnd.
     */
    @Override
    public boolean equals(Object obj) {
        // All instances are equal regardless of owner. hashCode is not overridden to match.
        if (!(obj instanceof ElementFallbackEnd))
            return false;
        return true;
    }

    /**
     * Returns a constant identifying the type of this element.
     */
    public int getType() {
        return 44;
    }

    public String toString() {
        return "fallbackEnd";
    }
    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }
}
