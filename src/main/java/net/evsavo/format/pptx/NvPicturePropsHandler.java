package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Non-visual properties of a picture (p:nvPicPr): its children are dispatched with picNvHandlers.
 */
class NvPicturePropsHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The map is set on start, so it governs only this picture's non-visual children.
        parser.setHandlers(PptxParser.picNvHandlers);
    }
}
