/*
 * Rewrites PNG bytes with a new pixel density by decoding the image and re-encoding it with the
 * requested DPI on both axes.
 */
package net.evsavo.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.PixelDensity;
import org.apache.commons.imaging.common.bytesource.ByteSource;
import org.apache.commons.imaging.common.bytesource.ByteSourceArray;
import org.apache.commons.imaging.formats.png.PngImageParser;
import org.apache.commons.imaging.formats.png.PngImagingParameters;

/**
 * Class for setting a new DPI (dots per inch) on the PNG Image
 */
public class PngDpiChanger {

    public static ByteArrayOutputStream changeDpi(byte[] originalBytes, double newDPI) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            ByteSource bs = new ByteSourceArray(originalBytes);
            PngImagingParameters params = new PngImagingParameters();
            // The same value sets horizontal and vertical density, so 300 means 300 pixels per
            // inch each way.
            params.setPixelDensity(PixelDensity.createFromPixelsPerInch( newDPI,  newDPI));
            // The same params object is passed to both the read and the write calls.
            BufferedImage image = new PngImageParser().getBufferedImage(bs, params);
            new PngImageParser().writeImage(image, output, params);
        } catch (ImageWriteException e) {
            // Imaging errors are rethrown as IOException carrying only the message text, so
            // callers handle a single checked type.
            throw new IOException("Image write error: " + e.getMessage());
        } catch (ImageReadException e) {
            throw new IOException("Image read error: " + e.getMessage());
        }

        return output;
    }
}
