/*
 * Wraps a SAX attribute list and forwards index and name lookups to it. getUri turns a qualified
 * name into its index first, then reads the namespace URI at that index.
 */
package net.evsavo.env.xml;

import org.xml.sax.Attributes;

public class SaxAttributes {
    private Attributes attributes;

    SaxAttributes(Attributes attrs) {
        attributes = attrs;
    }

    public int getLength() {
        return attributes.getLength();
    }

    public String getValue(int ind) {
        return attributes.getValue(ind);
    }

    public String getValue(String val) {
        return attributes.getValue(val);
    }

    public String getLocalName(int ind) {
        return attributes.getLocalName(ind);
    }

    public String getQName(int ind) {
        return attributes.getQName(ind);
    }

    public String getUri(String prefixedName) {
        // An absent name gives index -1, and SAX returns null for an out-of-range index.
        int index = attributes.getIndex(prefixedName);
        return attributes.getURI(index);
    }
}
