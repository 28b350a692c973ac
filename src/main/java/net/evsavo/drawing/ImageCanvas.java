package net.evsavo.drawing;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * A canvas that draws into a transparent bitmap. The size and the drawing coordinates are in twips;
 * the bitmap has 96 pixels an inch (15 twips a pixel). toString gives the bitmap as an HTML img
 * element holding the PNG data.
 */
public class ImageCanvas extends Canvas {

    private static final double TWIPS_PER_PIXEL = 15.0;

    private final BufferedImage image;

    /**
     * @param width  width in twips.
     * @param height height in twips.
     */
    public ImageCanvas(int width, int height) {
        // Rounds up and keeps at least one pixel. For example, 1000 twips gives 67 pixels, and 0
        // twips gives 1.
        this(new BufferedImage(Math.max(1, (int) Math.ceil(width / TWIPS_PER_PIXEL)),
                Math.max(1, (int) Math.ceil(height / TWIPS_PER_PIXEL)), BufferedImage.TYPE_INT_ARGB));
    }

    private ImageCanvas(BufferedImage image) {
        super(image.createGraphics());
        this.image = image;
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // With this scale the drawing calls take twips. Calling setTransform with a fresh
        // transform would drop it.
        graphics.scale(1 / TWIPS_PER_PIXEL, 1 / TWIPS_PER_PIXEL);
    }

    public BufferedImage getImage() {
        return image;
    }

    /**
     * @return the drawing as PNG bytes.
     */
    public byte[] toPng() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * @return an HTML img element with the drawing inline as PNG data.
     */
    @Override
    public String toString() {
        try {
            return "<img width=\"" + image.getWidth() + "\" height=\"" + image.getHeight() + "\" src=\"data:image/png;base64,"
                    + Base64.getEncoder().encodeToString(toPng()) + "\"/>";
        } catch (IOException e) {
            // A failed PNG encoding gives an empty string rather than an exception.
            return "";
        }
    }
}
