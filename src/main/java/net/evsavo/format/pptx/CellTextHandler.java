package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles text body of one cell in a row (a:tc) of a table element.
 * <p/>
 */
class CellTextHandler extends ElementHandler {

    /**
     * Does nothing; the cell text tag is accepted and ignored.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }
}
