/*
 * Opening a tblStyle element does nothing; no table style is started here.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * tblStyle tag.
 */
class TblStyleHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
