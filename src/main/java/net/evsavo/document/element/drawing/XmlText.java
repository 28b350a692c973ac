/*
 * Holds one XML string; the package-private copy constructor reuses the source's string.
 */
package net.evsavo.document.element.drawing;

public class XmlText {
    private String xml;

    public XmlText() {
    }

    XmlText(final XmlText src) {
        xml = src.xml;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
