package net.evsavo.env;

/**
 * The debug break points as the 001 sources name them. Each only gives an attached debugger a
 * place to stop (DebugException2.breakIfDebug / breakIf) and does nothing outside debug mode;
 * none of them changes the program's flow.
 */
public class DebugSupport extends DebugException2 {

	/** Loads this class so the debug setting is read. */
	public static void init() {
		breakIfDebug();
	}

	/** Loads this class so the debug setting is read. */
	public static void ensureLoaded() {
	}

	public static void breakpoint() {
		breakIfDebug();
	}

	public static void breakPoint() {
		breakIfDebug();
	}

	public static void checkpoint() {
		breakIfDebug();
	}

	public static void trap() {
		breakIfDebug();
	}

	public static void trace() {
		breakIfDebug();
	}

	public static void pause() {
		breakIfDebug();
	}

	/** Reached where the code should never get. */
	public static void fail() {
		breakIfDebug();
	}

	public static void trapIf(boolean doBreak) {
		breakIf(doBreak);
	}

	public static void pauseIf(boolean doBreak) {
		breakIf(doBreak);
	}

	/** Breaks when the condition that should hold does not. */
	public static void check(boolean shouldBeTrue) {
		breakIf(!shouldBeTrue);
	}

	/** Breaks when the condition that should hold does not. */
	public static void assertTrue(boolean shouldBeTrue) {
		breakIf(!shouldBeTrue);
	}
}
