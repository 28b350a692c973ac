/*
 * Switches the parser into canvas state when the element opens, without reading any of its
 * attributes.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Begin canvas structure.
 */
class CanvasHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        hp.setState(PptxParser.STATE_CANVAS);
    }
}
