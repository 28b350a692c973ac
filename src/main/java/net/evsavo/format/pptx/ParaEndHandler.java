package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Looks for closing 'p' tags as there is no real difference between ending on a 'r' or 'p'.
 */
class ParaEndHandler extends ElementHandler {

    /**
     * Marks that the paragraph has ended; nothing is built here.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        hp.setState(PptxParser.STATE_PARA_END);
    }
}
