package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementTable;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * A table (a:tbl) in a graphic frame. The table, made when the graphic data opened, is added to
 * the current body; its rows and cells are read into it.
 */
class TableHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The table was made for the state the graphic data opened.
        ElementTable table = parser.currentState().table;
        parser.currentState().body.add(table);
        parser.currentState().tableProps = table.getProps();
        parser.inTable = true;
        parser.columnIndexes.clear();
        parser.setHandlers(PptxParser.tblPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        parser.inTable = false;
    }
}
