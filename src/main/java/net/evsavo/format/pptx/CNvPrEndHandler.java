package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Looks for closing 'cNvPr' tags as there is no real difference between ending on a 'cNvPr' or 's'.
 */
class CNvPrEndHandler extends ElementHandler {

    /**
     * Ignored: ending on cNvPr is treated like ending on s.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
