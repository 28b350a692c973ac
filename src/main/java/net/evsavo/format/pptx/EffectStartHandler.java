package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Empty; effect elements are ignored and state is unchanged.
 */
class EffectStartHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {

    }
}
