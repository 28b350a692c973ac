/*
 * Draws a PrinterImage onto the page. It first copies the image into an ARGB buffer of the image's
 * own pixel size, then draws that buffer scaled to the position, width and height stored in the
 * PrinterImage.
 */
package net.evsavo.env.printer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ImageDrawer implements Drawable
{
    private PrinterImage image;

    public ImageDrawer(PrinterImage image){
        this.image = image;
    }

    @Override
    public int draw(Graphics2D g) {
        // Copy the image into an ARGB buffer before drawing it to the page.
        BufferedImage forced = new BufferedImage(image.getImage().getWidth(null), image.getImage().getHeight(null),
                        BufferedImage.TYPE_INT_ARGB);
        Graphics forcedG = forced.getGraphics();
        forcedG.drawImage(image.getImage(), 0, 0, null);

        g.drawImage(forced, image.getX(), image.getY(), (int)image.getWidth(), (int)image.getHeight(), null);

        g.drawRect(0,0,0,0);

        // The return value is always 0, and Page.drawAll ignores it.
        return 0;
    }
}
