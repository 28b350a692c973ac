package net.evsavo.datasource;

import java.io.InputStream;

/** Simple container class for both the input and the encoding of it. */
public class InputDataContainer {
    /**
     * The stream is held as given and not read or closed here. Whoever takes it from
     * getInputStream owns it and must close it.
     */
    private InputStream inputStream;
    /**
     * Name of the character encoding of the stream's bytes. It may be null when the source does
     * not know it.
     */
    private String encoding;

    public InputDataContainer(InputStream in,
                        String encoding) {
        this.inputStream = in;
        this.encoding = encoding;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getEncoding() {
        return encoding;
    }
}
