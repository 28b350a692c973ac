package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Section list of the presentation (p14:sectionLst): its children are dispatched with sectionHandlers.
 */
class SectionListHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Only the handler set changes; the section list is neither buffered nor given a state.
        parser.setHandlers(PptxParser.sectionHandlers);
    }
}
