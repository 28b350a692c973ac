package net.evsavo.env.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.env.DebugException2;
import net.evsavo.util.StringUtils;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * A DOM node in a tree.
 */
public class XmlElement2 extends XmlNode {

    XmlElement2(final Element xmlElement) {
        super(xmlElement);
    }

    public XmlElement2(XmlElement2 element) {
        super(element);
    }

    /**
     * Get the namespaces for the current element (not parents). It is a Map with the key being
     * the prefix and the value being the namespace URI.
     *
     * @return The list of namespace prefixes (keys) and URIs (values).
     */
    public Map<String, String> getNamespaces() {
        // The map is keyed by prefix, and the default namespace has the empty prefix. If a prefix
        // is declared twice, the later declaration wins.
        Map<String, String> nsCollection = new HashMap<String, String>();
        Iterator nsIter = ((Element)node).declaredNamespaces().iterator();
        while (nsIter.hasNext()) {
            Namespace ns = (Namespace) nsIter.next();
            nsCollection.put(ns.getPrefix(), ns.getURI());
        }
        return nsCollection;
    }

    public Map<String, String> getNamespacesChecked() {
        DebugException2.breakIfDebug();
        Map<String, String> nsCollection = new HashMap<String, String>();
        Iterator nsIter = ((Element)node).declaredNamespaces().iterator();
        while (nsIter.hasNext()) {
            Namespace ns = (Namespace) nsIter.next();
            nsCollection.put(ns.getPrefix(), ns.getURI());
        }
        return nsCollection;
    }

    /**
     * Get the fully qualified name for this node.
     *
     * @return The qualified name.
     */
    public String getQualifiedName() {
        return ((Element)node).getQualifiedName();
    }

    public String getNamespaceUri(String prefix) {
        // Throws NullPointerException when the prefix is not in scope, because
        // getNamespaceForPrefix then returns null.
        return ((Element)node).getNamespaceForPrefix(prefix).getURI();
    }


    // ** ATTRIBUTE HANDLING *************************************************************

    /**
     * Get a collection of objects with the values of the attributes for this node.
     *
     * @return The attributes for this node. Note that this may be empty.
     */
    @SuppressWarnings({"unchecked"})
    public XmlAttributes getAttributes() {
        XmlAttributes tinyAttrs = new XmlAttributes();
        Iterator attrIter = ((Element)node).attributeIterator();
        while (attrIter.hasNext()) {
            Attribute attr = (Attribute) attrIter.next();
            tinyAttrs.addAttribute(attr.getNamespaceURI(), attr.getNamespacePrefix(), attr.getName(), attr.getValue());
        }
        return tinyAttrs;
    }

    public XmlElement2 copy() {
        // The clone keeps its own tree. detach clears any link to a parent, so the copy can be
        // added elsewhere.
        Node copied = (Node)node.clone();
        copied.detach();
        return new XmlElement2((Element)copied);
    }

    /**
     * Return all attributes associated with this node, except ones named xmlns. Returns an empty
     * array if none is present.
     *
     * @return An array of all the attributes for this node, if any.
     */
    @SuppressWarnings({"unchecked"})
    public XmlAttribute2[] getAttributeList() {
        ArrayList rtn = new ArrayList();
        List list = ((Element)node).attributes();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Attribute attr = (Attribute) it.next();
            // skip xmlns
            if ("xmlns".equals(attr.getName()))
                continue;
            rtn.add(new XmlAttribute2(attr.getNamespaceURI(), attr.getNamespacePrefix(), attr.getName(), attr.getValue()));
        }
        return (XmlAttribute2[]) rtn.toArray(new XmlAttribute2[rtn.size()]);
    }

    /**
     * Add a child element in the given namespace.
     * @param namespace The namespace of the element.
     * @param tagName The name of the element (case-sensitive).
     * @return The new element.
     */
    public XmlElement2 addElement(String namespace, final String tagName) {
        return new XmlElement2(((Element) node).addElement(tagName, namespace));
    }

    public XmlElement2 addElement(final String tagName) {
        return new XmlElement2(((Element) node).addElement(tagName));
    }

    public XmlElement2 addElement(Map<String, String> mapNamespaces, final String tagName) {
        // tagName must contain a colon. Without one, substring(0, -1) throws. The prefix picks the
        // URI, so "w:p" looks up mapNamespaces.get("w").
        return new XmlElement2(((Element) node).addElement(tagName, mapNamespaces.get(tagName.substring(0, tagName.indexOf(':')))));
    }

    /**
     * Append a new element to this one.
     * @param element  The child node to append to this.
     * @return The new element.
     */
    public XmlElement2 appendChild(XmlElement2 element) {
        // Detaching first matters because dom4j refuses to add a node that still has a parent.
        Element child = (Element)element.node;
        child.detach();
        ((Element)node).add(child);
        return element;
    }    

    /**
     * Create a new child element and insert it at the given index.
     *
     * @param index The zero based index to insert the child at.
     * @param namespace The namespace of the child.
     * @param qualifiedName    The name of the child node.
     * @return The new child element.
     */
    public XmlElement2 insertElement(int index, String namespace, String qualifiedName) {
        Element elem = (Element)node;
        // addElement appends the child at the end. It is then detached and reinserted, so it ends
        // up only at index.
        Element child = elem.addElement(qualifiedName, namespace);
        child.detach();
        elem.elements().add(index, child);
        return new XmlElement2(child);
    }


    /**
     * Insert the given child at the given index.
     *
     * @param index The zero based index to insert the child at.
     * @param element    The child element.
     * @return The inserted element.
     */
    public XmlElement2 insertChild(int index, XmlElement2 element) {
        ((Element)node).elements().add(index, (Element)element.node);
        return element;
    }

    /**
     * Create a new child element and insert it before the given child.
     *
     * @param before   The child to insert the new element before.
     * @param namespace   The namespace of the element.
     * @param qualifiedName     The fully qualified name of the element.
     * @return The new element.
     */
    public XmlElement2 insertElementBefore(XmlElement2 before, String namespace, String qualifiedName) {
        Element elem = (Element)node;
        Element child = elem.addElement(qualifiedName, namespace);
        child.detach();
        // If before is not a child, indexOf returns -1 and add throws IndexOutOfBoundsException.
        int index = ((Element)node).elements().indexOf(before.node);
        elem.elements().add(index, child);
        return new XmlElement2(child);
    }

    /**
     * Inserts the given element before the given child.
     *
     * @param before   The child to insert element before.
     * @param element    The element to insert.
     * @return The inserted element.
     */
    public XmlElement2 insertBefore(XmlElement2 before, XmlElement2 element) {
        int index = ((Element)node).elements().indexOf(before.node);
        insertChild(index, element);
        return element;
    }

    /**
     * Inserts the given element after the given child.
     *
     * @param after   The child to insert element after.
     * @param element    The element to insert.
     * @return The inserted element.
     */
    public XmlElement2 insertAfter(XmlElement2 after, XmlElement2 element) {
        int index = ((Element)node).elements().indexOf(after.node);
        // If after is missing, the index becomes 0 and the element goes first.
        insertChild(index + 1, element);
        return element;
    }


    /**
     * Detaches the given element from its parent and inserts it at the given index.
     *
     * @param index The zero based index to insert the child at.
     * @param element    The element to move.
     * @return The moved element.
     */
    public XmlElement2 insertMovedChild(int index, XmlElement2 element) {
        Element child = (Element)element.node;
        child.detach();
        ((Element)node).elements().add(index, child);
        return element;
    }

    // ** ATTRIBUTE HANDLING *************************************************************

    /**
     * Check if this node has an attribute with the given name. Colons are not treated as a namespace prefix.
     * @param name The attribute name.
     * @return True if the attribute exists on this node, even if its value is an empty string.
     */
    public boolean hasAttribute(final String name) {
        return ((Element)node).attribute(name) != null;
    }

    public boolean hasAttribute(String localName, final String namespaceUri) {
        return ((Element)node).attribute(QName.get(localName, namespaceUri)) != null;
    }

    /**
     * Returns the value of the given attribute, or null if it is not present. The attribute name may
     * have a prefix, if so we look it up in the namespaces defined for the element.
     *
     * @param name The fully qualified attribute name.
     * @return The attribute's value.
     */
    public String getAttributeValue(String name) {
        int index = name.indexOf(':');
        if (index == -1)
            return ((Element)node).attributeValue(name);
        // Throws NullPointerException when the prefix is not declared in scope.
        return getAttributeValue(name.substring(index + 1), ((Element)node).getNamespaceForPrefix(name.substring(0, index)).getURI());
    }

    /**
     * Returns the value of the given attribute, or null if it is not present. The attribute name may not
     * have a prefix.
     *
     * @param name The name.
     * @param uri The namespace URI.
     * @return The attribute's value.
     */
    public String getAttributeValue(String name, String uri) {
        return ((Element)node).attributeValue(QName.get(name, uri));
    }

    /**
     * Assign the value to the given attribute for this node. The name must have a namespace prefix,
     * whose URI is looked up in mapNamespaces.
     *
     * @param mapNamespaces The namespace URIs by prefix.
     * @param name  The fully qualified attribute name.
     * @param value The value to assign.
     * @return this.
     */
    public XmlElement2 addAttribute(Map<String, String> mapNamespaces, String name, String value) {
        // name must contain a colon. The whole prefixed name is passed to QName.get, which splits
        // it into prefix and local name.
        String uri = mapNamespaces.get(name.substring(0, name.indexOf(':')));
        ((Element)node).addAttribute(QName.get(name, uri), value);
        return this;
    }

    public XmlElement2 addAttributeChecked(String name, String value) {
        // In debug builds, breaks when given a prefixed name, since this method takes plain names
        // only.
        DebugException2.breakIf(name.contains(":"));
        ((Element)node).addAttribute(name, value);
        return this;
    }

    /**
     * Assign the value to the given attribute for this node.
     *
     * @param name  The attribute name.
     * @param uri URI of the namespace this belongs in.
     * @param value The value to assign.
     * @return this.
     */
    public XmlElement2 addAttribute(String name, String uri, String value) {
        ((Element)node).addAttribute(QName.get(name, uri), value);
        return this;
    }

    /**
     * Remove the given attribute.
     *
     * @param name  The attribute name.
     */
    public void removeAttribute(String name) {
        Attribute attr = ((Element)node).attribute(name);
        if (attr != null)
            ((Element)node).remove(attr);
    }

    /**
     * Remove the given attribute.
     *
     * @param localName  The local name of the attribute.
     * @param namespaceUri The URI of the namespace this belongs in.
     */
    public void removeAttribute(String localName, String namespaceUri) {
        Attribute attr = ((Element)node).attribute(QName.get(localName, namespaceUri));
        if (attr != null)
            ((Element)node).remove(attr);
    }

    // ** NAMESPACE HANDLING *************************************************************

    /**
     * Check if the given prefix exists for this node.
     *
     * @param prefix The prefix to look up.
     * @return True if the prefix exists for this node.
     */
    public boolean hasNamespacePrefix(String prefix) {
        return ((Element)node).getNamespaceForPrefix(prefix) != null;
    }

    public XmlElement2 addNamespace(String prefix, String namespaceName) {
        ((Element)node).addNamespace(prefix, namespaceName);
        return this;
    }

    // ** TEXT HANDLING ******************************************************************

    public boolean hasNamespace() {
        // A null or empty namespace URI counts as having no namespace.
        return !StringUtils.isNullOrEmpty(((Element) node).getNamespaceURI());
    }

    /**
     * Get the namespace URI for this node as a String.
     *
     * @return The namespace URI of this node.
     */
    public String getNamespaceUri() {
        return ((Element) node).getNamespace().getURI();
    }

    public void addCData(String text) {
        ((Element)node).addCDATA(text);
    }


    public void addText(String text) {
        ((Element)node).addText(text);
    }

    // ** XML INPUT AND OUTPUT ***********************************************************

    /**
     * Get the XML for this node in it's entirety as a string.
     *
     * @return Return the current object model as an XML string.
     */
    public String asXml() {
        return node.asXML();
    }

    /**
     * Get the XML for this node in it's entirety as a string.
     *
     * @return Return the current object model as an XML string.
     */
    @Override
    public String toString() {
        return asXml();
    }


    public static XmlElement2 createElement(String qName, String namespacePrefix, String namespaceUri) {
        // The attribute text is not escaped, so a URI containing a quote or an ampersand makes the
        // parse fail.
        return (XmlDocument.parse("<" + qName + " " + namespacePrefix + "=\"" + namespaceUri + "\"/>").getRoot());
    }

}
