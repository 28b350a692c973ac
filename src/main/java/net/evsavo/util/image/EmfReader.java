package net.evsavo.util.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import net.evsavo.util.ImageInfo;

import org.freehep.graphicsio.emf.EMFHeader;
import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFRenderer;

/**
 * Reads an EMF (enhanced metafile) and draws it into a bitmap, using the FreeHEP EMF renderer.
 * The size in pixels comes from the picture frame in the EMF header (in 0.01 mm) at the given
 * dpi.
 */
public class EmfReader extends MetafileReader {

    /** The image format of an EMF (HtmlImage.BITMAP_EMF). */
    private static final int FORMAT_EMF = 8;

    private final EMFRenderer renderer;
    private final int width;
    private final int height;
    private Graphics2D graphics;

    /**
     * Reads the EMF header and records.
     * @param in the stream to read the EMF from.
     * @param xDpi the X dpi for the image (the renderer draws at the EMF's device size).
     * @param yDpi the Y dpi for the image.
     * @throws IOException if the stream is not a readable EMF.
     */
    public EmfReader(InputStream in, int xDpi, int yDpi) throws IOException {
        // The bitmap size is taken from the renderer, not from the dpi arguments.
        renderer = new EMFRenderer(new EMFInputStream(in));
        // EMFRenderer draws the picture at its bounds, one device unit to a pixel.
        java.awt.Dimension size = renderer.getSize();
        // BufferedImage rejects a zero width or height, so an empty picture becomes 1 by 1 pixel.
        width = Math.max(1, size.width);
        height = Math.max(1, size.height);
    }

    /**
     * Create the bitmap the EMF is drawn into (white background).
     * @return the bitmap.
     * @throws IOException if called twice.
     */
    public BufferedImage createImage() throws IOException {
        // The target can be made once; a second call throws.
        if (graphics != null)
            throw new IOException("Destination Graphics2D object cannot be redefined.");
        // Areas the EMF does not paint come out white.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
        graphics = (Graphics2D) img.getGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setColor(new Color(255, 255, 255));
        graphics.fillRect(0, 0, width, height);
        return img;
    }

    /**
     * Draw the EMF records into the bitmap made by createImage.
     * @throws IOException if createImage was not called.
     */
    public void playRecords() throws IOException {
        if (graphics == null)
            throw new IOException("createImage must be called before playRecords.");
        // The graphics is disposed after one paint, so records go into the bitmap once; graphics
        // stays set, so createImage cannot be called again.
        renderer.paint(graphics);
        graphics.dispose();
    }

    /**
     * Read the EMF header and return the size of the picture in pixels at the given dpi.
     * @param in the stream to read the EMF from.
     * @param xDpi the X dpi.
     * @param yDpi the Y dpi.
     * @return the image info (format EMF).
     * @throws IOException if the stream is not a readable EMF.
     */
    public static ImageInfo readImageInfo(InputStream in, int xDpi, int yDpi) throws IOException {
        // Only the header is read; the records are not parsed.
        EMFHeader header = new EMFInputStream(in, EMFInputStream.DEFAULT_VERSION).readHeader();
        // the frame is in 0.01 mm
        Rectangle frame = header.getFrame();
        // 2540 hundredths of a millimetre make an inch: a frame 5080 wide at 96 dpi gives 192
        // pixels.
        int sizeX = (int) Math.round(frame.getWidth() * xDpi / 2540.0);
        int sizeY = (int) Math.round(frame.getHeight() * yDpi / 2540.0);
        return new ImageInfo(sizeX, sizeY, xDpi, yDpi, FORMAT_EMF);
    }
}
