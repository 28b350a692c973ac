package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Effect list (a:effectLst): its children are dispatched with effectHandlers.
 */
class EffectListHandler extends ElementHandler {
    /**
     * The map is set on start, so each effect inside a:effectLst goes to effectHandlers.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.effectHandlers);
    }
}
