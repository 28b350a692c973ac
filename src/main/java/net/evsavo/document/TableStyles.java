package net.evsavo.document;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The conditional parts of a table style (whole table, first row, banded rows, ...), each a
 * TableStyle stored under its part name, and the band sizes.
 */
public class TableStyles implements Serializable {

    /** Part applied to the whole table. */
    public static final String WHOLE_TABLE = "wholeTable";
    /** Part applied to the first row. */
    public static final String FIRST_ROW = "firstRow";
    /** Part applied to the last row. */
    public static final String LAST_ROW = "lastRow";
    /** Part applied to the first column. */
    public static final String FIRST_COL = "firstCol";
    /** Part applied to the last column. */
    public static final String LAST_COL = "lastCol";
    /** Part applied to the odd row bands. */
    public static final String BANDED_ROWS = "band1Horz";
    /** Part applied to the even row bands. */
    public static final String BANDED_ROWS_2 = "band2Horz";
    /** Part applied to the odd column bands. */
    public static final String BANDED_COLS = "band1Vert";
    /** Part applied to the even column bands. */
    public static final String BANDED_COLS_2 = "band2Vert";
    /** Part applied to the top right cell. */
    public static final String NE_CELL = "neCell";
    /** Part applied to the top left cell. */
    public static final String NW_CELL = "nwCell";
    /** Part applied to the bottom right cell. */
    public static final String SE_CELL = "seCell";
    /** Part applied to the bottom left cell. */
    public static final String SW_CELL = "swCell";

    /** The parts, by part name. */
    private final Map<String, TableStyle> styles = new LinkedHashMap<String, TableStyle>();

    /** Number of rows in a row band. */
    private int rowBandSize = 1;

    /** Number of columns in a column band. */
    private int colBandSize = 1;

    /** Name of this set of table styles. */
    private String name;

    /** Id of the table style this belongs to. */
    private String styleId;

    /**
     * A new instance starts with no parts, no name or style id, and band sizes of 1.
     */
    public TableStyles() {
    }

    /**
     * Adds (or replaces) a part.
     *
     * @param partName the part name (wholeTable, firstRow, ...).
     * @param style    the style of that part.
     */
    public void add(String partName, TableStyle style) {
        // The map keeps parts in the order first added. Re-adding a part name replaces its style
        // but keeps its original position. A stored null cannot later be told apart from a missing
        // part.
        styles.put(partName, style);
    }

    /**
     * Gets a part.
     *
     * @param partName the part name (wholeTable, firstRow, ...).
     * @return the style of that part, or null if there is none.
     */
    public TableStyle getStyle(String partName) {
        // Part names are case sensitive and must match the constants exactly, for example
        // "band1Horz" for BANDED_ROWS.
        return styles.get(partName);
    }

    public TableStyle getWholeTable() {
        return styles.get(WHOLE_TABLE);
    }

    public TableStyle getFirstRow() {
        return styles.get(FIRST_ROW);
    }

    public TableStyle getLastRow() {
        return styles.get(LAST_ROW);
    }

    public TableStyle getFirstCol() {
        return styles.get(FIRST_COL);
    }

    public TableStyle getLastCol() {
        return styles.get(LAST_COL);
    }

    public TableStyle getBand1Horz() {
        return styles.get(BANDED_ROWS);
    }

    public TableStyle getBand2Horz() {
        return styles.get(BANDED_ROWS_2);
    }

    public TableStyle getBand1Vert() {
        return styles.get(BANDED_COLS);
    }

    public TableStyle getBand2Vert() {
        return styles.get(BANDED_COLS_2);
    }

    public TableStyle getNeCell() {
        return styles.get(NE_CELL);
    }

    public TableStyle getNwCell() {
        return styles.get(NW_CELL);
    }

    public TableStyle getSeCell() {
        return styles.get(SE_CELL);
    }

    public TableStyle getSwCell() {
        return styles.get(SW_CELL);
    }

    public int getRowBandSize() {
        return rowBandSize;
    }

    /**
     * Any value is stored unchecked, including 0 or negative sizes.
     */
    public void setRowBandSize(int rowBandSize) {
        this.rowBandSize = rowBandSize;
    }

    public int getColBandSize() {
        return colBandSize;
    }

    public void setColBandSize(int colBandSize) {
        this.colBandSize = colBandSize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStyleId() {
        return styleId;
    }

    public void setStyleId(String styleId) {
        this.styleId = styleId;
    }

    /**
     * Takes the name and the style id of the style these table styles belong to.
     *
     * @param style the owning style.
     */
    public void setParaStyle(ParaStyle style) {
        // This overwrites any name and style id set before. A null style throws
        // NullPointerException.
        this.name = style.getDisplayName();
        this.styleId = style.getStyleId();
    }
}
