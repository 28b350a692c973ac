package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles a table (a:tbl) of a a:tableStyle.
 * <p/>
 */
class TableHandler2 extends ElementHandler {

    /**
     * Does nothing; the table tag is accepted and ignored.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }
}
