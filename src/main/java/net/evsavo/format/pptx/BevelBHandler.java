package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles the bottom bevel (a:bevelB) of a 3D shape.
 * <p/>
 */

class BevelBHandler extends ElementHandler {

    /**
     * Does nothing; the bevelB tag is accepted and ignored.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }
}
