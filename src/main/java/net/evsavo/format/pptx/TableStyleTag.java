package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * The whole-table part (a:wholeTbl) of a table style: a fresh style named wholeTable, filled by
 * the cell and text style handlers below it and stored under its name when it closes.
 */
class TableStyleTag extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // A new style for each a:wholeTbl, so no earlier part's settings carry over.
        parser.tableStyle = new TableStyle(parser.document.getHeader());
        parser.tableStyle.setDisplayName("wholeTable");
        parser.setHandlers(PptxParser.tcStyleHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        // Without an enclosing table style definition the style is built but never stored.
        if (parser.tableStyles != null)
            parser.tableStyles.add("wholeTable", parser.tableStyle);
    }
}
