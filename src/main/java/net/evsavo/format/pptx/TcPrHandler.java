/*
 * Switches to table cell properties state when tcPr opens, without reading attributes.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Begin embedded tcPr tag.
 */
class TcPrHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        hp.setState(PptxParser.STATE_TC_PR);
    }
}
