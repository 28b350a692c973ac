/*
 * Builds a setup error whose message comes from a fixed table, chosen by an integer problem code,
 * optionally wrapping a cause.
 */
package net.evsavo.xmlreport;

import net.evsavo.env.EvsavoException;

/**
 * Errors that are thrown when we initialize, configure, shutdown or get properties.
 *
 */
public class SetupException extends EvsavoException {
    public static final int CREATE_IMPORT_FILE_FAILED = 0;
    public static final int AFTER_SHUTDOWN = 1;
    public static final int NOT_INITIALIZED = 2;

    /**
     * Each code above is its message's index here; a code outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] MESSAGES = {
        "Could not create ImportFileClass",
        "You may not call Evsavo Reports after calling Shutdown()",
		"You have not initialized the engine"
    };

    public SetupException(int prob) {
		super(MESSAGES[prob]);
	}
	public SetupException(int prob, Exception cause) {
		super(MESSAGES[prob], cause);
	}

}
