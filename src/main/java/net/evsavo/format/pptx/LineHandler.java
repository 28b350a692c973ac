package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Line (outline) properties (a:ln): its children are dispatched with linePropHandlers.
 */
class LineHandler extends ElementHandler {
    /**
     * The map is set on start, so this a:ln element's children go to linePropHandlers.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.linePropHandlers);
    }
}
