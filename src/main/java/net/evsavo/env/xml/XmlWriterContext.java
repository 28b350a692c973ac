package net.evsavo.env.xml;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamWriter2;

/**
 * The state shared by the element writers of one streamed document (StaxWriter): the StAX
 * writer, the stack of open elements and the namespaces declared on them.
 */
public interface XmlWriterContext {

	/** @return the StAX writer the document is written to. */
	XMLStreamWriter2 getWriter();

	/**
	 * Close the open elements inside the given one, so output goes into it.
	 * @param element the element to write into; it must still be open.
	 */
	void makeCurrent(XmlElementWriter element) throws XMLStreamException;

	/** The element was just started: it is now the innermost open element. */
	void pushElement(XmlElementWriter element);

	/** A namespace was declared on the innermost open element. */
	void addNamespace(String prefix, String uri);

	/**
	 * @param prefix the namespace prefix
	 * @return the namespace bound to the prefix in the open elements, or null if unbound.
	 */
	String getNamespaceUri(String prefix);
}
