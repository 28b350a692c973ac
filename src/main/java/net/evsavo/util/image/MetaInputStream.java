package net.evsavo.util.image;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Used to read data from a Windows metafile.
 */
@SuppressWarnings("UnusedDeclaration")
public class MetaInputStream
    {
    /** the file we are reading. */
    InputStream input;

    /** the current position in the file.  */
    int position;

    /**
     * Constructor.
     *
     * @param in the stream to read the metafile.
     */
    public MetaInputStream(InputStream in)
        {
        input = in;
        }

    /**
     * Read a 4-byte float.
     *
     * @return the float at the current point in the file.
     */
    public float readFloat()
            throws IOException
        {
        byte dat[] = new byte[4];

        // The position moves forward by four bytes before the read, whatever read actually
        // returns.
        position += 4;
        // A single read call may fill fewer than four bytes; any unfilled bytes stay zero in dat.
        input.read(dat);
        // the file is little-endian, DataInputStream reads big-endian
        byte dat2[] = new byte[4];
        // The bytes are reversed so DataInputStream's big-endian readFloat decodes them as the
        // IEEE float they are in the file.
        dat2[0] = dat[3];
        dat2[1] = dat[2];
        dat2[2] = dat[1];
        dat2[3] = dat[0];

        DataInputStream din = new DataInputStream(new ByteArrayInputStream(dat2));
        return din.readFloat();
        }

    /**
     * Read a 2-byte unsigned number.
     *
     * @return the number at the current point in the file.
     */
    public int readWord()
            throws IOException
        {
        int value;

        position += 2;
        value = input.read();
        // At end of stream the result is 0, but position has already moved forward by two.
        if (value < 0)
            return 0;
        // The high byte is shifted into bits 8 to 15. For bytes 0x34, 0x12 the value is 0x1234.
        value += input.read() << 8;
        return (value & 0xffff);
        }

    /**
     * Read a 2-byte signed number.
     *
     * @return the number at the current point in the file.
     */
    public int readShort()
            throws IOException
        {
        int value;

        value = readWord();
        // Turns the unsigned word into two's complement. For 0xFFFE (65534) the result is -2.
        if (value > 32767)
            value -= 65536;
        return value;
        }

    /**
     * Read a 4-byte signed number.
     *
     * @return the number at the current point in the file.
     */
    public int readDword()
            throws IOException
        {
        int value;

        position += 4;
        value = input.read();
        // Only end of stream on the first byte gives 0. The other three bytes are added as read.
        if (value < 0)
            return 0;
        value += input.read() << 8;
        value += input.read() << 16;
        // Shifting the fourth byte into bits 24 to 31 sets the sign, so 0xFF, 0xFF, 0xFF, 0xFF
        // gives -1.
        value += input.read() << 24;
        return value;
        }

    /**
     * Read a byte.
     *
     * @return the byte at the current point in the file.
     */
    public int readByte()
            throws IOException
        {
        int value;

        position++;
        value = input.read();
        // The mask maps end of stream (-1) to 255.
        return (value & 0xff);
        }

    /**
     * Skip some number of bytes.
     *
     * @param     len    Number of bytes to skip.
     */
    public void skip(int len)
            throws IOException
        {
        // The position counts the full length up front, because the loop below keeps calling skip
        // until every byte is skipped or the stream ends.
        position += len;
        while (len > 0)
            {
            long n = input.skip(len);
            if (n <= 0)
                {
                if (input.read() < 0)
                    break;
                n = 1;
                }
            len -= n;
            }
        }

    /**
     * Return the current position in the file.
     *
     * @return the current position in the file.
     */
    public int getPosition()
        {
        return position;
        }

    /**
     * Read a Windows color value.
     *
     * @return the color at the current point in the file.
     */
    public Color readColor()
            throws IOException
        {
        // Windows colors are stored as red, green, blue and then a fourth byte, so four bytes are
        // always used.
        int r = readByte();
        int g = readByte();
        int b = readByte();
        // the fourth byte is not used
        readByte();
        return new Color(r, g, b);
        }

    }
