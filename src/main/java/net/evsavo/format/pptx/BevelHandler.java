package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles the bevel line join (a:bevel) of a line.
 * <p/>
 */
class BevelHandler extends ElementHandler {

    /**
     * Does nothing; the bevel tag is accepted and ignored.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }
}
