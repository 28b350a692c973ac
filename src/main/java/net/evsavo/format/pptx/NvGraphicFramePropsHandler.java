package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Non-visual properties of a graphic frame (p:nvGraphicFramePr): its children are dispatched with nvFrameHandlers.
 */
class NvGraphicFramePropsHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The map is set on start, so it governs only this graphic frame's non-visual children.
        parser.setHandlers(PptxParser.nvFrameHandlers);
    }
}
