package net.evsavo.util;

import java.io.UnsupportedEncodingException;

/**
 * Text helpers under the names the 001 sources use.
 */
public class StringUtil extends StringUtils {

    /**
     * The text of a tag for the log: its XML escapes replaced by the characters (as
     * XmlEscaper.unescape); text that cannot be unescaped is logged as it is.
     * @param text the tag text
     * @return the text to log
     */
    public static String toLogText(String text) {
        try {
            return XmlEscaper.unescape(text);
        } catch (UnsupportedEncodingException ex) {
            return text;
        }
    }
}
