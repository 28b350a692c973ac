/*
 * Accepts the element and ignores it: the start leaves the parser as it was.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles self-closing tags.
 * <p/>
 */

class EmptyTagHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }
}
