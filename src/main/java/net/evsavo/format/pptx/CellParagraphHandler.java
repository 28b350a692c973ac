package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * A paragraph (a:p) of a table cell. Its XML is kept as the current node while its runs are read.
 */
class CellParagraphHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Recorded so that endElement can pop the paragraph's XML as a fragment.
        pushElement(parser);
        ElementPara para = new ElementPara();
        parser.currentState().para = para;
        // Added to the body before any of its runs, so the runs follow it.
        parser.currentState().body.add(para);
        // A fresh start per paragraph; each run copies it instead of sharing it.
        parser.currentState().startChar = new ElementChar();
        parser.setHandlers(PptxParser.paraRunHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);
        // The paragraph's XML becomes the current node once all its runs are read.
        parser.node = frag.getRoot();
        // A paragraph without text still needs its character properties.
        if (parser.currentState().body.getLast() == parser.currentState().para)
            parser.currentState().body.add(new ElementChar(parser.currentState().startChar));
        // Cleared so that the next paragraph starts without these values.
        parser.currentState().para = null;
        parser.currentState().charProps = null;
    }
}
