/*
 * Buffers a table-grid element while the grid-column handlers read its children. When it closes,
 * the buffered XML is stored as the grid of the current state's table, which must already exist by
 * then.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

class TableGridHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(parser);
        parser.setState(parser.STATE_TABLE_GRID);
        // The grid columns are read by their own handler.
        parser.setHandlers(PptxParser.gridColHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);
        parser.currentState().table.setTableGrid(frag.getRoot());
    }
}
