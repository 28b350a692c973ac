/*
 * Immutable description of how text flows around a drawing: horizontal and vertical anchors, the
 * side text may use, and the wrap type, each a one-character byte code or null when unset. Getters
 * put defaults in place of unset fields, the name methods turn those defaulted codes into strings,
 * and the parse methods go the other way. merge and the with factories build new instances field
 * by field, the latter through the private Values holder. equals and hashCode compare the raw
 * nullable fields, so an unset type and an explicit NONE are unequal though getType returns NONE
 * for both.
 */
package net.evsavo.document.element.drawing;

import java.io.Serializable;

import net.evsavo.env.DebugException2;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * This defines how the image is deal with text around the drawing element.
 */
public final class TextWrap implements Serializable {
    /**
     * Codes are distinct within the field they serve (anchorX: CHAR, MARGIN, PAGE, TEXT; anchorY:
     * LINE, MARGIN, PAGE, TEXT; side; type), but a character recurs across fields, e.g. LEFT and
     * LINE, or TEXT and TIGHT, so a code only has a meaning together with its field.
     */
    public static final byte MARGIN = 'm';
    public static final byte PAGE = 'p';
    public static final byte TEXT = 't';

    public static final byte CHAR = 'c';
    public static final byte LINE = 'l';

    public static final byte BOTH = 'x';
    public static final byte LARGEST = 'a';
    public static final byte LEFT = 'l';
    public static final byte RIGHT = 'r';

    public static final byte INLINE = 'i';
    public static final byte NONE = 'n';
    public static final byte SQUARE = 's';
    public static final byte THROUGH = 'h';
    public static final byte TIGHT = 't';
    public static final byte TOP_AND_BOTTOM = 'b';

    /**
     * Each field is null when unset; the has methods expose this, while the getters hide it behind
     * defaults.
     */
    private final Byte anchorX;
    private final Byte anchorY;
    private final Byte side;
    private final Byte type;

    public TextWrap(final TextWrap src) {
        type = src.type;
        anchorX = src.anchorX;
        anchorY = src.anchorY;
        side = src.side;
    }

    /**
     * Sets only the wrap type; the anchors and side stay unset.
     */
    public TextWrap(final byte wrap) {
        type = wrap;
        anchorX = null;
        anchorY = null;
        side = null;
    }

    public TextWrap(final Byte anchorX, final Byte anchorY, final Byte side, final Byte type) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.side = side;
        this.type = type;
    }

    /**
     * Parses a single type name; null throws NullPointerException here, whereas the four-argument
     * form keeps a null argument as an unset field.
     */
    public TextWrap(final String type) {
        this.type = parseType(type);
        this.anchorX = null;
        this.anchorY = null;
        this.side = null;
    }

    public TextWrap(final String anchorX, final String anchorY, final String side, final String type) {
        this.anchorX = (anchorX == null) ? null : parseAnchorX(anchorX);
        this.anchorY = (anchorY == null) ? null : parseAnchorY(anchorY);
        this.side = (side == null) ? null : parseSide(side);
        this.type = (type == null) ? null : parseType(type);
    }

    /**
     * Per field, primary wins when set, otherwise secondary's value is taken, which may itself be
     * null; both arguments must be non-null. For example primary (null, PAGE, null, SQUARE) over
     * secondary (TEXT, LINE, BOTH, NONE) gives (TEXT, PAGE, BOTH, SQUARE).
     */
    public static TextWrap merge(final TextWrap primary, final TextWrap secondary) {
        return new TextWrap(
                (primary.anchorX != null) ? primary.anchorX : secondary.anchorX,
                (primary.anchorY != null) ? primary.anchorY : secondary.anchorY,
                (primary.side != null) ? primary.side : secondary.side,
                (primary.type != null) ? primary.type : secondary.type);
    }

    /**
     * An unset anchor reads as TEXT, while parseAnchorX and parseAnchorY fall back to PAGE for
     * unknown names.
     */
    public byte getAnchorX() {
        if (anchorX == null)
            return TextWrap.TEXT;
        return anchorX;
    }

    public byte getAnchorY() {
        if (anchorY == null)
            return TextWrap.TEXT;
        return anchorY;
    }

    public byte getSide() {
        if (side == null)
            return TextWrap.BOTH;
        return side;
    }

    public byte getType() {
        if (type == null)
            return TextWrap.NONE;
        return type;
    }

    /**
     * Reads the raw field, so an unset type is not inline; TOP_AND_BOTTOM counts as both inline
     * and wrapping.
     */
    public boolean isInline() {
        return type != null && (type == TextWrap.INLINE || type == TextWrap.TOP_AND_BOTTOM);
    }

    /**
     * True if text wraps around the block (square, tight, through or top and bottom).
     */
    public boolean isWrapping() {
        // Goes through getType, so an unset type reads as NONE and is not wrapping.
        final byte typeOn = getType();
        return typeOn == TextWrap.SQUARE || typeOn == TextWrap.TIGHT || typeOn == TextWrap.THROUGH
                || typeOn == TextWrap.TOP_AND_BOTTOM;
    }

    /**
     * True if the block takes room from the text (any type but none, which puts the block in
     * front of or behind the text).
     */
    public boolean affectsFlow() {
        // An unset type reads as NONE, so this returns false for it.
        return getType() != TextWrap.NONE;
    }

    public boolean hasAnchorX() {
        return anchorX != null;
    }

    public boolean hasAnchorY() {
        return anchorY != null;
    }

    public boolean hasSide() {
        return side != null;
    }

    public boolean hasType() {
        return type != null;
    }

    /**
     * Names come from the defaulted getters, so an unset anchorX is named text rather than
     * reported as missing.
     */
    public String anchorXName() {
        switch (getAnchorX()) {
            case TextWrap.CHAR:
                return "char";
            case TextWrap.MARGIN:
                return "margin";
            case TextWrap.PAGE:
                return "page";
            case TextWrap.TEXT:
                return "text";

            default:
                DebugException2.breakIfDebug();
                return "char";
        }
    }

    public String anchorYName() {
        switch (getAnchorY()) {
            case TextWrap.LINE:
                return "line";
            case TextWrap.MARGIN:
                return "margin";
            case TextWrap.PAGE:
                return "page";
            case TextWrap.TEXT:
                return "text";
            default:
                DebugException2.breakIfDebug();
                return "line";
        }
    }

    public String sideName() {
        switch (getSide()) {
            case TextWrap.BOTH:
                return "both";
            case TextWrap.LARGEST:
                return "largest";
            case TextWrap.LEFT:
                return "left";
            case TextWrap.RIGHT:
                return "right";
            default:
                DebugException2.breakIfDebug();
                return "both";
        }
    }

    /**
     * Covers the five codes parseType produces; any other code, INLINE included, reports as none
     * after the debug break.
     */
    public String typeName() {
        switch (getType()) {
            case TextWrap.TOP_AND_BOTTOM:
                return "topAndBottom";
            case TextWrap.THROUGH:
                return "through";
            case TextWrap.NONE:
                return "none";
            case TextWrap.SQUARE:
                return "square";
            case TextWrap.TIGHT:
                return "tight";
            default:
                DebugException2.breakIfDebug();
                return "none";
        }
    }

    /**
     * A null name throws NullPointerException; an unknown name triggers the debug break and gives
     * PAGE.
     */
    public static byte parseAnchorX(final String anchorX) {
        if (anchorX.equals("char"))
            return TextWrap.CHAR;
        if (anchorX.equals("margin"))
            return TextWrap.MARGIN;
        if (anchorX.equals("page"))
            return TextWrap.PAGE;
        if (anchorX.equals("text"))
            return TextWrap.TEXT;
        DebugException2.breakIfDebug();
        return TextWrap.PAGE;
    }

    /**
     * Same pattern as parseAnchorX, with LINE in place of CHAR and PAGE as the fallback.
     */
    public static byte parseAnchorY(final String anchorY) {
        if (anchorY.equals("line"))
            return TextWrap.LINE;
        if (anchorY.equals("margin"))
            return TextWrap.MARGIN;
        if (anchorY.equals("page"))
            return TextWrap.PAGE;
        if (anchorY.equals("text"))
            return TextWrap.TEXT;
        DebugException2.breakIfDebug();
        return TextWrap.PAGE;
    }

    /**
     * Unknown side names give BOTH, the same code getSide uses when the side is unset.
     */
    public static byte parseSide(final String side) {
        if (side.equals("both"))
            return TextWrap.BOTH;
        if (side.equals("largest"))
            return TextWrap.LARGEST;
        if (side.equals("left"))
            return TextWrap.LEFT;
        if (side.equals("right"))
            return TextWrap.RIGHT;
        DebugException2.breakIfDebug();
        return TextWrap.BOTH;
    }

    /**
     * Unknown names give NONE after the debug break; no name parses to INLINE.
     */
    public static byte parseType(final String type) {
        if (type.equals("none"))
            return TextWrap.NONE;
        if (type.equals("square"))
            return TextWrap.SQUARE;
        if (type.equals("through"))
            return TextWrap.THROUGH;
        if (type.equals("tight"))
            return TextWrap.TIGHT;
        if (type.equals("topAndBottom"))
            return TextWrap.TOP_AND_BOTTOM;
        DebugException2.breakIfDebug();
        return TextWrap.NONE;
    }

    @Override
    public String toString() {
        // type prints as its number followed by the quoted character, e.g. SQUARE as 115's', or as
        // null when unset; docxType uses typeName and so shows none for an unset type.
        return new ToStringBuilder(this).append("hasType", hasType()).
                append("type", type + ((type != null) ? "'" + (char) type.byteValue() + "'" : "")).
                append("docxType", typeName()).
                toString();
    }

    // pos is a HorizontalRelativeFrom value (1 = margin, 2 = page)
    public static TextWrap withAnchorX(final TextWrap src, final byte pos) {
        // Copies src (a null src gives all fields unset), then maps the HorizontalRelativeFrom
        // code: COLUMN to TEXT, 2 to PAGE, 1 to MARGIN, CHARACTER to CHAR. Any other code, such as
        // INSIDE_MARGIN, leaves anchorX as copied.
        final Values values = copyValues(src);
        switch (pos) {
            case HorizontalRelativeFrom.COLUMN:
                values.anchorX = TextWrap.TEXT;
                break;
            case 2:
                values.anchorX = TextWrap.PAGE;
                break;
            case 1:
                values.anchorX = TextWrap.MARGIN;
                break;
            case HorizontalRelativeFrom.CHARACTER:
                values.anchorX = TextWrap.CHAR;
                break;
        }

        return new TextWrap(values.anchorX, values.anchorY, values.side, values.type);
    }

    // pos is a RelativeFrom value (1 = margin, 2 = page)
    public static TextWrap withAnchorY(final TextWrap src, final byte pos) {
        // Same pattern for RelativeFrom codes: TEXT to TEXT, 2 to PAGE, 1 to MARGIN, LINE to LINE;
        // other codes, such as TOP_MARGIN, keep the copied anchorY.
        final Values values = copyValues(src);
        switch (pos) {
            case RelativeFrom.TEXT:
                values.anchorY = TextWrap.TEXT;
                break;
            case 2:
                values.anchorY = TextWrap.PAGE;
                break;
            case 1:
                values.anchorY = TextWrap.MARGIN;
                break;
            case RelativeFrom.LINE:
                values.anchorY = TextWrap.LINE;
                break;
        }

        return new TextWrap(values.anchorX, values.anchorY, values.side, values.type);
    }

    public static TextWrap withType(final TextWrap src, final byte t) {
        // Replaces only the type, storing t as given without checking it against the type codes.
        final Values values = copyValues(src);
        values.type = t;

        return new TextWrap(values.anchorX, values.anchorY, values.side, values.type);
    }

    public static TextWrap withSide(final TextWrap src, final byte s) {
        // Replaces only the side, keeping the other three fields from src.
        final Values values = copyValues(src);
        values.side = s;

        return new TextWrap(values.anchorX, values.anchorY, values.side, values.type);
    }

    /**
     * Each conditional copies the same Byte reference or null, so this amounts to a direct field
     * copy; a null src yields a holder with every field null.
     */
    private static Values copyValues(final TextWrap src) {
        final Values result = new Values();
        if (src != null) {
            result.anchorX = (src.anchorX != null) ? src.anchorX : null;
            result.anchorY = (src.anchorY != null) ? src.anchorY : null;
            result.side = (src.side != null) ? src.side : null;
            result.type = (src.type != null) ? src.type : null;
        }

        return result;
    }

    /**
     * Mutable scratch holder that lets the with methods change one field before building the
     * immutable result.
     */
    private static class Values {
        public Byte anchorX;
        public Byte anchorY;
        public Byte side;
        public Byte type;
    }

    /**
     * Unset and explicit default differ here: new TextWrap(NONE) does not equal an instance whose
     * four fields are all null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextWrap that = (TextWrap) o;

        if (anchorX != null ? !anchorX.equals(that.anchorX) : that.anchorX != null) return false;
        if (anchorY != null ? !anchorY.equals(that.anchorY) : that.anchorY != null) return false;
        if (side != null ? !side.equals(that.side) : that.side != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four raw fields equals compares, so equal instances hash alike.
        int result = anchorX != null ? anchorX.hashCode() : 0;
        result = 31 * result + (anchorY != null ? anchorY.hashCode() : 0);
        result = 31 * result + (side != null ? side.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
