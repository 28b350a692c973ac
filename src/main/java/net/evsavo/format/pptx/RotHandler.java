package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

// The rotation (a:rot) of a 3D camera or light rig.
class RotHandler extends ElementHandler {
    /**
     * Ignores the rotation element and leaves state unchanged.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {

    }
}
