package net.evsavo.document.element.word;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementDisplay;

/**
 * Footnote reference that carries a BoolProperty flag along with the footnote id.
 */
public class ElementFootnoteReference extends ElementDisplay {
    private BoolProperty flag = new BoolProperty();
    private int refId;

    /**
     * Constructor.
     *
     * @param refId ID for this footnote reference.
     */
    public ElementFootnoteReference(int refId) {
        this.refId = refId;
    }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementFootnoteReference(ElementFootnoteReference src, int copyBody) {
        super(src);
        // Copies the flag with 47, the same value getType returns.
        flag.assign(src.flag, 47);
        this.refId = src.refId;
    }

    /**
     * Returns a copy of this element.
     */
    public ElementFootnoteReference copy(int copyProps, int copyBody) {
        return new ElementFootnoteReference(this, copyBody);
    }

    /**
     * Returns the marker for this footnote.
     */
    public String getDisplayText() {
        // Looks the footnote up by id each time. A missing footnote throws NullPointerException.
        ElementFootnote elFootnote = findDocHeader().getFootnote(refId);
        return elFootnote.getMarker();
    }

    /**
     * The flag of this reference.
     */
    public BoolProperty getFlag() {
        return flag;
    }

    /**
     * The ID of the ElementFootnote this reference refers to.
     *
     * @return the ID for this element.
     */
    public int getRefId() {
        return refId;
    }

    public void setRefId(int refId) {
        this.refId = refId;
    }

    @Override
    public String queryableName() {
        return "footnotereference";
    }

    /**
     * Returns a constant identifying the type of this element.
     */
    public int getType() {
        return 47;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ElementFootnoteReference that = (ElementFootnoteReference) o;

        // Only the flag value and the id decide equality; other element state is ignored.
        if (flag.getValue() != that.flag.getValue()) return false;
        if (refId != that.refId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Flag true with id 5 gives 36, and flag false with id 36 gives 36 too. Such collisions
        // are allowed but stay consistent with equals.
        int result = flag.getValue() ? 31 : 0;
        result += refId;
        return result;
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
    	return copy(copyProps, copyBody);
    }

    /**
     * Return a display name for this element: the text it displays.
     */
    @Override
    public String getDisplayName() {
        return getDisplayText();
    }
}
