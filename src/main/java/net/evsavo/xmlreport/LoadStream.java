/*
 * Pairs an input stream with its filename. close closes the stream only when one was given, so a
 * null stream is allowed.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;

public class LoadStream {
    private InputStream stream;
    private String filename;

    public LoadStream(InputStream stream, String filename) {
        this.stream = stream;
        this.filename = filename;
    }

    public InputStream getStream() {
        return stream;
    }

    public String getFilename() {
        return filename;
    }

    public void close() throws IOException {
        if (stream != null)
          stream.close();
    }

}
