package net.evsavo.env.xml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import net.evsavo.util.StringUtils;
import net.evsavo.util.xml.XmlWriter;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;

/**
 * Writes XML through a shared XmlWriterContext. Each method first makes this writer current in the
 * context, so output lands inside this element even after child writers were used.
 */
public class XmlElementWriter implements XmlWriter {
    /**
     * The shared writer state (stream writer, open elements and declared namespaces).
     */
    protected XmlWriterContext context;


    /** Unique id of this writer, assigned when it is created. */
    private int id;

    /**
     * The first default namespace declared on this element.
     */
    private String defaultNamespace;


    private static int nextId = 1;


    static {
        // This runs before the next static block, so XMLInputFactory.newInstance() resolves to the
        // Woodstox factory and the cast to XMLInputFactory2 holds.
        System.setProperty("javax.xml.stream.XMLInputFactory", "com.ctc.wstx.stax.WstxInputFactory");
    }

    /**
     * The StAX factory used to read the XML passed to writeXml.
     */
    private static XMLInputFactory2 inputFactory;
    static {
        inputFactory = (XMLInputFactory2) XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        inputFactory.setProperty(XMLInputFactory2.P_REPORT_PROLOG_WHITESPACE, Boolean.TRUE);
        // Lifts Woodstox's attribute length limit, so long attribute values copied by
        // writeXml are not rejected.
        inputFactory.setProperty("com.ctc.wstx.maxAttributeSize", Integer.MAX_VALUE);
        // external entities are never resolved
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    private XmlElementWriter(XmlWriterContext parent) {
        this.context = parent;
        // Ids come from a static counter with no locking. They are unique only while writers are
        // created on one thread at a time.
        id = nextId++;
    }

    protected XmlElementWriter() {
        id = nextId++;
    }


    @Override
    public int getDepth() {
        // Returns the creation id, not a nesting depth.
        return id;
    }


    /**
     * Add a comment.
     * @param value  The comment.
     * @return This object.
     * @throws IllegalArgumentException If anything was invalid.
     */
    @Override
    public XmlWriter startElement(String value) {
        try {
            // An element's comment goes inside it, after any child writers were used; the document
            // writer's own comment goes where the writer stands.
            if (context != this)
                context.makeCurrent(this);
            context.getWriter().writeComment(value);
            return this;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage() + " in addComment(" + value + ")");
        }
    }


    /**
     * Add a sub-element (with no namespace).
     * @param value  The name of the element.
     * @return The writer for the new element (for adding subnodes).
     * @throws IllegalArgumentException If anything was invalid.
     */
    @Override
    public XmlWriter writeText(String value)  {
        try {
            // Makes this writer current before writing, so the new element opens inside this one
            // rather than inside a sibling still open.
            context.makeCurrent(this);
            return writeStartElement(value);
        }
        catch (Exception e)  {
            throw new IllegalArgumentException(e.getMessage() + " in addElement(" + value + ")");
        }
    }

    /**
     * Assumes this writer is already current. The returned writer is pushed so that later calls on
     * it nest correctly.
     */
    protected XmlElementWriter writeStartElement(String value) throws XMLStreamException {
        context.getWriter().writeStartElement(value);
        XmlElementWriter elem = new XmlElementWriter(this.context);
        context.pushElement(elem);
        return elem;
    }

    /**
     * Add a sub-element in the given namespace. If the prefix is not already bound to this namespace,
     * the namespace is declared on the new element.
     * @param name  The name of the element. If there is a colon in it, the part before the colon is the prefix
     *              and the part after it is the local name.
     * @param namespace The namespace it is in.
     * @return The writer for the new element (for adding subnodes).
     * @throws IllegalArgumentException If anything was invalid.
     */
    @Override
    public XmlWriter addAttribute2(String name, String namespace) {
        try {
            context.makeCurrent(this);
            return startNamespacedElement(name, namespace);
        }
        catch (Exception e)  {
            throw new IllegalArgumentException(e.getMessage() + " in addElement(" + name + "," + namespace + ")");
        }
    }

    protected XmlElementWriter startNamespacedElement(String name, String namespace) throws XMLStreamException {
        // For "w:body", pos is 1, prefix is "w" and the local name is "body". With no colon, pos
        // is -1, prefix is "" and substring(0) keeps the whole name.
        int pos = name.indexOf(':');
        String prefix = (pos == -1 ? "" : name.substring(0, pos));
        String existingUri = context.getNamespaceUri(prefix);
        // The namespace is declared again whenever the prefix is unbound or bound to another URI.
        // Declaring it again shadows the outer binding only inside the new element.
        boolean addNamespace = (existingUri == null || !existingUri.equals(namespace));
        if (addNamespace)
            context.getWriter().setPrefix(prefix, namespace);
        context.getWriter().writeStartElement(prefix, name.substring(pos + 1), namespace);
        if (addNamespace)
            context.getWriter().writeNamespace(prefix, namespace);
        XmlElementWriter elem = new XmlElementWriter(this.context);
        context.pushElement(elem);
        if (addNamespace)
            context.addNamespace(prefix, namespace);
        return elem;
    }


    @Override
    public XmlWriter addElement(XmlElement2 element) {
        XmlWriter writeElem;
        if (element.hasNamespace())
            writeElem = addAttribute2(element.getQualifiedName(), element.getNamespaceUri());
        else
            writeElem = writeText(element.getQualifiedName());

        // declare all namespaces of the element
        Map<String, String> namespaces = element.getNamespaces();
        Iterator<Map.Entry<String, String>> nsIter = namespaces.entrySet().iterator();
        while (nsIter.hasNext()) {
            Map.Entry<String, String> ns = nsIter.next();
            // the element's own namespace was already declared with the element
            if (element.hasNamespace() && element.getNamespaceUri().equals(ns.getValue()))
                continue;
            writeElem.setAttribute(ns.getKey(), ns.getValue());
        }

        // add each attribute
        for (XmlAttribute2 attr : element.getAttributeList()) {
            writeElem.addNamespace2(attr.getQualifiedName(), attr.getValue());
        }
        if (!StringUtils.isNullOrEmpty(element.getText()))
            writeElem.endElement(element.getText());
        // Recurses into the child elements, so the whole subtree is written depth first.
        writeElem.appendItem(element.getElements());
        return writeElem;
    }

    @Override
    public int appendItem(XmlNodeList list) {
        Iterator<XmlElement2> it = list.iterator();
        while (it.hasNext()) {
            XmlElement2 element = it.next();
            addElement(element);
        }
        // Returns the number of entries in the list, not the number of nodes written below them.
        return list.size();
    }

    /**
     * Add a namespace (with the given prefix) to this element.
     * This namespace will only apply within this and below.
     * @param prefix    The namespace prefix.
     * @param namespace  Namespace.
     * @return This object.
     * @throws IllegalArgumentException If anything was invalid.
     */
    @Override
    public XmlWriter setAttribute(String prefix, String namespace) {
        // if the prefix is already bound to this URI, there is nothing to declare
        String uriDefined = context.getWriter().getNamespaceContext().getNamespaceURI(prefix);
        // An empty or null URI from the namespace context counts as unbound, so the declaration is
        // still written.
        if (!StringUtils.isNullOrEmpty(uriDefined) && uriDefined.equals(namespace))
            return this;
        try {
            context.makeCurrent(this);
            context.getWriter().setPrefix(prefix, namespace);
            context.getWriter().writeNamespace(prefix, namespace);
            context.addNamespace(prefix, namespace);
            // Only the first default namespace declared here is kept.
            if (defaultNamespace == null && prefix.length() == 0)
                defaultNamespace = namespace;

            return this;
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage() + " in addNamespace(" + prefix + "," + namespace + ")");
        }
    }

    @Override
    public String getText(String prefix) throws TinyException {
        return context.getNamespaceUri(prefix);
    }


    /**
     * Add an attribute (with no namespace).
     * @param name  The name of the attribute.
     * @param value The value. null is written as an empty string.
     * @return This object.
     * @throws IllegalArgumentException If anything was invalid.
     */
    @Override
    public XmlWriter addNamespace2(String name, String value)  {
        try {
            context.makeCurrent(this);
            // A null value is written as an empty attribute.
            context.getWriter().writeAttribute(name,  value != null ? value : "");
            return this;
        }
        catch (Exception e)  {
            throw new IllegalArgumentException(e.getMessage() + " in addAttribute(" + name + "," + value + ")");
        }
    }


    /**
     * Add an attribute in the given namespace. If the namespace is not bound to the attribute's prefix,
     * it is declared.
     * @param name  The name of the attribute, optionally with a prefix before a colon.
     * @param namespace  Namespace.
     * @param value  The attribute value.
     * @return This object.
     * @throws IllegalArgumentException If anything was invalid.
     */
    @Override
    public XmlWriter addNamespacedAttribute(String name, String namespace, String value)  {
        try {
            context.makeCurrent(this);
            int pos = name.indexOf(':');
            String prefix = (pos == -1 ? "" : name.substring(0, pos));
            String existingPrefix = context.getWriter().getPrefix(namespace);
            // The namespace is declared when it has no prefix or is bound to a different one. The
            // same URI may then get a second prefix.
            boolean addNamespace = (existingPrefix == null || !existingPrefix.equals(prefix));
            if (addNamespace) {
                context.getWriter().setPrefix(prefix, namespace);
                context.getWriter().writeNamespace(prefix, namespace);
                context.addNamespace(prefix, namespace);
            }
            // With no colon, pos + 1 is 0, so the whole name is the local name and the prefix is
            // "".
            context.getWriter().writeAttribute(prefix, namespace, name.substring(pos + 1),  value);
            return this;
        }
        catch (Exception e)  {
            throw new IllegalArgumentException(e.getMessage() + " in addAttribute(" + name + "," + namespace + "," + value + ")");
        }
    }

    /**
     * Set the text (value) for this element.
     * @param value The value to set this to.
     * @throws TinyException If anything was invalid.
     */
    @Override
    public void endElement(String value) {
        try {
            context.makeCurrent(this);
            context.getWriter().writeCharacters(value);
        }
        catch (Exception e)  {
            throw new TinyException(e.getMessage() + " in setText(" + value + ")", e);
        }
    }


    @Override
    public void writeChars(char[] ch, int start, int length) {
        try {
            context.makeCurrent(this);
            context.getWriter().writeCharacters(ch, start, length);
        }
        catch (Exception e)  {
            // Arrays.toString prints the whole array, not just the range that was asked for.
            throw new IllegalArgumentException(e.getMessage() + " in setText(" + Arrays.toString(ch) + "," + start + "," + length + ")");
        }
    }

    /**
     * Write raw text (it is not escaped).
     * @param value The text to write.
     * @throws IllegalArgumentException If anything was invalid.
     */
    @Override
    public void writeCData(String value) {
        try {
            context.makeCurrent(this);
            context.getWriter().writeRaw(value);
        }
        catch (Exception e)  {
            throw new IllegalArgumentException(e.getMessage() + " in setRawText(" + value + ")");
        }
    }


    /**
     * Copy the given XML into this element, skipping comments, the document start and end, and DTDs.
     * @param xml The XML to copy.
     * @throws TinyException If the XML could not be read.
     */
    @Override
    public void writeXml(String xml) throws TinyException {
        try {
            context.makeCurrent(this);
            // The reader's initial event is START_DOCUMENT, which the switch skips.
            XMLStreamReader2 sr = (XMLStreamReader2)inputFactory.createXMLStreamReader(new ByteArrayInputStream(xml.getBytes("UTF8")));
            int type = sr.getEventType();
            // hasNext() is false once END_DOCUMENT is reached, so the final event is never passed
            // to the writer.
            while (sr.hasNext())
            {
                switch (type) {
                    case XMLStreamConstants.COMMENT:
                    case XMLStreamConstants.START_DOCUMENT:
                    case XMLStreamConstants.END_DOCUMENT:
                    case XMLStreamConstants.DTD:    //!DOCTYPE
                        break;
                    default:
                        // Copies the current event into this element. Comments, the prolog, the
                        // document end and the DOCTYPE are dropped.
                        context.getWriter().copyEventFromReader(sr, false);
                }
                type = sr.next();
            }
            sr.close();
        }
        catch (XMLStreamException e) {
            throw new TinyException("addInnerXml", e);
        }
        catch (UnsupportedEncodingException e) {
            throw new TinyException("addInnerXml", e);
        }
    }


}
