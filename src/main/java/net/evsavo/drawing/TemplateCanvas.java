package net.evsavo.drawing;

import com.itextpdf.awt.PdfGraphics2D;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfTemplate;

/**
 * A canvas that draws into a PDF form XObject (an iText template) of the given size in points.
 * The template is added to the page by the caller after dispose().
 */
public class TemplateCanvas extends Canvas {

    private final PdfTemplate template;

    /**
     * @param width   width in points.
     * @param height  height in points.
     * @param content the page content the template is created from.
     */
    public TemplateCanvas(int width, int height, PdfContentByte content) {
        // The template gets the same width and height as the graphics built on it, so drawing in
        // PdfGraphics2D coordinates fills the template exactly.
        this(content.createTemplate(width, height), width, height);
    }

    private TemplateCanvas(PdfTemplate template, int width, int height) {
        // Every drawing call goes into the template, so dispose() must come before the template is
        // placed on a page.
        super(new PdfGraphics2D(template, width, height));
        this.template = template;
    }

    public PdfTemplate getTemplate() {
        return template;
    }
}
