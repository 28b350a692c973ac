/*
 * Re-encodes a PNG with a new pixel density using Apache Commons Imaging. The bytes are decoded to
 * a BufferedImage and written back into a fresh buffer with the density parameters.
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

public class PngDensity {
    public static ByteArrayOutputStream rescalePng(byte[] originalBytes, double newDPI) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            ByteSource bs = new ByteSourceArray(originalBytes);

            // Update DPI
            PngImagingParameters params = new PngImagingParameters();
            // The same value is used for both axes, so a newDPI of 300 gives 300 pixels per inch
            // horizontally and vertically.
            params.setPixelDensity(PixelDensity.createFromPixelsPerInch(newDPI, newDPI)); // Set new DPI

            BufferedImage image = new PngImageParser().getBufferedImage(bs, params);

            // Write the PNG back with the new DPI
            new PngImageParser().writeImage(image, output, params);
            return output;
        } catch (ImageWriteException e) {
            // Library read and write errors become IOException with only the message text kept.
            throw new IOException("Image write error: " + e.getMessage());
        } catch (ImageReadException e) {
            throw new IOException("Image read error: " + e.getMessage());
        }
    }

}
