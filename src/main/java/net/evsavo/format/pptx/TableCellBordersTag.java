package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Table cell properties: the cell border lines and fill (a:tcPr): its children are dispatched with tcPrHandlers.
 */
class TableCellBordersTag extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Border lines and fill of the cell are read by tcPrHandlers, not here.
        parser.setHandlers(PptxParser.tcPrHandlers);
    }
}
