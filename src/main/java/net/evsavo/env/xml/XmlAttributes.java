package net.evsavo.env.xml;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The code to contain, create and access the attributes for a node.
 */
public class XmlAttributes {
    /**
     * The list holding the attributes.
     */
    ArrayList attributes = new ArrayList();


    /**
     * Create a new, empty, attribute list.
     */
    public XmlAttributes() {
    }


    /**
     * Add an attribute.
     *
     * @param namespaceURI    The namespace of the attribute or null if no namespace.
     * @param namespacePrefix The prefix used for the namespace or null.
     * @param name            The name of the attribute.
     * @param value           The value of the attribute.
     */
    public void addAttribute(String namespaceURI, String namespacePrefix, String name, String value) {
        // Entries are kept in the order they are added, and duplicates are not checked.
        attributes.add(new XmlAttribute2(namespaceURI, namespacePrefix, name, value));
    }


    /**
     * The iterator is raw. Its elements are XmlAttribute2.
     */
    public Iterator iterator() {
        return attributes.iterator();
    }

}
