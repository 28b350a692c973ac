package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Path move command (a:moveTo): its children are dispatched with ptHandlers.
 */
class MoveToHandler extends ElementHandler {
    /**
     * Shares ptHandlers with the other path commands, so each point reads alike.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.ptHandlers);
    }
}
