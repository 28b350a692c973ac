package net.evsavo.report.data.exception;

/**
 * This is an exception from the Expansion Handler for foreach tables
 */
public class TableForEachExpansionHandlerException extends Exception {

	/**
	 * Type value for callers that have no more specific one.
	 */
	public static final int DEFAULT_TYPE = 100;

	public TableForEachExpansionHandlerException(String message, int type) {
		super(formatMessage(message, type));
	}

	/**
	 * Appends the type to the message, giving for example "bad row; Type=100".
	 */
	private static String formatMessage(String message, int type) {
		return message + "; Type=" + type;
	}
}
