/*
 * Opening a noFill element is ignored; no state or fill setting changes here.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * noFill tag. Overrides previous settings.
 */
class NoFillTagHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
