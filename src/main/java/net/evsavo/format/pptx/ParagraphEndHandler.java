/*
 * Switches the parser to its paragraph-end state when the element starts. The end is overridden
 * with an empty body, so that state persists after the element closes.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

class ParagraphEndHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setState(parser.STATE_PARAGRAPH_END);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {

    }
}
