package net.evsavo.document.element.drawing;

import java.io.Serializable;

/**
 * Text Body
 */
public class XmlText2 implements  Serializable {
    /**
     * The Office Open XML (OOXML) text for this object.
     */
    private String xml;


    public XmlText2() {
    }

    /**
     * Shares the source's immutable string, so the copy is fully separate from the source.
     */
    XmlText2(XmlText2 src) {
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
