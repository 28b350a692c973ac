package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Font reference of a shape or table style (a:fontRef): its children are dispatched with colorRefHandlers.
 */
class FontRefHandler extends ElementHandler {
    /**
     * Shares colorRefHandlers with the other style references, so their colour children read
     * alike.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.colorRefHandlers);
    }
}
