package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Notes text view properties (p:notesTextViewPr): its children are dispatched with cViewHandlers.
 */
class NotesTextViewPropsHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The map is set on start, so it governs only the p:notesTextViewPr element's children.
        parser.setHandlers(PptxParser.cViewHandlers);
    }
}
