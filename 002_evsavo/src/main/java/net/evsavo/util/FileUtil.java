package net.evsavo.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The file helpers under the names the 001 sources use; the same as FileUtils2.
 */
public class FileUtil extends FileUtils2 {

    /** @see FileUtils2#baseName(String) */
    public static String getFileName(String path) {
        return baseName(path);
    }

    /** @see FileUtils2#toBackslashes(String) */
    public static String toBackslashPath(String filename) {
        return toBackslashes(filename);
    }

    /** @see FileUtils2#combinePath(String, String) */
    public static String combine(String path, String file) {
        return combinePath(path, file);
    }

    /** @see FileUtils2#classifyPath(String) */
    public static int getPathType(String filename) {
        return classifyPath(filename);
    }

    /** @see FileUtils2#openStream2(String) */
    public static InputStream openStream(String filename) throws IOException {
        return openStream2(filename);
    }

    /** @see FileUtils2#readAllBytes(InputStream) */
    public static byte[] readAll(InputStream stream) throws IOException {
        return readAllBytes(stream);
    }
}
