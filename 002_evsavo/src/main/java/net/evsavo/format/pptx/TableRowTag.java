package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementRow;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * A table row (a:tr); h is the row height in EMU.
 */
class TableRowTag extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        ElementRow row = new ElementRow();
        parser.currentState().row = row;
        parser.currentState().table.addRow(row);
        parser.setHandlers(PptxParser.tcHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        parser.currentState().row = null;
    }
}
