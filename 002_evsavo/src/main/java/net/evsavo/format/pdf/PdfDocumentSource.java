package net.evsavo.format.pdf;

import com.itextpdf.text.pdf.a;


/**
 * Gives access to the underlying document object of type a for writers built here.
 */
public interface PdfDocumentSource {

    a getPdfDocument();
}
