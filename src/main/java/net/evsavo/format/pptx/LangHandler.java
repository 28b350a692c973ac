/*
 * Puts the parser into language state when a lang element opens. No attribute is read, and closing
 * does nothing.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * &lt;lang> tag (language).
 */
class LangHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        hp.setState(PptxParser.STATE_LANG);
    }

    @Override
    void endElement(PptxParser hp, String fullTag) {
    }
}
