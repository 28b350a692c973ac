/*
 * Switches to the text-properties state when the element starts. The end is overridden with an
 * empty body, so that state remains after the element closes until another handler changes it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

class TextPropsStartHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setState(parser.STATE_TEXT_PROPS);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        // Do nothing
    }
}
