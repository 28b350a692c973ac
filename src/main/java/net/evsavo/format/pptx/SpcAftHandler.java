package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Spacing after a paragraph (a:spcAft): its children are dispatched with spacingHandlers.
 */
class SpcAftHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Only the handler table is switched here; the spacing values are read by spacingHandlers.
        parser.setHandlers(PptxParser.spacingHandlers);
    }
}
