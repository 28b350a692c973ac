package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Looks for closing 'pPr' tags as there is no real difference between ending on a 'pPr' or 'p'.
 */
class PPrCloseHandler extends ElementHandler {

    /**
     * Ignored: ending on pPr is treated like ending on p.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
