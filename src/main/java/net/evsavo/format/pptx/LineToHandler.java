package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Path line command (a:lnTo): its children are dispatched with ptHandlers.
 */
class LineToHandler extends ElementHandler {
    /**
     * Shares ptHandlers with the other path commands, so each point reads alike.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.ptHandlers);
    }
}
