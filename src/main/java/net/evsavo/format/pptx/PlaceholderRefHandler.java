package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles reference to the MuDrawing object placeholder.
 * <p/>
 */
class PlaceholderRefHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        String type = attrs.get("type");
        String idx = attrs.get("idx");
        // Do not handle placeholders in tables.
        if (parser.elementPath.containsTag("p:graphicFrame")) {
            // nop
        } else
            // Do not add placeholder in separate shape, add to the pictures as properties
            if (parser.elementPath.containsTag("p:pic")) {
                parser.shape.setPlaceholder(type, idx);
            }
            // Add placeholder in separate shape
            else {
                parser.shape.setPlaceholder(type, idx);
                // Only this path adds the shape to the list here; picture shapes are added when
                // their blip is embedded.
                parser.spTree.addChild(parser.shape);
            }
    }
}
