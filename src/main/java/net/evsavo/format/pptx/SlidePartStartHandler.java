/*
 * Puts the parser into slide-part state when this element opens, reading none of its attributes.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Begin individual slide part structure.
 */
class SlidePartStartHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        hp.setState(PptxParser.STATE_SLIDE_PART);
    }
}
