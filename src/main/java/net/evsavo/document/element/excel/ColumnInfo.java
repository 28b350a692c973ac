package net.evsavo.document.element.excel;

import net.evsavo.format.BaseFormat;
import net.evsavo.util.StringUtils;
import net.evsavo.util.xml.XmlWriter;

/**
 * This class tracks the min/max, widths and other properties for columns.
 * <p/>
 * min - First column in the range of columns formatted by this node (1 based).
 * max - Last column in the range of columns formatted by this node (1 based).
 * width - The default width, in "number of characters".
 * bestFit - True if the column should be auto-fit to best size; false otherwise.
 * customWidth - True cWhether the column width has been adjusted; false otherwise (Note that the values of the width attribute still needs to be persisted).
 * style - The default style ID of the column (maps to the xfId attribute of an xf record in Styles.xml)
 * hidden - Flag indicating whether column is collapsed
 * phonetic -
 * outlineLevel - Level of nesting for outlining (maximum nesting level is 7)
 * collapsed - Flag indicating if outlining group is collapsed 
 */
public class ColumnInfo {
    private static final int NO_FLAGS = 0;
    private static final int BEST_FIT_FLAG = 0x1;
    private static final int CUSTOM_WIDTH_FLAG = 0x2;
    private static final int HIDDEN_FLAG = 0x4;

    /**
     * 10 characters at a digit width of 120 twips gives 2040 twips, since each digit is 8 px and
     * the round-trip adds padding (see widthToTwips).
     */
    public static final int DEFAULT_WIDTH = widthToTwips(10, 120);

    private final int minColumn;
    private final int maxColumn;
    private final Double width;
    private final Integer style;
    private final Boolean hidden;
    private final Boolean bestFit;
    private final Boolean customWidth;
    private final Boolean phonetic;
    private final Byte outlineLevel;
    private final Boolean collapsed;

    public static class ColumnBuilder {
        private int minColumn;
        private int maxColumn;
        private Double width;
        private Integer style;
        private Boolean hidden;
        private Boolean bestFit;
        private Boolean customWidth;
        private Boolean phonetic;
        private Byte outlineLevel;
        private Boolean collapsed;

        public ColumnBuilder() {
        }

        ColumnBuilder(ColumnInfo column) {
            this.minColumn = column.minColumn;
            this.maxColumn = column.maxColumn;
            this.width = column.width;
            this.style = column.style;
            this.hidden = column.hidden;
            this.bestFit = column.bestFit;
            this.customWidth = column.customWidth;
            this.phonetic = column.phonetic;
            this.outlineLevel = column.outlineLevel;
            this.collapsed = column.collapsed;
        }

        public ColumnBuilder setMinColumn(String val) {
            this.minColumn = Integer.parseInt(val);
            return this;
        }

        public ColumnBuilder setMinColumn(int val) {
            this.minColumn = val;
            return this;
        }

        public ColumnBuilder setMaxColumn(String val) {
            this.maxColumn = Integer.parseInt(val);
            return this;
        }

        public ColumnBuilder setMaxColumn(int val) {
            this.maxColumn = val;
            return this;
        }

        public ColumnBuilder setWidth(String val) {
            if (!StringUtils.isNullOrEmpty(val))
                this.width = Double.parseDouble(val);
            return this;
        }

        public ColumnBuilder setWidth(double val) {
            this.width = val;
            return this;
        }

        public ColumnBuilder setStyle(String val) {
            if (!StringUtils.isNullOrEmpty(val))
                this.style = Integer.parseInt(val);
            return this;
        }

        public ColumnBuilder setHidden(String val) {
            if (!StringUtils.isNullOrEmpty(val))
                this.hidden = BaseFormat.parseBoolean(val);
            return this;
        }

        public ColumnBuilder setBestFit(String val) {
            if (!StringUtils.isNullOrEmpty(val))
                this.bestFit = BaseFormat.parseBoolean(val);
            return this;
        }

        public ColumnBuilder setCustomWidth(String val) {
            if (!StringUtils.isNullOrEmpty(val))
                this.customWidth = BaseFormat.parseBoolean(val);
            return this;
        }

        public ColumnBuilder setPhonetic(String val) {
            if (!StringUtils.isNullOrEmpty(val))
                this.phonetic = BaseFormat.parseBoolean(val);
            return this;
        }

        public ColumnBuilder setOutlineLevel(String val) {
            if (!StringUtils.isNullOrEmpty(val))
                this.outlineLevel = Byte.parseByte(val);
            return this;
        }

        public ColumnBuilder setCollapsed(String val) {
            if (!StringUtils.isNullOrEmpty(val))
                this.collapsed = BaseFormat.parseBoolean(val);
            return this;
        }

        /**
         * Overwrites all three flags with explicit true or false, so writeXml will then emit them
         * even when they are false.
         */
        public ColumnBuilder setFlags(int flags) {
            this.bestFit = (flags & BEST_FIT_FLAG) != 0;
            this.customWidth = (flags & CUSTOM_WIDTH_FLAG) != 0;
            this.hidden = (flags & HIDDEN_FLAG) != 0;
            return this;
        }

        public ColumnBuilder setWidthTwips(int twips, double maxDigitWidthTwips) {
            this.width = widthFromTwips(twips, maxDigitWidthTwips);
            return this;
        }

        public ColumnInfo build() {
            return new ColumnInfo(this);
        }
    }

    private ColumnInfo(ColumnBuilder builder) {
        this.minColumn = builder.minColumn;
        this.maxColumn = builder.maxColumn;
        this.width = builder.width;
        this.style = builder.style;
        this.hidden = builder.hidden;
        this.bestFit = builder.bestFit;
        this.customWidth = builder.customWidth;
        this.phonetic = builder.phonetic;
        this.outlineLevel = builder.outlineLevel;
        this.collapsed = builder.collapsed;
    }

    public int getMinColumn() {
        return minColumn;
    }

    public int getMaxColumn() {
        return maxColumn;
    }

    public double getWidth() {
        return width != null ? width : 10.0;
    }

    public boolean hasStyle() {
        return style != null;
    }

    public int getStyle() {
        return hasStyle() ? style : 0;
    }

    public boolean isHidden() {
        return hidden != null ? hidden : false;
    }

    private boolean isBestFit() {
        return bestFit != null ? bestFit : false;
    }

    private boolean isCustomWidth() {
        return customWidth != null ? customWidth : false;
    }

    public boolean isCollapsed() {
        return collapsed != null ? collapsed : false;
    }

    /**
     * Unset flags count as false; only bits 0x1, 0x2 and 0x4 are ever produced.
     */
    public int getFlags() {
        int flags = 0;
        if (isBestFit()) {
            flags |= BEST_FIT_FLAG;
        }
        if (isCustomWidth()) {
            flags |= CUSTOM_WIDTH_FLAG;
        }
        if (isHidden()) {
            flags |= HIDDEN_FLAG;
        }
        return flags;
    }

    public void writeXml(XmlWriter xmlCols) {
        // A column with only style, bestFit, phonetic or outlineLevel set writes no col element at
        // all, so those attributes are dropped.
        if (width == null && customWidth == null && hidden == null && collapsed == null) {
            // the column is only written if one of these attributes is set
            return;
        }

        // Attributes are written only when set, so an attribute that was absent in the input stays
        // absent in the output.
        XmlWriter xmlCol = xmlCols.writeText("col");
        xmlCol.addNamespace2("min", String.valueOf(minColumn));
        xmlCol.addNamespace2("max", String.valueOf(maxColumn));
        if (width != null) {
            xmlCol.addNamespace2("width", String.valueOf(width));
        }
        if (style != null) {
            xmlCol.addNamespace2("style", String.valueOf(style));
        }
        if (hidden != null) {
            xmlCol.addNamespace2("hidden", hidden ? "1" : "0");
        }
        if (bestFit != null) {
            xmlCol.addNamespace2("bestFit", bestFit ? "1" : "0");
        }
        if (customWidth != null) {
            xmlCol.addNamespace2("customWidth", customWidth ? "1" : "0");
        }
        if (phonetic != null) {
            xmlCol.addNamespace2("phonetic", phonetic ? "1" : "0");
        }
        if (outlineLevel != null) {
            xmlCol.addNamespace2("outlineLevel", String.valueOf(outlineLevel));
        }
        if (collapsed != null) {
            xmlCol.addNamespace2("collapsed", collapsed ? "1" : "0");
        }
    }

    /**
     * @param twips Width in twips (twentieth of a point)
     * @param maxDigitWidthTwips Maximum width of a numeral in default font (for Calibri 11pt this is 120 twips)
     * @return width of column in excel units (1/256 of a character width)
     */
    private static double widthFromTwips(int twips, double maxDigitWidthTwips) {
        // Get the pixels then divide by character width
        // Note: PPI assumed to be 96
        double px = (twips / 1440.0) * 96.0;
        double maxDigitWidthPx = (maxDigitWidthTwips / 1440.0) * 96.0;

        // Translate back into number of characters
        double numOfChars = (((px - 5) / maxDigitWidthPx) * 100 + 0.5) / 100;

        // Excel stores the column size in 1/256th of a character
        // and the width is the total number of characters plus 5 pixels of padding (2 on each side and 1 for gridline)
        double width = ((numOfChars * maxDigitWidthPx) + 5) / maxDigitWidthPx * 256;

        // Truncate to whole 1/256ths
        width = round(width);
        width /= 256;

        return width;
    }

    /**
     * @param width column width in excel units (1/256 of a character width)
     * @param maxDigitWidthTwips Maximum width of a numeral in default font (for Calibri 11pt this is 120 twips)
     * @return int Width in twips (twentieth of a point)
     */
    public static int widthToTwips(double width, double maxDigitWidthTwips) {
        // Example: width 10 at 120 twips per digit gives 8 px per digit and 128/8 = 16 padding
        // units. That makes (2560+16)/256 = 10.0625 characters, so px = 80 and the result is 1200
        // twips. The int cast truncates.
        double maxDigitWidthPx = (maxDigitWidthTwips / 1440.0) * 96.0;

        double minworkingCharacterWidth = round(128.0 / maxDigitWidthPx);
        double workingCharacterWidth = (256 * width) + minworkingCharacterWidth;
        workingCharacterWidth /= 256;
        double px = round(workingCharacterWidth * maxDigitWidthPx);

        // Convert px back into twips
        // Note: PPI assumed to be 96
        return (int) ((px * 1440) / 96.0);
    }

    // Truncates toward zero
    private static double round(double val) {
        // Truncates toward zero rather than rounding; the cast to int also caps values outside the
        // int range.
        return (int) (val);
    }
}
