/*
 * Paragraph properties are accepted here but ignored; the start sets nothing on the parser.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles paragraph property (pPr).
 * <p/>
 */

class NoOpParaHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }
}
