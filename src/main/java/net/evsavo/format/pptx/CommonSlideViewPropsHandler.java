/*
 * Routes the children of p:cSldViewPr to viewHandlers and does nothing itself at the end; the
 * element leaves no state of its own on the parser.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Handles the common slide view properties (p:cSldViewPr).
 * <p/>
 */
class CommonSlideViewPropsHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.viewHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
    }
}
