/*
 * STAND-IN for com.pdftron.pdf.Page (PDFTron PDFNet SDK), not the real library: one page of a
 * stand-in PDFDoc, read with iText 5.
 */
package com.pdftron.pdf;

import com.itextpdf.text.Rectangle;
import com.pdftron.common.PDFNetException;

public class Page {

    private final PDFDoc document;
    private final int number;

    Page(PDFDoc document, int number) {
        this.document = document;
        this.number = number;
    }

    PDFDoc getDocument() {
        return document;
    }

    /**
     * @return the 1 based page number.
     */
    public int getIndex() {
        return number;
    }

    public Rect getMediaBox() throws PDFNetException {
        Rectangle box = document.getReader().getPageSize(number);
        return new Rect(box.getLeft(), box.getBottom(), box.getRight(), box.getTop());
    }

    /**
     * @return the width of the crop box, with the page rotation applied, in points.
     */
    public double getPageWidth() throws PDFNetException {
        return rotatedCropBox().getWidth();
    }

    /**
     * @return the height of the crop box, with the page rotation applied, in points.
     */
    public double getPageHeight() throws PDFNetException {
        return rotatedCropBox().getHeight();
    }

    private Rectangle rotatedCropBox() {
        Rectangle box = document.getReader().getCropBox(number);
        int rotation = document.getReader().getPageRotation(number);
        if ((rotation % 180) != 0)
            return box.rotate();
        return box;
    }
}
