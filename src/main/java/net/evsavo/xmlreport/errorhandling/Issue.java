/*
 * Records a problem met while processing a tag: its kind, the tag, a formatted message and the
 * time the issue was created. newInstance chooses Error or Warning from the tag's error handling
 * setting. Both factories build the text through buildMessage. isError and isWarning test the
 * concrete subclass.
 */
package net.evsavo.xmlreport.errorhandling;

import java.util.Date;

import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.Tag;

public abstract class Issue {
    public static Issue newInstance(Type type, BaseTag tag, String message) {
        // The tag is dereferenced here, so newInstance needs a non-null tag. newWarning also
        // accepts a null tag.
        if (tag.getErrorHandling().reportError()) {
            return createError(type, tag, message);
        }
        return newWarning(type, tag, message);
    }

    private static Issue createError(Type type, BaseTag tag, String message) {
        return new Error(type, tag, buildMessage("error", tag, message));
    }

    public static Issue newWarning(Type type, BaseTag tag, String message) {
        return new Warning(type, tag, buildMessage("warning", tag, message));
    }

    /**
     * Joins the level word, the tag's nickname (or its tag name when the nickname is empty), the
     * message and the tag's text, separated by ": ". For example, a warning on a tag nicknamed
     * "total" with message "bad value" starts "warning: total: bad value: ". With no tag it is
     * just "warning: bad value".
     */
    private static String buildMessage(String type, BaseTag tag, String message) {
        StringBuilder sb = new StringBuilder(type);
        if (tag != null) {
            if (sb.length() > 0) {
                sb.append(": ");
            }
            sb.append(tag.getNickname().length() > 0 ? tag.getNickname() : tag.getTagName());
        }
        if (sb.length() > 0) {
            sb.append(": ");
        }
        sb.append(message);
        if (tag != null) {
            if (sb.length() > 0) {
                sb.append(": ");
            }
            sb.append(tag.safeToText());
        }
        return sb.toString();
    }

    public enum Type {
        TYPE, FORMATTING, SELECT, NODE_DOES_NOT_EXIST, NODE_NULL, VERIFY
    }

    Issue(Type type, Tag tag) {
        this.type = type;
        this.tag = tag;
    }

    Issue(Type type, Tag tag, String message) {
        this(type, tag);
        this.message = message;
    }

    private Date date = new Date();

    private Type type;

    /**
     * tag that has error. May be null if not inside a tag.
     */
    private Tag tag;

    private String message;

    /**
     * Date & time the error was logged.
     *
     * @return The Date.
     */
    public Date getDate() {
        return date;
    }

    public Type getType() {
        return type;
    }

    public Tag getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return this instanceof Error;
    }

    public boolean isWarning() {
        return this instanceof Warning;
    }

}
