package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Camera of a 3D scene (a:camera): its children are dispatched with rotHandlers.
 */
class CameraHandler extends ElementHandler {
    /**
     * No attribute of a:camera is read; only its rotation child is dispatched.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.rotHandlers);
    }
}
