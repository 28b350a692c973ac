package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Preset geometry (a:prstGeom): its children are dispatched with avLstHandlers.
 */
class PresetGeometryHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Children such as the adjust value list are dispatched from avLstHandlers; no fragment is
        // pushed here.
        parser.setHandlers(PptxParser.avLstHandlers);
    }
}
