package net.evsavo.format.pptx;

import net.evsavo.document.element.ToggleProp;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Run properties (a:rPr) of a run in a table cell: bold, italic and size (in hundredths of a
 * point). Its colours and latin font are applied with the run's text (CellRunTextHandler).
 */
class CellRunPropsHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Only the value "1" turns bold on; any other value given turns it off.
        if (attrs.get("b") != null)
            parser.currentState().charProps.setBold(new ToggleProp("1".equals(attrs.get("b"))));
        if (attrs.get("i") != null)
            parser.currentState().charProps.setItalic(new ToggleProp("1".equals(attrs.get("i"))));
        // Hundredths of a point: sz="1800" is 18 pt. A value that is not an integer throws
        // NumberFormatException.
        if (attrs.get("sz") != null)
            parser.currentState().applyFontSize(Integer.parseInt(attrs.get("sz")));
        // Its children, the colours and a:latin, are taken up later when the text starts.
        parser.setHandlers(PptxParser.rPrHandlers);
    }
}
