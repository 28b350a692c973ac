package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * On element start, pushes the parser's STATE_EFFECT_LIST; this class handles nothing else.
 */
class PushEffectListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) {
        state.pushState(PptxParser.STATE_EFFECT_LIST);
    }
}
