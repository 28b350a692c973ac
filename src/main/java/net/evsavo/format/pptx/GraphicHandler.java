package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Graphic object of a graphic frame (a:graphic): its children are dispatched with graphicDataHandlers.
 */
class GraphicHandler extends ElementHandler {
    /**
     * The map is set on start, so it governs only the a:graphic element's children.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.graphicDataHandlers);
    }
}
