/*
 * Serializable holder for one XML string; the package-private copy constructor shares the source's
 * string reference.
 */
package net.evsavo.document.element.drawing;

import java.io.Serializable;

public class XmlContent implements Serializable {
    private String xml;

    public XmlContent() {
    }

    XmlContent(final XmlContent src) {
        xml = src.xml;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
