/*
 * Wraps a list of dom4j nodes and returns them as wrappers: elements become XmlElement2, and other
 * nodes become plain XmlNode. Both the iterator and get build a new wrapper for each node on every
 * call. Removal through the iterator changes the underlying list.
 */
package net.evsavo.env.xml;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Contain an ordered list of XML nodes.
 */
public class XmlNodeList {
    private List nodes;

    XmlNodeList(List list) {
        nodes = list;
    }

    public static XmlNodeList of(List list) {
        return new XmlNodeList(list);
    }

    public Iterator<XmlElement2> iterator() {
        return new XmlNodeIterator(nodes.iterator());
    }

    public int size() {
        return nodes.size();
    }

    private class XmlNodeIterator implements Iterator {
        private Iterator iterator;

        public XmlNodeIterator(Iterator it) {
            iterator = it;
        }

        @Override
        public void remove() {
            // Passes removal to the wrapped list's own iterator, so it only works if that list
            // supports it.
            iterator.remove();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Object next() {
            org.dom4j.Node node = (org.dom4j.Node)iterator.next();
            if (node instanceof Element)
                return new XmlElement2((Element)node);
            return new XmlNode(node);
        }
    }

    public Object get(int index) {
        org.dom4j.Node node = (org.dom4j.Node)nodes.get(index);
        if (node instanceof Element)
            return new XmlElement2((Element)node);
        return new XmlNode(node);
    }
}
