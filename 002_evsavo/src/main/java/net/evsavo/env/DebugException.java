package net.evsavo.env;

/**
 * The debug break points as env code names them: the same as DebugException2 (breakIfDebug,
 * breakIf), plus breakWarning for warnings and a breakIf without a condition.
 */
public class DebugException extends DebugException2 {

	/** A break point when a warning is raised (only in debug mode). */
	public static void breakWarning() {
		breakIfDebug();
	}

	/** A break point (only in debug mode). */
	public static void breakIf() {
		breakIfDebug();
	}
}
