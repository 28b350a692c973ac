/*
 * Immutable width and cap pair for an outline, where either part may be null and the getters fall
 * back to defaults.
 */
package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.drawing.LineElements;

/**
 * Represents an outline style (width and cap) for an object.
 */
public class OutlineStyle implements Serializable {
    private final static int DEFAULT_WIDTH = 0;
    public final static net.evsavo.document.element.drawing.LineElements.Cap DEFAULT_CAP = net.evsavo.document.element.drawing.LineElements.Cap.flat;
    /**
     * Both parts are null, so this style reports width 0 and the flat cap.
     */
    public final static OutlineStyle DEFAULT_STYLE = new OutlineStyle(null, null);

    private final Integer width;
    private final net.evsavo.document.element.drawing.LineElements.Cap cap;

    public OutlineStyle(Integer width, LineElements.Cap cap) {
        this.width = width;
        this.cap = cap;
    }

    /**
     * Unboxes the stored width, or returns 0 when it is null.
     */
    public int getWidth() {
        if (width != null) {
            return width;
        }
        return DEFAULT_WIDTH;
    }

    /**
     * Returns DEFAULT_CAP when no cap was given.
     */
    public net.evsavo.document.element.drawing.LineElements.Cap getCap() {
        if (cap != null) {
            return cap;
        }
        return DEFAULT_CAP;
    }
}
