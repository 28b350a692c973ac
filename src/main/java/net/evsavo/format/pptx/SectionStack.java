/*
 * Keeps an XML document, returned by getDocument, and an ordered list of ContentPart sections;
 * getLastSection throws NoSuchElementException unless addSection has run at least once.
 */
package net.evsavo.format.pptx;

import java.util.LinkedList;

import net.evsavo.env.xml.XmlDocument;

public class SectionStack implements XmlNodeSerializable
{
	private XmlDocument doc;
	public void setDoc(XmlDocument doc )
	{
		this.doc = doc;
	}
	
	private LinkedList<ContentPart> sections = new LinkedList<ContentPart>();
	
    public void addSection ()  {
          sections.add(new ContentPart());
    }

    public ContentPart getLastSection ()  {
	      return sections.getLast();
    }

	@Override
	public XmlDocument getDocument() {
		return(doc);
	}
}
