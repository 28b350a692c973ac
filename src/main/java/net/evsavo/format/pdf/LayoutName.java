/*
 * Holds shared PDF name constants for Placement, Block, Header and Footer tags; the constructor
 * passes any other name to PdfName.
 */
package net.evsavo.format.pdf;

import com.itextpdf.text.pdf.PdfName;

public class LayoutName extends PdfName{
    public static final PdfName placement = new PdfName("Placement");
    public static final PdfName block = new PdfName("Block");
    public static final PdfName header = new PdfName("Header");
    public static final PdfName footer = new PdfName("Footer");

    public LayoutName(final String name) {
        super(name);
    }

}
