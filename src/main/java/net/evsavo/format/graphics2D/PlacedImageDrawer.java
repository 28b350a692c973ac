/*
 * Draws a PlacedImage into a Graphics2D at its x and y, after first copying the image into an ARGB
 * BufferedImage. PostScript document graphics get an image already resampled to the target size.
 * Any other graphics gets the image at its own size and scales it during drawImage.
 */
package net.evsavo.format.graphics2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.apache.xmlgraphics.java2d.ps.AbstractPSDocumentGraphics2D;

public class PlacedImageDrawer implements Drawable {

    private PlacedImage image;

    public PlacedImageDrawer(PlacedImage image) {
        this.image = image;
    }

    @Override
    public int draw(Graphics2D graphics) {
        // Example: a 100×50 source placed at 200×100 is resampled bilinearly into a 200×100
        // buffer. The buffer is then drawn unscaled at x,y.
        if (graphics instanceof AbstractPSDocumentGraphics2D) {
            BufferedImage forced = new BufferedImage((int) image.getWidth(), (int) image.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D forcedG = forced.createGraphics();
            forcedG.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            forcedG.drawImage(image.getImage(), 0, 0, (int) image.getWidth(), (int) image.getHeight(),
                    0, 0, image.getImage().getWidth(null), image.getImage().getHeight(null), null);

            graphics.drawImage(forced, image.getX(), image.getY(), null);
            forcedG.dispose();
            return 0;
        } else {
            // Here the buffer keeps the source's own size, and drawImage stretches it to the
            // placed width and height.
            BufferedImage forced = new BufferedImage(image.getImage().getWidth(null),
                    image.getImage().getHeight(null), BufferedImage.TYPE_INT_ARGB);
            Graphics forcedG = forced.getGraphics();
            forcedG.drawImage(image.getImage(), 0, 0, null);
            graphics.drawImage(forced, image.getX(), image.getY(), (int) image.getWidth(),
                    (int) image.getHeight(), null);
            graphics.drawRect(0, 0, 0, 0);
            forcedG.dispose();
            return 0;
        }
    }
}
