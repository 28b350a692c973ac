/*
 * Accepts a start tag and does nothing; state and handlers stay unchanged.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

class IgnoreStartHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {

    }

}
