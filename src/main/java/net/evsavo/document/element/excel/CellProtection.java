package net.evsavo.document.element.excel;

import java.io.Serializable;

/**
 * The protection settings of a spreadsheet cell format (x:protection). Each flag is null when
 * the attribute was not given; the parser sets the fields in place.
 */
public class CellProtection implements Serializable {
    /** The formula is hidden when the sheet is protected. */
    public Boolean hidden;
    /** The cell is locked when the sheet is protected. */
    public Boolean locked;

    /**
     * Protection with nothing set.
     */
    public CellProtection() {
    }

    /**
     * Copy constructor.
     */
    public CellProtection(CellProtection src) {
        // src must not be null. Unlike CellAlignment, there is no null-source case here.
        hidden = src.hidden;
        locked = src.locked;
    }

    /** True if the formula is hidden (not set is false). */
    public boolean isHidden() {
        return hidden != null && hidden;
    }

    /** True if the cell is locked (not set is true, the spreadsheet default). */
    public boolean isLocked() {
        return locked == null || locked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CellProtection that = (CellProtection) o;
        // The raw nullable flags are compared, so an unset flag and an explicit false are unequal
        // even though isHidden returns false for both.
        if (hidden != null ? !hidden.equals(that.hidden) : that.hidden != null) return false;
        return locked != null ? locked.equals(that.locked) : that.locked == null;
    }

    @Override
    public int hashCode() {
        // Worked example: hidden unset and locked true give 31 * 0 + Boolean.TRUE.hashCode().
        return 31 * (hidden != null ? hidden.hashCode() : 0) + (locked != null ? locked.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "CellProtection{hidden=" + hidden + ", locked=" + locked + '}';
    }
}
