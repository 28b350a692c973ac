package net.evsavo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import net.evsavo.env.Base64Encoder;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Utility for uuencoding/decoding a file.
 */
public class UUEncode {

    /**
     * The main routine.
     *
     * @param args The command line arguments: [-e|-d] source destination.
     */
    public static void main(String[] args) throws LicenseException, SetupException {
        // The report environment is initialized before any resource lookup, since every message
        // below comes from EvsavoReports.getResource.
        ProcessReport.init();

        // With two arguments the mode is encode; with three, the first must be -e or -d.
        if ((args.length != 2) && (args.length != 3)) {
            System.out.println(EvsavoReports.getResource("util.uuencode.usage"));
            return;
        }

        boolean decode = (args.length == 3) && (args[0].equals("-d"));
        if ((args.length == 3) && (!decode) && (!args[0].equals("-e"))) {
            System.out.println(EvsavoReports.getResource("util.uuencode.usage"));
            return;
        }

        // The source and destination indexes are shifted by one whenever the -e or -d flag is
        // given, so "-e src dest" reads args[1] as the source.
        String src = (args.length == 3 ? args[1] : args[0]);
        String dest = (args.length == 3 ? args[2] : args[1]);
        if (decode)
            System.out.println(EvsavoReports.getResource("util.uuencode.decode", new Object[]{src, dest}));
        else
            System.out.println(EvsavoReports.getResource("util.uuencode.encode", new Object[]{src, dest}));

        // for reporting in case of error
        File fil = null;

        // fil is reassigned before each open so that a FileNotFoundException reports the path that
        // failed to open.
        try {
            fil = new File(src);
            FileInputStream bin = new FileInputStream(src);

            fil = new File(dest);
            FileOutputStream uue = new FileOutputStream(dest);

            // The whole input is read into one buffer sized by available(), then encoded or
            // decoded in a single call.
            int len = bin.available();
            byte[] data = new byte[len];
            for (int ind = 0; len > 0; ) {
                int rtn = bin.read(data, ind, len);
                if (rtn == -1)
                    break;
                ind += rtn;
                len -= rtn;
            }

            // Encoding passes true as the second argument to Base64Encoder.encode; decoding takes
            // the Base64 bytes exactly as read.
            byte[] rtn;
            if (!decode) {
                rtn = Base64Encoder.encode(data, true);
            } else {
                rtn = Base64Encoder.decode(data);
            }

            uue.write(rtn);

            bin.close();
            uue.close();

            System.out.println(EvsavoReports.getResource("util.uuencode.done", dest));
        }
        catch (FileNotFoundException fnf) {
            System.err.println(EvsavoReports.getResource("error.fileNotFound", fil.getAbsolutePath()));
            fnf.printStackTrace();
        }
        catch (Throwable t) {
            System.err.println(EvsavoReports.getResource("error.exception", t.getMessage()));
            t.printStackTrace();
        }
    }
}
