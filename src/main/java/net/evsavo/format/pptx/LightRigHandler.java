package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Light rig of a 3D scene (a:lightRig): its children are dispatched with lightRigRotHandlers.
 */
class LightRigHandler extends ElementHandler {
    /**
     * The map is set on start, so it governs only the a:lightRig element's children.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.lightRigRotHandlers);
    }
}
