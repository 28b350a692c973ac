/*
 * Captures the table-style list element as a fragment. startElement pushes the element and moves
 * the parser to its after-table-styles state. endElement pops the fragment and stores its root on
 * the parts.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.TemplateParseException;

class TableStyleHandler extends ElementHandler 
{

	@Override void startElement(PptxParser parser, String qName, net.evsavo.format.NamespaceAttributes attrs) throws TemplateParseException
	{
	  	super.startElement(parser, qName, attrs);
	    pushElement(parser);

		parser.setState(PptxParser.STATE_AFTER_TABLE_STYLES);
	}

	@Override void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException
	{
		// Pops the fragment pushed in startElement, so the push and pop must stay paired.
		XmlDocument frag = popFragment (parser);
		// The root of the fragment is the table-style list element.
		XmlElement2 ndTblStyleLst = frag.getRoot();
		parser.parts.setTableStyles(ndTblStyleLst);
	}
}
