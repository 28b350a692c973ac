/*
 * Opening a patternFill element does nothing; the fill pattern is not read here.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * patternFill tag.
 */
class PatternFillHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
