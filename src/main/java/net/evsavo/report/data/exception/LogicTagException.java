/*
 * A tag exception with a message and a type code; TYPE_100 to TYPE_102 are predefined codes for
 * it.
 */
package net.evsavo.report.data.exception;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

public class LogicTagException extends TagException {
    public static final int TYPE_100 = 100;
    public static final int TYPE_101 = 101;
    public static final int TYPE_102 = 102;

    public LogicTagException(String message, int type, BaseTag tagEl) {
        super(type, message, tagEl);
    }
}
