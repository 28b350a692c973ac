/*
 * STAND-IN for com.pdftron.pdf.PDFDoc (PDFTron PDFNet SDK), not the real library. It reads a PDF
 * with iText 5 (page count and page boxes) and saves it back; it cannot build a document from
 * nothing, so an empty PDFDoc has no pages until something (Convert) fills it.
 */
package com.pdftron.pdf;

import java.io.FileOutputStream;
import java.io.IOException;

import com.itextpdf.text.pdf.PdfReader;
import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.SDFDoc;

public class PDFDoc {

    private PdfReader reader;

    private byte[] data;

    public PDFDoc() {
    }

    public PDFDoc(byte[] pdfData) throws PDFNetException {
        load(pdfData);
    }

    void load(byte[] pdfData) throws PDFNetException {
        try {
            reader = new PdfReader(pdfData);
            data = pdfData;
        } catch (IOException e) {
            throw new PDFNetException("Cannot read the PDF document: " + e.getMessage(), e);
        }
    }

    PdfReader getReader() {
        return reader;
    }

    byte[] getData() {
        return data;
    }

    public int getPageCount() throws PDFNetException {
        return reader == null ? 0 : reader.getNumberOfPages();
    }

    /**
     * @param pageNumber 1 based page number.
     */
    public Page getPage(int pageNumber) throws PDFNetException {
        if ((pageNumber < 1) || (pageNumber > getPageCount()))
            throw new PDFNetException("No page " + pageNumber + " in a document of " + getPageCount() + " pages");
        return new Page(this, pageNumber);
    }

    /**
     * Writes the whole document to the file; the stand-in ignores the save mode and the progress
     * monitor.
     */
    public void save(String path, SDFDoc.SaveMode mode, Object progress) throws PDFNetException {
        if (data == null)
            throw new PDFNetException("The document has no content to save");
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            throw new PDFNetException("Cannot save the PDF document to " + path + ": " + e.getMessage(), e);
        }
    }

    public void close() throws PDFNetException {
        if (reader != null)
            reader.close();
        reader = null;
    }
}
