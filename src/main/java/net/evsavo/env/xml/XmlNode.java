/*
 * Wraps a dom4j node and forwards text access, XPath queries and detaching to it. Single results
 * that are dom4j elements come back as XmlElement2, other nodes as plain XmlNode, and lists are
 * wrapped in XmlNodeList. XPath queries either resolve prefixes through the node itself or through
 * a DefaultXPath bound by a jaxen SimpleNamespaceContext to the prefixes passed in. removeNodes is
 * built on the map-based selectNodes and on detach, and indexOf on getElements. Wrappers share the
 * underlying node, so edits through any wrapper change the same tree.
 */
package net.evsavo.env.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.env.DebugException2;

import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.xpath.DefaultXPath;
import org.jaxen.SimpleNamespaceContext;

/**
 * Wrapper for a single node.
 */
public class XmlNode {
    /**
     * Only hasContent allows this to be null; every other method dereferences it directly.
     */
    protected final org.dom4j.Node node;

    XmlNode(org.dom4j.Node xmlNode) {
        node = xmlNode;
    }

    /**
     * Shares the source's node rather than copying it, so both wrappers see the same tree.
     */
    XmlNode(XmlNode src) {
        node = src.node;
    }

    public boolean hasContent() {
        return node != null && node.hasContent();
    }

    public String selectValue(String xpath) {
        return node.valueOf(xpath);
    }

    public String getText() {
        return node.getText();
    }

    public String asXml() {
        return node.asXML();
    }

    public String getName() {
        return node.getName();
    }

    public XmlNodeList getElements() {
        // The element list is live, so changes to it change the tree. This throws
        // ClassCastException when the node is not an Element.
        return new XmlNodeList(((Element)node).elements());
    }

    /**
     * Counts only element children, so text or comment siblings do not move the index. For a node
     * with children a, b, c, passing the wrapper of c returns 2.
     */
    public int indexOf(XmlNode e) {
        XmlNodeList elements = getElements();
        Iterator it = elements.iterator();
        int index = 0;
        while (it.hasNext()) {
            XmlNode next = (XmlNode) it.next();
            // Matches by node identity, not by equal content. Returns -1 when the node is not a
            // child element.
            if (e.node == next.node)
                return index;
            index++;
        }
        return -1;
    }

    /**
     * Prefixes in the xpath are resolved by dom4j from the node's own context, unlike the
     * overloads that take a namespace map.
     */
    public XmlNodeList selectNodes(String xpath) {
        List list = node.selectNodes(xpath);
        DebugException2.breakIf(list == null);
        if (list == null)
            return null;
        return new XmlNodeList(list);
    }

    public XmlNodeList selectNodesWithNamespace(String prefix, String namespace, String xpath) {
        XPath xp = new DefaultXPath(xpath);
        HashMap map = new HashMap();
        map.put(prefix, namespace);
        // Only the given prefix is bound, so any other prefix in the xpath fails to resolve.
        xp.setNamespaceContext(new SimpleNamespaceContext (map));

        List list = xp.selectNodes(node);
        if (list == null)
            return null;
        return new XmlNodeList(list);
    }

    /**
     * Every prefix used in the xpath must be a key in namespaceMap.
     */
    public XmlNodeList selectNodes(Map<String, String> namespaceMap, String xpath) {
        XPath xp = new DefaultXPath(xpath);
        xp.setNamespaceContext(new SimpleNamespaceContext (namespaceMap));

        List list = xp.selectNodes(node);
        if (list == null)
            return null;
        return new XmlNodeList(list);
    }

    /**
     * Element results come back as XmlElement2, so callers can cast them to reach element methods.
     */
    public XmlNode selectSingleNode(String xpath) {
        org.dom4j.Node found = node.selectSingleNode(xpath);
        if (found == null)
            return null;
        if (found instanceof Element)
            return new XmlElement2((Element)found);
        return new XmlNode(found);
    }

    /**
     * Same lookup as the map-based overload below, but with a single prefix binding built here.
     */
    public XmlNode selectSingleNodeWithNamespace(String prefix, String namespace, String xpath) {
        XPath xp = new DefaultXPath(xpath);
        HashMap map = new HashMap();
        map.put(prefix, namespace);
        xp.setNamespaceContext(new SimpleNamespaceContext (map));

        org.dom4j.Node found = xp.selectSingleNode(node);
        if (found == null)
            return null;
        if (found instanceof Element)
            return new XmlElement2((Element)found);
        return new XmlNode(found);
    }

    public XmlNode selectSingleNode(Map<String, String> namespaceMap, String xpath) {
        XPath xp = new DefaultXPath(xpath);
        xp.setNamespaceContext(new SimpleNamespaceContext (namespaceMap));

        org.dom4j.Node found = xp.selectSingleNode(node);
        if (found == null)
            return null;
        if (found instanceof Element)
            return new XmlElement2((Element)found);
        return new XmlNode(found);
    }

    /**
     * Returns 0 when nothing matches. If the xpath matches 3 nodes, all 3 are detached and 3 is
     * returned.
     */
    public int removeNodes(Map<String, String> namespaceMap, String xpath) {
        int count = 0;
        XmlNodeList list = selectNodes(namespaceMap, xpath);
        if (list != null) {
            count = list.size();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                XmlNode node = (XmlNode) it.next();
                // Detaches each node in turn. The returned count is the number of nodes matched.
                node.detach();
            }
        }
        return count;
    }

    /**
     * Removes the node from its parent, and the returned wrapper is rebuilt with the same Element
     * or XmlNode choice as the select methods.
     */
    public XmlNode detach() {
        org.dom4j.Node detached = node.detach();
        // Returns null only when dom4j's detach returns null.
        if (detached == null)
            return null;
        if (detached instanceof Element)
            return new XmlElement2((Element)detached);
        return new XmlNode(detached);
    }

    /**
     * Returns null when dom4j reports no parent element for this node.
     */
    public XmlNode getParent() {
        org.dom4j.Node parent = node.getParent();
        if (parent == null)
            return null;
        if (parent instanceof Element)
            return new XmlElement2((Element)parent);
        return new XmlNode(parent);
    }

    public void setText(String text) {
        node.setText(text);
    }

}
