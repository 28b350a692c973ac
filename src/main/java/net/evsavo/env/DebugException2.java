package net.evsavo.env;

public class DebugException2 extends RuntimeException {
    private static boolean debugMode = true;

    static {
        // The debug property is read once, at class load, and overrides the default true.
        setDebugMode(EvsavoWrapper.getBooleanProperty("debug"));
    }

    /**
     * if debugMode is set this throws and catches a new DebugException2, giving a safe
     * place to put a breakpoint
     */
    public static void breakIfDebug() {
        if(!isDebugMode()) return;
        try {
            throw new DebugException2();
        } catch (DebugException2 ignore) {}
    }

    /**
     * a version which only happens if doBreak is set also and if debugMode is set
     * @param doBreak whether to throw
     */
    public static void breakIf(boolean doBreak) {
        if (!isDebugMode()) return;
        try {
            if (doBreak)
                throw new DebugException2();
        } catch (DebugException2 ignore) {
        }
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        DebugException2.debugMode = debugMode;
    }
}
