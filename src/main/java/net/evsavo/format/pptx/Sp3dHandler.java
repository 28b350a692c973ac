package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * 3D shape properties (a:sp3d): its children are dispatched with sp3dHandlers.
 */
class Sp3dHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Only the handler set switches; there is no fragment push and no state change.
        parser.setHandlers(PptxParser.sp3dHandlers);
    }
}
