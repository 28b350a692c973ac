package net.evsavo.env;

/**
 * Unchecked counterpart of EvsavoException for failures that cannot be declared. It has no tag
 * or position fields.
 */
public class EvsavoRuntimeException extends RuntimeException {
	public EvsavoRuntimeException() {
		super();
	}

	public EvsavoRuntimeException(String message) {
		super(message);
	}

	public EvsavoRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
