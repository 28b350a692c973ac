/*
 * STAND-IN for com.pdftron.common.PDFNetException (PDFTron PDFNet SDK), not the real library:
 * the checked error of the com.pdftron stand-in classes.
 */
package com.pdftron.common;

public class PDFNetException extends Exception {

    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(String message, Throwable cause) {
        super(message, cause);
    }
}
