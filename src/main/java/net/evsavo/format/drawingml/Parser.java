/*
 * Turns an XML string into an element tree and walks it depth first, resolving each element's
 * prefix to a URI before handing the element to the current Parsable. Whatever that call returns
 * handles the element's children, and null prunes the subtree. Prefix bindings live in one map
 * that is cleared at each parse and only grows during the walk.
 */
package net.evsavo.format.drawingml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

public class Parser {

	public Parser() {
		super();
	}

	public void parse(String s, Parsable handler) throws TinyException {
		clearPrefixes();
		XmlDocument doc = createTinyDocument(s);
		XmlElement2 e = doc.getRoot();
		traverse(e, handler);
	}

	private static XmlDocument createTinyDocument(String s) throws TinyException {
		try {
			// The string is encoded as UTF-8 bytes before XmlDocument reads it.
			return XmlDocument.parse(new ByteArrayInputStream(s.getBytes("UTF8")));
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("Unsupported encoding; UTF8 expected.");
		}
	}

	private void traverse(XmlElement2 e, Parsable handler) {
		// Declarations on this element are recorded before its own name is resolved, so an element
		// can use a prefix that it declares itself.
		for (Iterator it = e.getNamespaces().entrySet().iterator(); it.hasNext();) {
			Map.Entry ns = (Map.Entry)it.next();
			DebugException2.breakIfDebug();
			putPrefix((String)ns.getKey(), (String)ns.getValue());
		}

		QualifiedName name = new QualifiedName(e.getQualifiedName());
		name.uri = lookupUri(name.prefix);

		// Call event handler
		handler = handler.handle(this, e, name);

		// Explore children (if not ignored)
		if (handler == null) {
			return;
		}
		for (Iterator it = e.getElements().iterator(); it.hasNext();) {
			traverse((XmlElement2)it.next(), handler);
		}
	}

	/**
	 * Keeps track of prefixes by traversing the document.
	 */
	private HashMap prefixes = new HashMap();

	/**
	 * @return an empty String if no namespace could be found
	 */
	public String lookupUri(String prefix) {
		String uri = (String)prefixes.get(prefix);
		// An unknown prefix gives "" rather than null, so handlers can call equals on the uri
		// directly.
		return (uri != null) ? uri : "";
	}

	private void putPrefix(String prefix, String uri) {
		prefixes.put(prefix, uri);
	}

	private void clearPrefixes() {
		prefixes.clear();
	}
}
