/*
 * Runs the base start logic for the element, then moves the parser to STATE_AFTER_STATE_SWITCH; it
 * adds no end handling.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseFormat;
import net.evsavo.format.TemplateParseException;

class StateHandler extends ElementHandler
{
	@Override void startElement(PptxParser parser, String qName, net.evsavo.format.NamespaceAttributes attrs) throws TemplateParseException
	{
	  	super.startElement(parser, qName, attrs);
	  	
	  	parser.setState(PptxParser.STATE_AFTER_STATE_SWITCH);
	}
}
