/*
 * An opening objects element is handled by doing nothing, so parser state remains.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Procressing objects tag.
 */
class ObjectsHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
