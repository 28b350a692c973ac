package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * A table cell (a:tc). Its paragraphs follow the cell in the body, up to the cell end.
 */
class TableCellTag extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        ElementCell cell = new ElementCell();
        parser.currentState().cell = cell;
        parser.currentState().body.add(cell);
        parser.setHandlers(PptxParser.tcBodyHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        parser.currentState().body.add(new ElementCellEnd(parser.currentState().cell));
        parser.currentState().cell = null;
    }
}
