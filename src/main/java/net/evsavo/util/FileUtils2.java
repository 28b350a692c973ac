package net.evsavo.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.env.DebugException2;

/**
 * Various file-related utilities
 */
public class FileUtils2 {

    /** classification result value indicating a traditional file object */
    public static final int TYPE_LOCAL = 0x0001;
    /** classification result value indicating a UNC file reference */
    public static final int TYPE_UNC = 0x0002;
    /** classification result value indicating a URL */
    public static final int TYPE_URL = 0x0004;
    /** classification result value indicating an empty string */
    public static final int TYPE_EMPTY = 0x0010;
    public static final int TYPE_RESERVED_32 = 0x0020;
    public static final int TYPE_RESERVED_64 = 0x0040;
    public static final int TYPE_RESERVED_128 = 0x0080;

    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    public static final String BITMAP_TYPE = "bitmap";
    public static final String HTML_TYPE = "html";
    public static final String JSON_TYPE = "json";
    public static final String OPEN_XML_TYPE = "open-xml";
    public static final String PDF_TYPE = "pdf";
    public static final String TXT_TYPE = "txt";
    public static final String XML_TYPE = "xml";

    private static final Map<String, String> MIME_TYPES_BY_EXTENSION = new HashMap<>();

    static {
        MIME_TYPES_BY_EXTENSION.put("bmp", "image/bmp");
        MIME_TYPES_BY_EXTENSION.put("docm", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES_BY_EXTENSION.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES_BY_EXTENSION.put("htm", "text/html");
        MIME_TYPES_BY_EXTENSION.put("html", "text/html");
        MIME_TYPES_BY_EXTENSION.put("gif", "image/gif");
        MIME_TYPES_BY_EXTENSION.put("jpg", "image/jpeg");
        MIME_TYPES_BY_EXTENSION.put("jpeg", "image/jpeg");
        MIME_TYPES_BY_EXTENSION.put("json", "application/json");
        MIME_TYPES_BY_EXTENSION.put("pdf", "application/pdf");
        MIME_TYPES_BY_EXTENSION.put("pptm", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES_BY_EXTENSION.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES_BY_EXTENSION.put("tif", "image/tiff");
        MIME_TYPES_BY_EXTENSION.put("tiff", "image/tiff");
        MIME_TYPES_BY_EXTENSION.put("txt", "text/plain");
        MIME_TYPES_BY_EXTENSION.put("text", "text/plain");
        MIME_TYPES_BY_EXTENSION.put("xlsm", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES_BY_EXTENSION.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES_BY_EXTENSION.put("xml", "text/xml");
    }

    /**
     * Resolve a list filespec to actual files.
     * If it names an existing file, it returns the filespec.
     * @param fileSpec string which can include wildcards.
     * @return the files represented by the filespec.
     */
    public static String[] listFiles(String fileSpec) {
        // If there is no wildcard, return the filespec.
        if (new File(fileSpec).exists()) {
            // The same File is re-created for each check; a path that exists but is neither a file
            // nor a directory falls through to wildcard matching.
            if (new File(fileSpec).isFile())
                return new String[]{fileSpec};
            else if (new File(fileSpec).isDirectory()) {
                DebugException2.breakIfDebug();
                // Names from File.list carry no directory prefix, unlike the single-file case,
                // which returns the spec as given.
                return new File(fileSpec).list();
            }
        }

        int pos1 = fileSpec.lastIndexOf('/');
        int pos2 = fileSpec.lastIndexOf('\\');
        // The last separator of either kind splits the directory from the name pattern.
        int pos = (pos1 == -1 ? pos2 : (pos2 == -1 ? pos1 : Math.max(pos1, pos2)));
        if (pos == -1)
            return new File(".").list(new FileUtils2.WildcardFilter(fileSpec));

        DebugException2.breakIfDebug();
        // File.list returns null when the directory is missing or unreadable.
        return new File(fileSpec.substring(0, pos)).list(new FileUtils2.WildcardFilter(fileSpec.substring(pos + 1)));
    }

    /** select files from performing list using *,? wildcard patters. */
    private static class WildcardFilter implements FilenameFilter {
        private String pattern;

        public WildcardFilter(String fileSpec) {
            StringBuffer buffer = new StringBuffer();
            char[] chars = fileSpec.toCharArray();
            for(int index = 0; index < chars.length; index++) {
                // Only '*' and '?' become wildcards; regex metacharacters are escaped so they
                // match literally.
                if (chars[index] == '*')
                    buffer.append(".*");
                else if (chars[index] == '?')
                    buffer.append(".");
                else if ("+()^$.{}[]|\\".indexOf(chars[index]) != -1)
                    buffer.append('\\').append(chars[index]);
                else
                    buffer.append(chars[index]);
            }
            pattern = buffer.toString();
        }

        /**
         * Check if the filename matches the filter
         * @param dir the directory in which the file was found.
         * @param name the name of the file.
         * @return true if the name matches the pattern.
         */
        @Override
        public boolean accept(File dir, String name) {
            // String.matches must cover the whole name, so "*.txt" rejects "a.txt.bak". Matching
            // is case-sensitive.
            return name.matches(pattern);
        }
    }

    /**
     * Read the entire conent of a stream into an array.
     * The stream is closed.
     * @param stream source of data, closed on termination
     * @return retrieved data
     */
    public static byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte tmp[] = new byte[4096];
        while (true) {
            // Reads until end of stream; the 4096-byte buffer only sets the chunk size.
            int len = stream.read(tmp);
            if (len == -1)
                break;
            buf.write(tmp, 0, len);
        }
        // Closed only on normal completion; when read throws, the stream stays open.
        stream.close();
        return buf.toByteArray();
    }

    /**
     * Classify a file reference string.
     * UNC refers to a network file specification.
     * @param filename file identifier
     * @return TYPE_LOCAL, ...
     */
    public static int classifyPath(String filename) {
        if (filename == null)
            return TYPE_EMPTY;

        filename = filename.trim();
        if (filename.length() == 0)
            return TYPE_EMPTY;

        // A colon at index 1 is taken as a drive letter such as "C:\x" and counts as local; a
        // colon anywhere else means URL.
        int pos = filename.indexOf(':');
        if (pos == -1 || pos == 1) {
            // A leading backslash is enough for UNC, so "\x" also counts as UNC.
            if (filename.startsWith("\\"))
                return TYPE_UNC;

            return TYPE_LOCAL;
        }
        return TYPE_URL;
    }

    /**
     * Open an InputStream, using URL processing if specified as a URL.
     * @param filename file specification
     * @return input stream
     */
    public static InputStream openStream(String filename) throws IOException {
        // Uses classifyPath, not isUrl, so any colon past the second character, such as
        // "mailto:x", is opened as a URL.
        if (classifyPath(filename) == TYPE_URL)
            return new URL(filename).openStream();

        return new FileInputStream(filename);
    }

    /**
     * Merge path and file to produce normalized path/file reference.
     * URLs are returned as is, other files are merged as in combinePath.
     * Windows "\" separators are converted to "/".
     * @param path to prefix to filename
     * @param file filename and possibly intervening directories (forward-slash segment separator)
     * @return merged string
     */
    public static String joinPath(String path, String file) {
        // Backslashes are turned into '/' in both branches, URLs included.
        if (isUrl(file))
            return file.replace("\\", "/");
        else
            return combinePath(path, file).replace("\\", "/");
    }

    /**
     * If there is a Byte Order Marker at the beginning, skip it.
     * Otherwise the bytes read are pushed back to the stream.
     * @param inputStream stream from which to remove BOM
     * @return stream wrapped in a PushbackInputStream so BOM has been bypassed
     */
    public static InputStream skipBom(InputStream inputStream) throws IOException {
        // A pushback capacity of 3 matches the length of the UTF-8 BOM, so all bytes read can be
        // returned.
        PushbackInputStream pushbackInputStream = new PushbackInputStream(new BufferedInputStream(inputStream), 3);
        byte[] bom = new byte[3];

        // One read may return fewer than 3 bytes; only that count is pushed back, and a short read
        // is never treated as a BOM.
        int count = pushbackInputStream.read(bom);
        if (count != -1) {
            // if the first three bytes are "efbbbf" in hex
            if (!(bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF)) {
                // Stale bytes past count take no part, since only count bytes are unread; a BOM
                // split over reads is not seen.
                pushbackInputStream.unread(bom, 0, count);
            }
        }
        return pushbackInputStream;
    }

    /**
     * Merge path and file to produce normalized path/file reference.
     * Transformations:
     * - a separator doubled at the join is reduced to one
     * - "dir/../" segments are removed
     * @param path used to hold file
     * @param file filename and possibly intervening directories
     * @return merged string
     */
    public static String combinePath(String path, String file) {
        StringBuffer buf = new StringBuffer(path);
        boolean pathEnd = (path.endsWith("/") || path.endsWith("\\"));
        boolean fileStart = (file.startsWith("/") || file.startsWith("\\"));
        // Adding the file to the path without a separator, or removing a doubled separator, keeps
        // exactly one at the join.
        DebugException2.breakIf(pathEnd && fileStart);
        if (pathEnd && fileStart)
            buf.append(file.substring(1));
        else if (pathEnd || fileStart)
            buf.append(file);
        else
            buf.append(File.separatorChar).append(file);

        // squelch /../
        while (true) {
            // The search starts at index 2, so a ".." at the very start is left alone; a trailing
            // ".." with nothing after it ends the loop.
            int chkPos = buf.toString().indexOf("..", 2);
            if (chkPos == -1 || chkPos + 2 >= buf.length())
                break;
            // ".." that is not a whole segment, such as "a..b", ends all further squelching.
            if ((buf.charAt(chkPos - 1) != '/' && buf.charAt(chkPos - 1) != '\\')
                    || (buf.charAt(chkPos + 2) != '/' && buf.charAt(chkPos + 2) != '\\')) {
                DebugException2.breakIfDebug();
                break;
            }

            int pos1 = buf.toString().lastIndexOf('/', chkPos - 2);
            int pos2 = buf.toString().lastIndexOf('\\', chkPos - 2);
            // With no earlier separator this gives 0, and the leading segment is removed: "a/../b"
            // gives "b".
            int pos = Math.max(pos1, pos2) + 1;
            // Removes "dir/../" as one span, through the separator after "..".
            buf.delete(pos, chkPos + 3);
        }

        return buf.toString();
    }

    /**
     * Merge absolute file reference with relative reference.
     * If filename is a URL or absolute (such as "/root" or "a:\raiz"), it is returned unchanged.
     * @param path base path or URL
     * @param filename simple name or path relative to path
     * @return path found in merger of path and filename
     */
    public static String resolvePath(String path, String filename) {
        if (isUrl(filename)) {
            DebugException2.breakIfDebug();
            return filename;
        } else if (new File(filename).isAbsolute())
            return filename;
        else if (path == null || path.length() == 0)
            return new File(filename).getAbsolutePath();
        else if (isUrl(path)) {
            try {
                URL urlPath = new URL(path);
                if (urlPath.getPath() != null && urlPath.getPath().length() > 0)
                    filename = joinPath(urlPath.getPath(), filename);
                URL mergedURL = new URL(new URL(path), filename);
                return mergedURL.toExternalForm();
            } catch (MalformedURLException e) {
                DebugException2.breakIfDebug();
                // do what we can
                path = path.replace('\\', '/');
                filename = filename.replace('\\', '/');
                if (path.endsWith("/") || filename.startsWith("/"))
                    return path + filename;
                else
                    return path + '/' + filename;
            }
        }
        else
            try {
                // Canonical form resolves "." and ".." and symbolic links; if that fails, the
                // absolute path is used without them.
                return new File(path, filename).getCanonicalPath();
            } catch (IOException fne) {
                return new File(path, filename).getAbsolutePath();
            }
    }

    /**
     * Get path filename relative to given path.
     * In nontrivial cases this is achieved by number of ".." encountered
     * in root before filename can be found.
     * @param root path from which to make relative comparison
     * @param filename path and filename of interest.
     * @return relative path, unchanged if it cannot be made relative
     */
    public static String relativePath(String root, String filename) {
        if (StringUtils.isNullOrEmpty(root) || StringUtils.isNullOrEmpty(filename))
            return filename;

        try {
            Path pathRoot = Paths.get(root);
            Path pathFilename = Paths.get(filename);
            // relativize throws when the roots differ, such as two Windows drives; the filename is
            // then returned unchanged.
            return pathRoot.relativize(pathFilename).toString();
        } catch (Exception e) {
            DebugException2.breakIfDebug();
            return filename;
        }
    }

    /**
     * Find the extension on a filename.
     * Since no validation is done as to whether the returned value is valid,
     * the last period "." must come after the final slash "\" or forward-slash "/",
     * or the result is wrong.
     * @param filename string in which to look for the extension
     * @return filetype string after the period, not including it
     */
    public static String fileExtension(String filename) {
        int pos = filename.lastIndexOf('.');
        // With no '.', lastIndexOf gives -1 and the whole filename is returned.
        return filename.substring(pos + 1);
    }

    /**
     * Replace any occurence of / with \.
     * Leading "\\" for UNC, is always retained.
     * @param filename file reference; may be null or empty
     * @return the reference with backslash separators
     */
    public static String toBackslashes(String filename) {
        if (filename == null || filename.length() == 0)
            return filename;

        int pos = 0;
        // The two leading backslashes of a UNC name are skipped; the loop starts after them.
        if (filename.length() >= 2 && filename.charAt(0) == '\\' && filename.charAt(1) == '\\')
            pos = 2;

        StringBuffer buf = new StringBuffer(filename);
        for (; pos < buf.length(); pos++)
            if (buf.charAt(pos) == '/')
                buf.setCharAt(pos, '\\');

        return buf.toString();
    }


    /**
     * Reformat file name, substituting directory
     * separator according to OS; URLs always get "/".
     *
     * @param path name in which to muck around.
     * @return the input name with all separators converted to the one
     *         this program considers the best format according to O/S.
     */
    public static String normalizeSeparators(String path) {
        if (path == null)
            return path;

        // On Windows the separator is '\' and '/' is replaced; elsewhere the reverse.
        char separator = (System.getProperty("file.separator")).charAt(0);

        char searchfor = (separator == '/' ? '\\' : '/');
        // A URL always gets '/', whatever the platform.
        if (isUrl(path)) {
            searchfor = '\\';
            separator = '/';
        }

        return path.replace(searchfor, separator);
    }

    /**
     * Check whether string contains a protocol notation (1 or more letters
     * followed by "://").
     * @param path possible URL
     * @return true if imbedded protocol string found.
     */
    public static boolean isUrl(String path) {
        if (path == null)
            return false;

        String regexp = "[a-zA-Z]+://"; // protocols have only letters
        Pattern pattern = Pattern.compile(regexp);
        Matcher matcher = pattern.matcher(path);
        return matcher.find();
    }

    /**
     * Get canonical path to given local file.
     * Otherwise path is returned unchanged.
     * @param filename file reference
     * @return canonical path, or unchanged path
     */
    public static String canonicalPath(String filename) {
        if (classifyPath(filename) != TYPE_LOCAL)
            return filename;

        try {
            // Canonical form resolves links and relative segments; on I/O failure the input is
            // returned as given.
            return new File(filename).getCanonicalPath();
        } catch (IOException fne) {
            DebugException2.breakIfDebug();
            return filename;
        }
    }

    /**
     * Get name of file without any preceding directory name
     * @param path file reference
     * @return filename
     */
    public static String baseName(String path) {
        // The later of either separator wins; a trailing separator gives an empty name.
        int sepIndex = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
        if (sepIndex < 0)
            return path;

        return path.substring(sepIndex + 1);
    }

    /**
     * Get HTTP Content-Type header value according to specified filetype.
     * @param fileType one of BITMAP_TYPE, etc., or a full MIME type
     * @param fileExtension one of ".bmp", ..; may be null
     * @return MIME type
     */
    public static String mimeType(String fileType, String fileExtension) {
        if (fileExtension == null)
            fileExtension = "";
        else {
            fileExtension = fileExtension.toLowerCase().trim();
            // ".PNG " and "png" are treated alike.
            if (fileExtension.startsWith("."))
                fileExtension = fileExtension.substring(1);
        }

        if (fileType != null && fileType.length() > 0) {
            // A value containing '/' is passed through unchecked.
            if (fileType.contains("/"))
                return fileType;    // already mime type

            if (fileType.equals(BITMAP_TYPE)) {
                if (fileExtension.equals("png"))
                    return "image/png";
                else if (fileExtension.equals("jpg") || fileExtension.equals("jpeg"))
                    return "image/jpeg";
                else if (fileExtension.equals("bmp"))
                    return "image/bmp";
                else if (fileExtension.equals("gif"))
                    return "image/gif";
                else if (fileExtension.equals("tif") || fileExtension.equals("tiff"))
                    return "image/tiff";
                else {
                    DebugException2.breakIfDebug(); // missing bitmap type
                    // Unknown bitmap extensions fall back to a wildcard image type instead of the
                    // extension table.
                    return "image/*";
                }
            }
            else if (fileType.equals(HTML_TYPE))
                return "text/html";
            else if (fileType.equals(JSON_TYPE))
                return "application/json";
            else if (fileType.equals(PDF_TYPE))
                return "application/pdf";
            else if (fileType.equals(XML_TYPE))
                return "text/xml";
        }

        // Reached for other type names such as OPEN_XML_TYPE and TXT_TYPE, or an empty type; the
        // extension then decides.
        if (MIME_TYPES_BY_EXTENSION.containsKey(fileExtension))
            return MIME_TYPES_BY_EXTENSION.get(fileExtension);

        DebugException2.breakIf(!StringUtils.isNullOrEmpty(fileType));
        // With neither a match nor a type, the fileType itself is returned, possibly null or
        // empty.
        return fileType;
    }
}
