package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles list of columns for table(grid).
 * <p/>
 */

class GridHandler extends ElementHandler {

    /**
     * Does nothing; the grid tag is accepted and ignored.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }
}
