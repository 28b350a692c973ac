/*
 * Sets the after-skip state when the element starts. The end is overridden with an empty body, so
 * closing the element neither restores an earlier state nor changes handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Handler that switches the parser to the after-skip state
 */
class StateSkipHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setState(parser.STATE_AFTER_SKIP);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
    }
}
