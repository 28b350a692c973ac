package net.evsavo.document.element.drawing;

import java.io.Serializable;

/**
 * Table Style Definitions
 */
public class XmlContent2 implements  Serializable {
    /**
     * The Office Open XML (OOXML) text for this object.
     */
    private String xml;


    public XmlContent2() {
    }

    /**
     * Shares the source's string, which is immutable, so the copy cannot be changed through the
     * source.
     */
    XmlContent2(XmlContent2 src) {
        xml = src.xml;
    }


    /**
     * Get the Office Open XML (OOXML) text for this object.
     *
     * @return The Office Open XML (OOXML) text for this object.
     */
    public String getXml() {
        return xml;
    }

    /**
     * Set the Office Open XML (OOXML) text for this object.
     *
     * @param xml The Office Open XML (OOXML) text for this object.
     */
    public void setXml(String xml) {
        this.xml = xml;
    }

}
