package net.evsavo.env;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A ZIP file writer that lets us specify the compression on a file by file basis.
 * May be populated by adding files until finish() or close() is called.
 */
public class ZipWriter extends OutputStream {
    /**
     * The stream that the zip is built on top of.
     */
    private ZipOutputStream zipStream;

    /**
     * Constructor which makes a new ZIP file. */
    public ZipWriter(OutputStream file) {
        zipStream = new ZipOutputStream(file);
    }

    /**
     * Starts adding a new file to the ZIP. The data is written to the ZIP via
     * the <code>write</code> commands.
     *
     * @param filename filename for the file within the zip
     * @throws IOException if unable to start the writing of the entry.
     */
    public void startEntry(String filename) throws IOException {
        //convert path to zip entry
        filename = normalizePath(filename);
        ZipEntry ze = new ZipEntry(filename);
        zipStream.putNextEntry(ze);
    }

    /**
     * Zip entry names use forward slashes, so Windows separators are converted here.
     */
    private String normalizePath(String filename) {
        return filename.replace('\\', '/');
    }

    /**
     * Write an array of bytes to the current zip entry.
     * @param data data to write to zip file.
     * @throws IOException if unable to write the next part of the entry.
     */
    @Override
    public void write(byte[] data) throws IOException {
        zipStream.write(data);
    }

    /**
     * Write part of an array of bytes to the current zip entry.
     * @param b
     * @param off
     * @param len
     * @throws IOException if unable to write the next part of the entry.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        zipStream.write(b, off, len);
    }

    /**
     * Flush the stream (write the next chunk).
     * @throws IOException if unable to write the next part of the entry.
     */
    @Override
    public void flush() throws IOException {
        zipStream.flush();
    }

    /**
     * Close the ZIP file. Adds the directory entries as well and closes the underlying stream. */
    @Override
    public void close() throws IOException {
        zipStream.finish();
        zipStream.close();
    }

    /**
     * Writes the contents of a stream to the zip.
     * @param stream Byte array stream we are writing to the zip.
     * @throws IOException if unable to write the stream.
     */
    public void writeStream(ByteArrayOutputStream stream) throws IOException {
        stream.writeTo(zipStream);
    }

    /**
     * Writes a single byte to the zip.
     * @param data byte to write.
     * @throws IOException if unable to write the next byte.
     */
    @Override
    public void write(int data) throws IOException {
        zipStream.write(data);
    }

    /**
     * Closes the zip entry (do not write any more data to it).
     * @throws IOException if unable to close the entry.
     */
    public void closeEntry() throws IOException {
        zipStream.closeEntry();
    }

    /**
     * Add an entry with the data in a byte array.
     * @param filename filename for the zip entry.
     * @param data data to write.
     * @throws IOException if unable to write the entry.
     */
    public void writeEntry(String filename, byte[] data) throws IOException {
        // startEntry normalizes again, which does no harm since the replace gives the same result
        // twice.
        filename = normalizePath(filename);
        startEntry(filename);
        write(data);
        closeEntry();
    }

    /**
     * Write a zip entry to the file.
     * @param filename filename for the zip entry.
     * @param stream actual stream of the file contents.
     * @throws IOException if unable to write the entry.
     */
    public void writeEntry(String filename, ByteArrayOutputStream stream) throws IOException {
        filename = normalizePath(filename);
        startEntry(filename);
        writeStream(stream);
        closeEntry();
    }

    /**
     * Writes the file fully stored (ie, uncompressed).
     * @param filename filename for the zip entry.
     * @param data actual stream of the file contents.
     * @throws IOException if unable to write the entry.
     */
    public void writeStoredEntry(String filename, byte[] data) throws IOException {
        filename = normalizePath(filename);
        ZipEntry ze = new ZipEntry(filename);
        ze.setMethod(ZipEntry.STORED);
        ze.setCompressedSize(data.length);
        ze.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.reset();
        crc.update(data);
        ze.setCrc(crc.getValue());

        zipStream.putNextEntry(ze);
        zipStream.write(data);
        zipStream.closeEntry();
    }

    public void finish() throws IOException {
        zipStream.finish();
    }
}
