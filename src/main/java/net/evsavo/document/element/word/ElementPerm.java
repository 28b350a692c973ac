package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;

/**
 * Base of the start and end markers of a permission range (a range of the document that given
 * users or groups may edit in a protected document).
 */
public abstract class ElementPerm extends Element {

    /**
     * Where the marker stands (passed by the parser: in a paragraph, between paragraphs, in a
     * table, ...).
     */
    private final int location;

    /**
     * Constructor.
     *
     * @param location where the marker stands.
     */
    protected ElementPerm(int location) {
        // Stored as passed and never changed. The copy constructor keeps the source's value, so a
        // cloned marker records the same location.
        this.location = location;
    }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    protected ElementPerm(ElementPerm src) {
        super(src);
        location = src.location;
    }

    /**
     * Gets where the marker stands.
     */
    public int getLocation() {
        return location;
    }
}
