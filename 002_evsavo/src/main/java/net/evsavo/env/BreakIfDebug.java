package net.evsavo.env;

/**
 * Another name for the debug break points of DebugException2 (breakIfDebug, breakIf).
 */
public class BreakIfDebug extends DebugException2 {
}
