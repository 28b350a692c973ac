/*
 * Command-line tool that reads a whole source file, passes its bytes through HexCodec.encode (or
 * HexCodec.decode when "-d" is given) and writes the result to a destination file. Arguments are
 * either "in out" or "flag in out", and the flag picks the direction. Messages come from
 * EvsavoReports resources.
 */
package net.evsavo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import net.evsavo.env.HexCodec;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;
import net.evsavo.xmlreport.EvsavoReports;

public class UuEncodeTool {

    /**
     * Main method for the HexEncode program. This program expects certain
     * arguments from the command line.
     * @param args
     *		command line arguments.
     * @throws LicenseException
     * @throws net.evsavo.xmlreport.SetupException
     */
    public static void main(String args[]) throws LicenseException, SetupException {
        ProcessReport.init();

        // Only two or three arguments are accepted; any other count prints usage and returns
        // before any file is touched.
        if (args.length != 2 && args.length != 3) {
            System.out.println("usage: HexEncode [-d] inFilename, outFilename");
            return;
        }

        boolean decode = (args.length == 3 && args[0].equals("-d"));
        // With three arguments the flag must be "-d" or "-e"; for example "-e a b" encodes, while
        // "-x a b" prints usage.
        if (args.length == 3 && !decode && !args[0].equals("-e")) {
            System.out.println("usage: HexEncode [-d] inFilename, outFilename");
            return;
        }

        String src = (args.length == 3 ? args[1] : args[0]);
        String dest = (args.length == 3 ? args[2] : args[1]);

        if (decode)
            System.out.println(EvsavoReports.getResource("util.uuencode.decode",  new Object[] {src, dest}));
        else
            System.out.println(EvsavoReports.getResource("util.uuencode.encode",  new Object[] {src, dest}));

        // Holds the file being opened at the moment, so a FileNotFoundException reports whichever
        // of source or destination failed.
        File errorFile = null;
        try {
            errorFile = new File(src);
            FileInputStream in = new FileInputStream(src);

            errorFile = new File(dest);
            FileOutputStream out = new FileOutputStream(dest);

            // The buffer is sized from in.available(), and the loop keeps reading because a single
            // read may return fewer bytes than asked.
            int len = in.available();
            byte data[] = new byte[len];
            int count;
            for (int pos = 0; pos < len; pos += count) {
                count = in.read(data, pos, len - pos);
                if (count == -1)
                    break;
            }
            byte[] encoded;
            if (!decode)
                encoded = HexCodec.encode(data);
            else
                encoded = HexCodec.decode(data);
            out.write(encoded);
            in.close();
            out.close();

            System.out.println(EvsavoReports.getResource("util.uuencode.done", dest));
        } catch (FileNotFoundException fnf) {
            System.err.println(EvsavoReports.getResource("error.fileNotFound",  errorFile.getAbsolutePath()));
            fnf.printStackTrace();
        } catch (Throwable t) {
            System.err.println(EvsavoReports.getResource("error.exception", t.getMessage()));
            t.printStackTrace();
        }
    }
}
