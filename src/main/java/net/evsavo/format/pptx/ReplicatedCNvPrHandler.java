/*
 * A replicated cNvPr element is passed over on opening; no parser state changes.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Replicated cNvPr tag.
 */
class ReplicatedCNvPrHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
