package net.evsavo.document.element.table;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The Class ElementTableEnd.
 *
 */
public class ElementTableEnd extends ElementPsuedoEnd {

    /** The table. */
    private ElementTable table;

    /**
     * The Constructor.
     *
     * @param tableOn element table
     */
    public ElementTableEnd(ElementTable tableOn) {
        table = tableOn;
    }

    /**
     * Copy constructor.
     * @param src The source TableEnd to copy from.
     */
    public ElementTableEnd(ElementTableEnd src) {
        super(src);
        table = src.table;
    }

    /**
     * Creates a copy of this element.
     * @return {@code ElementTableEnd} a copy of this object
     */
    public ElementTableEnd copy(@SuppressWarnings("UnusedParameters") int copyProps, @SuppressWarnings("UnusedParameters") int copyBody) {
        // The copy keeps a reference to the same table rather than copying it; both flags are
        // ignored.
        return new ElementTableEnd(this);
    }

    /**
     * Gets the table.
     *
     * @return the table
     */
    public ElementTable getTable() {
        return table;
    }

    /**
     * The owner of a table end is the table it closes, for navigating from the end back to the
     * start.
     */
    @Override
    public Element getOwner() {
        return table;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        // Equality is by type alone, so any two table ends compare equal whatever table they
        // close.
        return obj instanceof ElementTableEnd;
    }

    /** {@inheritDoc} */
    @Override
    public int getType() {
        return 17;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Unlike the row and cell ends, the text includes the table's own toString output.
        return new ToStringBuilder(this).append("table", table).toString();
    }

    /** {@inheritDoc} */
    @Override
    public Element duplicate(int cvtProps, int cvtBody) {
        return copy(cvtProps, cvtBody);
    }

}
