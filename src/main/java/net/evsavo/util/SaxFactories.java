package net.evsavo.util;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import net.evsavo.env.xml.TinyException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Creates the SAX parsers used to read XML, and checks text written to XML. External entities
 * are never resolved.
 */
public class SaxFactories {

	/**
	 * @return a new SAX parser factory that does not resolve external entities. It is not
	 *         namespace aware until the caller sets it.
	 */
	public static SAXParserFactory newSaxParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With external general and parameter entities off, parsing does not read files or URLs
		// named in the document.
		setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		// This is a Xerces feature that stops the external DTD from being loaded even when not
		// validating.
		setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}

	/**
	 * @return a new namespace aware XML reader that does not resolve external entities.
	 * @throws TinyException if no reader can be created.
	 */
	public static XMLReader createXmlReader() {
		try {
			SAXParserFactory factory = newSaxParserFactory();
			// Namespace awareness is set here because newSaxParserFactory leaves the factory
			// default.
			factory.setNamespaceAware(true);
			return factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException | SAXException ex) {
			throw new TinyException("Cannot create an XML reader", ex);
		}
	}

	/**
	 * Check that text can be written to XML: every character must be allowed in XML 1.0.
	 * @param text the text (null is allowed)
	 * @throws TinyException if a character is not allowed.
	 */
	public static void checkText(String text) {
		if (text == null)
			return;
		for (int ind = 0; ind < text.length(); ) {
			// codePointAt joins a surrogate pair into one code point; an unpaired surrogate comes
			// back as itself and is rejected. The reported position is a char index.
			int ch = text.codePointAt(ind);
			// This is the XML 1.0 Char rule: other controls below 0x20, surrogates, 0xFFFE and
			// 0xFFFF are refused.
			boolean ok = ch == 0x9 || ch == 0xA || ch == 0xD || (ch >= 0x20 && ch <= 0xD7FF)
					|| (ch >= 0xE000 && ch <= 0xFFFD) || (ch >= 0x10000 && ch <= 0x10FFFF);
			if (!ok)
				throw new TinyException("Invalid XML character (Unicode: 0x" + Integer.toHexString(ch)
						+ ") at position " + ind + " in text");
			ind += Character.charCount(ch);
		}
	}

	private static void setFeature(SAXParserFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (Exception ex) {
			// the parser does not know this feature
		}
	}
}
