/*
 * STAND-IN for com.pdftron.pdf.Rect (PDFTron PDFNet SDK), not the real library: a rectangle in
 * PDF units (points).
 */
package com.pdftron.pdf;

public class Rect {

    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;

    public Rect(double x1, double y1, double x2, double y2) {
        this.x1 = Math.min(x1, x2);
        this.y1 = Math.min(y1, y2);
        this.x2 = Math.max(x1, x2);
        this.y2 = Math.max(y1, y2);
    }

    public double getWidth() {
        return x2 - x1;
    }

    public double getHeight() {
        return y2 - y1;
    }
}
