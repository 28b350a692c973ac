package net.evsavo.env;

/**
 * Another name for the debug break points of DebugException2 (breakIfDebug, breakIf).
 */
public class DebugBreak extends DebugException2 {
}
