package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Solid fill (a:solidFill): its children are dispatched with colorModHandlers.
 */
class SolidFillHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The colour and its modifiers go to colorModHandlers; nothing is buffered or pushed here.
        parser.setHandlers(PptxParser.colorModHandlers);
    }
}
