package net.evsavo.format.drawingml;

import net.evsavo.env.xml.XmlElement2;

/**
 * Receives one element at a time from Parser.traverse; the returned handler is used for all of
 * that element's children.
 */
public interface Parsable {

	/**
	 * Handles event and returns a Parsable that subsequent
	 * parse events should be forwarded to.
	 * 
	 * Return null to tell the parser to ignore the current
	 * element. The search will continue with next element
	 * at the same level in the hierarchy.
	 */
	Parsable handle(Parser parser, XmlElement2 e, QualifiedName qName);
}
