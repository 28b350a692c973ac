package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * A table (a:tbl) in a graphic frame. The table, made when the graphic data opened, is added to
 * the current body; its rows and cells follow it there.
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
        ElementTable table = parser.currentState().table;
        parser.currentState().body.add(new ElementTableEnd(table));
        parser.inTable = false;
    }
}
