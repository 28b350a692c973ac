/*
 * Builds the picture element for a p:pic. The start captures the element as a fragment and
 * dispatches its children with shapeSpPrHandlers. The end stores the fragment as the shape's
 * properties, takes position and size from the shape's own xfrm or else from a matching
 * placeholder in the layout and then the master, and maps them through enclosing groups into
 * twips. It then fixes wrap, anchoring and padding, converts crop and stretch rectangles from
 * fractions to twips, and derives pixel size and scale from the stored picture.
 */
package net.evsavo.format.pptx;

import java.io.IOException;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.drawing.RelativeFrom;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.env.DebugException2;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.UnitConverter;

/**
 * Handles the picture shape (p:pic).
 * <p/>
 */
class PictureHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(parser);
        parser.setHandlers(PptxParser.shapeSpPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        final XmlDocument frag = popFragment(parser);
        parser.shape.setSpPr(frag.getRoot());

        // Null when the p:pic has no transform of its own; the placeholder lookup below supplies
        // one by type and idx.
        XmlElement2 xfrm = parser.shape.getXfrm();
        XmlElement2 temp;
        if (xfrm == null) {
            // parser.shape must be a PictureShape here; the cast throws ClassCastException
            // otherwise.
            PictureShape myPic = (PictureShape) parser.shape;
            final String filename = parser.findLayoutFilename(parser.currentSlide);
            final String type = myPic.getType();
            final String idx = myPic.getIdx();
            final SlideLayout myLayout = parser.parts.findSlide(filename);
            SpShape placeholder = (SpShape) myLayout.findPlaceholder(type, idx);
            // Try to find a corresponding placeholder in the layout, then in the master
            if (placeholder != null) {
                xfrm = placeholder.getXfrm();
            }
            if (xfrm == null) {
                final SlideMaster master = parser.parts.findMaster(myLayout.getLayoutFilename());
                placeholder = (SpShape) master.findPlaceholder(type, idx);
                if (placeholder != null) {
                    xfrm = placeholder.getXfrm();
                }
            }
        }

        // If no transform is found, or it lacks a:off, left and top keep their previous values.
        temp = xfrm == null ? null : (XmlElement2) xfrm.selectSingleNode(ElementHandler.namespaces, "/a:xfrm/a:off");
        int a_offx;
        int a_offy;
        if (temp != null) {
            // inside a group its xfrm is in the group's child space
            int[] box = parser.inGroups(Integer.parseInt(temp.getAttributeValue("x")), Integer.parseInt(temp.getAttributeValue("y")), 0, 0);
            a_offx = box[0];
            a_offy = box[1];
            parser.pict.left = UnitConverter.emuToTwips((float) a_offx);
            parser.pict.top = UnitConverter.emuToTwips((float) a_offy);
        }

        temp = xfrm == null ? null : (XmlElement2) xfrm.selectSingleNode(ElementHandler.namespaces, "/a:xfrm/a:ext");
        int a_extx;
        int a_exty;
        if (temp != null) {
            // Only the size entries of the mapped box are read; the offsets passed are zero.
            int[] box = parser.inGroups(0, 0, Integer.parseInt(temp.getAttributeValue("cx")), Integer.parseInt(temp.getAttributeValue("cy")));
            a_extx = box[2];
            a_exty = box[3];
            parser.pict.setExtent(new Extent(Math.max(UnitConverter.emuToTwips((float) a_extx), 1),
                    Math.max(UnitConverter.emuToTwips((float) a_exty), 1)));
        }

        parser.pict.msoWrap = new TextWrap((byte) 110);
        parser.pict.horzRelativeFrom = new HorizontalRelativeFrom((byte) 2);
        parser.pict.vertRelativeFrom = new RelativeFrom((byte) 2);

        parser.pict.setPadding(0, 0, 0, 0);

        parser.pict.setShapeOrPic(parser.shape);


        // Crops
        if (parser.pict.getCrop() != null)
            parser.pict.setCrop(computeCrop(parser.pict, parser.pict.getCrop()));

        // The stretch fill rectangle is converted the same way as the crop, against the same
        // extent.
        if (parser.pict.getStretch().getFillRect() != null) {
            DebugException2.breakIfDebug();
            EdgeInsets fill = computeCrop(parser.pict, parser.pict.getStretch().getFillRect());
            parser.pict.setStretch(new ElementPict.ElementStretch(fill));
        }

        parser.pict.setSpTree(parser.spTree);

        // set the size & scale.
        try {
            ImageInfo ii = null;
            DocHeader.PictData pd = parser.document.getHeader().getPicture(parser.pict.getCacheIndex());
            // For these two picture types only the pixel size is rescaled; the return skips the
            // bitmap header, the crop default and the scale.
            if ((pd.getType() == 9) || (pd.getType() == 7)) {
                // For these picture types only scale the size by the default DPI.
                parser.pict.setPixelWidth((parser.pict.getPixelWidth() * parser.defaultDpi + 720) / 1440);
                // As for the width, adding 720 before the integer division by 1440 rounds half up:
                // a value of 2000 at 96 DPI gives 192720 / 1440 = 133.
                parser.pict.setPixelHeight((parser.pict.getPixelHeight() * parser.defaultDpi + 720) / 1440);
                return;
            }

            if (ii == null)
                ii = ImageHandler.readBitmapHeader(parser.document.getHeader().getPicture(parser.pict.getCacheIndex()).getData(), pd.getType(), parser.defaultDpi, parser.defaultDpi);

            parser.pict.setPixelWidth(ii.getSizeX());
            parser.pict.setPixelHeight(ii.getSizeY());

            // Zero insets stand in for a missing crop so the sums below need no null checks.
            if (parser.pict.getCrop() == null)
                parser.pict.setCropInsets(0, 0, 0, 0);

            // Extent plus both crop insets is the uncropped width in twips; / 1440 gives inches,
            // times DPI gives pixels, and over the bitmap width gives the scale. Example: 2880
            // twips at 96 DPI over 192 pixels gives 2 × 96 / 192 = 1.0.
            int width = parser.pict.getExtent().getWidth() + parser.pict.getCrop().getLeft() + parser.pict.getCrop().getRight();
            // A DPI of -1 from the header falls back to the parser's default DPI.
            float scale = ((float) width / 1440) * (ii.getDpiX() == -1 ? parser.defaultDpi : ii.getDpiX()) / ii.getSizeX();
            parser.pict.setScaleX(scale);

            int height = parser.pict.getExtent().getHeight() + parser.pict.getCrop().getTop() + parser.pict.getCrop().getBottom();
            scale = ((float) height / 1440) * (ii.getDpiY() == -1 ? parser.defaultDpi : ii.getDpiY()) / ii.getSizeY();
            parser.pict.setScaleY(scale);

        } catch (IOException e1) {
            throw new TemplateParseException(e1, 2, parser.getCurrentPath(), parser.getElementCount());
        }
    }


    /**
     * Crop values are in 1/100000 of the full image; null sides stay null and count as zero.
     */
    private EdgeInsets computeCrop(ElementPict pict, EdgeInsets crop) {
        if ((crop == null) || (!crop.hasAny()))
            return crop;

        Integer left = crop.left;
        Integer top = crop.top;
        Integer right = crop.right;
        Integer bottom = crop.bottom;

        // The full width is the extent divided by the share left after cropping, truncated: extent
        // 8000 with left and right 10000 each gives 8000 / 0.8 = 10000.
        float cx = (int) (pict.getExtent().getWidth() / (1.0f - (left == null ? 0 : left.intValue()) / 100000.0f - (right == null ? 0 : right.intValue()) / 100000.0f));
        float cy = (int) (pict.getExtent().getHeight() / (1.0f - (top == null ? 0 : top.intValue()) / 100000.0f - (bottom == null ? 0 : bottom.intValue()) / 100000.0f));

        // Each fraction becomes twips of the full size, rounded half away from zero: 10000 × 10000
        // / 100000 = 1000.
        if (left != null)
            left = (int) UnitConverter.roundHalfAway((((float) left) * cx / 100000.0f));
        if (right != null)
            right = (int) UnitConverter.roundHalfAway((((float) right) * cx / 100000.0f));
        if (top != null)
            top = (int) UnitConverter.roundHalfAway((((float) top) * cy / 100000.0f));
        if (bottom != null)
            bottom = (int) UnitConverter.roundHalfAway((((float) bottom) * cy / 100000.0f));

        return new EdgeInsets(left, top, right, bottom);
    }
}
