package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.FontAttributes;

/**
 * A serializable and comparable font.
 */
public final class ExcelFont implements Serializable {
    public final static int VERT_ALIGN_BASELINE = 0;
    public final static int VERT_ALIGN_SUPERSCRIPT = 1;
    public final static int VERT_ALIGN_SUBSCRIPT = 2;
    /**
     * All fields are final and nullable; null means the value is not set, and the getters fall
     * back to defaults.
     */
    public final FontAttributes attributes;
    public final Integer vertAlign;
    public final Integer size;
    public final ColorProperty color;
    public final Boolean bold;
    public final Boolean italic;
    public final Boolean strike;
    public final Boolean underline;
    public final String scheme;

    public ExcelFont() {
        attributes = new FontAttributes();
        vertAlign = null;
        size = null;
        color = null;
        bold = null;
        italic = null;
        strike = null;
        underline = null;
        scheme = null;
    }

    public ExcelFont(FontAttributes font, Integer size, ColorProperty color, Boolean bold, Boolean italic, Boolean strike, Boolean underline) {
        this.attributes = font;
        this.size = size;
        this.bold = bold;
        this.italic = italic;
        this.strike = strike;
        this.underline = underline;
        this.color = color;
        this.vertAlign = null;
        this.scheme = null;
    }

    public ExcelFont(FontAttributes font, Integer vertAlign, Integer size, ColorProperty color, Boolean bold, Boolean italic, Boolean strike, Boolean underline, String scheme) {
        this.attributes = font;
        this.vertAlign = vertAlign;
        this.size = size;
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.strike = strike;
        this.underline = underline;
        this.scheme = scheme;
    }

    /**
     * Creates a copy of an excel font.
     *
     * @param src source to copy.
     */
    public ExcelFont(ExcelFont src) {
        // The copy constructor clones attributes and color; a null color, which other
        // constructors allow, stays null.
        this.attributes = new FontAttributes(src.attributes);
        this.size = src.size;
        this.bold = src.bold;
        this.italic = src.italic;
        this.strike = src.strike;
        this.underline = src.underline;
        this.color = src.color != null ? new ColorProperty(src.color) : null;
        this.scheme = src.scheme;
        this.vertAlign = src.vertAlign;
    }

    /**
     * Creates a copy of this font with any non-null passed in values replaced.
     *
     * @return the new font.
     */
    public ExcelFont derive(FontAttributes font, Integer size, ColorProperty color, Boolean bold, Boolean italic, Boolean strike, Boolean underline, String scheme) {
        // The vertical alignment is always carried over from this font, because derive takes no
        // vertAlign parameter.
        return new ExcelFont(font != null ? font : attributes,
                vertAlign,
                size != null ? size : this.size,
                color != null ? color : this.color,
                bold != null ? bold : this.bold,
                italic != null ? italic : this.italic,
                strike != null ? strike : this.strike,
                underline != null ? underline : this.underline,
                scheme != null ? scheme : this.scheme);
    }

    /**
     * Gets the font size for this cell.
     *
     * @return font size for this cell.
     */
    public int getSize() {
        // A font with no size set reports 20.
        return size == null ? 20 : size;
    }

    /**
     * Returns true if this cell is bold, false if not.
     *
     * @return true if this cell is bold, false if not.
     */
    public boolean isBold() {
        if (bold != null && bold)
            return true;
        return false;

    }

    /**
     * Returns true if this cell is italics, false if not.
     *
     * @return true if this cell is italics, false if not.
     */
    public boolean isItalic() {
        if (italic != null && italic)
            return true;
        return false;
    }

    /**
     * Returns true if this cell is strike through, false if not.
     *
     * @return true if this cell is strike through, false if not.
     */
    public boolean isStrike() {
        if (strike != null && strike)
            return true;
        return false;
    }

    /**
     * Returns true if this cell is underlined, false if not.
     *
     * @return true if this cell is underlined, false if not.
     */
    public boolean isUnderline() {
        if (underline != null && underline)
            return true;
        return false;
    }

    public Integer getVertAlign() {
        return vertAlign == null ? 0 : vertAlign;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExcelFont xlsFont = (ExcelFont) o;

        // The scheme field is left out of both equals and hashCode, so fonts that differ only in
        // scheme count as equal.
        if (attributes != null ? !attributes.equals(xlsFont.attributes) : xlsFont.attributes != null) return false;
        if (size != null ? !size.equals(xlsFont.size) : xlsFont.size != null) return false;
        if (color != null ? !color.equals(xlsFont.color) : xlsFont.color != null) return false;
        if (bold != null ? !bold.equals(xlsFont.bold) : xlsFont.bold != null) return false;
        if (italic != null ? !italic.equals(xlsFont.italic) : xlsFont.italic != null) return false;
        if (strike != null ? !strike.equals(xlsFont.strike) : xlsFont.strike != null) return false;
        if (underline != null ? !underline.equals(xlsFont.underline) : xlsFont.underline != null) return false;
        if (vertAlign != null ? !vertAlign.equals(xlsFont.vertAlign) : xlsFont.vertAlign != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = (attributes != null ? attributes.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (bold != null ? bold.hashCode() : 0);
        result = 31 * result + (italic != null ? italic.hashCode() : 0);
        result = 31 * result + (strike != null ? strike.hashCode() : 0);
        result = 31 * result + (underline != null ? underline.hashCode() : 0);
        result = 31 * result + (vertAlign != null ? vertAlign.hashCode() : 0);
        return result;
    }
}
