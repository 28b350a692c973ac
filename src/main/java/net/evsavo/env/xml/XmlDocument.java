package net.evsavo.env.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.evsavo.datasource.dom4j.Dom4jDataSource;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Holds an XML document that can be accessed using our xml library.
 */
public final class XmlDocument extends XmlNode {

    /**
     * Parse an XML document from a stream. A new reader is created every time this is called.
     *
     * @param xml The XML to parse.
     * @return The XmlDocument representing the parsed xml.  Never null.
     * @throws TinyException If there was a problem parsing the xml.
     */
    public static XmlDocument parse(InputStream xml) throws TinyException {
        try {
            SAXReader reader = Dom4jDataSource.createSAXReader();
            Document xmlDoc = reader.read(xml);
            return new XmlDocument(xmlDoc);
        } catch (Exception de) {
            throw new TinyException(de.getMessage(), de);
        }
    }

    public static XmlDocument copy(XmlDocument doc) throws TinyException {
        Document copy = DocumentHelper.createDocument();
        // Only the cloned root element is copied. Document-level nodes outside the root, such as
        // comments and processing instructions, are dropped.
        copy.add((Element)((XmlNode)doc.getRoot()).node.clone());
        return new XmlDocument(copy);
    }

    /**
     * Parse an XML document from a String. A new reader is created every time this is called.
     *
     * @param xml The XML to parse.
     * @return The XmlDocument representing the parsed xml.
     * @throws TinyException If there was a problem parsing the xml.
     */
    public static XmlDocument parse(String xml) throws TinyException {
        // Encoded as UTF-8 so the bytes match the parser's default encoding when there is no
        // declaration.
        return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }


    /**
     * Create an xml.  Use the parse static to generate a new one.
     *
     * @param doc   The document to set this to.
     */
    private XmlDocument(final Document doc) {
        super(doc);
    }


    /**
     * @return This document's root element.
     */
    public XmlElement2 getRoot() {
        // Each call wraps the root in a new XmlElement2. Wrappers share the dom4j node, so compare
        // their nodes, not the wrappers.
        return new XmlElement2(((Document) node).getRootElement());
    }

    /**
     * Write this XML to a String.
     *
     * @return This object as an xml string.
     */
    public String toXmlString(boolean supressDeclaration) throws TinyException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setSuppressDeclaration(supressDeclaration);
            XMLWriter writer = new XMLWriter(buf, format);
            writer.write((Document) node);
            writer.close();
            // The writer's format defaults to UTF-8, so the bytes are decoded with the same
            // charset.
            return new String(buf.toByteArray(), "UTF-8");
        } catch (IOException ioe) {
            throw new TinyException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Write this XML to an OutputStream.
     *
     * @param out The stream to write to.
     * @throws TinyException If there was a problem writing the file.
     */
    public void write(OutputStream out, boolean supressDeclaration) throws TinyException {
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setSuppressDeclaration(supressDeclaration);
            XMLWriter writer = new XMLWriter(out, format);
            writer.write((Document) node);
            // Flushes instead of closing, so the caller's stream stays open.
            writer.flush();
            // caller to close out
        } catch (IOException ioex) {
            throw new TinyException(ioex);
        }
    }

    /**
     * Write this XML to a String.
     *
     * @return This object as an xml string.
     */
    @Override
    public String toString() {
        // Pretty-printed, with the XML declaration included.
        return toXmlString(false);
    }

}
