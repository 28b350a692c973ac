package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Most recently used colours (p:clrMru): its children are dispatched with clrMruColorHandlers.
 */
class RecentColorsHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Each child colour is dispatched from clrMruColorHandlers; no fragment is pushed and
        // state is kept.
        parser.setHandlers(PptxParser.clrMruColorHandlers);
    }
}
