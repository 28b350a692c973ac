package net.evsavo.util.xml;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlNodeList;

public interface XmlWriter {
    /*
     * As the writers (StaxWriter / XmlElementWriter, Dom4jWriter / Dom4jWriteElement) implement
     * these and their callers use them: startElement adds a comment, writeText adds a sub-element,
     * addAttribute2 adds a sub-element in a namespace, addNamespace2 adds an attribute,
     * setAttribute declares a namespace, endElement sets the text of the element. Attributes and
     * namespaces go onto an element before its text or children.
     */

    /**
     * The id of this element writer, unique per writer (the writers compare it to find an open
     * element).
     */
    int getDepth();

    XmlWriter startElement(String comment) throws TinyException;     // add a comment.

    XmlWriter writeText(String name) throws TinyException;    // add a sub-element (no namespace); returns its writer.

    XmlWriter addAttribute2(String name, String namespace) throws TinyException; // add a sub-element in the namespace; returns its writer.

    XmlWriter addElement(net.evsavo.env.xml.XmlElement2 elem);     // add a copy of the element, including all its children and text.

    int appendItem(XmlNodeList list);     // add a copy of each element of the list, including all its children.

    XmlWriter setAttribute(String prefix, String uri) throws TinyException;   // declare a namespace on this element.

    String getText(String prefix) throws TinyException;   // the namespace bound to the prefix.

    XmlWriter addNamespace2(String name, String value) throws TinyException;       // add an attribute (no namespace).

    XmlWriter addNamespacedAttribute(String name, String namespace, String value) throws TinyException; // add an attribute in the namespace.

    void endElement(String text) throws TinyException;     // set the text of this element.

    void writeChars(char[] ch, int start, int length) throws TinyException; // add text

    void writeCData(String text) throws TinyException;   // write raw text (not escaped).

    void writeXml(String xml) throws TinyException;   // copy the given XML into this element.

}
