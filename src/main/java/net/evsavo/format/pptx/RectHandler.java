/*
 * Accepts a start tag and does nothing; state and handlers stay as they were.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

class RectHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }

}
