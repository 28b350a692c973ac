/*
 * Builds a PDF/A writer whose internal document is a PdfDocumentImpl, so callers can reach that
 * document through PdfDocumentSource.
 */
package net.evsavo.format.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfAConformanceLevel;
import com.itextpdf.text.pdf.PdfAWriter;
import com.itextpdf.text.pdf.PdfDocument;

import java.io.OutputStream;

/**
 * PDF/A writer wired to a PdfDocumentImpl document.
 */
public class PdfAWriterImpl extends PdfAWriter implements PdfDocumentSource {

    public PdfAWriterImpl(PdfDocument document, OutputStream os, PdfAConformanceLevel conformanceLevel) {
        super(document, os, conformanceLevel);
    }

    /**
     * The new document listens to the caller's Document, so its open, add and close events reach
     * it. addWriter then links it back to this writer, and the writer can only be constructed once
     * that document exists.
     */
    public static PdfAWriterImpl createWriter(Document document, OutputStream os, PdfAConformanceLevel conformanceLevel) throws DocumentException {
        PdfDocumentImpl pdf = new PdfDocumentImpl();
        document.addDocListener(pdf);
        PdfAWriterImpl writer = new PdfAWriterImpl(pdf, os, conformanceLevel);
        pdf.addWriter(writer);
        return writer;
    }

    @Override
    public PdfDocumentImpl getPdfDocument() {
        // The cast requires the constructor to have received a PdfDocumentImpl, as createWriter
        // ensures; any other PdfDocument makes this throw ClassCastException.
        return (PdfDocumentImpl) pdf;
    }
}
