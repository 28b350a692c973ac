package net.evsavo.document.element.table;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * The Class ElementRowEnd.
 *
 */
public class ElementRowEnd extends ElementPsuedoEnd {

    /** The row. */
    private ElementRow row;

    /**
     * The Constructor.
     *
     * @param rowOn element row
     */
    public ElementRowEnd(ElementRow rowOn) {
        row = rowOn;
    }

    /**
     * Copy constructor.
     * @param src The source RowEnd to copy from.
     */
    public ElementRowEnd(ElementRowEnd src) {
        super(src);
        row = src.row;
    }

    /**
     * Creates a copy of this element.
     * @return {@code ElementRowEnd} a copy of this object
     */
    public ElementRowEnd copy(@SuppressWarnings("UnusedParameters") int copyProps, @SuppressWarnings("UnusedParameters") int copyBody) {
        // The copy keeps a reference to the same row rather than copying it; both flags are
        // ignored.
        return new ElementRowEnd(this);
    }

    /************************************************************************************
     * These functions are used for navigating within, and finding things within, the
     * Document.
     ************************************************************************************/

    /**
     * Gets the row.
     *
     * @return the row
     */
    public ElementRow getRow() {
        return row;
    }

    /**
     * The owner of a row end is the row it closes, for navigating from the end back to the start.
     */
    @Override
    public Element getOwner() {
        return row;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        // Equality is by type alone, so any two row ends compare equal whatever row they close.
        return obj instanceof ElementRowEnd;
    }

    /** {@inheritDoc} */
    @Override
    public int getType() {
        return 18;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Uses the identity hash of the row, so the text pairs this end marker with its own row
        // even when rows are equal.
        return "ElementRowEnd:" + System.identityHashCode(row);
    }

    /** {@inheritDoc} */
    @Override
    public Element duplicate(int cvtProps, int cvtBody) {
        return copy(cvtProps, cvtBody);
    }

}
