package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles the top bevel (a:bevelT) of a 3D shape.
 * <p/>
 */
class BevelTHandler extends ElementHandler {

    /**
     * Does nothing; the bevelT tag is accepted and ignored.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
    }
}
