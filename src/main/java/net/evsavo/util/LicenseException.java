package net.evsavo.util;

/**
 * Thrown when the license is missing, cannot be read, or does not allow what was asked for.
 * Each problem carries a numeric code (1 = no license, 2 = error reading the key, 27 = license
 * server not reachable, ...) that stays with the exception when it is rethrown.
 * It is unchecked: the license code throws it from factories and background tasks that do not
 * declare it.
 */
public class LicenseException extends RuntimeException {

	/** The license error code. */
	private final int code;

	/**
	 * Create exception for an error code.
	 * @param code the license error code
	 */
	public LicenseException(int code) {
		// buildMessage is static because super must run first, before any field is set.
		super(buildMessage(code, null));
		this.code = code;
	}

	/**
	 * Create exception for an error code with some text describing it.
	 * @param code the license error code
	 * @param text what was wrong
	 */
	public LicenseException(int code, String text) {
		super(buildMessage(code, text));
		this.code = code;
	}

	/**
	 * Create exception with message and cause.
	 * @param message description of the problem
	 * @param cause the exception that caused this one
	 * @param code the license error code
	 */
	public LicenseException(String message, Throwable cause, int code) {
		// The code is put into the message as well, so it still shows in logs where getCode is
		// never called.
		super(buildMessage(code, message), cause);
		this.code = code;
	}

	/**
	 * @return the license error code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Null or empty text gives "License error 5". Otherwise the result is "License error 5: text".
	 */
	private static String buildMessage(int code, String text) {
		if (text == null || text.isEmpty())
			return "License error " + code;
		return "License error " + code + ": " + text;
	}
}
