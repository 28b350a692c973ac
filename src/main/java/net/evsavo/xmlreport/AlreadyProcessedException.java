package net.evsavo.xmlreport;

import net.evsavo.env.EvsavoException;

/**
 * Thrown when the processSetup/processComplete/getReport call order is broken; each constant below
 * is an index into messages.
 */
public class AlreadyProcessedException extends EvsavoException {
    static public final int setupTwice = 0;
    static public final int copyOutsideWindow = 1;
    static public final int infoOutsideWindow = 2;
    static public final int applyOutsideWindow = 3;
    static public final int setupMissing = 4;
    static public final int completeTwice = 5;
    static public final int completeMissing = 6;
    /**
     * reportMissing (7) is the last entry in messages.
     */
    static public final int reportMissing = 7;

    static private String[] messages = {
            "You already called processSetup - you may not do so twice.", // 0
            "You can only copy an object after calling processSetup and before calling processComplete", // 1 
            "You can only get info from an object after calling processSetup and before calling processComplete", // 2
            "You can only apply data to an object after calling processSetup and before calling processComplete", // 3
            "You must call processSetup first.", // 4 
            "You already called processComplete - you may not do so twice.", // 5 
            "You must call processComplete before calling getReport.", // 6 
            "You must call getReport first.", // 7
    };

    /**
     * Exception when error encountered processing.
     * @param prob Type of problem.
     */
    public AlreadyProcessedException(int prob) {
        // prob must be 0..7 to index messages; any other value fails with an array index
        // exception.
        super(messages[prob]);
    }

    /**
     * Exception when error encountered processing.
     * @param message Message describing problem.
     * @param prob Type of problem.
     */
    public AlreadyProcessedException(String message, int prob) {
        // A null message gives just the stock text; otherwise the caller's text comes first,
        // separated by one space.
        super(((message == null) ? messages[prob] : (message + " " + messages[prob])));
    }
}
