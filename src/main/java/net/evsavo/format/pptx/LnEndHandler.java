package net.evsavo.format.pptx;

import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Looks for closing 'ln' anbd 'c' tags.
 */
class LnEndHandler extends ElementHandler {

    /**
     * Start is ignored; all work happens when the tag closes.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }

    @Override
    void endElement(PptxParser hp, String fullTag) throws TemplateParseException {
        // The decision depends on the enclosing element.
        String outerElement = hp.elementPath.getLast().getTag();
        // In a table cell, an all-null merge marks the border so the renderer treats tcPr as not
        // handled.
        if ("a:tcPr".equals(outerElement)) {
            hp.currentState().cell.getProps().setBorder(hp.currentState().cell.getProps().getBorderProperty().withBorders(null, null, null, null, null, null, null));  // tells renderer tcPr not handled and otherwise we are not in a table
        }
        else if ("a:fill".equals(outerElement))
            hp.lineFillSet = true;
    }
}
