package net.evsavo.env;

/**
 * If an attempt is made to import a file that is not supported by an ImportFile implementation, this exception will be thrown.
 */
public class InvalidImportException extends EvsavoException {

	/**
	 * An invalid PDF is being imported.
	 */
	public final static int INVALID_PDF_TYPE = 1;

	/**
	 * The type of exception detected.
	 */
	private int type = 0;

	/**
	 * Exception triggered when an import file call fails.
	 *
	 * @param type the error type
	 */
	public InvalidImportException(int type) {
		super(buildMessage(type, ""));
		this.type = type;
	}

	/**
	 * Exception triggered when an import file call fails.
	 *
	 * @param type the error type
	 */
	public InvalidImportException(int type, String message) {
		super(buildMessage(type, message));
		this.type = type;
	}

	/**
	 * Exception triggered when an import file call fails.
	 *
	 * @param type the error type
	 */
	public InvalidImportException(int type, String message, Throwable cause) {
		super(buildMessage(type, message), cause);
		this.type = type;
	}

	/**
	 * A null message is treated as empty; INVALID_PDF_TYPE has its own text, and any other type
	 * gives "Error code: N" with details only when the message is not empty.
	 */
	private static String buildMessage(int type, String message) {
		if (message == null)
			message = "";

		switch (type) {
			case INVALID_PDF_TYPE:
				return "Error: Invalid PDF attempted to be imported! Details: " + message;
		}
		return "Error code: " + type + (message.length() > 0 ? (", details: " + message) : "");
	}
}
