/*
 * Resolves a style-matrix background reference. The start captures the element and sets up
 * parser.bgRef so the colour child can attach itself and record its colour. The end reads idx and,
 * for values above 1000, looks up a background fill style that BgFillHandler collected from
 * a:bgFillStyleLst. That style's picture index goes to the current part, and a pending duotone
 * recolours the stored picture once, blending each pixel between the duotone's two colours.
 * parser.bgRef is set only between this element's start and end.
 */
package net.evsavo.format.pptx;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;

import net.evsavo.document.DocHeader;
import net.evsavo.document.HSLColor;
import net.evsavo.document.RgbColor;
import net.evsavo.env.Log;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Handles style matrix color reference.
 * <p/>
 */
class BgRefHandler extends ElementHandler {
    private static Log log = Log.getLogger(BgRefHandler.class);
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(parser);
        parser.bgRef = new BgRefInfo();
        // Until the reference closes, its element is the node as started; its colour child is
        // appended to it there.
        parser.bgRef.element = parser.elementPath.getLast().toXmlNode();
        // The colour child is expected here; when it closes inside p:bgRef, FallbackHandler
        // appends its node to bgRef.element and sets bgRef.color.
        parser.setHandlers(PptxParser.colorHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        final XmlDocument frag = popFragment(parser);
        XmlElement2 bgRef = frag.getRoot();
        parser.bgRef.element = bgRef;
        // idx must be an integer string; Integer.parseInt throws NumberFormatException on a
        // missing or non-numeric value.
        parser.bgRef.index = Integer.parseInt(bgRef.getAttributeValue("idx"));

        // For idx > 1000, the background fill style list is used, indexed by idx - 1001.
        if (parser.bgRef.index > 1000) {
            final int bgFillStyleInd = parser.bgRef.index - 1001;
            // A position past the end yields no style: idx 1001 picks the first style, while idx
            // 1003 with only two styles gives position 2, past the end, and nothing changes.
            BgFillStyle bgFillStyle = bgFillStyleInd < parser.bgFillStyles.size() ? parser.bgFillStyles.get(bgFillStyleInd) : null;
            if (bgFillStyle != null) {
                if (bgFillStyle.index != null) {
                    parser.currentPart.setIndex(bgFillStyle.index);
                }
                if (bgFillStyle.duotoneFill != null) {
                    bgFillStyle.duotoneFill.setBaseColor(parser.bgRef.color);
                    DocHeader.PictData pict = parser.document.getHeader().getPicture(bgFillStyle.index);

                    try {
                        BufferedImage img = ImageHandler.bitmapToImage(pict.getData(), 2);
                        for (int y = 0; y < img.getHeight(); y++) {
                            for (int x = 0; x < img.getWidth(); x++) {
                                Color pc = new Color(img.getRGB(x, y));
                                HSLColor pixelColor = new HSLColor(new RgbColor(pc.getRed(), pc.getGreen(), pc.getBlue()));

                                // Each channel moves from the first colour toward the second by
                                // the pixel's HSL lightness: with first red 20, second red 220 and
                                // lightness 0.5, red becomes 20 + 0.5 × 200 = 120; the cast
                                // truncates.
                                final int newRed = (int) (bgFillStyle.duotoneFill.getFirstColor().getRed() +
                                        pixelColor.getLightness() * (bgFillStyle.duotoneFill.getSecondColor().getRed() - bgFillStyle.duotoneFill.getFirstColor().getRed()));
                                final int newGreen = (int) (bgFillStyle.duotoneFill.getFirstColor().getGreen() +
                                        pixelColor.getLightness() * (bgFillStyle.duotoneFill.getSecondColor().getGreen() - bgFillStyle.duotoneFill.getFirstColor().getGreen()));
                                final int newBlue = (int) (bgFillStyle.duotoneFill.getFirstColor().getBlue() +
                                        pixelColor.getLightness() * (bgFillStyle.duotoneFill.getSecondColor().getBlue() - bgFillStyle.duotoneFill.getFirstColor().getBlue()));
                                // java.awt.Color throws IllegalArgumentException if a channel
                                // falls outside 0–255.
                                final Color newPixelColor = new Color(newRed, newGreen, newBlue);
                                img.setRGB(x, y, newPixelColor.getRGB());
                            }
                        }

                        pict.setData(ImageHandler.imageToBitmap(img, parser.defaultDpi, 2));
                        // Recolored once: a later reference to this style uses the picture as it
                        // is, instead of recoloring the recolored picture again.
                        bgFillStyle.duotoneFill = null;
                    } catch (IOException e) {
                        // On a read or write failure the picture stays as it was and duotoneFill
                        // stays set, so a later reference to the same style tries again.
                        log.error("endElement (parser, " + qName + ")", e);
                    }
                }
            }
        }

        parser.bgRef = null;
    }

}
