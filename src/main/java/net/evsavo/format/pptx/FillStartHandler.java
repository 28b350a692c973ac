/*
 * On a start tag, switches the parser to its fill state; nothing else changes.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

class FillStartHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        parser.setState(parser.STATE_FILL);
    }
}
