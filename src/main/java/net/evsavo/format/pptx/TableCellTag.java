package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * A table cell (a:tc), added to the current row. Its paragraphs are read into the cell's body.
 */
class TableCellTag extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        ElementCell cell = new ElementCell();
        parser.currentState().cell = cell;
        parser.currentState().row.addCell(cell);
        parser.pushState(parser.currentState());
        // Paragraphs that follow go into the cell's body until endElement pops this state.
        parser.currentState().body = cell.getBody();
        parser.setHandlers(PptxParser.tcBodyHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        parser.popState();
        // The pushed state is dropped first, so cell is cleared on the state holding the row.
        parser.currentState().cell = null;
    }
}
