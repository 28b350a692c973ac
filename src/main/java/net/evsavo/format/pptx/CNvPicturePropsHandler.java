package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles the non-visual drawing properties of a picture (p:cNvPicPr).
 * <p/>
 */
class CNvPicturePropsHandler extends ElementHandler {
    /**
     * No attribute of p:cNvPicPr is read here.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children are dispatched with picLocksHandlers.
        parser.setHandlers(PptxParser.picLocksHandlers);
    }
}
