package net.evsavo.format.graphics2D;

import java.awt.Image;
import java.io.IOException;

import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.FullImage;

/**
 * Image placed on the page.
 */
public class PlacedImage {

    /**
     * Image after being converted for drawing.
     */
    private Image image;
    /**
     * Horizontal position of the image.
     */
    private int x;
    /**
     * Vertical position of the image.
     */
    private int y;
    /**
     * The rendered height of the image.
     */
    private int height;
    /**
     * The rendered width of the image.
     */
    private int width;

    /**
     * Channel order handed to bitmapToBitmap when converting the source image.
     */
    private final static int channelOrder[] = new int[]{1, 4, 5, 2, 3};

    public PlacedImage(byte[] data, int format, int x, int y, int height, int width, int defaultDPI) throws IOException {
        // The image is converted once at construction and resized to the placed width and height
        // at defaultDPI.
        FullImage fi = ImageHandler.bitmapToBitmap(data, format, channelOrder, defaultDPI, defaultDPI, width, height);
        image = ImageHandler.bitmapToImage(fi.getData(), fi.getFormat());
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Image getImage() {
        return image;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }


}
