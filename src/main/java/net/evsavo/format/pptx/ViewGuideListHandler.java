package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Guide list of a view (p:guideLst): its children are dispatched with guideHandlers.
 */
class ViewGuideListHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Each guide is read by guideHandlers; the list element itself is not read.
        parser.setHandlers(PptxParser.guideHandlers);
    }
}
