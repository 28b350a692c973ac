package net.evsavo.env;

import org.slf4j.LoggerFactory;

/**
 * The per-class logger as the 001 sources name it: a Log for one class, with the two short
 * names (isEnabled / log) that some callers use for debug logging.
 */
public class ClassLogger extends Log {

	protected ClassLogger(Class<?> clazz) {
		super(LoggerFactory.getLogger(clazz));
	}

	public static ClassLogger getLogger(Class<?> clazz) {
		return new ClassLogger(clazz);
	}

	public static ClassLogger forClass(Class<?> clazz) {
		return new ClassLogger(clazz);
	}

	/** @return true if debug logging is on for this class. */
	public boolean isEnabled() {
		return isDebugEnabled();
	}

	/** Log a debug message. */
	public void log(String message) {
		debug(message);
	}
}
