/*
 * STAND-IN for com.pdftron.pdf.PDFNet (PDFTron PDFNet SDK), not the real library. The stand-in
 * needs no native library and checks no key: initialize and terminate do nothing.
 */
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

public final class PDFNet {

    private PDFNet() {
    }

    public static synchronized void initialize(String licenseKey) throws PDFNetException {
    }

    public static synchronized void terminate() {
    }
}
