package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Text body of a table cell (a:txBody): its children are dispatched with paraHandlers.
 */
class CellTextBodyHandler extends ElementHandler {
    /**
     * No attribute of a:txBody is read; its paragraphs are dispatched with paraHandlers.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.paraHandlers);
    }
}
