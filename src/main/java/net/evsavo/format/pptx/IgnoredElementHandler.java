package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Used for elements that should be ignored, but their children parsed
 */
class IgnoredElementHandler extends ElementHandler {
    /**
     * Does nothing on start, so this element adds no state and its children go to their own
     * handlers.
     */
    @Override
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) {
    }
}
