package net.evsavo.format.pptx;

/**
 * The base class for all shapes read/writen from a presentation.
 */
public abstract class ShapeBase implements XmlNodeSerializable {
    /**
     * When set, the getters for xfrm, spPr, nvSpPr, nvCxnSpPr, style and blipFill read from this
     * document first and fall back to the stored fields.
     */
    private net.evsavo.env.xml.XmlDocument doc;

    public ShapeBase() {
    }

    /**
     * Copy constructor: the five element fields are duplicated through copy(), so the new shape
     * does not share them with the source. The XML document is not carried over and stays null
     * until setDoc is called.
     */
    public ShapeBase(ShapeBase src) {
        xfrm = (src.xfrm == null ? null : src.xfrm.copy());
        spPr = (src.spPr == null ? null : src.spPr.copy());
        nvSpPr = (src.nvSpPr == null ? null : src.nvSpPr.copy());
        style = (src.style == null ? null : src.style.copy());
        blipFill = (src.blipFill == null ? null : src.blipFill.copy());

        idx = src.idx;
        type = src.type;
    }

    /**
     * Creates a duplicate of this shapes so that exactly it can appear twice in the presentation.
     *
     * @return The clone of the shape.
     */
    public abstract ShapeBase copy();

    public void setDoc(net.evsavo.env.xml.XmlDocument doc) {
        this.doc = doc;
    }

    protected net.evsavo.env.xml.XmlDocument getDoc() {
        return doc;
    }

    /**
     * Sets the transformations element used when there is no xml document.
     * @param xfrm The transformations element.
     */
    public void setXfrm(net.evsavo.env.xml.XmlElement2 xfrm) {
        this.xfrm = xfrm;
    }

    /**
     * The element for the transformations of this element. This may be <code>null</code>.
     *
     * @return An element from the slide showing the transformations.  Typically <code>getSpPr().xfrm</code>.
     */
    public net.evsavo.env.xml.XmlElement2 getXfrm() {
        if (doc != null) {
            // Looks only for a direct p:spPr child of the root. When the document has none, the
            // element given to setXfrm is returned instead.
            net.evsavo.env.xml.XmlElement2 ret = (net.evsavo.env.xml.XmlElement2)doc.getRoot().selectSingleNode(ElementHandler.namespaces, "./p:spPr/a:xfrm");
            if (ret != null)
                return ret;
        }

        return xfrm;
    }

    /**
     * The tag name of this shape's element.
     *
     * @return The tag name.
     */
    protected abstract String getTagName();

    private net.evsavo.env.xml.XmlElement2 xfrm;

    /**
     * Overall look elements: stroke, fill, effect, etc.
     *
     * @return The element, or <code>null</code> if not in XML doc.
     */
    public net.evsavo.env.xml.XmlElement2 getSpPr() {
        if (doc != null) {
            // Looks only for a direct p:spPr child of the root, falling back to the element given
            // to setSpPr.
            net.evsavo.env.xml.XmlElement2 ret = (net.evsavo.env.xml.XmlElement2)doc.getRoot().selectSingleNode(ElementHandler.namespaces, "./p:spPr");
            if (ret != null)
                return ret;
        }

        return spPr;
    }

    /**
     * Sets the attributes of drawing.
     *
     * @param ndSpPr The new attributes.
     */
    public void setSpPr(net.evsavo.env.xml.XmlElement2 ndSpPr) {
        spPr = ndSpPr;
    }

    private net.evsavo.env.xml.XmlElement2 spPr;

    /**
     * The non-visual shape properties.
     *
     * @return The element, or <code>null</code> if not set.
     */
    public net.evsavo.env.xml.XmlElement2 getNvSpPr() {
        if (doc != null) {
            net.evsavo.env.xml.XmlElement2 ret = (net.evsavo.env.xml.XmlElement2)doc.getRoot().selectSingleNode(ElementHandler.namespaces, "./p:nvSpPr");
            if (ret != null)
                return ret;
        }

        return nvSpPr;
    }

    /**
     * The non-visual connector properties.
     *
     * @return The element, or <code>null</code> if not in the XML doc.
     */
    public net.evsavo.env.xml.XmlElement2 getNvCxnSpPr() {
        if (doc != null) {
            // There is no backing field, so this returns null whenever no document is set or the
            // node is missing.
            net.evsavo.env.xml.XmlElement2 ret = (net.evsavo.env.xml.XmlElement2)doc.getRoot().selectSingleNode(ElementHandler.namespaces, "./p:nvCxnSpPr");
            if (ret != null)
                return ret;
        }

        return null;
    }

    /**
     * Sets the attributes of drawing.
     *
     * @param ndNvSpPr The new attributes.
     */
    public void setNvSpPr(net.evsavo.env.xml.XmlElement2 ndNvSpPr) {
        nvSpPr = ndNvSpPr;
    }

    private net.evsavo.env.xml.XmlElement2 nvSpPr;

    /**
     * True if a style present.
     *
     * @return True if a style present, False otherwise.
     */
    public boolean hasStyle() {
        // Tests only the stored field, so it can disagree with getStyle() once a document is set.
        return (style != null);
    }

    /**
     * The style as a node, or <code>null</code> if it is not present.
     */
    public net.evsavo.env.xml.XmlElement2 getStyle() {
        if (doc != null) {
            // Looks only for a direct p:style child of the root, falling back to the element given
            // to setStyle.
            net.evsavo.env.xml.XmlElement2 ret = (net.evsavo.env.xml.XmlElement2)doc.getRoot().selectSingleNode(ElementHandler.namespaces, "./p:style");
            if (ret != null)
                return ret;
        }

        return style;
    }

    /**
     * Sets the style.
     *
     * @param toSet The style node.
     */
    public void setStyle(net.evsavo.env.xml.XmlElement2 toSet) {
        style = toSet;
    }

    private net.evsavo.env.xml.XmlElement2 style;

    /**
     * True if the drawing has a blipFill.
     *
     * @return True if a blipFill, False otherwise.
     */
    public boolean hasBlipFill() {
        // Unlike hasStyle, this goes through the getter, so a set document takes precedence over
        // the field.
        return (getBlipFill() != null);
    }

    /**
     * The blipFill, or <code>null</code> if it is not present.
     */
    public net.evsavo.env.xml.XmlElement2 getBlipFill() {
        if (doc != null) {
            // The descendant search (//) matches a blipFill at any depth, not only a direct child.
            // There is no fallback to the field when a document is set.
            return (net.evsavo.env.xml.XmlElement2)doc.getRoot().selectSingleNode(ElementHandler.namespaces, ".//p:blipFill");
        }

        return blipFill;
    }

    /**
     * Sets the blipFill.
     *
     * @param ndBlipFill The blipFill node.
     */
    public void setBlipFill(net.evsavo.env.xml.XmlElement2 ndBlipFill) {
        blipFill = ndBlipFill;
    }

    private net.evsavo.env.xml.XmlElement2 blipFill;

    /**
     * Idx of placeholder for this shape.
     */
    private String idx;
    /**
     * Type of placeholder for this shape;
     */
    private String type;

    /**
     * True if shape is an placeholder in a PPTX document.
     *
     * @return True if a placeholder, False otherwise.
     */
    public boolean hasPlaceholder() {
        // A shape counts as a placeholder when either the type or the idx is present, so
        // setPlaceholder(null, null) clears the mark.
        return (idx != null || type != null);
    }

    /**
     * Marks the shape as being a placeholder.
     *
     * @param type The type of placeholder.
     * @param idx The id for the placeholder (may be <code>null</code>).
     */
    public void setPlaceholder(String type, String idx) {
        this.idx = idx;
        this.type = type;
    }

    public String getIdx() {
        return idx;
    }

    public String getType() {
        return type;
    }

    @Override
    public net.evsavo.env.xml.XmlDocument getDocument() {
        // Returns a copy of the document, so changes made by the caller do not reach this shape.
        return net.evsavo.env.xml.XmlDocument.copy(getDoc());
    }
}
