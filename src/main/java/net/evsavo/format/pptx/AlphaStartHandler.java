package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

// The alpha value of a color in a pptx file is a value between 0 (transparent) to 100%
class AlphaStartHandler extends ElementHandler {
    /**
     * Ignores the alpha element and leaves state unchanged.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {

    }
}
