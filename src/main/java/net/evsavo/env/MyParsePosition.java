/*
 * Extends ParsePosition with isError, which is true when parsing recorded an error index or
 * stopped before the end of nodeText.
 */
package net.evsavo.env;

import java.text.ParsePosition;

public class MyParsePosition extends ParsePosition {
    public MyParsePosition(int index) {
        super(index);
    }

    public boolean isError(String nodeText) {
        return (getErrorIndex() >= 0 || getIndex() < nodeText.length());
    }
}
