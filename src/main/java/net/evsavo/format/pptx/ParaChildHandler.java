/*
 * Takes no action when this paragraph child element opens, leaving state unchanged.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Ignored tag.
 */
class ParaChildHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
