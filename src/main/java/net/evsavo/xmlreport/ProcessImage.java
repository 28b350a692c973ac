package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.format.image.ImageOutputBuilder;
import net.evsavo.util.LicenseException;

/**
 * Framework class for creating and processing an image report.  This is just a wrapper for ProcessGraphics2D for
 * reports that write out stand alone images to a list of pages, not to a single OutputStream.
 */
public class ProcessImage extends ProcessGraphics2D {
    /**
     * List of byte arrays - each array is the image for one page.
     */
    List<byte[]> pages = new ArrayList<>();

    /**
     * Initializes the processing of a report template (.wpt) to combine this template with data and produce multiple images.
     *
     * @param template    input stream containing the report template (.wpt file).
     * @param formatName  the format of this image - bmp, gif, jpg, png, or tif. It cannot be "eps"; use the
     *                    two-argument constructor for eps.
     * @param dpi         the dots (pixels) per inch for the images.
     * @throws net.evsavo.util.LicenseException
     *          if no valid license found or the license does not support this function
     * @throws net.evsavo.xmlreport.SetupException
     *          if you do not have the required Open/JDBC ODBC/mail  drivers
     */
    public ProcessImage(InputStream template, String formatName, int dpi) throws LicenseException, SetupException {
        // The base class is built first, so a bad format is rejected only after the template has
        // been loaded.
        super(template);

        // The check is exact and case-sensitive; only "eps" is sent to the no-dpi constructor, and
        // other strings are not checked here.
        if (formatName.equals("eps"))
            throw new IllegalArgumentException("Must set an image format of bmp, gif, jpg, png, or tif. Call constructor (InputStream template, int imageFormat) for eps & svg.");
        // The format is stored as a string here, while the int constructors store it with
        // setApiInt; getImageFormat reads it back with getApiInt.
        getProperties().set("image.format", formatName);
        // The dpi is not range-checked here; zero or negative values are stored as given.
        getProperties().set("image.dpi", dpi);
    }


    /**
     * Initializes the processing of a report template (.wpt) to combine this template with data and produce multiple images.
     *
     * @param template    input stream containing the report template (.wpt file).
     * @param formatName  the format of this image; it must be "eps".
     * @throws net.evsavo.util.LicenseException
     *          if no valid license found or the license does not support this function
     * @throws net.evsavo.xmlreport.SetupException
     *          if you do not have the required Open/JDBC ODBC/mail  drivers
     */
    public ProcessImage(InputStream template, String formatName) throws LicenseException, SetupException {
        // eps is vector output, so this constructor sets no dpi.
        super(template);

        // Anything other than exactly "eps" is rejected, so bitmap formats must use the
        // constructor that takes a dpi.
        if (!formatName.equals("eps"))
            throw new IllegalArgumentException("Must set an image format of eps. Call constructor (InputStream template, int imageFormat, int dpi) for bitmaps.");
        getProperties().set("image.format", formatName);
    }


    /**
     * Initializes the processing of a report template (.wpt) to combine this template with data and produce multiple images.
     *
     * @param template    input stream containing the report template (.wpt file).
     * @param imageFormat the format of this image - one of the bitmap formats known to ImageOutputBuilder.
     * @param dpi         the dots (pixels) per inch for the images.
     * @throws net.evsavo.util.LicenseException
     *          if no valid license found or the license does not support this function
     * @throws net.evsavo.xmlreport.SetupException
     *          if you do not have the required Open/JDBC ODBC/mail  drivers
     */
    public ProcessImage(InputStream template, int imageFormat, int dpi) throws LicenseException, SetupException {
        super(template);

        // Only keys present in BITMAP_FORMATS are accepted; a null mapping counts as unknown.
        if (ImageOutputBuilder.BITMAP_FORMATS.get(imageFormat) == null)
            throw new IllegalArgumentException("Must set an image format of bmp, gif, jpg, png, or tif. Call constructor (InputStream template, int imageFormat) for eps & svg.");
        getProperties().setApiInt("image.format", imageFormat);
        getProperties().set("image.dpi", dpi);
    }


    /**
     * Initializes the processing of a report template (.wpt) to combine this template with data and produce multiple images.
     *
     * @param template    input stream containing the report template (.wpt file).
     * @param imageFormat the format of this image; it must be the eps format (12).
     * @throws net.evsavo.util.LicenseException
     *          if no valid license found or the license does not support this function
     * @throws net.evsavo.xmlreport.SetupException
     *          if you do not have the required Open/JDBC ODBC/mail  drivers
     */
    public ProcessImage(InputStream template, int imageFormat) throws LicenseException, SetupException {
        super(template);

        // Only the value 12 is accepted by this constructor; other formats must use the
        // constructor that takes a dpi.
        if (imageFormat != 12)
            throw new IllegalArgumentException("Must set an image format of eps. Call constructor (InputStream template, int imageFormat, int dpi) for bitmaps.");
        getProperties().setApiInt("image.format", imageFormat);
    }


    /**
     * Duplication makes no sense for images as you get an array of outputs, not a single one.
     * This method throws an UnsupportedOperationException if called.
     *
     * @param out not used.
     * @return never returns.
     * @throws UnsupportedOperationException always
     */
    public ProcessReportAPIBase duplicate(OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
        // Output goes to the pages list rather than to a single stream, so a copy aimed at another
        // stream would have nowhere to write.
        throw new UnsupportedOperationException("Unsupported for images as this writes an array of page objects, not a single output stream.");
    }


    /**
     * Return the image format used.
     *
     * @return the image format used.
     */
    public int getImageFormat() {
        return getProperties().getApiInt("image.format");
    }


    /**
     * Return the resolution used (Dots (pixels) per inch).
     *
     * @return the resolution used (Dots (pixels) per inch).
     */
    public int getDpi() {
        return getProperties().getInt("image.dpi");
    }


    /**
     * List of byte arrays - each array is the image for one page.
     *
     * @return List of byte arrays.
     */
    public List<byte[]> getPages() {
        // The live list is returned, not a copy.
        return pages;
    }


    /* (non-Javadoc)
    * @see net.evsavo.xmlreport.ProcessReport#getReportType()
    */
    public int getReportType() {
        // The report type value for image.
        return 13;
    }


    /* (non-Javadoc)
    * @see net.evsavo.xmlreport.ProcessReport#getReportTypeString()
    */
    public String getReportTypeString() {
        return "image";
    }


    /* (non-Javadoc)
    * @see net.evsavo.xmlreport.ProcessReport#isPageBasedReport()
    */
    public boolean isPageBasedReport() {
        // Always page based, because each page becomes a separate image.
        return true;
    }


    /* (non-Javadoc)
    * @see net.evsavo.xmlreport.ProcessReport#setEmbededDataMode(int)
    */
    public void setEmbededDataMode(int mode) {
        // 0x10 is the embedded data flag
        if (0 != (mode & 0x10))
            throw new IllegalArgumentException("the IMAGE format does not support embedded data");
    }
}
