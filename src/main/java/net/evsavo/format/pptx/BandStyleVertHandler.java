/*
 * Creates the band1Vert table style when the element starts, keeps it as parser.tableStyle while
 * tcStyleHandlers handle the children, and stores it in parser.tableStyles under band1Vert when
 * the element ends.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Handles vertical band style properties.
 * <p/>
 */
class BandStyleVertHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        parser.tableStyle = new TableStyle(parser.document, "Normal");
        parser.tableStyle.setDisplayName("band1Vert");
        parser.setHandlers(PptxParser.tcStyleHandlers);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
        parser.tableStyles.add("band1Vert", parser.tableStyle);
    }
}
