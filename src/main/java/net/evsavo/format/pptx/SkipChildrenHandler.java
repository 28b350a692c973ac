package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Used for elements that should be ignored, as well as their children.
 */
class SkipChildrenHandler extends ElementHandler {
    /**
     * pushState stacks the skip state instead of replacing the current one; no fragment is pushed,
     * matching the empty endElement.
     */
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        // In the skip state every descendant is passed over until this element closes.
        state.pushState(PptxParser.STATE_SKIP);
    }

    /**
     * Left empty on purpose, so no fragment is popped for the skipped subtree.
     */
    void endElement(PptxParser state, String name) throws TemplateParseException {
    }
}
