package net.evsavo.document.element;

/**
 * This element marks the end of an import.
 **/
public class ElementImportEnd extends Element {

    /**
     * An end marker carries no data, so there is nothing to set.
     */
    public ElementImportEnd() {
    }

    /**
     * Copy Constructor (do not copy body or container (set null)).
     *
     * @param src Element to copy from.
     */
    public ElementImportEnd(ElementImportEnd src) {
        super(src);
    }

    /**
     * Create a copy of this element and return it. Note that the new element will have no container or parent.
     *
     * @param copyProps not used.
     * @param copyBody  not used.
     * @return the copied element
     */
    public ElementImportEnd copyElement(int copyProps, int copyBody) {
        return new ElementImportEnd(this);
    }

    /**
     * Return true if the other object is also an ElementImportEnd.
     *
     * @param obj The object being compared to this.
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // All ElementImportEnd instances are equal; only the type is checked.
        if (!(obj instanceof ElementImportEnd))
            return false;

        return true;
    }

    /**
     * Return the Element type.
     *
     * @return the type of element this is.
     */
    public int getType() {
        return 37;
    }

    /**
     * Return a description of this Object.
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "{import-end}";
    }

    public Element duplicate(int propertyProcessing, int context) {
        // Arguments are passed on but copyElement ignores them.
        return copyElement(propertyProcessing, context);
    }
}
