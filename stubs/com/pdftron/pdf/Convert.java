/*
 * STAND-IN for com.pdftron.pdf.Convert (PDFTron PDFNet SDK), not the real library. The stand-in
 * has no office document converter: officeToPdf always fails with PDFNetException.
 */
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

public final class Convert {

    private Convert() {
    }

    public static void officeToPdf(PDFDoc target, String officeFilePath, Object options) throws PDFNetException {
        throw new PDFNetException("Office to PDF conversion is not available (PDFNet stand-in): " + officeFilePath);
    }
}
