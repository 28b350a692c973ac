package net.evsavo.document.element.excel;

import java.io.Serializable;

/**
 * A number format for a cell in a worksheet.
 */
public class CellNumberFormat implements Serializable {
    /**
     * The id is what cells use to refer to this format, and two formats are equal only when both
     * id and format string match.
     */
    private int id;
    private String format;

    /**
     * Create an excel number format.
     *
     * @param id     id of the number format (needs to be referenced by the cell).
     * @param format excel format string.
     */
    public CellNumberFormat(int id, String format) {
        this.id = id;
        this.format = format;
    }

    /**
     * Clones a number format.
     *
     * @param src format to clone.
     */
    public CellNumberFormat(CellNumberFormat src) {
        id = src.id;
        format = src.format;
    }

    /**
     * Returns the id the number format.
     *
     * @return id the number format.
     */
    public int getId() {
        return id;
    }

    /**
     * The format string for the number.
     *
     * @return format string for the number.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Formats a number; currently returns its plain string form.
     *
     * @param num    number to format.
     * @return formatted string of the number.
     */
    public String formatNumber(Number num) {
        // The format string is not applied; the number is returned in its plain toString form.
        return num.toString();
    }

    /**
     * Check two number formats for equality.
     *
     * @param o object to compare.
     * @return true if they are the same.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CellNumberFormat that = (CellNumberFormat) o;

        if (id != that.id) return false;
        // format must be non-null, or equals and hashCode throw.
        if (!format.equals(that.format)) return false;

        return true;
    }

    /**
     * buils the hash code for this.
     */
    @Override
    public int hashCode() {
        int result;
        result = id;
        result ^= format.hashCode();
        return result;
    }
}
