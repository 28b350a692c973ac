package net.evsavo.env.xml;

/**
 * Event handler for the xml parsed by XmlSaxHandler.
 */
public interface XmlListener
	{
	/**
	 * Called at beginning of document.
	 *
	 * @throws TinyException
	 */
	void startDocument(XmlSaxHandler saxHandler) throws TinyException;

	/**
	 * Called at end of document.
	 *
	 * @throws TinyException
	 */
	void endDocument() throws TinyException;

	/**
	 * Start prefix mapping.
	 *
	 * @param prefix name of entry.
	 * @param uri value of the entry.
	 * @throws TinyException
	 */
	void startPrefixMapping(String prefix, String uri) throws TinyException;

	/**
	 * End prefix mapping.
	 *
	 * @param prefix name of entry.
	 * @throws TinyException
	 */
	void endPrefixMapping(String prefix) throws TinyException;

	/**
	 * Start tag handler.
	 * @param uri namespace (if any).
	 * @param localName name of tag.
	 * @param qName may be the same as localName or may include a prefix/suffix.
	 * @param attributes attributes passed with tag.
	 * @throws TinyException
	 */
	void startElement(String uri, String localName, String qName, SaxAttributes attributes) throws TinyException;

	/**
	 * End tag handler.
	 * @param uri namespace (if any).
	 * @param localName name of tag.
	 * @param qName may be the same as localName or may include a prefix/suffix.
	 * @throws TinyException
	 */
	void endElement(String uri, String localName, String qName) throws TinyException;

	/**
	 * For tags that contain text, this is the text content.
	 * @param ch text content.
	 * @param start start position in ch.
	 * @param length length of ch.
	 * @throws TinyException
	 */
	void characters(char ch[], int start, int length) throws TinyException;
	}
