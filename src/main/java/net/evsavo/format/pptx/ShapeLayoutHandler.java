package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Handles a picture shape position and extent.
 * <p/>
 */
class ShapeLayoutHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The factory receives the current picture along with the attributes, and its result
        // replaces that picture.
        parser.pict = parser.chartRef.buildChart(parser.pict, attrs);
    }
}
