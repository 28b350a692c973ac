package net.evsavo.format.pptx;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.Relationships;

/**
 * Just a container for content from a part (slide, master, layout, etc) found in a pptx.
 */
public abstract class PptxPart implements XmlNodeSerializable {
    /**
     * All accessors that read the content assume it has been set; before that, they throw
     * NullPointerException.
     */
    private XmlDocument content;
    /** Tracks the changes caused by applying the content to a slide, as opposed to the slide itself. */
    protected SpTreeWrapper state;

    public void setContent(XmlDocument content) {
        this.content = content;
    }

    public XmlDocument getContent() {
        return content;
    }

    public XmlElement2 getCommonSlideData() {
    	return (XmlElement2)content.getRoot().selectSingleNode(ElementHandler.namespaces, "./p:cSld");
    }
    
    public XmlElement2 getBackground() {
		XmlElement2 cSld = getCommonSlideData();
		if (cSld == null)
			return null;
		return (XmlElement2)cSld.selectSingleNode(ElementHandler.namespaces, "./p:bg");
    }
    
    private Integer index = null;
    private String name;

    protected PptxPart() {
        state = new SpTreeWrapper(this);
    }

    /**
     * Searched from the root element, like getCommonSlideData.
     */
    public XmlElement2 getColorMap() {
        return (XmlElement2)content.getRoot().selectSingleNode(ElementHandler.namespaces, "./p:clrMapOvr");
    }

    public SpTreeWrapper getState() {
        return state;
    }
    
    private Relationships relationships;
    
    public void setRelationships(Relationships rels) {
        relationships = rels;
    }
    
    public Relationships getRelationships() {
        return relationships;
    }

    /**
     * Returns null until setIndex has been called.
     */
    public Integer getIndex () {
        return index;
    }

    public void setIndex(int ind) {
        index = ind;
    }

    public void setName(String toSet) {
        name = toSet;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return content.asXml();
    }

    /**
     * The output is a copy, so preparing the root never changes the stored content.
     */
    @Override
    public XmlDocument getDocument() {
        // return a deep copy of the content, prepared for output
        XmlDocument doc = XmlDocument.copy(content);
        XmlElement2 root = doc.getRoot();
        PptxOutputBuilder.prepareRoot(root);
        return doc;
    }
}
