package net.evsavo.document.element;

/**
 * This is a pseudo element that is added to the end of a section.
 */
public class ElementSectionEnd extends ElementPsuedoEnd {
    /**
     * The section that this is the end of.
     */
    private ElementSection section;
    
    /**
     * Create a new ElementSectionEnd for this section.
     * @param section the section that this is the end of.
     */
    public ElementSectionEnd(ElementSection section) {
        // section may be null here; toString and getOwner then rely on the caller having set it.
        this.section = section;
    }
    
    /**
     * Create a new ElementSectionEnd (copy).
     * @param src original to copy.
     */
    public ElementSectionEnd(ElementSectionEnd src) {
        super(src);
        // The copy refers to the same section object; it does not duplicate it.
        this.section = src.section;
    }
    
    /**
     * Get the section that this is the end of.
     *
     * @return the section.
     */
    public ElementSection getSection() {
        return section;
    }
    
    /**
     * Get the owning element.
     *
     * @return the owner.
     */
    @Override
    public Element getOwner() {
        return section;
    }
        
    /**
     * Compare with the specified object for equality.
     * @param obj the comparator.
     * @return true if it is an ElementSectionEnd.
     */
    @Override
    public boolean equals(Object obj) {
        // Any two section ends are equal whatever section they close, and hashCode is not
        // overridden to match.
        return (obj instanceof ElementSectionEnd);
    }
    
    /**
     * Compute a duplicate of this element.
     *
     * @param copyProps how to copy the properties.
     * @param copyBody how to copy the body.
     * @return the copied element
     */
    public ElementSectionEnd copy(int copyProps, int copyBody) {
        return new ElementSectionEnd(this);
    }
    
    /**
     * Get the type of Element this is.
     *
     * @return the Element type.
     */
    @Override
    public int getType() {
        return 63;
    }
    
    /**
     * Return object as a descriptive <code>String</code>.
     * @return the object as a <code>String</code>.
     */
    @Override
    public String toString() {
        // Throws NullPointerException when section is null.
        return "ElementSectionEnd:" + section.getReferenceId();
    }
    
    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }
}
