/*
 * OutputStreamWriter that encodes characters with a charset picked by name; an unknown name throws
 * UnsupportedEncodingException.
 */
package net.evsavo.env;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class EncodedWriter extends OutputStreamWriter {
    public EncodedWriter(OutputStream out, String charsetName) throws UnsupportedEncodingException {
        super(out, charsetName);
    }
}
