package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles empty elements(a:cs or a:ea).
 * <p/>
 */

class EmptyBlockHandler extends ElementHandler {
    /**
     * Does nothing; the tag is accepted and ignored.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }
}
