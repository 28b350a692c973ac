/*
 * Enters the parser's extLst state when the element opens; attributes are not read.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * extLst tag.
 */
class ExtLstHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        hp.setState(PptxParser.STATE_EXT_LST);
    }
}
