/*
 * Starts the PDFNet library at most once until terminate is called. A single flag, guarded by a
 * lock, is shared by all callers. ensureInitialized checks the flag without locking and checks it
 * again inside the lock. terminate clears the flag so that a later ensureInitialized starts the
 * library again.
 */
package net.evsavo.env;

import com.pdftron.pdf.PDFNet;

public class PdfNetManager {
    /**
     * A reference to the log.
     */
    private final static Log log = Log.getLogger(PdfNetManager.class);
    private static final String licenseKey = "YOUR_PDFNET_LICENSE_KEY";

    //Synchronized initialization pattern. Double check fast pattern over initialized (so we don't need to synchronize always) + lock for synchronizes modification
    private static boolean initialized = false;
    private static Object lock = new Object();

    public static void ensureInitialized() {
        if (!initialized) {
            synchronized (lock) {
                if (!initialized)
                    initialize();
                // The flag is set even when initialize only logged an exception, so the start is
                // not attempted again.
                initialized = true;
            }
        }
    }

    public static boolean isInitialized() {
        synchronized(lock) {
            return initialized;
        }
    }

    private static void initialize() {
        try {
            PDFNet.initialize(licenseKey);
        } catch(Exception e) {
            log.error(e.getLocalizedMessage(), e);
        }
    }

    public static void terminate() {
        synchronized(lock) {
            try {
                PDFNet.terminate();
                initialized = false;
            } catch(NoClassDefFoundError | Exception e) {
                log.error(e.getLocalizedMessage(), e);
            }
        }
    }
}
