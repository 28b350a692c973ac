package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Non-visual graphic frame properties (p:cNvGraphicFramePr): its children are dispatched with frameLocksHandlers.
 */
class CNvGraphicFramePropsHandler extends ElementHandler {
    /**
     * No attribute of p:cNvGraphicFramePr is read; only its lock child is dispatched.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.frameLocksHandlers);
    }
}
