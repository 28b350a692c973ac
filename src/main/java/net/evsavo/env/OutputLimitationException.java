/*
 * Carries a numeric output error code together with a message built from that code. Each
 * constructor formats its message through buildMessage and stores the code in errorCode.
 */
package net.evsavo.env;

public class OutputLimitationException extends EvsavoException {

	public static final int CELL_TEXT_TOO_LONG = 1;
	public static final int ILLEGAL_FORMULA = 2;
	public static final int ERROR_CODE_3 = 3;
	public static final int ERROR_CODE_4 = 4;
	public static final int ERROR_CODE_5 = 5;
	public static final int ERROR_CODE_6 = 6;
	public static final int ERROR_CODE_7 = 7;
	public static final int ERROR_CODE_8 = 8;
	public static final int ERROR_CODE_9 = 9;
	public static final int ERROR_CODE_10 = 10;

	private int errorCode;

	public OutputLimitationException(int errorCode) {
		super(buildMessage(errorCode, ""));
		this.errorCode = errorCode;
	}

	public OutputLimitationException(int errorCode, String message, Throwable cause) {
		super(buildMessage(errorCode, message), cause);
		this.errorCode = errorCode;
	}

	public OutputLimitationException(int errorCode, String message) {
		super(buildMessage(errorCode, message));
		this.errorCode  = errorCode;
	}

	/**
	 * A null message counts as empty. Code 1 adds details only when the message is non-empty. Code
	 * 2 always appends the text after "illegal formula: ". Any other code, for example 5 with "x",
	 * gives "Error code: 5, details: x".
	 */
	private static String buildMessage(int errorCode, String message) {
		if (message == null) {
			message = "";
		}

		switch (errorCode) {
			case CELL_TEXT_TOO_LONG:
				return "Error: cell text exceeded 32,767 characters" + (message.length() > 0 ? ", details: " + message : "");
			case ILLEGAL_FORMULA:
				return "Error: illegal formula: " + message;
			default:
				return "Error code: " + errorCode + (message.length() > 0 ? ", details: " + message : "");
		}
	}
}
