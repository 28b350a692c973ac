package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * A text run (a:r) of a table cell: its character properties start from the paragraph's.
 */
class CellRunHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(parser);
        // A copy, so one run's properties never change the paragraph's start. A null start gives
        // defaults.
        parser.currentState().charProps = parser.currentState().startChar == null ? new ElementChar() : new ElementChar(parser.currentState().startChar);
        parser.setHandlers(PptxParser.rPrTextHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        // The finished run replaces the partial run that the text handler stored.
        parser.runNode = popFragment(parser).getRoot();
    }
}
