package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Ignores the start of the element
 */
class EmptyStartHandler extends ElementHandler {
    /**
     * Intentionally empty, so the parser state is left as it was.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {

    }

}
