package net.evsavo.util.image;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Used to write data to a Windows metafile.
 */
public class MetaOutputStream
    {
    /** the file we are writing. */
    OutputStream output;


    /**
     * Constructor.
     *
     * @param    stream    the stream to create the metafile in.
     */
    public MetaOutputStream(OutputStream stream)
            throws IOException
        {
        output = stream;
        }

    /**
     * Write a 2-byte unsigned number.
     *
     * @param   value   the 2-byte unsigned number to write.
     */
    public void writeWord(int value)
            throws IOException
        {
        // Low byte first, so 0x1234 is written as 0x34 then 0x12. Bits above 16 are dropped.
        writeByte(value & 0xff);
        writeByte((value >> 8) & 0xff);
        }

    /**
     * Write the 4-byte number.
     *
     * @param   value   the 4-byte number to write.
     */
    public void writeDword(int value)
            throws IOException
        {
        // Least significant byte first. For -1 this writes four 0xFF bytes.
        writeByte(value & 0xff);
        writeByte((value >> 8) & 0xff);
        writeByte((value >> 16) & 0xff);
        writeByte((value >> 24) & 0xff);
        }

    /**
     * Write the byte-sized number.
     *
     * @param   value   the byte-sized number to write.
     */
    public void writeByte(int value)
            throws IOException
        {
        // Only the low eight bits of value reach the stream.
        output.write(value & 0xff);
        }

    /**
     * Write the Windows color value.
     *
     * @param   color   the color to write.
     */
    public void writeColor(Color color)
            throws IOException
        {
        // The byte order red, green, blue and then a zero pad matches MetaInputStream.readColor,
        // so a color written here reads back unchanged. Alpha is not written.
        writeByte(color.getRed() & 0xff);
        writeByte(color.getGreen() & 0xff);
        writeByte(color.getBlue() & 0xff);
        writeByte(0);
        }

    /**
     * Write the specified number of bytes to the file.
     *
     * @param   buffer  Bytes to write.
     * @param   offset  Offset of the first byte in the buffer.
     * @param   len     Number of bytes to write.
     */
    public void write(byte[] buffer, int offset, int len)
            throws IOException
        {
        output.write(buffer, offset, len);
        }

    /**
     * Flush the underlying stream.
     */
    public void flush()
            throws IOException
        {
        output.flush();
        }
    }
