/*
 * Represents an in-memory XML element tree with a tag, optional text, child elements and
 * attributes. It converts to and from the net.evsavo.env.xml node types, by walking their nodes in
 * one direction and by reparsing its own markup in the other. toString renders the element and all
 * its children, and toXmlNode reparses that markup after adding prefix declarations. Child lookups
 * look only at direct children, in order, while the descendant methods walk the whole subtree
 * depth-first through DescendantIterator, which keeps a stack of child iterators. Equality
 * compares the tag, the attributes and the children in order, but not the text.
 */
package net.evsavo.util.xml;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;

public class XmlElement implements Serializable {
    private String tag;
    private String text;
    private ArrayList<XmlElement> children;
    private XmlAttributes attributes;


    public XmlElement(String tag) {
        this.tag = tag;
        this.children = new ArrayList<>();
        this.attributes = new XmlAttributes();
    }

    /**
     * Shallow copy: the children list and the attribute set are shared, so adding a child or an
     * attribute to either element changes both; deepCopy gives an independent tree.
     */
    public XmlElement(XmlElement src) {
        this.tag = src.tag;
        this.text = src.text;
        this.children = src.children;
        this.attributes = src.attributes;
    }

    /**
     * Copies every level recursively and keeps a null children list or attribute set null; the
     * flag is only passed along.
     */
    private XmlElement(XmlElement src, boolean deepCopy) {
        this.tag = src.tag;
        this.text = src.text;
        if (src.children != null) {
            this.children = new ArrayList<>();
            for (XmlElement elem : src.children)
                this.children.add(new XmlElement(elem, deepCopy));
        }
        this.attributes = (src.attributes==null ? null : new XmlAttributes(src.attributes));
    }

    public XmlElement deepCopy() {
        return new XmlElement(this, true);
    }

    public static XmlElement parse(String xmlString) {
        XmlDocument tinyDoc;
        try {
            // The string is encoded as UTF-8 bytes before parsing, and parser errors come back
            // wrapped in RuntimeException.
            tinyDoc= XmlDocument.parse(new ByteArrayInputStream(xmlString.getBytes("UTF8")));
        } catch (TinyException e1) {
            throw new RuntimeException(e1.getMessage(),e1);
        } catch (UnsupportedEncodingException e1) {
            throw new RuntimeException(e1.getMessage(),e1);
        }
        return XmlElement.fromNode(tinyDoc.getRoot());
    }

    public static XmlElement fromNode(net.evsavo.env.xml.XmlElement2 rootElem) {
        XmlElement root = new XmlElement(rootElem.getQualifiedName());
        Iterator attrIter = rootElem.getAttributes().iterator();
        while (attrIter.hasNext()) {
            net.evsavo.env.xml.XmlAttribute2 attr = (net.evsavo.env.xml.XmlAttribute2)attrIter.next();
            root.addAttribute(new XmlAttribute(attr.getQualifiedName(),attr.getValue()));
        }
        // Namespace bindings become attributes: an empty or null prefix gives xmlns, and a prefix
        // p gives xmlns:p.
        Iterator<Map.Entry<String,String>> nsIter = rootElem.getNamespaces().entrySet().iterator();
        while (nsIter.hasNext()) {
            Map.Entry<String,String>ns=nsIter.next();
            DebugException2.breakIfDebug();
            String decl="xmlns";
            if (ns.getKey()!=null&&ns.getKey().length()>0) {
                decl="xmlns:"+ns.getKey();
            }
            root.addAttribute(new XmlAttribute(decl, ns.getValue()));
        }
        Iterator childIter = rootElem.getElements().iterator();
        while (childIter.hasNext()) {
            net.evsavo.env.xml.XmlElement2 childElem = (net.evsavo.env.xml.XmlElement2) childIter.next();
            root.addChild(XmlElement.fromNode(childElem));
        }
        // The text is kept for an element without child elements, since toString writes either
        // the text or the children.
        if (root.getChildCount() == 0 && rootElem.hasContent()) {
            root.setText(rootElem.getText());
        }
        return root;
    }

    // namespace declarations inserted into the root tag so that prefixed elements parse
    private static String NAMESPACE_DECLS = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\"";

    public net.evsavo.env.xml.XmlElement2 toXmlNode() {
        String xml = this.toString();
        // The first '>' ends the root start tag as long as no root attribute value contains '>',
        // so the declarations go into that tag.
        int offset=xml.indexOf(">");
        xml=xml.substring(0,offset)+" "+NAMESPACE_DECLS+xml.substring(offset);
        XmlDocument doc=XmlDocument.parse(xml);
        return doc.getRoot();
    }

    public String getTag() {
        return tag;
    }

    public String getText() {
        return text;
    }

    public void setText(String toSet) {
        text = toSet;
    }

    public void appendText(String toAdd) {
        if (text == null) {
            this.text = toAdd;
        } else {
            text += toAdd;
        }
    }

    /**
     * Text is not considered, so an element holding only text counts as empty.
     */
    public boolean isEmpty() { // returns true if there are no attributes and no children.
        return (attributes.size() == 0 && children.size() == 0);
    }

    public void addChild(XmlElement child) {
        if (child != null)
            this.children.add(child);
    }

    public void removeChild(XmlElement child) {
        // List removal uses equals, so this removes the first child that is structurally equal,
        // which may be a different instance from the one passed.
        this.children.remove(child);
    }

    public void removeChildrenByTag(String childName) {
        Iterator<XmlElement> it = children.iterator();
        while (it.hasNext()) {
            XmlElement xmlElement = it.next();
            if (xmlElement.getTag().equals(childName)) {
                it.remove();
            }
        }
    }

    public void removeChildAt(int index) {
        // A negative index is ignored; an index at or past the child count throws
        // IndexOutOfBoundsException.
        if (index >= 0) {
            children.remove(index);
        }
    }

    public void clearChildren() {
        children.clear();
    }

    // Finds the first child with a specific tag.

    public XmlElement findChild(String tag) {
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            XmlElement child = (XmlElement) iter.next();
            if (tag.equals(child.getTag()))
                return child;
        }
        return null;
    }

    public int indexOfChild(String tag) {
        for (int k = 0; k < children.size(); k++) {
            if (tag.equals(children.get(k).getTag())) {
                return k;
            }
        }

        // moveToEnd and moveToStart pass this exception on when no child has the tag.
        throw new NoSuchElementException();

    }

    public boolean hasChild(String tag) {
        return findChild(tag) != null;
    }

    public ArrayList<XmlElement> getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Visits every descendant but not this element, in pre-order: for children A (which holds B)
     * and C, the order is A, B, C.
     */
    public Iterator childIterator() {
        return new DescendantIterator(this);

    }


    public void moveToEnd(String tagName) {
        int childIndex = indexOfChild(tagName);
        XmlElement temp = children.get(childIndex);
        // Removing first shifts later children left, and adding at the new size appends the
        // element as the last child.
        children.remove(childIndex);
        children.add(children.size(), temp);
    }

    public void moveToStart(String tagName) {
        XmlElement temp = children.get(indexOfChild(tagName));
        // The second lookup finds the same index because the list has not changed since the first.
        children.remove(indexOfChild(tagName));
        children.add(0, temp);
    }


    public XmlElement findDescendant(String tagName) {
        Iterator iterator = childIterator();
        while (iterator.hasNext()) {
            XmlElement temp = (XmlElement) iterator.next();
            if (tagName.equals(temp.getTag())) {
                return temp;
            }

        }
        return null;
    }


    public boolean hasDescendant(String tagName) {
        return findDescendant(tagName) != null;
    }


    public void addDescendant(String descendentTag, XmlElement toAdd) {
        // A descendant with that tag must exist; otherwise parent is null and addChild throws
        // NullPointerException.
        XmlElement parent = findDescendant(descendentTag);
        parent.addChild(toAdd);
    }

    public XmlAttributes getAttributes() {
        return this.attributes;
    }

    public void addAttribute(XmlAttribute toAdd) {
        // The private deep copy can leave attributes null, so the set is created on first use.
        if (this.attributes == null) {
            this.attributes = new XmlAttributes();
        }

        this.attributes.put(toAdd);
    }

    public void addAttributes(NamespaceAttributes attrs) {
        for (int i = 0; i < attrs.size(); i++) {
            addAttribute(new XmlAttribute(attrs.keyAt(i), attrs.valueAt(i)));
        }
    }

    public boolean hasAttribute(String attrName) {
        return attributes.hasAttribute(attrName);
    }

    public XmlAttribute getAttribute(String name) {
        return attributes.getAttribute(name);
    }

    public XmlAttribute getDescendantAttribute(String tagName, String attrName) {
        XmlElement e1 = findDescendant(tagName);
        if (e1 == null || !e1.hasAttribute(attrName)) {
            return null;
        } else {
            return e1.getAttribute(attrName);
        }
    }

    public String toString() {

        String result = "";

        String attrs;

        if (this.attributes == null) attrs = "";
        else attrs = this.attributes.toString();

        // Each start and end tag is followed by a newline, so an element a with attribute x=1 and
        // text hi renders as <a x="1">, a newline, hi, then </a> and a newline.
        result = "<" + tag + attrs + ">\n";

        // Text, when set, is written in place of any children, and neither the text nor the
        // attribute values are escaped.
        if (text != null) {
            result += text;
        } else {
            ListIterator li = children.listIterator();
            while (li.hasNext()) {
                XmlElement next = (XmlElement) li.next();
                result += next.toString();
            }
        }


        result += "</" + this.tag + ">\n";

        return result;
    }

    public String getAttributesText() {
        return attributes.toString();
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof XmlElement)) {
            return false;
        }

        XmlElement test = (XmlElement) o;

        if (!this.tag.equals(test.tag)) {
            return false;
        }


        // This element's attribute set must be non-null here; a null set on test makes
        // XmlAttributes.equals return false.
        if (!this.attributes.equals(test.attributes)) {
            return false;
        }


        // Text is not compared, so elements that differ only in text are equal.
        if (this.children.size() != test.children.size()) {
            return false;
        }

        ListIterator myList = this.children.listIterator();
        ListIterator testList = test.children.listIterator();
        while (myList.hasNext() && testList.hasNext()) {
            XmlElement myElem = (XmlElement) myList.next();
            XmlElement testElem = (XmlElement) testList.next();
            if (!myElem.equals(testElem)) {
                return false;
            }
        }

        return true;
    }

    public int hashCode() {

        // Equal elements have the same child count, so this hash stays consistent with equals
        // while ignoring the tag and the attributes.
        return 1 + children.size();
    }

    public XmlElement getParent() {
        DebugException2.breakIfDebug();
        // Elements keep no link to their parent, so this always returns null.
        return null;
    }


    /**
     * A linked list of elements in which getParent gives the entry before the last, and
     * containsTag checks every entry.
     */
    public static class ElementPath extends LinkedList<XmlElement> {

        public XmlElement getParent() {
            // Needs at least two entries; with fewer, get throws IndexOutOfBoundsException.
            return get(size() - 2);
        }


        public boolean containsTag(String tagName) {
            // Scans from the last entry backwards and stops at the first element whose tag
            // matches.
            for (Iterator<XmlElement> it = descendingIterator(); it.hasNext(); ) {
                XmlElement nd = it.next();
                if (nd.getTag().equals(tagName)) {
                    return true;
                }
            }
            return false;
        }
    }


    private class DescendantIterator implements Serializable, Iterator {
        /**
         * Holds one iterator for each level still being walked, with the innermost level on top.
         */
        private Stack<Iterator> stack;

        public DescendantIterator(XmlElement element) {
            stack = new Stack<>();
            ArrayList<XmlElement> children = element.getChildren();
            stack.push(children.iterator());
        }

        public Object next() {
            if (hasNext()) {
                Iterator iterator = stack.peek();
                XmlElement component = (XmlElement) iterator.next();
                if (component instanceof XmlElement) {
                    // Pushing the child's own children before returning it makes the walk visit
                    // that subtree before the child's next sibling.
                    stack.push(component.getChildren().iterator());
                }
                return component;
            } else {
                throw new NoSuchElementException();
            }
        }

        public boolean hasNext() {
            if (stack.empty()) {
                return false;
            } else {
                Iterator iterator = stack.peek();
                if (!iterator.hasNext()) {
                    // An exhausted level is popped and the check repeats on the level below, until
                    // one level has elements left or the stack is empty.
                    stack.pop();
                    return hasNext();
                } else {
                    return true;
                }
            }
        }

        public void remove() {
            // Removal is not supported, so the tree cannot be changed through this iterator.
            throw new UnsupportedOperationException();
        }

    }
}
