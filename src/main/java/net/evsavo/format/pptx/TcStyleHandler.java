package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Cell style of a table style part (a:tcStyle): its children are dispatched with tcBorderHandlers.
 */
class TcStyleHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Only the handler table is switched; borders and fill are read by tcBorderHandlers.
        parser.setHandlers(PptxParser.tcBorderHandlers);
    }
}
