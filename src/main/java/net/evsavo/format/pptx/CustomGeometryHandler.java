package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Custom geometry (a:custGeom): its children are dispatched with geomHandlers.
 */
class CustomGeometryHandler extends ElementHandler {
    /**
     * The map is set on start, so it governs only this custom geometry's children.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.geomHandlers);
    }
}
