/*
 * Builds a standard PDF writer whose internal document is a PdfDocumentImpl, reachable through
 * getPdfDocument.
 */
package net.evsavo.format.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfDocument;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.OutputStream;


/**
 * Plain PDF writer wired to a PdfDocumentImpl document, built like PdfAWriterImpl.
 */
public class PdfWriterImpl extends PdfWriter implements PdfDocumentSource {
    /**
     * The document is registered as a listener before the writer is created, and addWriter then
     * links the two.
     */
    public static PdfWriterImpl createWriter(Document document, OutputStream os) throws DocumentException {
        PdfDocumentImpl pdf = new PdfDocumentImpl();
        document.addDocListener(pdf);
        PdfWriterImpl writer = new PdfWriterImpl(pdf, os);
        pdf.addWriter(writer);
        return writer;
    }

    public PdfWriterImpl(PdfDocument document, OutputStream os) {
        super(document, os);
    }

    @Override
    public PdfDocumentImpl getPdfDocument() {
        // Throws ClassCastException unless the constructor received a PdfDocumentImpl, as
        // createWriter ensures.
        return (PdfDocumentImpl) pdf;
    }
}
