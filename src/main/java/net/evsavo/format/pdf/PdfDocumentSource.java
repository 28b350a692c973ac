package net.evsavo.format.pdf;



/**
 * Gives access to the underlying PdfDocumentImpl document for writers built here.
 */
public interface PdfDocumentSource {

    PdfDocumentImpl getPdfDocument();
}
