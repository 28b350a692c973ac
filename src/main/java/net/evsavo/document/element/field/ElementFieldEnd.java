package net.evsavo.document.element.field;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * The end field marker.
 */
public class ElementFieldEnd extends ElementPsuedoEnd {
    private ElementField field;

    /**
     * Default constructor.
     */
    public ElementFieldEnd(ElementField field) {
        // Holds the field this marker closes; getOwner returns it.
        this.field = field;
    }

    /**
     * Copy constructor.
     */
    public ElementFieldEnd(ElementFieldEnd src) {
        super(src);
        field = src.field;
    }

    /**
     * This method will make a copy of this elements with the given properties and return it.
     * @param copyProps Characteristics that define an element. These constants are in CopyType.
     * @param copyBody A description of how to control the copying of child elements of the current element. These constants are in CopyType.
     * @return A duplicate of the current element with the given properties and children set as defined.
     */
    public ElementFieldEnd copyWith(int copyProps, int copyBody) {
        // Both copy arguments are ignored; the copy always shares the same field.
        return new ElementFieldEnd(this);
    }

    /**
     * Called to see if the given object is equal to this one.
     *
     * @param obj The object to check to see if it is equal to this one.
     * @return True if they are equal. False if different.
     */
    @Override
    public boolean equals(Object obj) {
        // Any two end markers are equal, whichever field they close.
        if (!(obj instanceof ElementFieldEnd))
            return false;
        return true;
    }

    /**
     * Returns the field we are for.
     */
    public ElementField getField() {
        return field;
    }

    /**
     * Returns the element who owns this element (the field this ends).
     *
     */
    @Override
    public Element getOwner() {
        return field;
    }

    /**
     * Returns the type of this element.
     */
    @Override
    public int getType() {
        return 25;
    }

    /**
     * Returns as much of this as we can as text - what you would see in a display of the file such as MS Word uses.
     */
    @Override
    public String toString() {
        return "ElementFieldEnd";
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copyWith(copyProps, copyBody);
    }
}
