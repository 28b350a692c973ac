/*
 * Registers the image named by r:embed and routes its index by context: a picture shape gets the
 * image and is added to the shape tree, a current part takes the index (as does a slide's existing
 * background), and inside a theme the last background fill style keeps it; otherwise the index is
 * dropped.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Handles reference to an embedded DrawingML object p:blipFill or p:graphicFrame.
 * <p/>
 */
class BlipEmbedHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        parser.setHandlers(PptxParser.duotoneHandlers);
        // Pictures are handled separately.
        if (parser.shape instanceof PictureShape) {
            parser.addEmbeddedImage(attrs.get("r:embed"), true);
            parser.spTree.addChild(parser.shape);
        } else {
            int ind = parser.addEmbeddedImage(attrs.get("r:embed"), false);

            if (parser.currentPart != null) {
                parser.currentPart.setIndex(ind);
                // Apply index to the document text
                if (parser.currentPart instanceof SlidePart && parser.section.background != null)
                    parser.section.background = parser.section.background.withValues(null, null, null, null, null, ind);
            } else if (parser.elementPath.containsTag("a:theme")) {
                // This is the style BgFillHandler appended when the enclosing fill started inside
                // a:bgFillStyleLst.
                BgFillStyle bgFillStyle = parser.bgFillStyles.getLast();
                bgFillStyle.index = ind;
            }
        }
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
    }
}
