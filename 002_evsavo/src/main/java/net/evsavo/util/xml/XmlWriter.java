package net.evsavo.util.xml;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlNodeList;

public interface XmlWriter {
    /**
     * Rises on startElement and falls on endElement.
     */
    int getDepth();  // depth of how many levels deep we are; 0 means not in any.

    /**
     * Attributes and namespaces go onto the newest open tag, so add them before writing text or
     * children.
     */
    XmlWriter startElement(String name) throws TinyException;     // start writing a new element. Must have open tag before addAttribute or writeText.

    XmlWriter writeText(String text) throws TinyException;    // write the text of the node. Call only once and will close open tag.

    XmlWriter addAttribute2(String name, String value) throws TinyException; // add an attribute to the current element.

    XmlWriter addElement2(net.evsavo.env.xml.XmlElement2 elem);     // add element to the current node using endElement(), including all its children and text.

    int appendItem(XmlNodeList list);     // add element to the current node from the nodelist, including all its children.

    /**
     * Unlike addAttribute2, this only changes an existing attribute.
     */
    XmlWriter setAttribute(String name, String value) throws TinyException;   // find attribute from the current element and set the value (don't add if it doesn't exist)

    String getText(String Name) throws TinyException;

    XmlWriter addNamespace2(String prefix, String uri) throws TinyException;       // add a namespace to the current node.

    XmlWriter addNamespacedAttribute(String prefix, String localName, String value) throws TinyException; // add an attribute to the current element.

    /**
     * Needed even after writeText, so that every startElement gets a matching close.
     */
    void endElement(String name) throws TinyException;     // close the element. This is called whether text was written or not.

    void writeChars(char[] ch, int start, int length) throws TinyException; // add text

    void writeCData(String text) throws TinyException;

    void writeComment2(String text) throws TinyException;

}
