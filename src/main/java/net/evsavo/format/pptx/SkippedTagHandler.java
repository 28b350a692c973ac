package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Skips tags that are not handled.
 * <p/>
 */

class SkippedTagHandler extends ElementHandler {
    /**
     * Does nothing; the tag is accepted and ignored.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }
}
