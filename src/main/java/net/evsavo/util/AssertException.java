package net.evsavo.util;

import net.evsavo.env.DebugException2;

/**
 * AssertException is an exception throws on occurrence of situations that shouldn't happen and indicate an error in the program.
 */
public class AssertException extends RuntimeException {
    public static void _assert(boolean shouldBeTrue) {
        // Outside debug mode a false condition is silently ignored and execution continues; the
        // argument is still evaluated by the caller.
        if (!DebugException2.isDebugMode())
            return;							// assert only supported in debug mode
        if (!shouldBeTrue) {
            // Gives an attached debugger a chance to stop before the exception unwinds the stack.
            DebugException2.breakIfDebug();
            throw new AssertException();
        }
    }

    public AssertException() {
        super("Evsavo AssertException");
    }
}
