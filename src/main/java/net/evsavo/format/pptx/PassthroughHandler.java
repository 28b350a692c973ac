/*
 * Because endElement is overridden as well as startElement, no inherited end behaviour runs, and
 * the parser keeps whatever state and handlers it already had.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * PassThrough handler. Does nothing for start and end.
 */
class PassthroughHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
    }
}
