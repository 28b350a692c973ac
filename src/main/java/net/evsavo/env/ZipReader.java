package net.evsavo.env;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Read the entire contents of the zip file in.
 */
public class ZipReader {
    /**
     * Size of the buffer used.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Class to hold entry information.
     */
    public static class ZipEntryData {
        /** Filename of this entry in the zip file. */
        private String fileName;
        /** Contents of that file. */
        private byte[] data;

        /**
         * Constructor - set the values.
         * @param filename filename of this entry in the zip file. 
         * @param data contents of that file. 
         */
        public ZipEntryData(String filename, byte[] data) {
            // Entry names are stored with backslashes, so callers compare them against backslash
            // paths.
            this.fileName = net.evsavo.util.FileUtils2.toBackslashes(filename);
            this.data = data;
        }

        /** Get filename of this entry in the zip file. */
        public String getFileName() {
            return fileName;
        }

        /** Get contents of that file. */
        public byte[] getData() {
            return data;
        }
    }

    /**
     * Read all the entries in the zip in.
     * @param in stream to read the zip from.
     * @return array of zip entries.
     * @throws IOException if unable to read the zip.
     */
    public static ArrayList<ZipEntryData> readEntries(InputStream in) throws IOException {
        ZipInputStream zis;
        zis = new ZipInputStream(in);
        byte[] data = new byte[BUFFER_SIZE];

        ZipEntry ze;
        ArrayList<ZipEntryData> docxFiles = new ArrayList<ZipEntryData>();
        while ((ze = zis.getNextEntry()) != null) {
            if (!ze.isDirectory()) {
                String entryName = ze.getName();
                ByteArrayOutputStream destData = new ByteArrayOutputStream();

                int len;
                // read returns -1 at the end of the current entry, not at the end of the whole
                // zip.
                while ((len = zis.read(data, 0, BUFFER_SIZE)) != -1) {
                    destData.write(data, 0, len);
                }
                destData.flush();
                docxFiles.add(new ZipEntryData(entryName, destData.toByteArray()));
                destData.close();
            }
            zis.closeEntry();
        }

        return docxFiles;
    }
}
