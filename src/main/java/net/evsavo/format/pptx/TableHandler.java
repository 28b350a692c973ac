package net.evsavo.format.pptx;

import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.drawing.RelativeFrom;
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
        // The table goes into the body now, before any of its rows are read.
        parser.currentState().body.add(table);
        // The table floats at its frame's place (the frame's p:xfrm, read into the picture), as a text box does.
        table.copyLayoutFrom(parser.pict);
        table.horzRelativeFrom = new HorizontalRelativeFrom((byte) 2);
        table.vertRelativeFrom = new RelativeFrom((byte) 2);
        table.setForceWrap(true);
        parser.currentState().tableProps = table.getProps();
        parser.inTable = true;
        // Column indexes belong to one table, so each new table starts with none.
        parser.columnIndexes.clear();
        parser.setHandlers(PptxParser.tblPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        // inTable is a flag, not a count: closing any table clears it.
        parser.inTable = false;
    }
}
