package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Spacing before a paragraph (a:spcBef): its children are dispatched with spacingHandlers.
 */
class SpcBefHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Only the handler table is switched here; the spacing values are read by spacingHandlers.
        parser.setHandlers(PptxParser.spacingHandlers);
    }
}
