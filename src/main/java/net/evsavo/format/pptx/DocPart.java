/*
 * Holds one XML document, returned unchanged by both getDoc and getDocument; it is null until
 * setDoc runs.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.XmlDocument;

public class DocPart implements XmlNodeSerializable
{
	private XmlDocument doc;
	public XmlDocument getDoc() {
		return doc;
	}
	public void setDoc(XmlDocument doc) {
		this.doc = doc;
	}

	@Override
	public XmlDocument getDocument() {
		return(doc);
	}
}
