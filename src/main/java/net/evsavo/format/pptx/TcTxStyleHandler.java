package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Cell text style of a table style part (a:tcTxStyle): its children are dispatched with fontRefHandlers.
 */
class TcTxStyleHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Only the handler table is switched; fonts are read by fontRefHandlers, not here.
        parser.setHandlers(PptxParser.fontRefHandlers);
    }
}
