package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;

/**
 * Detailed information about a specific cell's format.
 */
public class CellFormat implements Serializable {
    private IntProperty fillId;
    private IntProperty fontId;
    private IntProperty borderId;
    private IntProperty numFormatId;
    private IntProperty parentId;
    private BoolProperty locked;
    private BoolProperty visible;
    private CellProtection protection;
    private BoolProperty quotePrefix;
    /**
     * This field is public, unlike the others, so callers can replace the alignment directly.
     * equals and hashCode include it.
     */
    public CellAlignment alignment;

    /**
     * Creates a new default excel format.
     */
    public CellFormat() {
        fillId = new IntProperty();
        fontId = new IntProperty();
        borderId = new IntProperty();
        numFormatId = new IntProperty();
        parentId = new IntProperty();
        locked = new BoolProperty();
        // Cells are visible by default. All other flags start from the no-argument defaults of
        // their property types.
        visible = new BoolProperty(true);
        protection = new CellProtection();
        quotePrefix = new BoolProperty();
        alignment = new CellAlignment();
    }

    /**
     * Sets the fill index for this cell.
     *
     * @param fill index for this cell.
     */
    public void setFillId(int fill) {
        // The setters replace the property object instead of changing it, so property objects
        // shared with other formats are not modified.
        this.fillId = new IntProperty(fill);
    }

    /**
     * Sets the font index for this cell.
     *
     * @param font index for this cell.
     */
    public void setFontId(int font) {
        this.fontId = new IntProperty(font);
    }

    /**
     * Sets up the index of the border for this cell.
     *
     * @param border index of the border for this cell.
     */
    public void setBorderId(int border) {
        this.borderId = new IntProperty(border);
    }

    /**
     * Returns the index of the fill for this cell.
     *
     * @return index of the fill for this cell.
     */
    public IntProperty getFillId() {
        return fillId;
    }

    /**
     * Returns the index of the font for this cell.
     *
     * @return index of the font for this cell.
     */
    public IntProperty getFontId() {
        return fontId;
    }

    /**
     * Returns the index of the border for this cell.
     *
     * @return index of the border for this cell.
     */
    public IntProperty getBorderId() {
        return borderId;
    }

    /**
     * Returns the index of the number format for this cell.
     *
     * @return index of the number format for this cell.
     */
    public IntProperty getNumFormatId() {
        return numFormatId;
    }

    /**
     * Returns the index of the parent format for this cell.
     *
     * @return index of the parent format for this cell.
     */
    public IntProperty getParentId() {
        return parentId;
    }

    /**
     * Returns whether this cell is locked or not.
     *
     * @return the locked flag.
     */
    public BoolProperty getLocked() {
        return locked;
    }

    /**
     * Returns whether this cell is visible or not.
     *
     * @return the visible flag.
     */
    public BoolProperty getVisible() {
        return visible;
    }

    /**
     * Returns the protection settings of this cell.
     *
     * @return protection settings of this cell.
     */
    public CellProtection getProtection() {
        return protection;
    }

    /**
     * Forces the cell's content to be interpreted as a string by quoting it.
     *
     * @return quote flag.
     */
    public BoolProperty getQuotePrefix() {
        return quotePrefix;
    }

    /**
     * Returns the alignment for this cell.
     */
    public CellAlignment getAlignment() {
        return alignment;
    }

    /**
     * Checks to see if two formats match, not comparing the parent format.
     *
     * @param o format to test.
     * @return true if the compared format attributes match, else false.
     */
    public boolean matchesStyle(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CellFormat that = (CellFormat) o;

        if (!borderId.equals(that.borderId)) return false;
        if (!fillId.equals(that.fillId)) return false;
        if (!fontId.equals(that.fontId)) return false;
        if (!numFormatId.equals(that.numFormatId)) return false;
        if (!locked.equals(that.locked)) return false;
        if (!visible.equals(that.visible)) return false;
        if (!quotePrefix.equals(that.quotePrefix)) return false;
        if (!protection.equals(that.protection)) return false;
        if (!alignment.equals(that.alignment)) return false;

        return true;
    }

    /**
     * Checks to see if two formats are equal.
     *
     * @param o format to test.
     * @return true if all format attributes match, else false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CellFormat that = (CellFormat) o;

        if (!numFormatId.equals(that.numFormatId)) return false;
        if (!fillId.equals(that.fillId)) return false;
        if (!fontId.equals(that.fontId)) return false;
        if (!parentId.equals(that.parentId)) return false;
        if (!borderId.equals(that.borderId)) return false;
        if (!visible.equals(that.visible)) return false;
        if (!quotePrefix.equals(that.quotePrefix)) return false;
        if (!protection.equals(that.protection)) return false;
        if (!locked.equals(that.locked)) return false;
        if (!alignment.equals(that.alignment)) return false;

        return true;
    }

    /**
     * buils the hash code for this.
     */
    @Override
    public int hashCode() {
        // This uses all fields, including parentId, to match equals. Formats that only
        // matchesStyle may get different hashes.
        int result;
        result = fillId.hashCode();
        result = 7 * result + fontId.hashCode();
        result = 7 * result + borderId.hashCode();
        result = 7 * result + numFormatId.hashCode();
        result = 7 * result + parentId.hashCode();
        result = 7 * result + locked.hashCode();
        result = 7 * result + visible.hashCode();
        result = 7 * result + protection.hashCode();
        result = 7 * result + quotePrefix.hashCode();
        result = 7 * result + alignment.hashCode();
        return result;
    }

}
