package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementDisplay;

/**
 * A reference to a footnote in the document. This contains the footnote ID.
 */
public class ElementFootnoteRef extends ElementDisplay {
    /**
     * Id of the target ElementFootnote. It is resolved each time the display text is asked for.
     */
    private int refId;

    /**
     * Constructor.
     *
     * @param id the footnote id
     */
    public ElementFootnoteRef(int id) {
        this.refId = id;
    }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementFootnoteRef(ElementFootnoteRef src) {
        super(src);
        this.refId = src.refId;
    }

    /**
     * Returns a copy of this element.
     */
    public ElementFootnoteRef copy(int copyProps, int copyBody) {
        return new ElementFootnoteRef(this);
    }

    /**
     * The ID of the ElementFootnote this element refers to.
     *
     * @return the ID for this element.
     */
    public int getRefId() {
        return refId;
    }

    public void setRefId(int refId) {
        this.refId = refId;
    }

    /**
     * Returns the marker for this footnote.
     */
    public String getDisplayText() {
        // Throws if no doc header is found or no footnote has this id, since the result is
        // dereferenced without a check.
        ElementFootnote elFootnote = findDocHeader().getFootnote(refId);
        return elFootnote.getMarker();
    }

    public int getType() {
        return 49;
    }

    @Override
    public String queryableName() {
        return "footnoteref";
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
