/*
 * Handles an opening cNvPr element by doing nothing, leaving parser state unchanged.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * cNvPr tag.
 */
class CNvPrHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
