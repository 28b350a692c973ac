package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Effect reference of a shape style (a:effectRef): its children are dispatched with colorRefHandlers.
 */
class EffectRefHandler extends ElementHandler {
    /**
     * Shares colorRefHandlers with the other style references, so their colour children read
     * alike.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.colorRefHandlers);
    }
}
