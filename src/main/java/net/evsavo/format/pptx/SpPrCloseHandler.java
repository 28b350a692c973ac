package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Looks for closing 'spPr' tags as there is no real difference between ending on a 'spPr' or 'sp'. Gets bg.
 */
class SpPrCloseHandler extends ElementHandler {

    /**
     * Ignored: ending on spPr is treated like ending on sp.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
