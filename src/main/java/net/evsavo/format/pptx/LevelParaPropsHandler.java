package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Paragraph properties of one list level (a:lvl1pPr ... a:lvl9pPr): its children are dispatched with bulletHandlers.
 */
class LevelParaPropsHandler extends ElementHandler {
    /**
     * Each level from lvl1pPr to lvl9pPr uses the same bulletHandlers map.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.bulletHandlers);
    }
}
