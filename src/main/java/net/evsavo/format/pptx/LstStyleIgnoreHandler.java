/*
 * Ignores an opening lstStyle element, leaving the parser state as it was.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * lstStyle tag.
 */
class LstStyleIgnoreHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
