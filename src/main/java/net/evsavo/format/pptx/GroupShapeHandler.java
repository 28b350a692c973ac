package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Group shape; its children are the same shapes as in a shape tree (p:grpSp): its children are dispatched with grpSpHandlers.
 */
class GroupShapeHandler extends ElementHandler {
    /**
     * A group uses its own map, grpSpHandlers, so shapes nested in a group are dispatched again.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.grpSpHandlers);
    }
}
