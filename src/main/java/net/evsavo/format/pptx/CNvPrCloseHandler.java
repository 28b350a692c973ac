package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Looks for closing 'cNvPr' tags as there is no real difference between ending on a 'cNvPr' or 'sp'.
 */
class CNvPrCloseHandler extends ElementHandler {

    /**
     * Ignored: the closing handling is the same as for the enclosing shape.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
