package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * The tag contains text that does not need to be added to the document.
 * <p/>
 */

class NoOpTextHandler extends ElementHandler {
    /**
     * Does nothing on start; the tag is accepted and ignored.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }
}
