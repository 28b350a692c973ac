package net.evsavo.format.htm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * The filename, stream and data of one image.
 */
public class ImageData {
    private String fileName;
    private OutputStream stream;
    private int bitmapType;
    private boolean written = false;
    private String encoded;


    public ImageData() {
        // The no-argument form keeps the data in memory with an empty filename.
        this.fileName = "";
        this.stream = new ByteArrayOutputStream();
    }


    /**
     * Constructor.
     *
     * @param fileName   The filename for this image.
     * @param fileStream The stream to write to.
     */
    public ImageData(String fileName, OutputStream fileStream) {
        // A null filename is stored as an empty string.
        this.fileName = fileName == null ? "" : fileName;
        this.stream = fileStream;
    }


    /**
     * Constructor.
     *
     * @param fileName   The filename for this image.
     */
    public ImageData(String fileName) {
        this.fileName = fileName == null ? "" : fileName;
        // With no stream, write only marks the image as written.
        this.stream = null;
    }


    /**
     * Constructor. The data is held in memory; if embedded the image has no filename, else an empty one.
     */
    public ImageData(boolean embedded) {
        if (embedded) {
            // An embedded image keeps a null filename, unlike the other constructors, so
            // getFileName can return null.
            this.fileName = null;
            this.stream = new ByteArrayOutputStream();
        } else {
            this.fileName = "";
            this.stream = new ByteArrayOutputStream();
        }
    }


    /**
     * Set a new filename for the image. Do NOT call this once the image is written and needing to use the old filename.
     *
     * @param fileName The new filename.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    /**
     * Get the filename (used in output file).
     *
     * @return The filename.
     */
    public String getFileName() {
        return this.fileName;
    }


    /**
     * Write the data for the image. Only the first call writes.
     *
     * @param data The image data.
     * @throws IOException If writing to the stream fails.
     */
    public void write(byte[] data) throws IOException {
        // The flag is set before writing, so a write that throws still counts as written and later
        // calls do nothing.
        if (this.written)
            return;
        else
            this.written = true;

        if (this.stream != null) {
            this.stream.write(data);
            // Flushed after each write, so the data reaches the stream right away.
            this.stream.flush();
        }
    }


    boolean isWritten() {
        return this.written;
    }


    /**
     * Get the stream of the image so can handle embedded images.
     */
    public OutputStream getStream() {
        return this.stream;
    }


    /**
     * Set the bitmap type.
     *
     * @param typ The bitmap type to set.
     */
    public void setBitmapType(int typ) {
        this.bitmapType = typ;
    }


    /**
     * Retrieve the bitmap type.
     *
     * @return the bitmap type.
     */
    public int getBitmapType() {
        return this.bitmapType;
    }


    @Override
    public String toString() {
        // Any type other than PNG prints as JPG.
        return "img[" + fileName + ":" + ((bitmapType == HtmlImage.BITMAP_PNG) ? "PNG" : "JPG") + "]" +
                ((stream != null) ? "DATA" : "");
    }


    /**
     * Returns null until encode has been called.
     */
    public String getEncoded() {
        if (this.encoded != null)
            return encoded;
        else
            return null;
    }


    public String encode(byte[] data)
    {
        // The bytes are encoded as Base64 and the result is cached for getEncoded; each call
        // replaces the cached value.
        this.encoded = new String(Base64.encodeBase64(data));
        return this.encoded;
    }

}
