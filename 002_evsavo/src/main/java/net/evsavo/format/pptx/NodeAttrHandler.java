package net.evsavo.format.pptx;

import net.evsavo.format.BaseFormat.NamespaceAttributes;

/**
 * Handles element attributes from its next child.
 * <p/>
 */
class NodeAttrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // The last element on the stack is appended under the first.
        parser.elementStack.getFirst().appendChild(parser.elementStack.getLast());
        for (int k = 0; k < attrs.size(); k++) {
            // An attribute overwrites any earlier value stored under the same key.
            parser.attributes.put(attrs.keyAt(k), attrs.valueAt(k));
        }
    }

}
