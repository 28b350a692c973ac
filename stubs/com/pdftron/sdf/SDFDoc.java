/*
 * STAND-IN for com.pdftron.sdf.SDFDoc (PDFTron PDFNet SDK), not the real library: only the save
 * modes the project names.
 */
package com.pdftron.sdf;

public class SDFDoc {

    private SDFDoc() {
    }

    /**
     * How PDFDoc.save writes the file. The stand-in always writes the whole document.
     */
    public enum SaveMode {
        INCREMENTAL,
        LINEARIZED,
        REMOVE_UNUSED
    }
}
