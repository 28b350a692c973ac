package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.VertAlignProperty;

/**
 * The alignment settings of a spreadsheet cell format (x:alignment). Each value is null when the
 * attribute was not given, so an unspecified setting can be told apart from an explicit one.
 */
public class CellAlignment implements Serializable {
    private final HorzAlignProperty horizontal;
    private final VertAlignProperty vertical;
    private final Integer indent;
    private final Integer relativeIndent;
    private final Integer rotation;
    private final Integer readingOrder;
    private final Boolean shrinkToFit;
    private final Boolean wrapText;
    private final Boolean justifyLastLine;

    /**
     * An alignment with nothing set (not applied).
     */
    public CellAlignment() {
        // Every value is null, so isApplied is false and the object equals any other alignment
        // with nothing set.
        this(null, null, null, null, null, null, null, null, null);
    }

    /**
     * Creates an alignment.
     *
     * @param horizontal      horizontal alignment.
     * @param vertical        vertical alignment.
     * @param indent          indent, in characters.
     * @param relativeIndent  relative indent (used in dxf styles).
     * @param rotation        text rotation (0 to 180, or 255 for stacked text).
     * @param readingOrder    reading order (0 context, 1 left to right, 2 right to left).
     * @param shrinkToFit     shrink the text to fit the cell.
     * @param wrapText        wrap the text in the cell.
     * @param justifyLastLine justify the last line of distributed text.
     */
    public CellAlignment(HorzAlignProperty horizontal, VertAlignProperty vertical, Integer indent, Integer relativeIndent,
                         Integer rotation, Integer readingOrder, Boolean shrinkToFit, Boolean wrapText, Boolean justifyLastLine) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.indent = indent;
        this.relativeIndent = relativeIndent;
        this.rotation = rotation;
        this.readingOrder = readingOrder;
        this.shrinkToFit = shrinkToFit;
        this.wrapText = wrapText;
        this.justifyLastLine = justifyLastLine;
    }

    /**
     * Copy constructor; a null source gives an alignment with nothing set.
     */
    public CellAlignment(CellAlignment src) {
        // Each argument tests src for null separately, so a null source does not throw and gives
        // the same result as the no-argument constructor.
        this(src == null ? null : src.horizontal, src == null ? null : src.vertical, src == null ? null : src.indent,
                src == null ? null : src.relativeIndent, src == null ? null : src.rotation,
                src == null ? null : src.readingOrder, src == null ? null : src.shrinkToFit,
                src == null ? null : src.wrapText, src == null ? null : src.justifyLastLine);
    }

    public HorzAlignProperty getHorizontal() {
        return horizontal;
    }

    public VertAlignProperty getVertical() {
        return vertical;
    }

    public Integer getIndent() {
        return indent;
    }

    public Integer getRotation() {
        return rotation;
    }

    public Integer getReadingOrder() {
        return readingOrder;
    }

    public Boolean isWrapText() {
        return wrapText;
    }

    /**
     * True if any alignment value is set.
     */
    public boolean isApplied() {
        // Only null means "not given", so an explicit false or 0 still counts as applied.
        return horizontal != null || vertical != null || indent != null || relativeIndent != null || rotation != null
                || readingOrder != null || shrinkToFit != null || wrapText != null || justifyLastLine != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CellAlignment that = (CellAlignment) o;
        // relativeIndent, shrinkToFit and justifyLastLine have no getters but still take part, so
        // two alignments that differ only in them are unequal.
        return eq(horizontal, that.horizontal) && eq(vertical, that.vertical) && eq(indent, that.indent)
                && eq(relativeIndent, that.relativeIndent) && eq(rotation, that.rotation)
                && eq(readingOrder, that.readingOrder) && eq(shrinkToFit, that.shrinkToFit)
                && eq(wrapText, that.wrapText) && eq(justifyLastLine, that.justifyLastLine);
    }

    private static boolean eq(Object a, Object b) {
        // Null-safe comparison in which two unset values count as equal.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = 0;
        // This must list the same fields as equals so that equal alignments hash alike. The fields
        // are combined in array order, so reordering them changes every hash.
        for (Object o : new Object[]{horizontal, vertical, indent, relativeIndent, rotation, readingOrder, shrinkToFit,
                wrapText, justifyLastLine})
            result = 31 * result + (o != null ? o.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Only some of the fields are printed, so two unequal alignments can give the same text.
        return "CellAlignment{horizontal=" + horizontal + ", vertical=" + vertical + ", indent=" + indent
                + ", rotation=" + rotation + ", wrapText=" + wrapText + '}';
    }
}
