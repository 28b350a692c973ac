package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Fill overlay effect (a:fillOverlay): its children are dispatched with fillHandlers.
 */
class FillOverlayHandler extends ElementHandler {
    /**
     * The overlay holds a fill, so its child goes to the same fillHandlers as any fill.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.fillHandlers);
    }
}
