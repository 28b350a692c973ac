package net.evsavo.util;

/**
 * IllegalOperationException is an exception thrown when an operation is not allowed.
 *
 */
public class IllegalOperationException extends Exception {
    /**
     * Checked exception, so callers must catch or declare it.
     */
    public IllegalOperationException() {
    }

    public IllegalOperationException(String message)  {
        super(message);
    }
}
