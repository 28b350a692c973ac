/*
 * Takes no action when a cRight element opens; parser state stays as it was.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * cRight tag.
 */
class CRightHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
