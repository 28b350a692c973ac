package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles a cell in a row (a:tc) of a table element.
 * <p/>
 */
class CellHandler extends ElementHandler {

    /**
     * Does nothing; the cell tag is accepted and ignored.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }
}
