package net.evsavo.document.element.table;

import java.io.Serializable;

import net.evsavo.env.DebugException2;

/**
 * <p>
 *   A generic class for holding docx tblW or tcW property information.
 * </p>
 */
public final class TableWidthProperty implements Serializable {
    public static final char TYPE_AUTO = 'a';
    public static final char TYPE_DXA = 'd';
    public static final char TYPE_NIL = 'n';
    public static final char TYPE_PCT = 'p';
    public static final char TYPE_UNKNOWN = 'u';

    /**
     * Holds each of the five type letters declared above.
     */
    public static final String TYPE_LETTERS = "nupda";

    final private Character type;
    final private Integer width;

    /**
     * Produces an undefined width and type.
     */
    public TableWidthProperty() {
        this.type = null;
        this.width = null;
    }

    /**
     * Copy constructor.
     * @see #isDefined() 
     */
    public TableWidthProperty(TableWidthProperty src) {
        this.type = src.type;
        this.width = src.width;
    }

    /**
     * Uses the type and width as given. No validation is done.
     * @see #isDefined()
     */
    public TableWidthProperty(Character type, Integer width) {
        this.type = type;
        this.width = width;
    }
    /**
     * Stores twips as the width whatever the type; an unrecognized docxType is treated as dxa
     * after a debug break, and a null docxType throws on the first equals call.
     */
    public TableWidthProperty(String docxType, Integer twips) {
        this.width = twips;
        if (docxType.equals("dxa")) {
            this.type = Character.valueOf(TYPE_DXA);
        } else if (docxType.equals("pct")) {
            this.type = Character.valueOf(TYPE_PCT);
        } else if (docxType.equals("auto")) {
            this.type = Character.valueOf(TYPE_AUTO);
        } else if (docxType.equals("nil")) {
            this.type = Character.valueOf(TYPE_NIL);
        } else {
            DebugException2.breakIfDebug();
            this.type = Character.valueOf(TYPE_DXA);
        }
    }

    /**
     * True only when both type and width are set; the no-argument constructor, and the raw
     * constructor given a null, give false.
     */
    public boolean isDefined() {
        return (type != null && width != null);
    }

    public Character getType() {
        return type;
    }

    public Integer getWidth() {
        return width;
    }
    public String toDocxType() {
        // Switching on the Character unboxes it, so a null type throws a NullPointerException
        // here; TYPE_UNKNOWN has no case and comes out as "dxa".
        switch (type) {
            case TYPE_AUTO:
                return "auto";
            case TYPE_DXA:
                return "dxa";
            case TYPE_NIL:
                return "nil";
            case TYPE_PCT:
                return "pct";
            default:
                DebugException2.breakIfDebug();
                return "dxa";
        }
    }

    public int getPriority() {
        switch (type) {
            case TYPE_AUTO: return 1;
            case TYPE_DXA:  return 3;
            case TYPE_PCT: return 2;
            case TYPE_UNKNOWN: return 0;
            default:
                DebugException2.breakIfDebug();
                return 3;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TableWidthProperty that = (TableWidthProperty) o;

        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (width != null ? !width.equals(that.width) : that.width != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (width != null ? width.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TableWidthProperty{" +
                "type=" + type +
                ", width=" + width +
                '}';
    }
}
