package net.evsavo.report.data.exception;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

/**
 * A forEach tag, or the table around it, that cannot be expanded: bad nesting, merged cells across
 * group bounds, a missing group or a failed break. The numeric type codes (100 and up) are passed
 * straight through to TagException together with the message and the tag that failed.
 */
public class ForeachTagException extends TagException {

    /**
     * The message comes first here, while TagException takes the type code first; the call swaps
     * them.
     */
    public ForeachTagException(String message, int type, BaseTag tagEl) {
        super(type, message, tagEl);
    }
}
