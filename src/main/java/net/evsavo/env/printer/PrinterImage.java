package net.evsavo.env.printer;

import java.io.IOException;

import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.FullImage;

/**
 * Printer image for images to be drawn directly to the printer canvas.
 */
public class PrinterImage
{
    /** the awt version of the image. */
    private java.awt.Image image;

    private int x;
    private int y;

    private int height;
    private int width;

    /**
     * Format preference order passed to the image conversion; the meaning of each number is
     * defined by ImageHandler.
     */
    private static final int[] FORMAT_ORDER = new int[] { 1, 4, 5, 2, 3 };


    /**
     * Creates the printer image from the given image data.
     * @param abImageData the image data.
     * @param nFormat the format
     * @param nX the x position to draw the image at
     * @param nY the y position to draw the image at
     * @param nH The height of how much of the image to draw.
     * @param nW The width of how much the image to draw.
     * @param nDPI the image dpi
     * @throws IOException Thrown if there is an error getting the image data.
     */
    public PrinterImage(byte[] abImageData, int nFormat, int nX, int nY, int nH, int nW, int nDPI) throws IOException
    {
        FullImage fi;

        // Converts the raw data at the given DPI and target size before building the AWT image; nW
        // comes before nH in this call although the constructor takes height first.
        fi = ImageHandler.bitmapToBitmap(abImageData, nFormat, FORMAT_ORDER, nDPI, nDPI, nW, nH);

        image = ImageHandler.bitmapToImage(fi.getData(), fi.getFormat());

        x = nX;
        y = nY;
        width = nW;
        height = nH;
    }

    public java.awt.Image getImage(){
        return this.image;
    }

    public int getX(){
        return this.x;
    }

    public int getY(){
        return this.y;
    }

    /**
     * Stored as int and widened to float for callers.
     */
    public float getHeight(){
        return this.height;
    }

    public float getWidth() {
        return this.width;
    }
}
