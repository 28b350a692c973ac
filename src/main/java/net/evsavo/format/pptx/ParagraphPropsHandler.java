package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Paragraph properties (a:pPr): its children are dispatched with paraPropHandlers.
 */
class ParagraphPropsHandler extends ElementHandler {
    /**
     * Each a:pPr switches its children to paraPropHandlers, and the map applies only within this
     * element's frame.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.paraPropHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        // The paragraph's node gets its a:pPr, so its runs look up their level's defaults (lvl).
        if (parser.elementPath.getLast().getTag().equals("a:p"))
            parser.node = parser.elementPath.getLast().toXmlNode();
    }
}
