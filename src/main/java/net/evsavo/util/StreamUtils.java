package net.evsavo.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class StreamUtils
{
    /** read up to a given number of bytes from an input stream, without advancing the stream.
     * @param stream
     * @param bytes
     * @return
     * @throws IOException
     */
    public static byte[] readAtMost(InputStream stream, int bytes) throws IOException {
        // The stream must support mark and reset. Marking before the read lets reset return it to
        // where it started, so callers can peek at the head.
        stream.mark(bytes);
        byte[] b = new byte[bytes];
        // One read call only, so the result holds what that call returned, at most bytes.
        int c = stream.read(b);
        stream.reset();
        // End of stream gives -1 and becomes an empty array.
        if (c == -1)
            c = 0;
        if (c == bytes)
            return b;
        return Arrays.copyOf(b, c);
    }

    /** return buffered input stream
     * @param stream
     * @return
     */
    public static InputStream buffered(InputStream stream) {
        if (stream instanceof BufferedInputStream)
            return stream;
        return new BufferedInputStream(stream);
    }
}
