package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Title text style of a slide master (p:titleStyle): its children are dispatched with titleLvlHandlers.
 */
class TitleStyleHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Title levels are read by titleLvlHandlers; this handler only switches the table.
        parser.setHandlers(PptxParser.titleLvlHandlers);
    }
}
