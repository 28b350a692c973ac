package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * A border line of a table cell (a:lnL, a:lnR, a:lnT, a:lnB and the two diagonals). The line is
 * read into the parser's current border and set on the current cell's side.
 */
class CellBorderLineHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Recorded so that endElement can pop the whole line as one fragment for parseBorder.
        pushElement(parser);
        parser.setHandlers(PptxParser.linePropHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);
        parser.border = PptxParser.parseBorder(frag.getRoot(), parser);
        // Set for every border line, the diagonals included.
        parser.borderSet = true;
        // The four side lines go to the cell's own border; the diagonals have no side to go to.
        ElementCellProps props = parser.currentState().cell.getProps();
        // Each call passes one side and null for the other three. Any other name, such as a
        // diagonal, matches no case and sets nothing.
        switch (qName) {
            case "a:lnL": props.setOuterBorders(parser.border, null, null, null); break;
            case "a:lnT": props.setOuterBorders(null, parser.border, null, null); break;
            case "a:lnR": props.setOuterBorders(null, null, parser.border, null); break;
            case "a:lnB": props.setOuterBorders(null, null, null, parser.border); break;
        }
    }
}
