/*
 * Prints the pages of a loaded PDF document through the Java print API. Each requested page is
 * rendered with the shared PDFDraw into the page area that the print job supplies.
 */
package net.evsavo.env.printer;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFDraw;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

public class PdfPagePrinter implements Printable {
    private PDFDoc document;
    private PDFDraw draw;

    PdfPagePrinter(PDFDoc doc, PDFDraw draw) {
        this.document = doc;
        this.draw = draw;
    }

    @Override
    public int print (Graphics graphics, PageFormat format, int pageNum) {
        int pageCount  = 0;
        try {
            pageCount = document.getPageCount();
            if (pageNum >= 0 && pageNum < document.getPageCount()) {
                // The print API counts pages from 0 and the PDF document counts from 1, so page
                // index 0 draws PDF page 1.
                this.draw.drawInRect(graphics, document.getPage(pageNum + 1), 0, 0, (int) format.getWidth(), (int) format.getHeight());
                return Printable.PAGE_EXISTS;
            }
        } catch (PDFNetException ex) {
            throw new PrinterException("Error printing page " + pageNum + " of " + pageCount + " pages.", ex);
        }
        return Printable.NO_SUCH_PAGE;
    }
}
