/*
 * Enters the parser's shape state when a shape element opens, reading no attributes.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Begin shape structure.
 */
class ShapeHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        hp.setState(PptxParser.STATE_SHAPE);
    }
}
