package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * 3D scene of a shape (a:scene3d): its children are dispatched with cameraHandlers.
 */
class Scene3dHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Children such as the camera and light rig go to cameraHandlers; nothing is pushed.
        parser.setHandlers(PptxParser.cameraHandlers);
    }
}
