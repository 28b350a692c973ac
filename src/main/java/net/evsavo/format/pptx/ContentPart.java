/*
 * Wraps an XML document, returned by both getDoc and getDocument, plus an ordered DocPart list;
 * getLastPart throws NoSuchElementException until addPart has run once.
 */
package net.evsavo.format.pptx;

import java.util.LinkedList;

import net.evsavo.env.xml.XmlDocument;

public class ContentPart implements XmlNodeSerializable
{
	private XmlDocument doc;
	
	public void setDoc(XmlDocument doc )
	{
		this.doc = doc;
	}
	
	public XmlDocument getDoc() {
		return doc;
	}
	
	private LinkedList<DocPart> parts = new LinkedList<DocPart>();

    public void addPart ()  {
          parts.add(new DocPart());
    }

    public DocPart getLastPart ()  {
	      return parts.getLast();
    }

	@Override
	public XmlDocument getDocument() {
		return(doc);
	}
}
