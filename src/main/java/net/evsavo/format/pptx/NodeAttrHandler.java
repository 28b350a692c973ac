/*
 * Attaches the last path entry to the first element on the path and copies each of its attributes,
 * by name, into parser.colorMap.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles element attributes from its next child.
 * <p/>
 */
class NodeAttrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        parser.elementPath.getFirst().addChild(parser.elementPath.getLast());
        for (int k = 0; k < attrs.size(); k++) {
            parser.colorMap.put(attrs.keyAt(k), attrs.valueAt(k));
        }
    }

}
