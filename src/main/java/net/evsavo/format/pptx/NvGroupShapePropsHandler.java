package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Non-visual properties of a group shape (p:nvGrpSpPr): its children are dispatched with grpSpNvHandlers.
 */
class NvGroupShapePropsHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The map is set on start, so it governs only this group's non-visual children.
        parser.setHandlers(PptxParser.grpSpNvHandlers);
    }
}
