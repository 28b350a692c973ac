package net.evsavo.format.htm;

import java.io.OutputStream;

/**
 * Represents one image (picture) in the document.
 */
public class HtmlImage {

    /**
     * Unknown bitmap format.
     */
    public static final int BITMAP_UNKNOWN = 0;

    /**
     * PNG bitmap format.
     */
    public static final int BITMAP_PNG = 1;

    /**
     * The PNG extension string; typeToStr returns the literal "png" rather than this constant.
     */
    public static final String BITMAP_PNG_STR = "png";

    /**
     * JPEG bitmap format.
     */
    public static final int BITMAP_JPG = 2;

    /**
     * TIF bitmap format.
     */
    public static final int BITMAP_TIF = 3;

    /**
     * BMP bitmap format.
     */
    public static final int BITMAP_BMP = 4;

    /**
     * GIF bitmap format.
     */
    public static final int BITMAP_GIF = 5;

    /**
     * WMF bitmap (metafile) format.
     */
    public static final int BITMAP_WMF = 6;

    /**
     * WMZ bitmap (metafile) format.
     */
    public static final int BITMAP_WMZ = 7;

    /**
     * EMF bitmap (metafile) format.
     */
    public static final int BITMAP_EMF = 8;

    /**
     * EMZ bitmap (metafile) format.
     */
    public static final int BITMAP_EMZ = 9;

    /**
     * Render as an SVG.
     */
    public static final int RENDER_SVG = 10;

    /**
     * Render as an SVG.
     */
    public static final String RENDER_SVG_STR = "svg";

    /**
     * Render as an PDF.
     */
    public static final int RENDER_PDF = 11;

    /**
     * Render as an EPS.
     */
    public static final int RENDER_EPS = 12;


    /**
     * All image state (name, stream, type, written flag) lives in this ImageData.
     */
    ImageData image;


    /**
     * Create a HtmlImage with an empty filename whose data is held in memory.
     */
    public HtmlImage() {
        this.image = new ImageData();
    }


    /**
     * Create a HtmlImage - establish a stream and name but don't write the file. The stream will be written later.
     *
     * @param fileName   The filename for this image.
     * @param fileStream The stream to write to.
     */
    public HtmlImage(String fileName, OutputStream fileStream) {
        this.image = new ImageData(fileName, fileStream);
    }

    /**
     * Create a HtmlImage - just set the URL. Don't write a file.
     *
     * @param fileName   The filename for this image.
     */
    public HtmlImage(String fileName) {
        this.image = new ImageData(fileName);
    }

    /**
     * Create a HtmlImage whose data is held in memory. If embedded, the image has no filename, else an empty one.
     */
    public HtmlImage(boolean embedded) {
        this.image = new ImageData(embedded);
    }

    /**
     * Get the name of the image (for linking).
     *
     * @return The filename.
     */
    public String getName() {
        return this.image.getFileName();
    }


    /**
     * WMF, WMZ, EMF and EMZ count as metafiles; all other types, including SVG, PDF and EPS, do
     * not.
     */
    public static boolean isMetafile(int bitmapType) {
        return bitmapType == HtmlImage.BITMAP_WMF || bitmapType == HtmlImage.BITMAP_WMZ ||
                bitmapType == HtmlImage.BITMAP_EMF || bitmapType == HtmlImage.BITMAP_EMZ;
    }


    /**
     * Set the bitmap type.
     *
     * @param typ The bitmap type to set.
     */
    public void setBitmapType(int typ) {
        this.image.setBitmapType(typ);
    }


    /**
     * Retrieve the bitmap type.
     *
     * @return the bitmap type.
     */
    public int getBitmapType() {
        return this.image.getBitmapType();
    }


    /**
     * Get the stream of the image so can handle embedded images.
     */
    public OutputStream getStream() {
        return this.image.getStream();
    }


    /**
     * Returns file type as an int based on filename extension. Throws if the type is unknown.
     *
     * @param ext The extension ("wmf", etc.).
     * @return An int identifying the type.
     */
    public static int stringToType(String ext) {
        // A type of 0 is treated as unknown and rejected here.
        int rtn = HtmlImage.stringToTypeNoError(ext);
        if (rtn == HtmlImage.BITMAP_UNKNOWN)
            throw new IllegalArgumentException("unknown bitmap type " + ext);
        return rtn;
    }


    /**
     * Returns file type as an int based on filename extension. 0 for no known type.
     *
     * @param ext The extension ("wmf", etc.).
     * @return An int identifying the type.
     */
    public static int stringToTypeNoError(String ext) {
        // A full filename is accepted as well: only the text after the last dot is used, so
        // "pic.PNG" gives 1.
        int pos = ext.lastIndexOf('.');
        if (pos != -1)
            ext = ext.substring(pos + 1);
        // Matching ignores case, so "JPEG" and "jpeg" are both accepted.
        ext = ext.toLowerCase();
        if (ext.equals("png"))
            return HtmlImage.BITMAP_PNG;
        else if (ext.equals("jpg") || ext.equals("jpeg"))
            return HtmlImage.BITMAP_JPG;
        else if (ext.equals("tif") || ext.equals("tiff"))
            return HtmlImage.BITMAP_TIF;
        else if (ext.equals("bmp") || ext.equals("dib"))
            return HtmlImage.BITMAP_BMP;
        else if (ext.equals("gif"))
            return HtmlImage.BITMAP_GIF;
        else if (ext.equals("wmf"))
            return HtmlImage.BITMAP_WMF;
        else if (ext.equals("wmz"))
            return HtmlImage.BITMAP_WMZ;
        else if (ext.equals("emf"))
            return HtmlImage.BITMAP_EMF;
        else if (ext.equals("emz"))
            return HtmlImage.BITMAP_EMZ;
        else if (ext.equals(HtmlImage.RENDER_SVG_STR))
            return HtmlImage.RENDER_SVG;
        else if (ext.equals("pdf"))
            return HtmlImage.RENDER_PDF;
        else if (ext.equals("eps"))
            return HtmlImage.RENDER_EPS;
        else
            return HtmlImage.BITMAP_UNKNOWN;
    }


    /**
     * Returns file type as a string based on enum.
     *
     * @param type The type.
     * @return An string identifying the extension.
     */
    public static String typeToStr(int type) {
        // The mapping is not a round trip: jpeg, tiff and dib map back to jpg, tif and bmp.
        switch (type) {
            case BITMAP_PNG:
                return "png";

            case BITMAP_JPG:
                return "jpg";

            case BITMAP_TIF:
                return "tif";

            case BITMAP_BMP:
                return "bmp";

            case BITMAP_GIF:
                return "gif";

            case BITMAP_WMF:
                return "wmf";

            case BITMAP_WMZ:
                return "wmz";

            case BITMAP_EMF:
                return "emf";

            case BITMAP_EMZ:
                return "emz";

            case RENDER_SVG:
                return RENDER_SVG_STR;

            case RENDER_PDF:
                return "pdf";

            case RENDER_EPS:
                return "eps";

            default:
                // BITMAP_UNKNOWN (0) and any other value throw here.
                throw new IllegalArgumentException("Unknown file type: " + type);
        }

    }


    public boolean didWrite() {
        return this.image.isWritten();
    }


    public String mimeString() {
        // Throws IllegalArgumentException when the bitmap type is unknown or unset.
        int type = this.getBitmapType();
        if (type == RENDER_SVG)
            return "image/svg+xml";
        if (type == BITMAP_JPG)
            return "image/jpeg";
        if (type == RENDER_PDF)
            return "application/pdf";
        return "image/" + typeToStr(type);
    }
}
