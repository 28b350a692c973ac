package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Cell fill of a table style part (a:fill): its children are dispatched with cellFillHandlers.
 */
class CellFillHandler extends ElementHandler {
    /**
     * No attribute of a:fill is read; only its children are dispatched.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.cellFillHandlers);
    }
}
