package net.evsavo.util;

/**
 * The path helpers under the names the 001 sources use; the same as FileUtils2.
 */
public class PathUtils extends FileUtils2 {

    /** @see FileUtils2#normalizeSeparators(String) */
    public static String fixSlashes(String path) {
        return normalizeSeparators(path);
    }

    /** @see FileUtils2#joinPath(String, String) */
    public static String join(String path, String file) {
        return joinPath(path, file);
    }
}
