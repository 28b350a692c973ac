package net.evsavo.document.element.table;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * The Class ElementCellEnd.
 *
 */
public class ElementCellEnd extends ElementPsuedoEnd {

    /** The cell. */
    private ElementCell cell;

    /**
     * The Constructor.
     *
     * @param cellOn element cell
     */
    public ElementCellEnd(ElementCell cellOn) {
        cell = cellOn;
    }

    /**
     * Copy constructor.
     * @param src element to copy
     */
    public ElementCellEnd(ElementCellEnd src) {
        super(src);
        cell = src.cell;
    }

    /**
     * Creates a copy of this element.
     *
     * @return the copy
     */
    public ElementCellEnd copy(@SuppressWarnings("UnusedParameters") int copyProps, @SuppressWarnings("UnusedParameters") int copyBody) {
        // The copy keeps a reference to the same cell rather than copying it; both flags are
        // ignored.
        return new ElementCellEnd(this);
    }

    /************************************************************************************
     * These functions are used for navigating within, and finding things within, the 
     * Document. 
     ************************************************************************************/

    /**
     * Gets this element's cell.
     *
     * @return the cell
     */
    public ElementCell getCell() {
        return cell;
    }

    /**
     * The owner of a cell end is the cell it closes, letting navigation jump from the end marker
     * back to its start.
     */
    @Override
    public Element getOwner() {
        return cell;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        // Equality is by type alone, so any two cell ends compare equal whatever cell they close;
        // do not use this to tell cells apart.
        return obj instanceof ElementCellEnd;
    }

    /** {@inheritDoc} */
    @Override
    public int getType() {
        return 19;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Uses the identity hash of the cell, not its contents, so the text pairs this end marker
        // with its own cell even when cells are equal.
        return "ElementCellEnd:" + System.identityHashCode(cell);
    }

    /** {@inheritDoc} */
    @Override
    public Element duplicate(int cvtProps, int cvtBody) {
        return copy(cvtProps, cvtBody);
    }

}
