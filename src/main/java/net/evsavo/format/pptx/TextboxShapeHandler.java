package net.evsavo.format.pptx;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.util.UnitConverter;
import net.evsavo.xmlreport.ProcessPptx;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Handles a text box shape: builds an ElementTextbox and, on close, resolves its geometry, insets,
 * border and fill from the shape or its inherited placeholders.
 */
class TextboxShapeHandler extends ElementHandler {

    // Containers whose inherited picture shapes have already been copied into the body.
    private final Set<Object> picturesCopied = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {

        // Start a new fragment
        pushElement(parser);
        begin(parser);

        // Unless this is a PowerPoint report, copy the picture shapes inherited
        // from the current container into the body, once per container.
        if ((parser.report == null || !(parser.report instanceof ProcessPptx)) && picturesCopied.add(parser.currentPart)) {
            SpTreeWrapper inheritedShapes = parser.currentPart.getState();
            for (Object inhtObj : inheritedShapes.getChildren()) {
                if (inhtObj instanceof PictureShape) {
                    ElementPict inhtPict = ((PictureShape) inhtObj).getContainer();
                    inhtPict.setShapeOrPic((PictureShape) inhtObj);
                    // Emulate inserting
                    if (parser.insertIndex == -1)
                        parser.insertIndex = 0;
                    parser.rootBody().insertAt(parser.insertIndex++, inhtPict);
                }
            }
        }

        // Get ready to parse the contents
        parser.useGroupIds = false;
        parser.setState(parser.STATE_TEXTBOX);
        // The body properties, list style and paragraphs are read by their own handlers.
        parser.setHandlers(PptxParser.txBodyHandlers);

    }

    private void begin(PptxParser parser) {
        // Create the OOXML textbox model for this shape
        parser.textbox = new ElementTextbox();
        // Starts with a zero border; the a:ln handling below updates width and type.
        parser.textbox.border = new Border(0, 0, null);
        parser.pushState(parser.currentState());
        // From here the current state's body is the textbox's list body, so content is added
        // into the textbox.
        parser.currentState().body = parser.textbox.getBody();
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        // Create an XmlDocument with the text body at the root
        XmlDocument frag = popFragment(parser);
        XmlElement2 tBox = frag.getRoot();
        end(parser, tBox);
    }

    /**
     * A shape with no text body (an ellipse, an arrow, a line) is read as a text box with an empty
     * text body, so it is drawn and written as a shape holding text is.
     */
    void addEmpty(PptxParser parser) throws TinyException, TemplateParseException {
        begin(parser);
        end(parser, XmlDocument.parse("<p:txBody xmlns:p='" + namespaces.get("p") + "' xmlns:a='" + namespaces.get("a")
                + "'><a:bodyPr/><a:lstStyle/><a:p/></p:txBody>").getRoot());
    }

    private void end(PptxParser parser, XmlElement2 tBox) throws TemplateParseException {
        parser.textbox.setTextBody(tBox);

        // A missing xfrm on a placeholder shape is looked up in the slide's layout first, then in
        // the master.
        XmlElement2 xfrm = parser.shape.getXfrm();
        if(xfrm == null && parser.shape.hasPlaceholder()) {
            SlideLayout myLayout;
            if (parser.currentPart instanceof SlidePart) {
                myLayout = parser.parts.findSlide(parser.findLayoutFilename(parser.currentSlide));
                SpShape placeholder = (SpShape)myLayout.findPlaceholder(parser.shape.getType(), parser.shape.getIdx());
                if(placeholder != null)
                    xfrm = placeholder.getXfrm();
             } else
                myLayout = parser.currentLayout;

            if(xfrm == null) {
                SlideMaster master = parser.parts.findMaster(myLayout.getLayoutFilename());
                SpShape placeholder = (SpShape)master.findPlaceholder(parser.shape.getType(), parser.shape.getIdx());
                if(placeholder != null)
                    xfrm = placeholder.getXfrm();
            }
        }
        // With no xfrm anywhere, bounds are all zero and rotation is "0".
        int offX = 0, offY = 0, extX = 0, extY = 0;
        String rot = "0";
        if(xfrm != null) {
            XmlElement2 ndOff = (XmlElement2) xfrm.selectSingleNode(ElementHandler.namespaces, "./a:off");
            offX = Integer.parseInt(ndOff.getAttributeValue("x"));
            offY = Integer.parseInt(ndOff.getAttributeValue("y"));

            XmlElement2 ndExt = (XmlElement2) xfrm.selectSingleNode(ElementHandler.namespaces, "./a:ext");
            extX = Integer.parseInt(ndExt.getAttributeValue("cx"));
            extY = Integer.parseInt(ndExt.getAttributeValue("cy"));

            // May be null when the xfrm has no rot attribute.
            rot = xfrm.getAttributeValue("rot");
        }
        // inside a group its xfrm is in the group's child space
        int[] box = parser.inGroups(offX, offY, extX, extY);
        parser.applyPosition(box[0], box[1], box[2], box[3]);
        parser.applyRotation(rot);

        // Requires a:bodyPr in the text body; a missing one throws here.
        String anchor = ((XmlElement2)tBox.selectSingleNode(ElementHandler.namespaces, "./a:bodyPr")).getAttributeValue("anchor");
        parser.applyAnchor(anchor);

        String bIns = ((XmlElement2)tBox.selectSingleNode(ElementHandler.namespaces, "./a:bodyPr")).getAttributeValue("bIns");
        String rIns = ((XmlElement2)tBox.selectSingleNode(ElementHandler.namespaces, "./a:bodyPr")).getAttributeValue("rIns");
        String lIns = ((XmlElement2)tBox.selectSingleNode(ElementHandler.namespaces, "./a:bodyPr")).getAttributeValue("lIns");
        String tIns = ((XmlElement2)tBox.selectSingleNode(ElementHandler.namespaces, "./a:bodyPr")).getAttributeValue("tIns");
        // Missing inset attributes are passed as null.
        parser.applyInsets(bIns, rIns, lIns, tIns);

        // render border
        XmlElement2 spPr = parser.shape.getSpPr();
        XmlElement2 ln = null;
        if (spPr != null) {
            ln = (XmlElement2) spPr.selectSingleNode(namespaces, "./a:ln");
        }
        if (ln != null) {
            int lineWidth = 0;
            if (ln.hasAttribute("w")) {
                lineWidth = Integer.parseInt(ln.getAttributeValue("w"));
            }
            // With no cmpd attribute the line is single (DrawingML's default), unless it has no fill.
            String compound = ln.selectSingleNode(namespaces, "./a:noFill") == null ? "sng" : "";
            if (ln.hasAttribute("cmpd")) {
                compound = ln.getAttributeValue("cmpd");
            }
            int borderType = parser.getBorderType(compound);

            // Width goes from EMU to twips; a missing w gives a zero width.
            parser.textbox.border = parser.textbox.border.withValues(null, Integer.valueOf(UnitConverter.emuToTwips((float) lineWidth)), null);
            parser.textbox.border = parser.textbox.border.withValues(Integer.valueOf(borderType), null, null);
            RgbColor lineColor = parser.getSolidFillColor((XmlElement2) ln.selectSingleNode(namespaces, "./a:solidFill"));
            if (lineColor != null)
                parser.textbox.border = parser.textbox.border.withValues(null, null, new ColorProperty(lineColor));
        }

        // render background
        if (spPr != null) {
            RgbColor color = parser.getSolidFillColor((XmlElement2) spPr.selectSingleNode(namespaces, "./a:solidFill"));
            // with no fill of its own the shape takes its style's (a PowerPoint shape's theme fill, a:fillRef idx 1 and up)
            XmlElement2 style = parser.shape.getStyle();
            if (color == null && spPr.selectSingleNode(namespaces, "./a:noFill") == null && style != null
                    && !"0".equals(((XmlElement2) style.selectSingleNode(namespaces, "./a:fillRef")).getAttributeValue("idx")))
                color = parser.getSolidFillColor((XmlElement2) style.selectSingleNode(namespaces, "./a:fillRef"));
            if (color != null) {
                Background background = new Background();
                // The document background is used as the base, so only its colour is replaced.
                if (parser.document.getHeader().background != null)
                    background = parser.document.getHeader().background;
                parser.textbox.background = background.withValues(null,
                        new ColorProperty(color), null, null,
                        Integer.valueOf(0), null);
            }
        }

        parser.textbox.setBodyPr((XmlElement2) tBox.selectSingleNode(namespaces, "./a:bodyPr"));

        // Textboxes always use shapeIdCounter.
        parser.textbox.setId((long) parser.shapeIdCounter++);

        parser.popState();

        // Non-slide containers must be PlaceholderParts, or the cast fails.
        if(parser.currentPart instanceof SlidePart)
            parser.currentState().body.add(parser.textbox);
        else {
            (((PlaceholderPart)parser.currentPart).getBody()).add(parser.textbox);
        }

        // Link the textbox to its shape
        parser.textbox.setShapeOrPic(parser.shape);

        parser.textbox = null;
    }
}
