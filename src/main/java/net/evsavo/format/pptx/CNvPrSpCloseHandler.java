package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Looks for closing 'cNvPr' tags as there is no real difference between ending on a 'cNvPr' or 'sp'.
 */
class CNvPrSpCloseHandler extends ElementHandler {

    /**
     * Ignored: ending on cNvPr is treated like ending on sp.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
