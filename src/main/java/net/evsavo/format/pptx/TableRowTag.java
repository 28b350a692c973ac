package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementRow;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.UnitConverter;

/**
 * A table row (a:tr); h, its height in EMU, is kept as the row's least height (a row grows to its text).
 */
class TableRowTag extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        ElementRow row = new ElementRow();
        // Without h the row keeps its default height; h is converted from EMU to twips.
        if (attrs.get("h") != null)
            row.getRowProps().setRowHeight(UnitConverter.emuStringToTwips(attrs.get("h")));
        // Must be set before cells open: TableCellTag adds each cell to this state's row.
        parser.currentState().row = row;
        parser.currentState().table.addRow(row);
        parser.setHandlers(PptxParser.tcHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        parser.currentState().row = null;
    }
}
