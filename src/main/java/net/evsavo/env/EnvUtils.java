/*
 * Static helpers that create temporary files in a chosen directory, wrap a stream in a
 * charset-encoding writer, and parse colour text.
 */
package net.evsavo.env;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class EnvUtils {

    public static File createTempFile(String path, String prefix, String ext) throws IOException {
        File directory = null;
        // A null path leaves directory null, so File.createTempFile falls back to the system
        // temporary directory.
        if(path != null) {
            directory = new File(path).getAbsoluteFile();
            if(!directory.exists()) {
                directory.mkdirs();
            }
        }
        String suffix = ext != null ? ext : ".tmp";
        return File.createTempFile(prefix, suffix, directory);
    }

    public static EncodedWriter wrapWriter(OutputStream out, String charsetName) throws UnsupportedEncodingException {
        return new EncodedWriter(out, charsetName);
    }

    public static Color parseColor(String color) {
        // Trimming lets " #FF0000 " decode; text that Color.decode cannot read throws
        // NumberFormatException.
        return Color.decode(color.trim());
    }
}
