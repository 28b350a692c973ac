package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * A border line of a table cell (a:lnL, a:lnR, a:lnT, a:lnB and the two diagonals). The line is
 * read into the parser's current border.
 */
class CellBorderLineHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(parser);
        parser.setHandlers(PptxParser.cNvPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);
        parser.border = PptxParser.parseBorder(frag.getRoot(), parser);
        parser.borderSet = true;
    }
}
