package net.evsavo.env;

import net.evsavo.format.DocumentPosition;

/**
 * Exception that also keeps the tag and the document position where an error occurred.
 */
public class EvsavoException extends Exception {
	/**
	 * Create exception with no message
	 */
	public EvsavoException() {
		super();
	}

	/**
	 * Create exception with message
	 * @param message description of the problem
	 */
	public EvsavoException(String message) {
		super(message);
	}

	/**
	 * Create exception with message and cause.
	 * @param message description of the problem
	 * @param cause the exception that caused this one
	 */
	public EvsavoException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Create exception from an exception.
	 * @param src the exception to copy from
	 */
	public EvsavoException(EvsavoException src) {
		// Copies the message, cause, stack trace and a new copy of the document position. The full
		// tag is not copied.
		super(src.getMessage(), src.getCause());

		DebugException2.breakIfDebug();
		setStackTrace(src.getStackTrace());
		if (src.docPos != null)
			docPos = new DocumentPosition(src.docPos);
	}

	/** The full tag where the error occurred */
	private String fullTag;
	/**
	 * @return the full tag where the error occurred
	 */
	public String getFullTag() {
		return fullTag;
	}

	/**
	 * Can be set after construction so outer code can attach the tag once it is known.
	 */
	public void setFullTag(String tag) {
		fullTag = tag;
	}

	private DocumentPosition docPos;
	/** @return The location in the source document where the error occurred */
	public DocumentPosition getDocPos() {
		return docPos;
	}

	/**
	 * Stored as given and not copied, unlike the copy constructor.
	 */
	public void setDocPos(DocumentPosition docPos) {
		this.docPos = docPos;
	}
}
