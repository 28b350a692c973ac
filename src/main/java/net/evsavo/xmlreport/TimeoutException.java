/*
 * Unchecked exception carrying a mode, TIMEOUT (0) or ABORT (1), whose message is chosen from that
 * mode. Any other mode is still stored but gives an empty message.
 */
package net.evsavo.xmlreport;

/** Exception to throw when Times out or is manually aborted.
 *
 */
public class TimeoutException extends RuntimeException {
    public final static int TIMEOUT = 0;
    public final static int ABORT = 1;

    private int mode = TIMEOUT;


    public TimeoutException(int mode) {
        super(messageForMode(mode));
        this.mode = mode;
    }

    public int getMode() {
        return(mode);
    }

    private static String messageForMode(int mode) {
        switch (mode) {
            case TIMEOUT:
                return ("TimeoutException - TIMEOUT");
            case ABORT:
                return("TimeoutException - ABORT");
            default:
                return("");
        }
    }
}
