package net.evsavo.env.printer;

/**
 * A print job could not be sent: no such printer, or the printing failed. Unchecked, as it is also
 * thrown from Printable.print.
 */
public class PrinterException extends RuntimeException {

    public PrinterException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying printing failure as the cause.
     */
    public PrinterException(String message, Throwable cause) {
        super(message, cause);
    }
}
