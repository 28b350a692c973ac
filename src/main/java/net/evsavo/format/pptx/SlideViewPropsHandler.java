package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Slide view properties (p:slideViewPr): its children are dispatched with viewCSldHandlers.
 */
class SlideViewPropsHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Only the dispatch table changes; no fragment is pushed and the parse state is kept.
        parser.setHandlers(PptxParser.viewCSldHandlers);
    }
}
