/*
 * Non-serializable holder for one XML string, copied by sharing the source's string.
 */
package net.evsavo.document.element.drawing;

public class XmlFragment {
    private String xml;

    public XmlFragment() {
    }

    XmlFragment(final XmlFragment src) {
        xml = src.xml;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
