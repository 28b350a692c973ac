/*
 * Pushes STATE_TABLE_PROPS on element start; the empty endElement override replaces the base end
 * handling with nothing.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

class PushTablePropsHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) {
        state.pushState(PptxParser.STATE_TABLE_PROPS);
    }

    @Override
    void endElement(PptxParser state, String name) {
    }
}
