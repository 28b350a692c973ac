package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Contour colour of a 3D shape (a:contourClr): its children are dispatched with colorChoiceHandlers.
 */
class ContourColorHandler extends ElementHandler {
    /**
     * Shares colorChoiceHandlers with the extrusion colour, so both read their colour child the
     * same way.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.colorChoiceHandlers);
    }
}
