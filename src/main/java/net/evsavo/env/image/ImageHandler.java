package net.evsavo.env.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.image.ImageRenderer;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.StringUtils;
import net.evsavo.util.image.MetafileReader;
import net.evsavo.util.image.MetafileRenderer;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.SystemProperties;

import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.PixelDensity;
import org.apache.commons.imaging.formats.bmp.BmpImageParser;
import org.apache.commons.imaging.formats.bmp.BmpImagingParameters;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.JpegImagingParameters;
import org.apache.commons.imaging.formats.png.PngImageParser;
import org.apache.commons.imaging.formats.png.PngImagingParameters;
import org.apache.commons.lang3.ArrayUtils;

public class ImageHandler {

    private static boolean synchronizedDecoding = false;
    private static boolean useIioCache = false;
    private static boolean decoderSemaphore = false;
    private static int[] forcedFormats = null;
    private static Log logger = Log.getLogger(ImageHandler.class);

    static {
        // These settings are read once, when the class loads. Changes to the properties afterwards
        // have no effect.
        synchronizedDecoding = SystemProperties.Props.getBoolean("synchronized");

        useIioCache = SystemProperties.Props.getBoolean("iio.cache");
        ImageIO.setUseCache(useIioCache);
        if (useIioCache)
            logger.info("IIO cache turned on");
        else
            logger.info("IIO cache turned off");

        decoderSemaphore = SystemProperties.Props.getBoolean("decoder.semaphore");
        if (decoderSemaphore) {
            logger.info("decoder semaphore turned on. Image decoding will be single threaded.");
        }

        // force bitmap format?
        String str = (new net.evsavo.xmlreport.ReportProperties()).getString("force.bitmap.format");
        if (!StringUtils.isNullOrEmpty(str)) {
            str = str.toLowerCase().trim();
            // When this is set, it replaces the caller's list of acceptable formats in every
            // bitmapToBitmapEx call.
            forcedFormats = new int[1];
            if (str.equals("bmp"))
                forcedFormats[0] = HtmlImage.BITMAP_BMP;
            else if (str.equals("gif"))
                forcedFormats[0] = HtmlImage.BITMAP_GIF;
            else if (str.equals("jpeg"))
                forcedFormats[0] = HtmlImage.BITMAP_JPG;
            else if (str.equals("png"))
                forcedFormats[0] = HtmlImage.BITMAP_PNG;
            else if (str.equals("tiff"))
                forcedFormats[0] = HtmlImage.BITMAP_TIF;
            else
                throw new IllegalArgumentException("force.bitmap.format=" + str + " must be bmp, gif, jpeg, png, or tiff");
            logger.info("All bitmaps will be written in the " + str + " format.");
        }
    }

    /**
     * Creates resolution image files using imageio. It takes in the BufferedImage with the
     * alpha channel and removes the alpha channel appropriately.
     *
     * @param image
     *            The BufferedImage to be written to a file.
     * @param formatName
     *            The name of the format to save the file as. This will be used to find the corresponding writer.
     * @param dpi
     *            The image resolution to be written in the saved file.
     * @param bufferedImageType
     *            The type of the image.
     * @param output
     *            The output stream to save the file to.
     *
     * @return
     *            True if file save was successful.
     * @throws IOException
     */
    public static boolean saveAsBitmap(BufferedImage image, String formatName, int dpi, int bufferedImageType, OutputStream output) throws IOException
    {
        // Only these lowercase names take the metadata path that writes the DPI. Any other name,
        // such as "jpeg" or "bmp", goes straight to ImageIO.write, which writes no DPI.
        if(formatName.toLowerCase().equals("png") ||
                formatName.toLowerCase().equals("jpg") || formatName.toLowerCase().equals("tif")
                || formatName.toLowerCase().equals("tiff") || formatName.toLowerCase().equals("gif"))
        {
            Iterator iw = ImageIO.getImageWritersByFormatName(formatName);
            while(iw.hasNext()) {
                ImageWriter writer = (ImageWriter) iw.next();
                ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(bufferedImageType);
                IIOMetadata metadata;
                try {
                    metadata = writer.getDefaultImageMetadata(typeSpecifier, null);
                } catch (RuntimeException ex) {
                    continue;
                }
                // This skips writers whose default metadata can't be had (the JDK's TIFF writer
                // throws without a write param) or cannot carry the standard DPI nodes, and moves
                // on to the next writer for the format.
                if (metadata == null || metadata.isReadOnly() || !metadata.isStandardMetadataFormatSupported())
                    continue;
                ImageRenderer.setDpi(metadata, dpi);
                try {
                    try (ImageOutputStream stream = ImageIO.createImageOutputStream(output)) {
                        writer.setOutput(stream);
                        // Every format except jpg gets a white background to remove alpha. For jpg
                        // the image is instead redrawn onto a 3-byte BGR image, which has no alpha
                        // channel at all.
                        if(!formatName.toLowerCase().equals("jpg"))
                        {
                            //alpha channel, if any, should be removed for all output images other than jpg.
                            ImageRenderer.fillBackground(image, Color.WHITE);
                            writer.write(null, new IIOImage(image, null, metadata), null);
                        }
                        else
                        {
                            BufferedImage jpgImage = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_3BYTE_BGR);
                            ImageRenderer.drawImageOn(jpgImage,image,null);
                            writer.write(null, new IIOImage(jpgImage, null, metadata), null);
                        }
                    }
                    // Only the first writer with usable metadata is ever tried. Both its success
                    // and its failure end the loop, and a failure is reported as false, not
                    // thrown.
                    return true;
                }
                catch(Exception ex) {
                    return false;
                }
            }
        }
        else
            return ImageIO.write(image, formatName, output);
        // This is reached only when none of the writers for a listed format offered usable
        // metadata.
        return false;
    }

    /**
     * thrown if can't read the image info
     */
    public static class ImageInfoException extends IOException {
        public ImageInfoException(Throwable t) {
            super(t);
        }
    }

    /**
     * thrown if can't convert image
     */
    public static class ImageConversionException extends IOException {
        public ImageConversionException(Throwable t) {
            super(t);
        }
    }

    /**
     * Test if we support the given image extension.
     *
     * @param ext      file extension (excluding the dot).
     * @return True if supported.
     */
    public static boolean CanHandle(String ext)
    {
        // A URL-style suffix such as "png?x=1" is retried with the query part removed. The plain
        // extension is checked first.
        boolean ret = HtmlImage.stringToTypeNoError(ext) != 0;
        if (!ret && ext.contains("?")) {
            ext = ext.substring(0, ext.indexOf("?"));
            ret = HtmlImage.stringToTypeNoError(ext) != 0;
        }
        return ret;
    }

    /**
     * Decode an image in the input format.
     *
     * @param data   Input image.
     * @param format Format of input image (IMAGE_TYPE_xxx).
     * @returns Decoded image, or null for metafiles.
     */
    public static BufferedImage bitmapToImage(byte[] data, int format)
            throws IOException {
        // Metafiles are never decoded here. Callers must handle a null result.
        if (isEmfOrWmf(format))
            return null;

        // TIFF and SVG go straight to ImageIO. Other bitmaps try Imaging first and fall back to
        // ImageIO only when Imaging reports ImageReadException.
        if (format == HtmlImage.BITMAP_TIF || format == HtmlImage.RENDER_SVG)
            return ImageIO.read(new ByteArrayInputStream(data));

        try {
            return Imaging.getBufferedImage(data);
        } catch (final ImageReadException ex) {
            return ImageIO.read(new ByteArrayInputStream(data));
        }
    }

    private static boolean isEmfOrWmf(int format) {
        return format == HtmlImage.BITMAP_EMF ||
                format == HtmlImage.BITMAP_WMF ||
                format == HtmlImage.BITMAP_EMZ ||
                format == HtmlImage.BITMAP_WMZ;
    }

    /**
     * Transform (crop, scale, rotate, flip) a bitmap image.
     *
     * @param data       - Input image.
     * @param format     - Input format.
     * @param scaleX     - X zoom.
     * @param scaleY     - Y zoom.
     * @param cropLeft   - Pixels to crop on left.
     * @param cropTop    - Pixels to crop on top.
     * @param cropRight  - Pixels to crop on right.
     * @param cropBottom - Pixels to crop on bottom.
     * @param flip       - flip image vertically.
     * @param mirror     - mirror image horizontally.
     * @param rotate     - rotation angle in 1/60000ths of a degree.
     * @return - transformed image.
     */
    public static FullImage transformBitmap(byte[] data, int format, float scaleX, float scaleY, int cropLeft, int cropTop, int cropRight, int cropBottom, boolean flip, boolean mirror, int rotate)
            throws IOException {
        // A metafile passes through unchanged, and its header is read at a fixed 96 DPI. None of
        // the crop, scale, flip, mirror or rotate arguments apply to it.
        if (HtmlImage.isMetafile(format)) {
            ImageInfo imageInfo = readBitmapHeader(data, format, 96, 96);
            return new FullImage(imageInfo, data);
        }

        BufferedImage image = bitmapToImage(data, format);

        // do the crop
        if (cropLeft != 0 || cropTop != 0 || cropRight != 0 || cropBottom != 0)
            image = image.getSubimage(cropLeft, cropTop, image.getWidth() - cropLeft - cropRight, image.getHeight() - cropTop - cropBottom);

        // do the scale
        if ((scaleX != 1.0f) || (scaleX != scaleY)) {
            // The new size is truncated toward zero. For example, 301 * 0.5 gives 150.
            int newWidth = (int) (image.getWidth() * scaleX);
            int newHeight = (int) (image.getHeight() * scaleY);

            // A new BufferedImage cannot be created with TYPE_CUSTOM, so images of that type are
            // redrawn into ARGB.
            int imageType = image.getType() != BufferedImage.TYPE_CUSTOM ? image.getType() : BufferedImage.TYPE_INT_ARGB;
            BufferedImage destImage = new BufferedImage(newWidth, newHeight, imageType);

            Graphics2D g = destImage.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, newWidth, newHeight, 0, 0, image.getWidth(), image.getHeight(), null);
            g.dispose();

            image = destImage;
        }

        // do flip
        if (flip) {
            AffineTransform at = new AffineTransform();
            at.concatenate(AffineTransform.getScaleInstance(1, -1));
            // Scale by -1 then shift by -height maps row y to height - y, so the flipped image
            // lands back inside the same canvas instead of above it.
            at.concatenate(AffineTransform.getTranslateInstance(0, -image.getHeight()));
            image = transformImage(image, at);
        }

        // do mirror
        if (mirror) {
            AffineTransform at = new AffineTransform();
            at.concatenate(AffineTransform.getScaleInstance(-1, 1));
            // Same as the flip: column x maps to width - x, which keeps the mirrored pixels inside
            // the canvas.
            at.concatenate(AffineTransform.getTranslateInstance(-image.getWidth(), 0));
            image = transformImage(image, at);
        }

        // do rotation
        if (rotate != 0) {
            // Integer division truncates to whole degrees: 5400000 gives 90, 2730000 (45.5
            // degrees) gives 45, and anything under 60000 gives 0 but still runs the rotation.
            image = rotateImage(image, rotate / 60000);
        }

        // SVG input is written out as PNG
        if (format == HtmlImage.RENDER_SVG)
            format = HtmlImage.BITMAP_PNG;
        // The result is re-encoded at 96 DPI, whatever resolution the input had.
        data = imageToBitmap(image, 96f, format);

        // return the final image
        ImageInfo imageInfo = _readBitmapHeader(data, format);
        return new FullImage(imageInfo, data);
    }

    /**
     * rotate an image by the given angle in degrees.
     *
     * @param srcImage
     * @param angle
     * @return
     */
    private static BufferedImage rotateImage(BufferedImage srcImage, int angle) {
        double rads = Math.toRadians(angle);
        double sin = Math.abs(Math.sin(rads)), cos = Math.abs(Math.cos(rads));
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        // The output is sized to the bounding box of the rotated source. For 100x50 at 90 degrees,
        // sin is 1 and cos is close to 0, so the result is 50 wide and 100 high.
        int rotatedWidth = (int) Math.floor(srcWidth * cos + srcHeight * sin);
        int rotatedHeight = (int) Math.floor(srcHeight * cos + srcWidth * sin);

        // The output is always ARGB, so the corners uncovered by the rotation stay transparent
        // whatever the source type was.
        BufferedImage rotated = new BufferedImage(rotatedWidth, rotatedHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = rotated.createGraphics();
        AffineTransform at = new AffineTransform();
        // The translate is applied after the rotation about the source centre, so the rotated
        // content is centred in the larger canvas rather than clipped at the top-left corner.
        at.translate((rotatedWidth - srcWidth) / 2.0, (rotatedHeight - srcHeight) / 2.0);
        at.rotate(rads, srcWidth / 2.0, srcHeight / 2.0);

        g2d.setTransform(at);
        g2d.drawImage(srcImage, 0, 0, null);
        g2d.dispose();
        return rotated;
    }

    private static BufferedImage transformImage(BufferedImage srcImage, AffineTransform at) {
        BufferedImage destImage = new BufferedImage(srcImage.getWidth(), srcImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = destImage.createGraphics();
        g.transform(at);
        g.drawImage(srcImage, 0, 0, null);
        g.dispose();
        return destImage;
    }

    /**
     * Convert an image to a bitmap in the requested format.
     *
     * @param image  Input image.
     * @param format Format of output image (IMAGE_TYPE_xxx).
     * @return Bitmap-converted image.
     * @throws IOException
     */
    public static byte[] imageToBitmap(BufferedImage image, float resolution, int format) throws IOException {
        final ImageFormat imgFormat = toImagingFormat(format);
        // This converts DPI to pixels per metre and rounds up. For example, 96 / 0.0254 is about
        // 3779.53, which becomes 3780.
        double dotsPerMeter = Math.ceil(resolution / 0.0254f);
        final PixelDensity pixelDensity = PixelDensity.createFromPixelsPerMetre(dotsPerMeter, dotsPerMeter);

        // TIFF goes to ImageIO first and falls back to Imaging on any IOException. Every other
        // format takes the opposite order, and there the fallback runs only for an
        // ImageConversionException.
        if (format == HtmlImage.BITMAP_TIF)
            try {
                return writeWithImageIO(image, imgFormat);
            } catch (IOException e) {
                return encodeWithFormat(image, format, pixelDensity);
            }
        else
            try {
                return encodeWithFormat(image, format, pixelDensity);
            } catch (ImageConversionException e) {
                // fallback to ImageIO
                return writeWithImageIO(image, imgFormat);
            }
    }

    private static byte[] encodeWithFormat(BufferedImage image, int format, PixelDensity pixelDensity) throws ImageConversionException {
        try {
            switch (format) {
                case HtmlImage.BITMAP_BMP:
                    BmpImagingParameters bmpParams = new BmpImagingParameters();
                    bmpParams.setPixelDensity(pixelDensity);
                    return encodeBmp(image, bmpParams);

                case HtmlImage.BITMAP_JPG:
                    JpegImagingParameters jpgParams = new JpegImagingParameters();
                    jpgParams.setPixelDensity(pixelDensity);
                    return encodeJpeg(image, jpgParams);

                case HtmlImage.BITMAP_PNG:
                    PngImagingParameters pngParams = new PngImagingParameters();
                    pngParams.setPixelDensity(pixelDensity);
                    return encodePng(image, pngParams);

                default:
                    final ImageFormat imgFormat = toImagingFormat(format);
                    return encodeWithImagingFormat(image, imgFormat);
            }
        } catch (ImageWriteException | IOException ex) {
            throw new ImageConversionException(ex);
        }
    }

    private static byte[] encodePng(BufferedImage image, PngImagingParameters params) throws ImageWriteException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new PngImageParser().writeImage(image, baos, params);
        return baos.toByteArray();
    }

    private static byte[] encodeBmp(BufferedImage image, BmpImagingParameters params) throws ImageWriteException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new BmpImageParser().writeImage(image, baos, params);
        return baos.toByteArray();
    }

    private static byte[] encodeJpeg(BufferedImage image, JpegImagingParameters params) throws ImageWriteException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new JpegImageParser().writeImage(image, baos, params);
        return baos.toByteArray();
    }

    private static byte[] encodeWithImagingFormat(BufferedImage image, ImageFormat format) throws ImageWriteException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Imaging.writeImage(image, baos, format);
        return baos.toByteArray();
    }

    private static byte[] writeWithImageIO(BufferedImage image, ImageFormat format) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ImageIO.write returns false rather than throwing when no writer exists for the format,
        // so that result is turned into an exception the callers can catch.
        if (!ImageIO.write(image, format.getName(), baos))
            throw new ImageConversionException(new Exception("Can't convert image!"));
        baos.flush();
        return baos.toByteArray();
    }

    /**
     * Convert a full image to a requested bitmap format.
     *
     * @param src    - Image to convert
     * @param format - Format to convert to (IMAGE_TYPE_xxx)
     * @return - Converted image
     * @throws IOException
     */
    public static FullImage bitmapToBitmap(FullImage src, int format) throws IOException {
        // When the format already matches, the same FullImage object is returned without copying.
        if (src.getFormat() == format)
            return src;

        int[] formats = new int[1];
        formats[0] = format;
        return bitmapToBitmapEx(src.getData(), src.getFormat(), formats);
    }

    /**
     * Convert an image to a requested bitmap format. Returns the final image
     * format.
     *
     * @param image   - Input image
     * @param formats - List of acceptable formats (IMAGE_TYPE_xxx). If the format
     *                of image is not in this list it will be converted to the first format
     *                in the list.
     * @return - Converted image
     * @throws IOException
     */
    public static FullImage bitmapToBitmapEx(byte[] image, int imageFormat, int[] formats) throws IOException {
        // The cache setting is reapplied on every call, so the ImageIO global matches this class's
        // setting during decoding.
        ImageIO.setUseCache(useIioCache);

        if (forcedFormats != null)
            formats = forcedFormats;

        // The synchronized path is reachable only when both decoder.semaphore and synchronized are
        // set.
        if (!decoderSemaphore)
            return convertToAcceptableFormat(image, imageFormat, formats);

        DebugException2.breakIfDebug();

        if (synchronizedDecoding) {
            synchronized (ImageHandler.class) {
                return convertToAcceptableFormat(image, imageFormat, formats);
            }
        }

        return convertToAcceptableFormat(image, imageFormat, formats);
    }

    /**
     * Convert a bitmap to a metafile.
     */
    public static byte[] bitmapToWmf(FullImage src, int widTwips, int htTwips) throws IOException {
        return MetafileRenderer.toMetafile(src, widTwips, htTwips);
    }

    /**
     * Convert an image to a bitmap format we can handle. May return the input image unchanged.
     *
     * @param data         - Image file
     * @param imageFormat  - Actual format of image data
     * @param formats      - List of acceptable formats (IMAGE_TYPE_xxx). If the format
     *                     of data is not in this list it will be converted to the first format in the
     *                     list that is supported.
     * @param xDpi         - Horizontal resolution of the device
     * @param yDpi         - Vertical resolution of the device
     * @param widTwips     - Requested width of image (in twips)
     * @param htTwips      - Requested height of image (in twips)
     * @return - Converted image, or original data if already in desired format
     * @throws IOException
     */
    public static FullImage bitmapToBitmap(byte[] data, int imageFormat, int[] formats, int xDpi, int yDpi, int widTwips, int htTwips) throws IOException {
        // is this is a metafile?
        if (imageFormat != HtmlImage.BITMAP_WMF && imageFormat != HtmlImage.BITMAP_WMZ &&
                imageFormat != HtmlImage.BITMAP_EMF && imageFormat != HtmlImage.BITMAP_EMZ)
            return bitmapToBitmapEx(data, imageFormat, formats); // no, do standard path

        // if already supported, just return it
        for (int ind = 0; ind < formats.length; ind++) {
            if (formats[ind] == imageFormat) {
                byte[] uncData = data;
                if (imageFormat == HtmlImage.BITMAP_EMZ || imageFormat == HtmlImage.BITMAP_WMZ)
                    uncData = decompressWmf(data);

                // we need to read to get size of the metafile
                ImageInfo ii = MetafileReader.readInfo(new ByteArrayInputStream(uncData), xDpi, yDpi, imageFormat);

                // use the metafile's own size if known, else the requested size
                return new FullImage(ii.getSizeX() == -1 ? widTwips : ii.getSizeX(), ii.getSizeY() == -1 ? htTwips : ii.getSizeY(),
                        xDpi, yDpi, imageFormat, data);
            }
        }

        // check to see if there is a compressed non-compressed version (or vice-versa)
        if (imageFormat == HtmlImage.BITMAP_EMF || imageFormat == HtmlImage.BITMAP_WMF) {
            // The uncompressed metafile is gzipped when only the compressed variant of the same
            // kind is acceptable.
            int compImageFormat = imageFormat == HtmlImage.BITMAP_EMF ? HtmlImage.BITMAP_EMZ : HtmlImage.BITMAP_WMZ;
            for (int ind = 0; ind < formats.length; ind++) {
                if (formats[ind] == compImageFormat) {
                    // zip level it up
                    ImageInfo ii = MetafileReader.readInfo(new ByteArrayInputStream(data), xDpi, yDpi, imageFormat);

                    // The size is read before compressing because the metafile reader needs the
                    // uncompressed bytes.
                    data = gzipCompress(data);

                    // use the metafile's own size if known, else the requested size
                    return new FullImage(ii.getSizeX() == -1 ? widTwips : ii.getSizeX(), ii.getSizeY() == -1 ? htTwips : ii.getSizeY(),
                            xDpi, yDpi, compImageFormat, data);
                }
            }
        }

        if (imageFormat == HtmlImage.BITMAP_EMZ || imageFormat == HtmlImage.BITMAP_WMZ) {
            // unzip and see if the uncompressed version is acceptable
            data = decompressWmf(data);
            imageFormat = imageFormat == HtmlImage.BITMAP_EMZ ? HtmlImage.BITMAP_EMF : HtmlImage.BITMAP_WMF;
            for (int ind = 0; ind < formats.length; ind++) {
                if (formats[ind] == imageFormat) {
                    ImageInfo ii = MetafileReader.readInfo(new ByteArrayInputStream(data), xDpi, yDpi, imageFormat);

                    // use the metafile's own size if known, else the requested size
                    return new FullImage(ii.getSizeX() == -1 ? widTwips : ii.getSizeX(), ii.getSizeY() == -1 ? htTwips : ii.getSizeY(),
                            xDpi, yDpi, imageFormat, data);
                }
            }
        }

        // for metafiles we always convert to bitmap
        BufferedImage img = MetafileReader.readImage(new ByteArrayInputStream(data), xDpi, yDpi, widTwips, htTwips);
        data = imageToBitmap(img, xDpi, formats[0]);

        return new FullImage(widTwips, htTwips, xDpi, yDpi, formats[0], data);
    }

    /**
     * Read information about an image. We do not promise that this will be super fast, nor that we aren't keeping
     * some data in memory.
     *
     * @param data
     * @param imageFormat
     * @param xDpi
     * @param yDpi
     * @return
     * @throws IOException
     */
    public static ImageInfo readBitmapHeader(byte[] data, int imageFormat, int xDpi, int yDpi) throws IOException {
        // When the format is unknown it is sniffed from the bytes. If sniffing also fails, the
        // bitmap path below is left to identify the data.
        if (imageFormat == HtmlImage.BITMAP_UNKNOWN)
            imageFormat = getFileFormat(data);

        // unzip the file if zipped
        if (imageFormat == HtmlImage.BITMAP_WMZ || imageFormat == HtmlImage.BITMAP_EMZ)
            data = decompressWmf(data);

        if (imageFormat == HtmlImage.BITMAP_WMF || imageFormat == HtmlImage.BITMAP_EMF ||
                imageFormat == HtmlImage.BITMAP_WMZ || imageFormat == HtmlImage.BITMAP_EMZ) {
            ImageInfo ii = MetafileReader.readInfo(new ByteArrayInputStream(data), xDpi, yDpi, imageFormat);
            return new ImageInfo(ii.getSizeX(), ii.getSizeY(), xDpi, yDpi, imageFormat);
        }

        // Bitmap headers ignore the xDpi and yDpi passed in; the DPI comes from the file itself.
        return readBitmapHeader(data, imageFormat);
    }

    /**
     * Read information about an image. We do not promise that this will be super fast, nor that we aren't keeping
     * some data in memory.
     *
     * @param image
     * @param imageFormat
     * @return
     * @throws IOException
     */
    public static ImageInfo readBitmapHeader(byte[] image, int imageFormat) throws IOException {
        ImageIO.setUseCache(useIioCache);

        if (!decoderSemaphore)
            return _readBitmapHeader(image, imageFormat);

        DebugException2.breakIfDebug();

        if (synchronizedDecoding) {
            synchronized (ImageHandler.class) {
                return _readBitmapHeader(image, imageFormat);
            }
        }

        return _readBitmapHeader(image, imageFormat);
    }

    /**
     * Identify the file format.
     *
     * @param data
     * @return IMAGE_TYPE_xxx.
     */
    public static int getFileFormat(byte[] data) {
        // The metafile signature check reads up to byte 43, so anything shorter than 44 bytes is
        // reported as unknown.
        if (data.length < 44)
            return HtmlImage.BITMAP_UNKNOWN;

        boolean isGzip = false;

        // handle gzipped wmfs and emfs
        if ((data[0] == (byte) 0x1f) && (data[1] == (byte) 0x8b)) {
            try {
                data = decompressWmf(data);
                isGzip = true;
            } catch (IOException ex) {
                return HtmlImage.BITMAP_UNKNOWN;
            }
        }

        // identify the format by its leading signature bytes
        if ((data[0] == (byte) 0xD7) && (data[1] == (byte) 0xCD) && (data[2] == (byte) 0xC6) && (data[3] == (byte) 0x9A))
            return isGzip ? HtmlImage.BITMAP_WMZ : HtmlImage.BITMAP_WMF;
        if ((data[40] == (byte) 0x20) && (data[41] == (byte) 0x45) && (data[42] == (byte) 0x4D) && (data[43] == (byte) 0x46))
            return isGzip ? HtmlImage.BITMAP_EMZ : HtmlImage.BITMAP_EMF;
        if ((data[0] == (byte) 0x42) && (data[1] == (byte) 0x4D))  // BMP
            return HtmlImage.BITMAP_BMP;
        if ((data[0] == (byte) 0xFF) && (data[1] == (byte) 0xD8))     // JPEG
            return HtmlImage.BITMAP_JPG;
        if ((data[0] == (byte) 0x47) && (data[1] == (byte) 0x49) && (data[2] == (byte) 0x46) && (data[3] == (byte) 0x38) && (data[4] == (byte) 0x39) && (data[5] == (byte) 0x61))
            return HtmlImage.BITMAP_GIF;
        if ((data[0] == (byte) 0x89) && (data[1] == (byte) 0x50) && (data[2] == (byte) 0x4E) && (data[3] == (byte) 0x47))
            return HtmlImage.BITMAP_PNG;
        if (((data[0] == (byte) 0x49) && (data[1] == (byte) 0x49)) ||
                ((data[0] == (byte) 0x4D) && (data[1] == (byte) 0x4D) && (data[2] == (byte) 0x2a) && (data[3] == (byte) 0x0)))
            return HtmlImage.BITMAP_TIF;

        return HtmlImage.BITMAP_UNKNOWN;
    }

    /**
     * The stream must be closed before toByteArray so the gzip trailer is written. Without it the
     * output would be truncated.
     */
    private static byte[] gzipCompress(byte[] data) throws IOException {
        ByteArrayInputStream emf = new ByteArrayInputStream(data);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStream gzos = new GZIPOutputStream(bos);

        byte[] buf = new byte[4096];
        while (true) {
            int len = emf.read(buf, 0, buf.length);
            if (len == -1)
                break;
            gzos.write(buf, 0, len);
        }
        gzos.close();
        return bos.toByteArray();
    }

    /**
     * This decompresses any gzip data, not only metafiles. It throws IOException when the data is
     * not valid gzip.
     */
    public static byte[] decompressWmf(byte[] data) throws IOException {
        ByteArrayOutputStream emf = new ByteArrayOutputStream();
        InputStream gzis = new GZIPInputStream(new ByteArrayInputStream(data));

        byte[] buf = new byte[4096];
        while (true) {
            int len = gzis.read(buf, 0, buf.length);
            if (len == -1)
                break;
            emf.write(buf, 0, len);
        }
        return emf.toByteArray();
    }

    /**
     * Make sure the extension on the file name matches the type of data. We LOOK at the data, not primarily use the extension.
     *
     * @param filename Filename
     * @param data     Image data.
     * @return Filename, possibly with updated extension.
     */
    public static String ensureCorrectExtension(String filename, byte[] data) {
        try {
            ImageInfo imgInfo = readBitmapHeader(data, HtmlImage.BITMAP_UNKNOWN, 96, 96);
            // When the name has no dot, lastIndexOf gives -1, so the whole name is compared as the
            // extension and the new extension is added after the whole name.
            if (HtmlImage.stringToTypeNoError(filename.substring(filename.lastIndexOf('.') + 1)) != imgInfo.getFormat())
                filename = (filename.lastIndexOf('.') < 0 ? filename + '.' : filename.substring(0, filename.lastIndexOf('.') + 1)) + HtmlImage.typeToStr(imgInfo.getFormat());
        } catch (IOException ignored) {

        }

        return filename;
    }

    /****
     * Converts an image to one of the acceptable formats. If the image is already in an acceptable
     * format it is returned unchanged, otherwise it is converted to the first acceptable format.
     *
     * @param image             input image (bit stream)
     * @param inFormat          format of input image (IMAGE_TYPE_x)
     * @param acceptableFormats acceptable format for images (IMAGE_TYPE_x); PNG if none given
     * @return the image in an acceptable format.
     * @throws IOException
     */
    private static FullImage convertToAcceptableFormat(byte[] image, int inFormat, int[] acceptableFormats)
            throws IOException {
        // The header is read before conversion. This fails with ImageInfoException on data Imaging
        // cannot identify, even when the format is already acceptable.
        ImageInfo imageInfo = _readBitmapHeader(image, inFormat);

        if (acceptableFormats == null || acceptableFormats.length < 1)
            acceptableFormats = new int[]{HtmlImage.BITMAP_PNG};

        // Only the first acceptable format is ever produced; the others count only as "already
        // fine".
        if (!ArrayUtils.contains(acceptableFormats, imageInfo.getFormat())) {
            final ImageFormat toFormat = toImagingFormat(acceptableFormats[0]);
            // The converted image keeps the source's size and DPI, with only the format changed.
            imageInfo = new ImageInfo(imageInfo.getSizeX(), imageInfo.getSizeY(), imageInfo.getDpiX(), imageInfo.getDpiY(), acceptableFormats[0]);
            try {
                BufferedImage bufferedImage = ImageHandler.bitmapToImage(image, inFormat);
                image = Imaging.writeImageToBytes(bufferedImage, toFormat);
            } catch (final ImageWriteException ex) {
                throw new ImageConversionException(ex);
            }
        }

        return new FullImage(imageInfo, image);
    }

    /**
     * interface to show getting the image info - may be slow
     *
     * @param image
     * @param imageFormat
     * @return
     * @throws IOException
     */
    public static ImageInfo _readBitmapHeader(byte[] image, int imageFormat) throws IOException {
        org.apache.commons.imaging.ImageInfo iinfo;
        try {
            // Imaging can throw IllegalArgumentException as well as ImageReadException on data it
            // cannot parse; both are wrapped so callers only need to handle IOException.
            iinfo = Imaging.getImageInfo(image);
        } catch (final ImageReadException | IllegalArgumentException ex) {
            throw new ImageInfoException(ex);
        }

        int sizeX = iinfo.getWidth();
        int sizeY = iinfo.getHeight();
        int format = toFormatCode(iinfo.getFormat());
        // GIF and a reported resolution of 0 both become -1, which callers read as "resolution
        // unknown" rather than as a real zero DPI.
        int dpiX = format == HtmlImage.BITMAP_GIF ? -1 : iinfo.getPhysicalWidthDpi();
        dpiX = dpiX == 0 ? -1 : dpiX;
        int dpiY = format == HtmlImage.BITMAP_GIF ? -1 : iinfo.getPhysicalHeightDpi();
        dpiY = dpiY == 0 ? -1 : dpiY;
        return new ImageInfo(sizeX, sizeY, dpiX, dpiY, format);
    }

    private static ImageFormat toImagingFormat(int format) {
        switch (format) {
            case HtmlImage.BITMAP_BMP:
                return ImageFormats.BMP;

            case HtmlImage.BITMAP_EMF:
            case HtmlImage.BITMAP_EMZ:
            case HtmlImage.BITMAP_WMF:
            case HtmlImage.BITMAP_WMZ:
                // Metafiles cannot be mapped to an Imaging format, so callers must route them
                // elsewhere before reaching this.
                throw new UnsupportedOperationException("Metafile images are not supported by Apache Commons Imaging, " +
                        "therefore, they should be handled elsewhere in the Fabrikam engine.");

            case HtmlImage.BITMAP_GIF:
                return ImageFormats.GIF;

            case HtmlImage.BITMAP_JPG:
                return ImageFormats.JPEG;

            case HtmlImage.BITMAP_PNG:
                return ImageFormats.PNG;

            case HtmlImage.BITMAP_TIF:
                return ImageFormats.TIFF;

            case HtmlImage.BITMAP_UNKNOWN:
                return ImageFormats.UNKNOWN;

            default:
                throw new IllegalArgumentException(String.format("format %s is not a valid format", format));
        }
    }

    private static int toFormatCode(final ImageFormat format) {
        // The cast assumes Imaging reports an ImageFormats constant; any format other than the
        // five listed maps to IMAGE_TYPE_unknown instead of failing.
        switch ((ImageFormats) format) {
            case BMP:
                return HtmlImage.BITMAP_BMP;
            case GIF:
                return HtmlImage.BITMAP_GIF;
            case JPEG:
                return HtmlImage.BITMAP_JPG;
            case PNG:
                return HtmlImage.BITMAP_PNG;
            case TIFF:
                return HtmlImage.BITMAP_TIF;
            default:
                return HtmlImage.BITMAP_UNKNOWN;
        }
    }

    /**
     * Get original width and height of a SVG image.
     *
     * @param svgBytes SVG image
     * @return (int[0]) = width and (int[1]) = height
     */
    public static int[] getSvgWidthHeight(byte[] svgBytes) throws IOException {
        // This goes through the ImageIO path, so it depends on an SVG reader being registered with
        // ImageIO.
        BufferedImage svgImage = bitmapToImage(svgBytes, HtmlImage.RENDER_SVG);
        return new int[]{svgImage.getWidth(), svgImage.getHeight()};
    }

}
