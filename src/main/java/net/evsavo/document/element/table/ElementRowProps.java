package net.evsavo.document.element.table;

import net.evsavo.document.ConditionalStyleProps;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.IPropParent;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.util.AssertException;

/**
 * Maintains the formatting properties of a table row: its height, the grid columns and widths
 * skipped before and after its cells, header and page break flags.
 */
public class ElementRowProps extends ElementProps {

    /** Height of the row in twips: positive is "at least", negative is "exactly", 0 is auto (null if not set). */
    private Integer rowHeight;
    /** Height rule (atLeast, exact, auto); null if the height is not set. */
    private String heightRule;
    /** Grid columns skipped before the first cell. */
    private int gridBefore;
    /** Grid columns skipped after the last cell. */
    private int gridAfter;
    /** Width skipped before the first cell, in twips. */
    private int twipsBefore;
    /** Width skipped after the last cell, in twips. */
    private int twipsAfter;
    /** Indent of the row from the table's left edge, in twips. */
    private int leftIndent;
    /** True if the row may break across pages (null if not set: allowed). */
    private Boolean allowBreak;
    /** True if the row is a header row repeated on each page (null if not set). */
    private Boolean headerRow;
    /** Keep this row on the page of the next row. */
    private boolean keepNext;
    /** Keep this row on the page of the previous row. */
    private boolean keepPrevious;
    /** Conditional formatting of the row (first row, banded, ...), null if none. */
    private ConditionalStyleProps conditionalStyle;
    /** The style of the row itself, null if none. */
    private ParaStyle rowStyle;
    /** Spreadsheet: index of the cell format of the row (customFormat), null if none. */
    private Integer styleId;
    /** Cell properties that apply to every cell of the row, null if none. */
    private ElementCellProps cellProps;

    /** {@code Element} which this ElementRowProps describes. */
    protected Element parentElement;

    /**
     * Creates a new ElementRowProps object.
     *
     * @param parent the row (or the element holding these properties).
     */
    public ElementRowProps(Element parent) {
        // Props built this way answer getElementRow and getElementTable through this row, and
        // getDocHeader through its document or section first.
        parentElement = parent;
    }

    /**
     * Props built this way take their inherited values from parentProps and have no parentElement.
     */
    public ElementRowProps(IPropParent propParent) {
        // The parent may be neither an element nor another element's properties
        AssertException._assert(!(propParent instanceof Element));
        AssertException._assert(!(propParent instanceof ElementProps));
        // With parentElement left null, getElementTable and getElementRow return null, and
        // getDocHeader answers only through this parent.
        parentProps = propParent;
    }

    /**
     * Constructor that makes a copy of the passed ElementRowProps object.
     * @param parent the row this relates to.
     * @param src the source ElementRowProps to make a copy of.
     */
    public ElementRowProps(Element parent, ElementRowProps src) {
        super(src);
        // The copy keeps src's values but takes the new parent, so it answers getElementRow and
        // getElementTable for that row, not for src's.
        parentElement = parent;
        copyFrom(src);
    }

    /**
     * Same copy, but for props that inherit through propParent instead of an element. The same two
     * kinds of parent are rejected as in the one-argument constructor.
     */
    public ElementRowProps(IPropParent propParent, ElementRowProps src) {
        super(src);
        // The parent may be neither an element nor another element's properties
        AssertException._assert(!(propParent instanceof Element));
        AssertException._assert(!(propParent instanceof ElementProps));
        parentProps = propParent;
        copyFrom(src);
    }

    /**
     * Copies all values from the source properties into this instance.
     * @param src the source properties
     */
    public void copyFrom(ElementRowProps src) {
        super.copyFrom(src);
        rowHeight = src.rowHeight;
        heightRule = src.heightRule;
        gridBefore = src.gridBefore;
        gridAfter = src.gridAfter;
        twipsBefore = src.twipsBefore;
        twipsAfter = src.twipsAfter;
        leftIndent = src.leftIndent;
        allowBreak = src.allowBreak;
        headerRow = src.headerRow;
        keepNext = src.keepNext;
        keepPrevious = src.keepPrevious;
        // conditionalStyle, rowStyle and cellProps are shared with src, not copied, so a change to
        // one of those objects shows in both props.
        conditionalStyle = src.conditionalStyle;
        rowStyle = src.rowStyle;
        styleId = src.styleId;
        cellProps = src.cellProps;
    }

    /**
     * Sets every value not set here that differs in desiredProperties to its value there.
     */
    public void mergeDiff(ElementRowProps desiredProperties) {
        // Height and rule move together, so the rule always matches the sign of the height taken
        // over.
        if (rowHeight == null && desiredProperties.rowHeight != null) {
            rowHeight = desiredProperties.rowHeight;
            heightRule = desiredProperties.heightRule;
        }
        if (allowBreak == null && desiredProperties.allowBreak != null)
            allowBreak = desiredProperties.allowBreak;
        if (headerRow == null && desiredProperties.headerRow != null)
            headerRow = desiredProperties.headerRow;
        // Grid, twips, indent, keep flags and styleId are not merged.
        if (conditionalStyle == null)
            conditionalStyle = desiredProperties.conditionalStyle;
        if (rowStyle == null)
            rowStyle = desiredProperties.rowStyle;
        if (cellProps == null)
            cellProps = desiredProperties.cellProps;
        reset();
    }

    /*****************************************************************************
     * Height.
     *****************************************************************************/

    /**
     * Gets the row height in twips: positive is "at least", negative is "exactly", 0 is auto.
     */
    public int getRowHeight() {
        // An unset height reads as 0, the same as an explicit auto. getFixedHeight tells the two
        // apart.
        return rowHeight == null ? 0 : rowHeight;
    }

    /**
     * Gets the row height as set, null if it is not set.
     */
    public Integer getFixedHeight() {
        return rowHeight;
    }

    /**
     * Sets the row height: positive is "at least", negative is "exactly", 0 is auto; null clears it.
     */
    public void setRowHeight(Integer rowHeight) {
        // The rule follows the sign: -300 gives "exact", 300 gives "atLeast", 0 gives "auto". The
        // stored height keeps its sign.
        this.rowHeight = rowHeight;
        if (rowHeight == null)
            heightRule = null;
        else if (rowHeight < 0)
            heightRule = "exact";
        else if (rowHeight > 0)
            heightRule = "atLeast";
        else
            heightRule = "auto";
    }

    /**
     * Gets the height rule (atLeast, exact, auto), null if the height is not set.
     */
    public String getHeightRule() {
        return heightRule;
    }

    /*****************************************************************************
     * Grid before and after.
     *****************************************************************************/

    public int getGridBefore() {
        return gridBefore;
    }

    public int getGridAfter() {
        return gridAfter;
    }

    public void setGridAfter(int gridAfter) {
        this.gridAfter = gridAfter;
    }

    /** Sets the grid columns skipped before the first cell. */
    public void setCellsBefore(int cellsBefore) {
        // This is the only setter for gridBefore.
        gridBefore = cellsBefore;
    }

    public int getTwipsBefore() {
        return twipsBefore;
    }

    public void setTwipsBefore(int twipsBefore) {
        this.twipsBefore = twipsBefore;
    }

    public int getTwipsAfter() {
        return twipsAfter;
    }

    public void setTwipsAfter(int twipsAfter) {
        this.twipsAfter = twipsAfter;
    }

    public int getLeftIndent() {
        return leftIndent;
    }

    /*****************************************************************************
     * Flags.
     *****************************************************************************/

    /** True if the row may break across pages. */
    public boolean isAllowBreak() {
        // An unset flag means the row may break.
        return allowBreak == null || allowBreak;
    }

    /** True if the row must not break across pages. */
    public boolean isKeepTogether() {
        return !isAllowBreak();
    }

    /** True if the row is a header row. */
    public boolean isHeader() {
        // An unset flag means the row is not a header.
        return headerRow != null && headerRow;
    }

    /** Sets whether the row is a header row. */
    public void setHeader(boolean header) {
        // After this call getHeaderRow never returns null.
        headerRow = header;
    }

    /** The header row flag as set, null if not set. */
    public Boolean getHeaderRow() {
        return headerRow;
    }

    public boolean isKeepNext() {
        return keepNext;
    }

    public void setKeepNext(boolean keepNext) {
        this.keepNext = keepNext;
    }

    public boolean isKeepPrevious() {
        return keepPrevious;
    }

    public void setKeepPrevious(boolean keepPrevious) {
        this.keepPrevious = keepPrevious;
    }

    /*****************************************************************************
     * Styles.
     *****************************************************************************/

    /**
     * Gets the conditional formatting for this row, if any.
     */
    public ConditionalStyleProps getConditionalStyleProps() {
        return conditionalStyle;
    }

    /**
     * Gets the style of the row itself, null if none.
     */
    public ParaStyle getRowStyle() {
        return rowStyle;
    }

    /**
     * Gets the index of the spreadsheet cell format of the row, null if none.
     */
    public Integer getStyleId() {
        return styleId;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    /**
     * Gets the cell properties that apply to every cell of the row, null if none.
     */
    public ElementCellProps getCellProps() {
        return cellProps;
    }

    /*****************************************************************************
     * IPropParent.
     *****************************************************************************/

    @Override
    public DocHeader getDocHeader() {
        // A document ancestor wins over a section. Props with no parentElement go straight to
        // parentProps.
        if (parentElement != null) {
            Document doc = (Document)parentElement.getParentOfType(Element.TYPE_DOCUMENT);
            if (doc != null)
                return doc.getHeader();
            ElementSection section = (ElementSection)parentElement.getParentOfType(Element.TYPE_SECTION);
            if (section != null)
                return section.findDocHeader();
        }
        if (parentProps == null)
            return null;
        return parentProps.getDocHeader();
    }

    @Override
    public String getParentName() {
        return null;
    }

    @Override
    public boolean isInlineParent() {
        return false;
    }

    @Override
    public ParaSubList getParaSubList() {
        return null;
    }

    @Override
    public ElementPara getElementPara() {
        return null;
    }

    @Override
    public ElementTable getElementTable() {
        // Props built from an IPropParent have no element, and so no table.
        if (parentElement != null)
            return (ElementTable)parentElement.getParentOfType(Element.TYPE_TABLE);
        return null;
    }

    @Override
    public ElementRow getElementRow() {
        // The parent element is the row itself, or null for props made from an IPropParent.
        if (parentElement instanceof ElementRow)
            return (ElementRow)parentElement;
        return null;
    }

    @Override
    public ElementCell getElementCell() {
        return null;
    }

    /**
     * heightRule, styles, styleId and cellProps are not compared, so props that differ only in
     * those are equal. heightRule needs no check while it is only ever set together with
     * rowHeight.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ElementRowProps that = (ElementRowProps) o;
        if (rowHeight != null ? !rowHeight.equals(that.rowHeight) : that.rowHeight != null) return false;
        if (gridBefore != that.gridBefore || gridAfter != that.gridAfter) return false;
        if (twipsBefore != that.twipsBefore || twipsAfter != that.twipsAfter) return false;
        if (leftIndent != that.leftIndent || keepNext != that.keepNext || keepPrevious != that.keepPrevious) return false;
        if (allowBreak != null ? !allowBreak.equals(that.allowBreak) : that.allowBreak != null) return false;
        return headerRow != null ? headerRow.equals(that.headerRow) : that.headerRow == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal props hash alike.
        int result = super.hashCode();
        result = 31 * result + (rowHeight != null ? rowHeight.hashCode() : 0);
        result = 31 * result + gridBefore;
        result = 31 * result + gridAfter;
        result = 31 * result + twipsBefore;
        result = 31 * result + twipsAfter;
        result = 31 * result + leftIndent;
        result = 31 * result + (allowBreak != null ? allowBreak.hashCode() : 0);
        result = 31 * result + (headerRow != null ? headerRow.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ElementRowProps{" +
                "rowHeight=" + rowHeight +
                ", gridBefore=" + gridBefore +
                ", gridAfter=" + gridAfter +
                ", header=" + headerRow +
                ", " + super.toString() +
                '}';
    }
}
