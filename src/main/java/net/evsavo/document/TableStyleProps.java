package net.evsavo.document;

import java.io.Serializable;

/**
 * This contains static properties describing a styles Id (and other properties) within a styleset defined elsewhere.
 */
public final class TableStyleProps extends BaseStyleProps implements Serializable {
    /**
     * Every field is final. withPoints and withOverrides build new instances instead of changing
     * this one. A null Boolean means the flag was not given.
     */
    private final Boolean dontRowBand;
    private final Boolean dontColBand;
    private final Boolean rtl;
    private final PointInt startPoint; //for just this cell/range
    private final PointInt endPoint;
    private final Boolean bandHorz;
    private final Boolean bandVert;
    private final String styleId;

    /**
     * Constructs a new instance.
     * This is kind of a kitchen sink where the same instance of the class has different purposes.
     *
     * @param dontRowBand If true, rows are not banded.
     * @param dontColBand If true, columns are not banded.
     */
    public TableStyleProps(Boolean firstCol, Boolean firstRow, Boolean lastCol, Boolean lastRow,
                           Boolean dontRowBand, Boolean dontColBand) {
        super(firstCol, firstRow, lastCol, lastRow);
        this.dontRowBand = dontRowBand;
        this.dontColBand = dontColBand;
        // dontRowBand and dontColBand must be non-null here, because they are unboxed to derive
        // bandHorz and bandVert.
        this.bandHorz = !dontRowBand;
        this.bandVert = !dontColBand;
        rtl = null;
        styleId = null;
        this.endPoint = null;
        this.startPoint = null;
    }

    public TableStyleProps(Boolean firstCol, Boolean firstRow, Boolean lastCol, Boolean lastRow,
                           Boolean bandHorz, Boolean bandVert, Boolean rtl) {
        super(firstCol, firstRow, lastCol, lastRow);
        this.dontRowBand = null;
        this.dontColBand = null;
        this.bandHorz = bandHorz;
        this.bandVert = bandVert;
        this.rtl = rtl;
        styleId = null;
        this.endPoint = null;
        this.startPoint = null;
    }

    public TableStyleProps(Boolean firstCol, Boolean lastCol, Boolean bandHorz, Boolean bandVert,
            String styleId) {
        // firstRow and lastRow are left null, which isTrueOrNull treats as true.
        super(firstCol, null, lastCol, null);
        this.dontRowBand = null;
        this.dontColBand = null;
        this.bandHorz = bandHorz;
        this.bandVert = bandVert;
        this.rtl = null;
        this.styleId = styleId;
        this.endPoint = null;
        this.startPoint = null;
    }

    /**
     * Constructs a new instance.
     *
     * @param startp      Start point in sheet/box of data.
     * @param endp        End point in sheet/box of data or null if only a single point.
     */
    public TableStyleProps(Boolean firstRow, Boolean lastRow,
                           PointInt startp, PointInt endp) {
        // firstCol and lastCol are forced to true, and all band flags stay null.
        super(true, firstRow, true, lastRow);
        this.startPoint = startp;
        this.endPoint = endp;
        this.dontRowBand = null;
        this.dontColBand = null;
        this.bandHorz = null;
        this.bandVert = null;
        this.rtl = null;
        this.styleId = null;
    }

    /**
     * Constructs a new instance.
     *
     * @param startp      Start point in sheet/box of data.
     * @param endp        End point in sheet/box of data or null if only a single point.
     */
    public TableStyleProps(PointInt startp, PointInt endp) {
        // All four position flags are true, and the band flags, rtl and style id stay null.
        super(true, true, true, true);
        this.startPoint = startp;
        this.endPoint = endp;
        this.dontRowBand = null;
        this.dontColBand = null;
        this.bandHorz = null;
        this.bandVert = null;
        this.rtl = null;
        this.styleId = null;
    }

    /**
     * Keeps every flag and the style id of src and replaces only the two points.
     */
    private TableStyleProps(TableStyleProps src, PointInt startp, PointInt endp) {
        super(src.getFirstCol(), src.getFirstRow(), src.getLastCol(), src.getLastRow());
        this.startPoint = startp;
        this.endPoint = endp;
        this.dontRowBand = src.dontRowBand;
        this.dontColBand = src.dontColBand;
        this.bandHorz = src.bandHorz;
        this.bandVert = src.bandVert;
        this.rtl = src.rtl;
        this.styleId = src.styleId;
    }

    /**
     * Constructs a new instance.
     * This is kind of a kitchen sink where the same instance of the class has different purposes.
     *
     * @param dontRowBand If true, rows are not banded.
     * @param dontColBand If true, columns are not banded.
     * @param rtl         right-to-left.
     * @param startp      Start point in sheet/box of data.
     * @param endp        End point in sheet/box of data or null if only a single point.
     */
    public TableStyleProps(Boolean firstCol, Boolean firstRow, Boolean lastCol, Boolean lastRow,
                    Boolean bandHorz, Boolean bandVert, Boolean dontRowBand, Boolean dontColBand, Boolean rtl,
                           PointInt startp, PointInt endp, String tblStyleId) {
        super(firstCol, firstRow, lastCol, lastRow);
        this.dontRowBand = dontRowBand;
        this.dontColBand = dontColBand;
        this.rtl = rtl;
        this.startPoint = startp;
        this.endPoint = endp;
        this.bandHorz = bandHorz;
        this.bandVert = bandVert;
        this.styleId = tblStyleId;
    }

    public TableStyleProps withPoints(PointInt startp, PointInt endp) {
        return new TableStyleProps(this, startp, endp);
    }

    public TableStyleProps withOverrides(Boolean firstCol, Boolean firstRow, Boolean lastCol, Boolean lastRow,
            Boolean bandHorz, Boolean bandVert, String styleId) {
        // A null argument keeps the current value. dontRowBand, dontColBand, rtl and both points
        // are always carried over unchanged.
        return new TableStyleProps(
                firstCol != null ? firstCol : this.getFirstCol(),
                firstRow != null ? firstRow : this.getFirstRow(),
                lastCol != null ? lastCol : this.getLastCol(),
                lastRow != null ? lastRow : this.getLastRow(),
                bandHorz != null ? bandHorz : this.bandHorz,
                bandVert != null ? bandVert : this.bandVert,
                this.dontRowBand,
                this.dontColBand,
                this.rtl,
                this.startPoint,
                this.endPoint,
                styleId != null ? styleId : this.styleId
        );
    }

    @Override
    public boolean isBandedRows() {
        return isTrueOrNull(bandHorz);
    }

    @Override
    public boolean isBandedColumns() {
        return isTrueOrNull(bandVert);
    }

    @Override
    public boolean isFirstColumnStyle() {
        return isTrueOrNull(bandHorz);
    }

    @Override
    public boolean isFirstRowStyle() {
        return isTrueOrNull(bandVert);
    }

    @Override
    public boolean isLastColumnStyle() {
        return isTrueOrNull(this.getFirstRow()) && isTrueOrNull(this.getLastCol());
    }

    @Override
    public boolean isLastRowStyle() {
        return isTrueOrNull(this.getFirstRow()) && isTrueOrNull(this.getFirstCol());
    }

    @Override
    public boolean isHeaderRowStyle() {
        return isTrueOrNull(this.getLastRow()) && isTrueOrNull(this.getLastCol());
    }

    @Override
    public boolean isTotalRowStyle() {
        return isTrueOrNull(this.getLastRow()) && isTrueOrNull(this.getFirstCol());
    }

    /**
     * Always true, whatever the flags hold.
     */
    public boolean isAlwaysApplied() {
        return true;
    }

    private static boolean isTrueOrNull(Boolean value) {
        // null counts as true, so a flag that was never given does not switch a style part off.
        return value == null || value;
    }

    public PointInt getStartPoint() {
        return startPoint;
    }

    public PointInt getEndPoint() {
        return endPoint;
    }

    /**
     * @return true if the first column should be highlighted differently.
     */
    public Boolean getFirstCol() {
        // Returns the raw field, which may be null. The is...() methods are the ones that treat
        // null as true.
        return firstCol;
    }

    /**
     * @return true if the first row should be highlighted differently.
     */
    public Boolean getFirstRow() {
        return firstRow;
    }

    /**
     * @return true if the last column should be highlighted differently.
     */
    public Boolean getLastCol() {
        return lastCol;
    }

    /**
     * @return true if the last row should be highlighted differently.
     */
    public Boolean getLastRow() {
        return lastRow;
    }

    @Override
    public Boolean applyStyle(boolean firstRow, boolean firstCol, boolean lastRow, boolean lastCol) {
        // An edge cell gets this style's own flag for its row or column, which may be null.
        if (firstRow)
            return getFirstRow();
        if (firstCol)
            return getFirstCol();
        if (lastRow)
            return getLastRow();
        if (lastCol)
            return getLastCol();
        return false;
    }

    /**
     * @return If true, rows are not banded.
     */
    public Boolean getDontRowBand() {
        return this.dontRowBand;
    }

    /**
     * @return If true, columns are not banded.
     */
    public Boolean getDontColBand() {
        return this.dontColBand;
    }

    /**
     * @return If true, banded horizontal.
     */
    public Boolean getBandHorz() {
        return this.bandHorz;
    }

    /**
     * @return If true, banded vertical.
     */
    public Boolean getBandVert() {
        return this.bandVert;
    }
}
/* end TableStyleProps.java
*********************************************************************/
