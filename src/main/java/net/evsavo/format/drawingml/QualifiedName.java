package net.evsavo.format.drawingml;

/**
 * An element name split into prefix and local name, with the namespace URI the parser resolved
 * for the prefix.
 */
public class QualifiedName {
	/** The prefix, or "" when the name has none. */
	public String prefix;
	public String localName;
	/** Set by the parser from its prefix map; "" when the prefix is unknown. */
	public String uri;

	/**
	 * @param qName a name as written, such as "v:shape" or "shape".
	 */
	public QualifiedName(String qName) {
		// Only the first colon splits the name, so "a:b:c" gives prefix "a" and local name "b:c".
		int ind = qName.indexOf(':');
		if (ind == -1) {
			prefix = "";
			localName = qName;
		} else {
			prefix = qName.substring(0, ind);
			localName = qName.substring(ind + 1);
		}
	}

	@Override
	public String toString() {
		// Gives back the name as it was written, with no colon when there is no prefix.
		return prefix.length() == 0 ? localName : prefix + ':' + localName;
	}
}
