package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Looks for closing 'r' tags as there is no real difference between ending on a 'r' or 'p'.
 */
class RunTailHandler extends ElementHandler {

    /**
     * Ignored: ending on r is treated like ending on p.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
