package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.List;

/**
 * A slide, master or layout.
 */
public class SpTreeWrapper implements XmlNodeSerializable {
    net.evsavo.env.xml.XmlDocument doc;

    public void setDoc(net.evsavo.env.xml.XmlDocument doc) {
        this.doc = doc;
    }

    public net.evsavo.env.xml.XmlDocument getDoc() {
        return doc;
    }

    public SpTreeWrapper(PptxPart parent) {
        this.parent = parent;
    }

    /**
     * Gets the unique id for this shape.
     *
     * @return The id.
     */
    public int getShapeId() {
        return shapeId;
    }

    /**
     * Gets the parent of this shape (the slide, master or layout it appears on).
     *
     * @return The parent.
     */
    public PptxPart getParent() {
        return parent;
    }

    /**
     * Each wrapper takes its id from the generator when it is constructed, and the id never
     * changes afterwards.
     */
    private int shapeId = PresentationParts.nextId();
    private PptxPart parent;

    /**
     * Sets the transformations element.
     * @param xfrm The transformations element.
     */
    public void setXfrm(net.evsavo.env.xml.XmlElement2 xfrm) {
        this.xfrm = xfrm;
    }

    /**
     * The element for the transformations of this element. This may be <code>null</code>.
     *
     * @return The transformations element.
     */
    public net.evsavo.env.xml.XmlElement2 getXfrm() {
        return xfrm;
    }

    private net.evsavo.env.xml.XmlElement2 xfrm;

    public net.evsavo.env.xml.XmlElement2 getChXfrm() {
        return chXfrm;
    }

    public void setChXfrm(net.evsavo.env.xml.XmlElement2 chXfrm) {
        this.chXfrm = chXfrm;
    }

    private net.evsavo.env.xml.XmlElement2 chXfrm;

    private List<XmlNodeSerializable> children = new ArrayList<>();

    /**
     * Adds a shape to this slide, master or layout.
     *
     * @param shape The shape to add.
     */
    public void addChild(XmlNodeSerializable shape) {
        children.add(shape);
    }

    /**
     * The list of shapes in this slide, master or layout.
     *
     * @return The shapes.
     */
    /**
     * Puts a shape in the place of the inherited shape with the same placeholder type and index,
     * or adds it when there is none.
     */
    public void replaceShape(ShapeBase shape) {
        for (int i = 0; i < children.size(); i++) {
            XmlNodeSerializable child = children.get(i);
            if (child instanceof ShapeBase && ((ShapeBase) child).hasPlaceholder()
                    && java.util.Objects.equals(((ShapeBase) child).getType(), shape.getType())
                    && java.util.Objects.equals(((ShapeBase) child).getIdx(), shape.getIdx())) {
                children.set(i, shape);
                return;
            }
        }
        children.add(shape);
    }

    public List<XmlNodeSerializable> getChildren() {
        // Returns the live list, so changes made by the caller change this wrapper's children.
        return children;
    }

    @Override
    public String toString() {
        // Throws when no document has been set.
        return doc.toXmlString(true);
    }

    protected String getTagName() {
        return "p:spTree";
    }

    @Override
    public net.evsavo.env.xml.XmlDocument getDocument() {
        return doc;
    }

    /**
     * Creates a new document with this node as the root, so it can be saved.
     */
    public net.evsavo.env.xml.XmlDocument toDocument() {
        // The "p" prefix is bound to the same namespace URI that ElementHandler uses for its XPath
        // lookups.
        net.evsavo.env.xml.XmlDocument doc = net.evsavo.env.xml.XmlDocument.parse("<p:spTree xmlns:p=\"" + ElementHandler.namespaces.get("p") + "\"/>");
        net.evsavo.env.xml.XmlElement2 root = doc.getRoot();

        // Only the xfrm and chXfrm elements are written to the new root. Children and the wrapped
        // document are not included.
        root.appendChild(getXfrm());
        root.appendChild(getChXfrm());

        return doc;
    }
}
