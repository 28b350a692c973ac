/*
 * Builds the band2Horz table style in two steps around the element's children: the start makes a
 * new "Normal"-based style the parser's current one and switches to tcStyleHandlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Handles horizontal band (even) style properties.
 * <p/>
 */
class BandStyleHorz2Handler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        parser.tableStyle = new TableStyle(parser.document, "Normal");
        parser.tableStyle.setDisplayName("band2Horz");
        parser.setHandlers(PptxParser.tcStyleHandlers);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
        // Registered only at the end, after the children have written into the style.
        parser.tableStyles.add("band2Horz", parser.tableStyle);
    }
}
