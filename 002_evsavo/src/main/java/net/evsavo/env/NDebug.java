package net.evsavo.env;

/**
 * Another name for the debug break points of DebugException2 (breakIfDebug, breakIf).
 */
public class NDebug extends DebugException2 {
}
