package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Visual properties of a group shape (p:grpSpPr): its children are dispatched with xfrmHandlers.
 */
class GroupShapePropsHandler extends ElementHandler {
    /**
     * The map is set on start, so the group's transform is read through xfrmHandlers.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.xfrmHandlers);
    }
}
