package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Text styles of a slide master (p:txStyles): its children are dispatched with styleHandlers.
 */
class TxStylesHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Each child style list is handled by styleHandlers; nothing is read here.
        parser.setHandlers(PptxParser.styleHandlers);
    }
}
