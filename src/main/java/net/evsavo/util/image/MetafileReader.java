package net.evsavo.util.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.ImageInfo;

import org.freehep.graphicsio.emf.EMFInputStream;

/**
 * Used to read EMF or WMF files.
 */
@SuppressWarnings("UnusedDeclaration")
public class MetafileReader
    {

    /**
     * Read the metafile and return information on it.
     *
     * @param in   the stream to read the metafile from.
     * @param xDPI the X dpi for the image. Replaced by the metafile's dpi if no default.image.dpi property is set.
     * @param yDPI the Y dpi for the image. Replaced by the metafile's dpi if no default.image.dpi property is set.
     * @param bitDepth the image type; 6 and 7 are always read as a WMF.
     *
     * @return the ImageInfo with information on the metafile.
     *         
     * @throws IOException
     *    if there is a problem reading the metafile.
     */
    public static ImageInfo readInfo(InputStream in, int xDPI, int yDPI, int bitDepth)
            throws IOException
        {
        // Image types 6 and 7 skip the header check and go straight to the WMF reader.
        if ((bitDepth == 6) || (bitDepth == 7))
            {
            // special case. can only be WMF.
            return MetafileRenderer.readImageInfo(in, xDPI, yDPI);
            }

        // we need to peek on the stream to figure out what type of metafile this is!

        int l;
        int info;

        // The mark must cover every byte read before reset: up to 40 header bytes, plus what
        // readDpi takes.
        in.mark(40);
        MetaInputStream metaIn = new MetaInputStream(in);

        ImageInfo ret;
        info = metaIn.readDword();
        // The first dword is checked against the two WMF header values. A value of 1 is the EMF
        // header record type.
        if ((info == 0x9ac6cdd7) || (info == 0x00090001))
            {
            // WMF.
            in.reset();
            ret = MetafileRenderer.readImageInfo(in, xDPI, yDPI);
            }
        else if (info == 1)
            {
            // EMF.
            l = metaIn.readDword();
            // An EMF header record is at least 88 bytes long.
            if (l < 88)
                throw new IOException("Not a windows metafile");
            // Skips the bounds and frame rectangles to reach the signature at offset 40.
            metaIn.skip(32);
            info = metaIn.readDword();
            if (info != 0x464D4520) // EMF_SIGNATURE
                throw new IOException("Not a windows metafile");
            // The stream is rewound so the reader for the chosen format starts at byte 0.
            in.reset();
            if (EvsavoWrapper.getProperty("default.image.dpi") == null)
                {
                // The DPI is read from the EMF header only when no default.image.dpi property is set.
                // Otherwise the xDPI and yDPI passed in are kept.
                int[] dpi = readDpi(in);
                xDPI = dpi[0];
                yDPI = dpi[1];
                }
            ret = EmfReader.readImageInfo(in, xDPI, yDPI);
            }
        else
            throw new IOException("Not a windows metafile");

        return ret;
        } // readInfo

    /**
     * Read the metafile and return an image created from it.
     *
     * @param in           the stream to read the metafile from.
     * @param xDPI         the X dpi for the image.
     * @param yDPI         the Y dpi for the image.
     * @param widTwips     the width of the image to use in twips.
     * @param htTwips      the height of the image to use in twips.
     *
     * @return the read Bitmap.
     *         
     * @throws IOException
     *    if there is a problem reading the metafile.
     */
    public static BufferedImage readImage(InputStream in, int xDPI, int yDPI, int widTwips, int htTwips)
            throws IOException
        {
        BufferedImage image;
        // we need to peek on the stream to figure out what type of metafile this is!

        in.mark(4);
        MetaInputStream metaIn = new MetaInputStream(in);
        // Only the first four bytes are read, and then the stream is rewound. Anything that is not
        // WMF is handed to the EMF reader.
        int info = metaIn.readDword();
        in.reset();
        if ((info == 0x9ac6cdd7) || (info == 0x00090001))
            {
            // WMF.
            MetafileRenderer wmf = new MetafileRenderer(in, xDPI, yDPI, widTwips, htTwips);
            // The image is created before the records are played, since playing draws into it.
            image = wmf.createImage();
            wmf.playRecords();
            }
        else
            {
            // EMF.
            EmfReader emf = new EmfReader(in, xDPI, yDPI);
            image = emf.createImage();
            emf.playRecords();
            }

        return image;
        } // readImage

/** Helper to get the default dpi of an EMF image. */
public static int[] readDpi(InputStream data)
throws IOException
{
  int xDPI = 0;
  int yDPI = 0;
  int[] dpi = new int[2];
  EMFInputStream emf = new EMFInputStream(data, EMFInputStream.DEFAULT_VERSION);
  int mmX = emf.readHeader().getMillimeters().width;
  int mmY = emf.readHeader().getMillimeters().height;
  int pixX = emf.readHeader().getDevice().width;
  int pixY = emf.readHeader().getDevice().height;
  // DPI is the number of device pixels per millimetre times 25.5. For 1920 pixels over 508 mm,
  // that is 96.4, truncated to 96.
  xDPI = (int)(((double)pixX)/((double)mmX)*25.5);
  yDPI = (int)(((double)pixY)/((double)mmY)*25.5);
  // reset goes back to the caller's mark, so this needs the stream to have been marked before the
  // call.
  data.reset();
  dpi[0] = xDPI;
  dpi[1] = yDPI;
  return dpi;
}
    }
