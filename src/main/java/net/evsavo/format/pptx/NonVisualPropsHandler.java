package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Non-visual drawing properties (p:cNvPr): the name and description of a shape. For a picture
 * they go onto the picture, where a description holding a tag makes it a tagged picture.
 */
class NonVisualPropsHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Only the attributes are read here. No map is set, so the children are only kept as XML.
        parser.applyPictureProps(attrs);
    }
}
