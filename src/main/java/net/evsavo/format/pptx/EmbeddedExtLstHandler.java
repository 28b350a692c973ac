/*
 * Puts the parser into embedded extLst state on opening; none of the element's attributes are
 * read.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded extLst tag.
 */
class EmbeddedExtLstHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        hp.setState(PptxParser.STATE_EMBEDDED_EXT_LST);
    }
}
