/*
 * Puts the parser into blur state when the element opens, reading none of its attributes.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * &lt;blur> tag.
 */
class BlurHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        hp.setState(PptxParser.STATE_BLUR);
    }
}
