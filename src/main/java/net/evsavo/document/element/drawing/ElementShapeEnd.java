package net.evsavo.document.element.drawing;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Pseudo element marking the end of an ElementShape.
 */
public class ElementShapeEnd extends ElementPsuedoEnd {

    /**
     * This is the shape this end marker closes.
     */
    private ElementShape owner;

    public ElementShapeEnd(final ElementShape start) {
        owner = start;
    }


    /**
     * Create a copy of the passed in element.
     *
     * @param src source to copy.
     */
    public ElementShapeEnd(ElementShapeEnd src) {
        // A copy points at the same owning shape; the shape is not duplicated.
        owner = src.owner;
    }

    /**
     * Get the type of this element (i.e. Element.TYPE_PARA, Element.TYPE_BOLD, etc.
     * Valid values are Element.TYPE_xxx.
     * This allows a method to take a type of top level element (para, table, etc.).
     *
     * @return the type of this element or Element.TYPE_ELEMENT if this cannot be an element itself.
     */
    @Override
    public int getType() {
        return 60;
    }

    @Override
    public Element getOwner() {
        return owner;
    }

    /**
     * Create a copy of this element.
     *
     * @param props   flags for the child, fonts, and text (like identical or all).
     * @param body the flags for what to include in the body copy.
     *
     * @return the new element.
     */
    @Override
    public Element duplicate(final int props, final int body) {
        return new ElementShapeEnd(this);
    }
}
