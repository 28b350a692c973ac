package net.evsavo.format;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper for a package and all of its files.
 */
public class PackageBundle implements Serializable {
    /**
     * Holds a package's own bytes, its relationships bytes and its contained files. The
     * relationships bytes stay null until setRelsContents is called; nothing in this class fills
     * them.
     */
    private String name;
    private byte[] contents;
    private byte[] relsContents;
    private List files;

    /**
     * A wrapper for a package and all of its files.
     *
     * @param filename
     * @param fileContents
     */
    public PackageBundle(String filename, byte[] fileContents) {
        name = filename;
        contents = fileContents;
        // The file list starts empty and keeps files in the order addFile was called, duplicates
        // included.
        files = new ArrayList();
    }

    public String getName() {
        return name;
    }

    public byte[] getContents() {
        return contents;
    }

    public byte[] getRelsContents() {
        return relsContents;
    }

    public void setRelsContents(byte[] relsFileContents) {
        relsContents = relsFileContents;
    }

    public void addFile(PackageFile file) {
        files.add(file);
    }

    public List getFiles() {
        // Returns the live list, so changes made by the caller change this bundle.
        return files;
    }

    /**
     * A file in a package bundle.
     */
    public static class PackageFile implements Serializable {
        private String name;
        private byte[] contents;
        private String contentType;

        /**
         * A file in a package bundle.
         *
         * @param filename
         * @param fileContents
         * @param contentType
         */
        public PackageFile(String filename, byte[] fileContents, String contentType) {
            name = filename;
            contents = fileContents;
            this.contentType = contentType;
        }

        public String getName() {
            return name;
        }

        public byte[] getContents() {
            return contents;
        }

        public String getContentType() {
            return contentType;
        }
    }
}
