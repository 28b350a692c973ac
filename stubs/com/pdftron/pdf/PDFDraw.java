/*
 * STAND-IN for com.pdftron.pdf.PDFDraw (PDFTron PDFNet SDK), not the real library. It is a plain
 * renderer: it draws the text runs and the images of a page (found with iText 5's content parser)
 * at their places, scaled into the target rectangle. Vector graphics are not drawn.
 */
package com.pdftron.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.LineSegment;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;
import com.pdftron.common.PDFNetException;

public class PDFDraw {

    private double dpi = 92;

    public PDFDraw() {
    }

    public void setDPI(double dpi) {
        this.dpi = dpi;
    }

    /**
     * Draws the page into the rectangle (x, y, width, height) of the graphics, keeping its aspect
     * ratio.
     */
    public void drawInRect(Graphics graphics, Page page, int x, int y, int width, int height) throws PDFNetException {
        Rectangle box = page.getDocument().getReader().getCropBox(page.getIndex());
        double scale = Math.min(width / box.getWidth(), height / box.getHeight());
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.translate(x, y);
            g.scale(scale, scale);
            // PDF space has its origin at the bottom left; flip it to the top left of the page.
            g.translate(-box.getLeft(), box.getTop());
            g.scale(1, -1);
            new PdfReaderContentParser(page.getDocument().getReader()).processContent(page.getIndex(), new PagePainter(g));
        } catch (IOException e) {
            throw new PDFNetException("Cannot draw page " + page.getIndex() + ": " + e.getMessage(), e);
        } finally {
            g.dispose();
        }
    }

    /**
     * Paints what the content parser reports, in PDF space (y up).
     */
    private static class PagePainter implements RenderListener {
        private final Graphics2D g;

        PagePainter(Graphics2D g) {
            this.g = g;
        }

        @Override
        public void beginTextBlock() {
        }

        @Override
        public void endTextBlock() {
        }

        @Override
        public void renderText(TextRenderInfo info) {
            String text = info.getText();
            if ((text == null) || text.trim().isEmpty() || (info.getTextRenderMode() == 3))
                return;
            LineSegment base = info.getBaseline();
            LineSegment ascent = info.getAscentLine();
            Vector start = base.getStartPoint();
            float size = Math.max(1f, ascent.getStartPoint().subtract(start).length() / 0.75f);
            BaseColor fill = info.getFillColor();
            Graphics2D tg = (Graphics2D) g.create();
            try {
                tg.setColor(fill == null ? Color.black : new Color(fill.getRed(), fill.getGreen(), fill.getBlue()));
                tg.translate(start.get(Vector.I1), start.get(Vector.I2));
                Vector dir = base.getEndPoint().subtract(start);
                if (dir.length() > 0)
                    tg.rotate(Math.atan2(dir.get(Vector.I2), dir.get(Vector.I1)));
                // text is drawn upright: undo the page flip locally.
                tg.scale(1, -1);
                // Every run is drawn in a plain serif font, with the size taken from the ascent
                // line (an ascent of 9 points gives size 12). PDFNet renders each run in the
                // page's own font.
                tg.setFont(new Font(Font.SERIF, Font.PLAIN, 1).deriveFont(size));
                tg.drawString(text, 0, 0);
            } finally {
                tg.dispose();
            }
        }

        @Override
        public void renderImage(ImageRenderInfo info) {
            try {
                BufferedImage image = info.getImage().getBufferedImage();
                if (image == null)
                    return;
                Matrix ctm = info.getImageCTM();
                // The image space is the unit square, mapped to the page by the CTM; the image's
                // first row is at the top, which is y = 1 in that square.
                AffineTransform tx = new AffineTransform(ctm.get(Matrix.I11), ctm.get(Matrix.I12), ctm.get(Matrix.I21),
                        ctm.get(Matrix.I22), ctm.get(Matrix.I31), ctm.get(Matrix.I32));
                tx.translate(0, 1);
                tx.scale(1.0 / image.getWidth(), -1.0 / image.getHeight());
                g.drawImage(image, tx, null);
            } catch (IOException | RuntimeException e) {
                // an image the parser cannot decode is left out
            }
        }
    }
}
