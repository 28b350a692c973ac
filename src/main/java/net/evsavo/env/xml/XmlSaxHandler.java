package net.evsavo.env.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.evsavo.env.DebugException2;
import net.evsavo.util.SaxFactories;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlWriter;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that passes the events on to an XmlListener and can capture elements as xml fragments.
 */
public class XmlSaxHandler extends DefaultHandler
	{
	/**
	 * Receives every event after the open fragments have recorded it, so a listener that calls
	 * startFragment inside startElement captures the element it is handling.
	 */
	private XmlListener handler;
	/**
	 * Set on every startElement and never cleared, so startFragment always copies the most
	 * recently started element, even after it has ended.
	 */
	private String uri, qName;	// the current element, used when a fragment is started on it
	private Attributes attributes;

	/**
	 * Parse the data in the in stream with the given handler.
	 * @param in stream with the data to parse.
	 * @param hdlr the handler for the data.
	 * @throws net.evsavo.env.xml.TinyException if there is a problem with the xml.
	 */
	public static void parse(final InputStream in, final XmlListener hdlr) throws TinyException, IOException
		{
		// A fresh factory per call, so setting namespace awareness here does not affect other
		// parsers.
		try	{
			final SAXParserFactory factory = SaxFactories.newSaxParserFactory();
			factory.setNamespaceAware(true);
			final SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(in, new XmlSaxHandler(hdlr));
			return;
			}
		catch (SAXException se)	// unwrap error to real cause
			{
			// Listener exceptions travel through the parser wrapped in SAXException; this rethrows
			// the listener's own TinyException instead of a generic wrapper.
			if (se.getException() instanceof TinyException)
				throw (TinyException) se.getException();
			throw new TinyException("Error parsing xml", se);
			}
		catch (ParserConfigurationException pce)
			{
			throw new TinyException("Error parsing xml", pce);
			}
		}

	/** Prefix/URI. */
	Map<String, String> prefixUris = new HashMap<String, String>();
	/**
	 * Only endPrefixMapping touches this map; prefixUris keeps every mapping for the whole
	 * document.
	 */
	Map prefixes = new HashMap();
	/**
	 * Stack of open fragments, with the most recent last; each SAX event is copied into every
	 * fragment on it, so nested captures each get their own full copy.
	 */
	private ArrayList<Fragment> fragments;

	/**
	 * A fragment of the document. This is a start/end element, including all attributes and child elements.
	 */
	private static class Fragment
		{
		private XmlDocumentWriter writer;
		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		/**
		 * Stack of open writers; the last one is the parent for the next child element or text,
		 * and the document writer stays at index 0.
		 */
		private ArrayList<XmlWriter> elementStack;

		/**
		 * Create and start a fragment.
		*/
		private Fragment()
			{
			writer = XmlWriterFactory.create(buffer, false);
			elementStack = new ArrayList<XmlWriter>();
			elementStack.add(writer);
			}

		String getString() throws IOException
			{
			try	{
				writer.finish();
				// The captured bytes are decoded as UTF-8, so the writer is expected to emit
				// UTF-8.
				final String rtn = new String(buffer.toByteArray(), "UTF8");
				buffer.close();
				return rtn;
				}
			catch (TinyException e)
			{
			throw new IOException(e.getMessage(), e);
			}
			}

		void close() throws IOException
			{
			buffer.close();
			}
		}

	private XmlSaxHandler(final XmlListener hdlr)
		{
		handler = hdlr;
		fragments = new ArrayList<Fragment>();
		}

	/**
	 * Returns an empty input stream for the svg dtd, else resolves as normal.
	 */
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
		{
		// Any system id ending in svg10.dtd gets an empty DTD, so the parser does not fetch it and
		// SVG files parse without it.
		if ((systemId != null) && (systemId.endsWith("svg10.dtd")))
			return new InputSource(new StringReader(""));
		return super.resolveEntity(publicId, systemId);
		}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	public void startDocument() throws SAXException
		{
		try {
			handler.startDocument(this);
			}
		catch (TinyException e)
			{
			throw new SAXException(e);
			}
		}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	public void endDocument() throws SAXException
		{
		try {
			handler.endDocument();
			}
		catch (TinyException e)
			{
			throw new SAXException(e);
			}
		}

	/**
	 * Start capturing the current element and its child nodes as xml. The nodes are still passed to the handler.
	 * @throws java.io.IOException
	 */
	public void startFragment() throws IOException
		{
		try	{
			final Fragment fragment = new Fragment();
			fragments.add(fragment);
			// The new fragment starts by copying the current element, so it must be called from
			// startElement before child events arrive. Its matching endElement pops that element
			// again.
			addElement(fragment, uri, qName, attributes);
			}
		catch (TinyException e)
			{
			throw new IOException(e.getMessage(), e);
			}
		}

	/**
	 * Stop capturing the most recent fragment and return what was captured.
	 * @return the node as a String (xml).
	 * @throws java.io.IOException
	 */
	public String endFragment() throws IOException
		{
		// Fragments end in last-in, first-out order. With no fragment open, this throws
		// IndexOutOfBoundsException.
		final Fragment fragment = fragments.remove(fragments.size() - 1);
		return fragment.getString();
		}

	/**
	 * Stop capturing the most recent fragment and discard it.
	 * @throws java.io.IOException
	 */
	public void cancelFragment() throws IOException
		{
		final Fragment fragment = fragments.remove(fragments.size() - 1);
		fragment.close();
		}

	private void addElement(final Fragment fragment, final String uri, final String qName, final Attributes attributes) throws TinyException
		{
		// Writes the element as a child of the fragment's innermost open writer.
		XmlWriter element = fragment.elementStack.get(fragment.elementStack.size() - 1).addAttribute2(qName, uri);
		for (int index = 0; index < attributes.getLength(); index++)
			{
			final String attrQName = attributes.getQName(index);
			final String attrValue = attributes.getValue(index);
			String uriNamespace = attributes.getURI(index);
			if ((uriNamespace == null) || (uriNamespace.length() == 0))
				{
				final int pos = attrQName.indexOf(':');
				DebugException2.breakIf(pos != -1);
				final String prefix = (pos == -1 ? "" : attrQName.substring(0, pos));
				DebugException2.breakIf(prefix.length() > 0);
				// An attribute without a prefix takes the namespace that the element writer
				// resolves for the empty prefix.
				uriNamespace = element.getText(prefix);
				}
			// A Requires attribute lists prefixes separated by commas; each one gets an xmlns
			// declaration on the fragment's copy of the element so it stays valid outside the
			// source document.
			if (attrQName.equals("Requires"))
				{
				DebugException2.breakIf((attrValue.indexOf(' ') != -1) || (attrValue.indexOf(',') != -1));
				final StringTokenizer tok = new StringTokenizer(attrValue, ",");
				while (tok.hasMoreTokens())
					{
					String prefix = tok.nextToken().trim();
					if (prefix.length() == 0)
						continue;
					final String reqUri = prefixUris.get(prefix);
					element.addNamespace2("xmlns:" + prefix, reqUri);
					}
				}
			// An attribute without a namespace is written as a plain attribute; otherwise it is
			// written with its namespace.
			if ((uriNamespace == null) || (uriNamespace.length() == 0))
				element.addNamespace2(attrQName, attrValue);
			else
				element.addNamespacedAttribute(attrQName, uriNamespace, attrValue);
			}

		// Pushed so that children and text go inside this element; endElement pops it.
		fragment.elementStack.add(element);
		}

	public void startPrefixMapping(final String prefix, final String uri) throws SAXException
		{
		try {
			// Never removed, so a prefix keeps its last binding even after its scope ends.
			prefixUris.put(prefix, uri);
			handler.startPrefixMapping(prefix, uri);
			}
		catch (TinyException e) { throw new SAXException(e); }
		}

	public void endPrefixMapping(final String prefix) throws SAXException
		{
		try {
			prefixes.remove(prefix);
			handler.endPrefixMapping(prefix);
			}
		catch (TinyException e) { throw new SAXException(e); }
		}

	public void startElement(String uri, String localName, String qName, final Attributes attributes) throws SAXException
		{
		if ((uri == null) || (uri.length() == 0))	// no namespace given, look it up from the prefix
			{
			final int pos = qName.indexOf(':');
			// Only a colon after position 0 counts as a prefix; otherwise the default namespace,
			// stored under "", is looked up.
			String prefix = (pos > 0 ? qName.substring(0, qName.indexOf(':')) : "");
			final String _uri = prefixUris.get(prefix);
			if (_uri != null)
				uri = _uri;
			}
		try {
			this.uri = uri;
			this.qName = qName;
			this.attributes = attributes;
			// Each open fragment records the element before the listener runs, so a fragment the
			// listener starts now does not record the element twice.
			for (Fragment fragment : fragments)
				addElement(fragment, uri, qName, attributes);
			handler.startElement(uri, localName, qName, new SaxAttributes(attributes));
			}
		catch (TinyException e) { throw new SAXException(e); }
		}

	public void endElement(String uri, String localName, String qName) throws SAXException
		{
		if ((uri == null) || (uri.length() == 0))	// no namespace given, look it up from the prefix
			{
			final int pos = qName.indexOf(':');
			String prefix = (pos > 0 ? qName.substring(0, qName.indexOf(':')) : "");
			String _uri = prefixUris.get(prefix);
			if (_uri != null)
				uri = _uri;
			}
		try {
			// Pops before the listener is called, so a fragment ended inside endElement already
			// has this element closed.
			for (Fragment fragment : fragments)
				fragment.elementStack.remove(fragment.elementStack.size() - 1);
			handler.endElement(uri, localName, qName);
			}
		catch (TinyException e) { throw new SAXException(e); }
		}

	public void characters(char[] ch, int start, int length) throws SAXException
		{
		try	{
			for (Fragment fragment : fragments)
				{
				final XmlWriter element = fragment.elementStack.get(fragment.elementStack.size() - 1);
				element.writeChars(ch, start, length);
				}
			handler.characters(ch, start, length);
			}
		catch (TinyException e) { throw new SAXException(e); }
		}
	}
