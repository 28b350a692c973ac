/*
 * Overrides both start and end with empty bodies, so the element changes neither the active
 * handler set nor any parser state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Handles tags that are not processed.
 * <p/>
 */
class NoOpHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
    }
}
