package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Extrusion colour of a 3D shape (a:extrusionClr): its children are dispatched with colorChoiceHandlers.
 */
class ExtrusionColorHandler extends ElementHandler {
    /**
     * Shares colorChoiceHandlers with the contour colour, so both read their colour child alike.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.colorChoiceHandlers);
    }
}
