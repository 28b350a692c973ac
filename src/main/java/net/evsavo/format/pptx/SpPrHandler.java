/*
 * Enters spPr state when the shape properties element opens; attributes are not read.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Begin spPr structure.
 */
class SpPrHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        hp.setState(PptxParser.STATE_SP_PR);
    }
}
