package net.evsavo.document;

import java.io.Serializable;

/**
 * A hyperlink on a spreadsheet cell: its target (a location in the workbook or an external
 * address), the text displayed and the tooltip.
 */
public final class Hyperlink implements Serializable {

    /** Type: a bookmark (see ElementLink). */
    public static final int BOOKMARK = 0;
    /** Type: a link to a bookmark. */
    public static final int BOOKMARK_LINK = 1;
    /** Type: a reference. */
    public static final int REFERENCE = 2;
    /** Type: a cell hyperlink. */
    public static final int CELL_LINK = 3;

    /** The kind of link. */
    private final int type;
    /** The target: a location in the workbook or an external address. */
    private final String target;
    /** The text displayed, null if not set. */
    private final String display;
    /** The tooltip, null if not set. */
    private final String tooltip;

    /**
     * Creates a hyperlink.
     *
     * @param type    the kind of link.
     * @param target  the target: a location in the workbook or an external address.
     * @param display the text displayed (may be null).
     * @param tooltip the tooltip (may be null).
     */
    public Hyperlink(int type, String target, String display, String tooltip) {
        // All fields are final, so a hyperlink never changes after construction. type is not
        // checked against the type constants.
        this.type = type;
        this.target = target;
        this.display = display;
        this.tooltip = tooltip;
    }

    public int getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    public String getDisplay() {
        return display;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Hyperlink that = (Hyperlink) o;
        if (type != that.type) return false;
        // All four fields take part in equals and hashCode, tooltip included, so links that differ
        // only by tooltip are unequal.
        if (target != null ? !target.equals(that.target) : that.target != null) return false;
        if (display != null ? !display.equals(that.display) : that.display != null) return false;
        return tooltip != null ? tooltip.equals(that.tooltip) : that.tooltip == null;
    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (target != null ? target.hashCode() : 0);
        result = 31 * result + (display != null ? display.hashCode() : 0);
        result = 31 * result + (tooltip != null ? tooltip.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Hyperlink{type=" + type + ", target=" + target + ", display=" + display + ", tooltip=" + tooltip + '}';
    }
}
