package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Other text style of a slide master (p:otherStyle): its children are dispatched with otherLvlHandlers.
 */
class OtherStyleHandler extends ElementHandler {
    /**
     * The map is set on start, so each level of the other style goes to otherLvlHandlers.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.otherLvlHandlers);
    }
}
