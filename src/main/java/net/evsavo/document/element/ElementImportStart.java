package net.evsavo.document.element;

/**
 * This element marks the start of an import.
 **/
public class ElementImportStart extends Element {
    /**
     * The filename (from command), such as TEST.DOCX.
     */
    private String filename;

    /**
     * Return an Element of the specific type - must then be init'ed with values and added to document.
     *
     * @param filename The filename (from command).
     */
    public ElementImportStart(String filename) {
        // No null check here. equals and hashCode dereference filename, so a null filename makes
        // both throw NullPointerException.
        this.filename = filename;
    }

    /**
     * Copy Constructor (do not copy body or container (set null)).
     *
     * @param src Element to copy from.
     */
    public ElementImportStart(ElementImportStart src) {
        super(src);

        // The filename string is shared with the source, not copied.
        filename = src.filename;
    }

    /**
     * Create a copy of this element and return it. Note that the new element will have no container or parent.
     *
     * @param copyProps not used.
     * @param copyBody  not used.
     * @return the copied element
     */
    public ElementImportStart copyElement(int copyProps, int copyBody) {
        return new ElementImportStart(this);
    }

    /**
     * Return the Element type.
     *
     * @return the type of element this is.
     */
    public int getType() {
        return 36;
    }

    /**
     * Return the filename (from command), such as TEST.DOCX.
     *
     * @return filename The filename (from command), such as TEST.DOCX.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Return a description of this Object.
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // For example, filename TEST.DOCX prints as {import:TEST.DOCX}.
        return "{import:" + filename + "}";
    }

   /**
     * Return true if the other object is an ElementImportStart with the same filename.
     *
     * @param o The object being compared to this.
     *          
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        if (!(o instanceof ElementImportStart))
            return false;

        // Equality is by filename only, compared case-sensitively; base element fields are not
        // compared.
        return filename.equals(((ElementImportStart)o).filename);
    }

    /**
     * Compute the hashCode of this element.
     *
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Matches equals: elements with the same filename hash the same.
        return filename.hashCode();
    }

    public Element duplicate(int propertyProcessing, int context) {
        return copyElement(propertyProcessing, context);
    }
}
