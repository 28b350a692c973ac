package net.evsavo.document;

import java.io.Serializable;

/**
 * @exclude
 * Properties detailing conditional formatting for a Table, Column, or Row (including header and footer rows and columns).
 *
 */
public final class ConditionalStyleProps extends BaseStyleProps implements Serializable {

    private final Boolean evenVBand;
    private final Boolean oddHBand;
    private final Boolean evenHBand;
    private final Boolean oddVBand;
    private final Boolean firstRowFirstCol;
    private final Boolean firstRowLastCol;
    private final Boolean lastRowFirstCol;
    private final Boolean lastRowLastCol;
    private final String valueBitMask;

    /**
     * @param firstCol         First column.
     * @param firstRow         First row.
     * @param lastCol          Last column.
     * @param lastRow          Last row.
     * @param oddVBand         Vertical odd bands.
     * @param evenVBand        Vertical even columns.
     * @param oddHBand         Horizontal odd bands.
     * @param evenHBand        Horizontal even columns.
     * @param firstRowFirstCol Top left corner cell?
     * @param firstRowLastCol  Top right corner cell?
     * @param lastRowFirstCol  Bottom left corner cell?
     * @param lastRowLastCol   Bottom right corner cell?
     * @param valueBitMask     Hexadecimal bitmask which represents which properties are specified.
     */
    public ConditionalStyleProps(Boolean firstCol, Boolean firstRow, Boolean lastCol,
                                 Boolean lastRow, Boolean oddVBand, Boolean evenVBand,
                                 Boolean oddHBand, Boolean evenHBand, Boolean firstRowFirstCol,
                                 Boolean firstRowLastCol, Boolean lastRowFirstCol, Boolean lastRowLastCol,
                                 String valueBitMask) {
        super(firstCol, firstRow, lastCol, lastRow);
        this.oddVBand = oddVBand;
        this.evenVBand = evenVBand;
        this.oddHBand = oddHBand;
        this.evenHBand = evenHBand;
        this.firstRowFirstCol = firstRowFirstCol;
        this.firstRowLastCol = firstRowLastCol;
        this.lastRowFirstCol = lastRowFirstCol;
        this.lastRowLastCol = lastRowLastCol;
        this.valueBitMask = valueBitMask;
    }

    /**
     * Vertical odd bands.
     */
    public Boolean getOddVBand() {
        return oddVBand;
    }

    /**
     * Vertical even bands.
     */
    public Boolean getEvenVBand() {
        return evenVBand;
    }

    /**
     * Horizontal odd bands.
     */
    public Boolean getOddHBand() {
        return oddHBand;
    }

    /**
     * Horizontal even bands.
     */
    public Boolean getEvenHBand() {
        return evenHBand;
    }

    /**
     * Top left corner cell?
     */
    public Boolean getFirstRowFirstCol() {
        return firstRowFirstCol;
    }

    /**
     * Top right corner cell?
     */
    public Boolean getFirstRowLastCol() {
        return firstRowLastCol;
    }

    /**
     * Bottom left corner cell?
     */
    public Boolean getLastRowFirstCol() {
        return lastRowFirstCol;
    }

    /**
     * Bottom right corner cell?
     */
    public Boolean getLastRowLastCol() {
        return lastRowLastCol;
    }

    public String getValueBitMask() {
        return valueBitMask;
    }

    @Override
    public boolean isBandedRows() {
        // These overrides treat a field left null (unspecified) as false.
        return Boolean.TRUE.equals(oddHBand);
    }

    @Override
    public boolean isBandedColumns() {
        return Boolean.TRUE.equals(oddVBand);
    }

    @Override
    public boolean isFirstColumnStyle() {
        return Boolean.TRUE.equals(evenHBand);
    }

    @Override
    public boolean isFirstRowStyle() {
        return Boolean.TRUE.equals(evenVBand);
    }

    @Override
    public boolean isLastColumnStyle() {
        return Boolean.TRUE.equals(firstRowLastCol);
    }

    @Override
    public boolean isLastRowStyle() {
        return Boolean.TRUE.equals(firstRowFirstCol);
    }

    @Override
    public boolean isHeaderRowStyle() {
        return Boolean.TRUE.equals(lastRowLastCol);
    }

    @Override
    public boolean isTotalRowStyle() {
        return Boolean.TRUE.equals(lastRowFirstCol);
    }

    @Override
    public Boolean applyStyle(boolean firstRow, boolean firstCol, boolean lastRow, boolean lastCol) {
        // Corner cells are checked before edges, so a cell in both the first row and first column
        // gets the firstRowFirstCol value. The corner result may be null.
        if (firstRow && firstCol)
            return firstRowFirstCol;
        if (firstRow && lastCol)
            return firstRowLastCol;
        if (lastRow && firstCol)
            return lastRowFirstCol;
        if (lastRow && lastCol)
            return lastRowLastCol;
        // A non-corner edge gets this style's own flag for that row or column, which may be null.
        if (firstRow)
            return this.firstRow;
        if (lastRow)
            return this.lastRow;
        if (firstCol)
            return this.firstCol;
        if (lastCol)
            return this.lastCol;
        return false;
    }
}
