package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Handles a chart (c:chart) in the graphic data of a graphic frame.
 * <p/>
 */
class ChartHandler extends ElementHandler {

    /**
     * Switches no handler table, and parser.chartRef must be set before c:chart is reached.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The factory receives the current picture along with the attributes, and its result
        // replaces that picture.
        parser.pict = parser.chartRef.buildChart(parser.pict, attrs);
    }
}
