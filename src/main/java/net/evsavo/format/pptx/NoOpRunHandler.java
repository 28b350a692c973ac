/*
 * Run properties are read past without effect: the start keeps parser state untouched.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles run property (rPr).
 * <p/>
 */

class NoOpRunHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }
}
