package net.evsavo.document.element.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.IElementBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.env.DebugException2;

/**
 * Represents a row within a table.
 *
 * @see ElementTable
 * @see ElementCell
 */
public class ElementRow extends Element implements IElementPageBreak {
    public static final int COPY_NEW = 0;
    public static final int COPY_CLONE = 1;
    public static final int COPY_SHARE = 2;

    @Override
    public String queryableName() {
        return "rows";
    }

    /**
     * The properties for this row.
     */
    protected ElementRowProps rowProps;

    /**
     * The index of the row within the table, starting with zero.
     */
    private int index;

    /**
     * The minimum y value of the source points of the cells.
     */
    private int minY;

    /**
     * The maximum y value of the source points of the cells.
     */
    private int maxY;

    /**
     * True if this row is a duplicated header row.
     */
    private boolean duplicatedHeader;

    /**
     * True if this row can not break across a page.
     */
    private boolean breakWithin;

    /**
     * If not zero, the type of the page break after this row.
     *
     * @see net.evsavo.document.element.ElementBreak#getBreakType()
     */
    private int breakAfter;

    /**
     * The cells in the row.
     */
    private CellList cells;

    /**
     * The layout bounds of this row (including padding).
     */
    private RectangleInt bounds;

    /**
     * True if this row is hidden.
     */
    private boolean hidden;

    /**
     * The previous row.
     */
    private ElementRow previousRow;

    /**
     * The next row.
     */
    private ElementRow nextRow;

    /**
     * Cached width of the top border of this row, -1 if not yet computed.
     */
    private int cachedLeftBorder;

    /**
     * Cached width of the bottom border of this row, -1 if not yet computed.
     */
    private int cachedRightBorder;

    /**
     * Cached column offsets of the cells, null when they must be recomputed.
     */
    private int cellOffsets[];

    /**
     * True if this is a foreach row, meaning it should be repeated for every entry in a list.
     */
    private boolean foreachRow;

    /**
     * True if this row is intended to be repeated at the head of every page where the table shows up. Used to force a
     * non-repeating row to repeat (even when header rows turned off).
     */
    private boolean forceHeader;

    /**
     * True if this row is intended to start a page.
     */
    private boolean forcePageBreak;

    /**
     * True if this row is to be deleted even when not empty (set when its last cell was removed).
     */
    private boolean forceDelete;

    /**
     * True if this row holds a pending vertical merge that extends the height of its for-each group.
     */
    private boolean mergeExtended;

    /**
     * True if this row is the last row of its for-each group.
     */
    private boolean lastRowOfGroup;

    /**
     * True once the parent table has been notified by notifyTable().
     */
    private boolean tableNotified;

    /**
     * Simply makes a shallow copy of the specified row (the cells are shared).
     *
     * @param src The source row to copy.
     */
    protected ElementRow(ElementRow src) {
        super(src);
        rowProps = src.rowProps;
        index = src.index;
        minY = src.minY;
        maxY = src.maxY;
        duplicatedHeader = src.duplicatedHeader;
        breakWithin = src.breakWithin;
        breakAfter = src.breakAfter;
        cells = src.cells;
        bounds = new RectangleInt(src.bounds);
        hidden = src.hidden;
        cachedLeftBorder = src.cachedLeftBorder;
        cachedRightBorder = src.cachedRightBorder;
        cellOffsets = src.cellOffsets;
        foreachRow = src.foreachRow;
        forceHeader = src.forceHeader;
        forcePageBreak = src.forcePageBreak;
    }

    /**
     * Creates a new default row.
     */
    public ElementRow() {
        initFields();
        cells = new CellList(this);
    }

    /**
     * Creates a new default row.
     *
     * @param numColumns The number of columns in the row.
     */
    public ElementRow(int numColumns) {
        initFields();
        cells = numColumns > 0 ? new CellList(numColumns, this) : new CellList(this);
    }

    /**
     * Gets the element type of a row.
     *
     * @return The element type.
     */
    @Override
    public int getType() {
        return 16;
    }

    private void initFields() {
        rowProps = new ElementRowProps(this);
        index = -1;
        maxY = Integer.MAX_VALUE;
        duplicatedHeader = false;
        breakWithin = false;
        breakAfter = 0;
        bounds = new RectangleInt();
        hidden = false;
        cachedRightBorder = -1;
        cachedLeftBorder = -1;
        foreachRow = false;
        forceHeader = false;
        forcePageBreak = false;
    }

    @Override
    public void clearCache() {
        super.clearCache();
        cachedRightBorder = -1;
        cachedLeftBorder = -1;
        cellOffsets = null;
    }

    /**
     * copies the row
     *
     * @param src       the one to copy from
     * @param copyProps how to handle properties, 0 = new default properties, 1 or 3 = clone
     * @param copyCells how to handle cells, 0 = no cells, 1 or 3 = copy the cells
     */
    public ElementRow(ElementRow src, int copyProps, int copyCells) {
        super(src);
        index = src.index;
        minY = src.minY;
        maxY = src.maxY;
        duplicatedHeader = src.duplicatedHeader;
        breakWithin = src.breakWithin;
        breakAfter = src.breakAfter;
        bounds = new RectangleInt(src.bounds);
        hidden = src.hidden;
        foreachRow = src.foreachRow;
        forceHeader = src.forceHeader;
        forcePageBreak = src.forcePageBreak;
        switch (copyProps) {
            case 0:
                DebugException2.breakIfDebug();
                rowProps = new ElementRowProps(this);
                cachedRightBorder = -1;
                cachedLeftBorder = -1;
                break;
            case 3: // no break
            case 1:
                rowProps = new ElementRowProps(this, src.rowProps);
                cachedLeftBorder = src.cachedLeftBorder;
                cachedRightBorder = src.cachedRightBorder;
                cellOffsets = src.cellOffsets;
                break;
        }
        switch (copyCells) {
            case 0:
                cells = src.getCellCount() > 0 ? new CellList(src.getCellCount(), this) : new CellList(this);
                break;
            case 3: // no break
            case 1:
                cells = src.getCellCount() > 0 ? new CellList(src.getCellCount(), this) : new CellList(this);
                for (Iterator it = src.cells.iterator(); it.hasNext();) {
                    ElementCell cell = (ElementCell) it.next();
                    cells.addCell(new ElementCell(cell, true, true, false));
                }
                cellOffsets = null;
                break;
        }
    }

    /**
     * Copy modes: 0 gives new default properties or no cells, and 1 or 3 clones them. Any other
     * body mode throws. A properties mode other than 0, 1 or 3 keeps the properties shared with
     * this row.
     */
    public ElementRow copyRow(int copyProps, int copyBody) {
        ElementRow rtn = new ElementRow(this);
        switch (copyProps) {
            case 0:
                rtn.rowProps = new ElementRowProps(rtn);
                rtn.cachedRightBorder = -1;
                rtn.cachedLeftBorder = -1;
                break;
            case 3: // no break
            case 1:
                rtn.rowProps = new ElementRowProps(rtn, rowProps);
                rtn.cachedLeftBorder = cachedLeftBorder;
                rtn.cachedRightBorder = cachedRightBorder;
                rtn.cellOffsets = cellOffsets;
                break;
        }
        switch (copyBody) {
            case 0:
                rtn.cells = getCellCount() > 0 ? new CellList(getCellCount(), rtn) : new CellList(rtn);
                break;
            case 3: // no break
            case 1:
                rtn.cells = getCellCount() > 0 ? new CellList(getCellCount(), rtn) : new CellList(rtn);
                for (Iterator it = cells.iterator(); it.hasNext();) {
                    ElementCell cell = (ElementCell) it.next();
                    cell = cell.copy(copyProps, 3);
                    rtn.cells.addCell(cell);
                }
                // This clears this row's offset cache, not the copy's; the copy keeps the array it
                // took from this row.
                cellOffsets = null;
                break;
            default:
                throw new IllegalArgumentException("illegal copy mode " + copyBody);
        }
        return rtn;
    }

    public void cloneProps() {
        rowProps = new ElementRowProps(this, rowProps);
    }

    /**
     * Resets all the layout fields before a new flow is done.
     */
    @Override
    public void resetLayout() {
        super.resetLayout();
        bounds.zero();
    }

    /**
     * Get the previous row - null if there is none.
     *
     * @return The previous row.
     */
    public ElementRow getPreviousRow() {
        return previousRow;
    }

    @Override
    public void setBefore(Element previous) {
        previousRow = (ElementRow) previous;
    }

    /**
     * Get the next row - null if there is none.
     *
     * @return The next row.
     */
    public ElementRow getNextRow() {
        return nextRow;
    }

    @Override
    public void setAfter(Element next) {
        nextRow = (ElementRow) next;
    }

    public ElementTable getTable() {
        return (ElementTable) getParent();
    }

    public void copyFrom(ElementRow src, boolean copyCells, boolean copyProps) {
        if (copyProps)
            rowProps.copyFrom(src.rowProps);
        else
            rowProps = new ElementRowProps(this, src.rowProps);
        index = src.index;
        minY = src.minY;
        maxY = src.maxY;
        duplicatedHeader = src.duplicatedHeader;
        breakWithin = src.breakWithin;
        breakAfter = src.breakAfter;
        hidden = src.hidden;
        bounds = new RectangleInt(src.bounds);
        if (copyCells) {
            cells = src.getCellCount() > 0 ? new CellList(src.getCellCount(), this) : new CellList(this);
            for (Iterator it = src.cells.iterator(); it.hasNext();) {
                ElementCell cell = (ElementCell) it.next();
                cells.addCell(new ElementCell(cell, true, true));
            }
            cellOffsets = null;
        }
    }

    /**
     * Gets the properties for this row.
     *
     * @return The properties for this row.
     */
    public ElementRowProps getRowProps() {
        return rowProps;
    }

    /**
     * Get the index of the row within the table.
     *
     * @return The row index - starts at zero for the first row in the table.
     */
    public int getIndex() {
        return index;
    }

    /**
     * The minimum y value of all cells in this row.
     *
     * @return The minimum y value of all cells in this row.
     */
    public int getMinY() {
        return minY;
    }

    /**
     * The maximum y value of all cells in this row.
     *
     * @return The maximum y value of all cells in this row.
     */
    public int getMaxY() {
        return maxY;
    }

    /**
     * Compute the y range from the source points of the cells.
     */
    public void computeYRange() {
        // With no cell source points, minY stays at MAX_VALUE and maxY at 0, so minY ends greater
        // than maxY.
        minY = Integer.MAX_VALUE;
        maxY = 0;
        for (Iterator it = cells.iterator(); it.hasNext();) {
            ElementCell cell = (ElementCell) it.next();
            PointInt pt = cell.getSourcePoint();
            if (pt != null) {
                minY = Math.min(minY, pt.getY());
                maxY = Math.max(maxY, pt.getY());
            }
        }
    }

    /**
     * Find the index of the row within the table. This is O(n).
     *
     * @return The row index - starts at zero for the first row in the table.
     */
    public int findIndexInTable() {
        // Matches by reference id, not identity. Throws if the row is not found, and fails on a
        // row with no parent table.
        ElementTable table = getTable();
        for (int index = 0; index < table.getRowCount(); index++) {
            ElementRow row = table.getRow(index);
            if (row.getReferenceId() == getReferenceId())
                return index;
        }
        throw new IllegalArgumentException("Could not find row in table");
    }

    /**
     * Get the index of the row according to how it appears on the page.
     *
     * @return The page row index.
     */
    public int getPageRowIndex() {
        // After a table split, body rows are renumbered past the table's row offset, while header
        // rows keep their own index.
        ElementTable table = getTable();
        if (table.getPrevious() == null)
            return index;

        int numHdrRows = table.getHeaderRowCount();
        if (index < numHdrRows)
            return index;
        return table.getRowOffset() + index - numHdrRows;
    }

    /**
     * Set the row index to a new value.
     *
     * @param rowIndex The new row index.
     */
    public void setIndex(int rowIndex) {
        index = rowIndex;
    }

    /**
     * True if this row is a duplicated header row.
     *
     * @return True if this row is a duplicated one.
     */
    public boolean isDuplicatedHeader() {
        return duplicatedHeader;
    }

    /**
     * Sets if this row is a duplicated header row.
     *
     * @param duplicatedHeader True if this row is a duplicated one.
     */
    public void setDuplicatedHeader(boolean duplicatedHeader) {
        this.duplicatedHeader = duplicatedHeader;
    }

    /**
     * True if this row is hidden.
     *
     * @return True if this row is hidden.
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Sets if this row is hidden.
     *
     * @param hidden True if this row is to be hidden.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Add a cell to the end of the row.
     *
     * @param cell The cell to add.
     */
    public void addCell(ElementCell cell) {
        cell.setParent(this);
        // The table's column count only grows to cover this row's cells; it is never lowered here.
        cells.addCell(cell);
        cellOffsets = null;
        if (getTable() != null)
            getTable().setColumnCount(Math.max(getTable().getCellCount(), cells.size()));
    }

    /**
     * Insert a cell into the cell list.
     *
     * @param ind  The index of the position to insert the cell.
     * @param cell The cell to insert.
     */
    public void insertCell(int ind, ElementCell cell) {
        cell.setParent(this);
        cells.insertCell(ind, cell);
        cellOffsets = null;
        if (getTable() != null)
            getTable().setColumnCount(Math.max(getTable().getCellCount(), cells.size()));
    }

    /**
     * Removes one or more cells from a row.
     *
     * @param ind The index of the first cell to be removed.
     * @param len The number of cells to be removed.
     */
    public void removeCells(int ind, int len) {
        while (len-- > 0)
            cells.remove(ind);
        cellOffsets = null;
    }

    /**
     * Removes the last cell from a row.
     */
    public void removeLastCell() {
        // Unlike removeCells, this leaves the offset cache unchanged, and it fails on a row with
        // no cells.
        cells.remove(cells.size() - 1);
    }

    /**
     * Strip any "soft" elements (ones special to the layout) from the cells.
     */
    @Override
    public void stripSoftElements() {
        for (Iterator<ElementCell> it = cells.iterator(); it.hasNext();) {
            it.next().stripSoftElements();
        }
    }

    /**
     * Removes a column from the row. Takes off a cell containing that column.
     *
     * @param colNum The column to remove, the first column has index zero.
     */
    public void removeColumn(int colNum) {
        // A multi-column cell loses one column of span instead of being removed; only a
        // single-column cell is taken out.
        int cellIndex = getCellIndexForColumn(colNum);
        if (cellIndex >= 0 && getCellCount() > cellIndex) {
            ElementCell cell = getCell(cellIndex);
            if (cell.getColSpan() == 1)
                removeCells(cellIndex, 1);
            else {
                DebugException2.breakIfDebug();
                DebugException2.breakIf(cell.isMerged());
                cell.setColSpan(cell.getColSpan() - 1);
            }
        }
    }

    /**
     * Moves the cells of the given columns off this row into a new row.
     *
     * @param startColumn  The first column to split off.
     * @param numColumns   The number of columns to split off.
     * @param columnWidths The column widths for each column.
     * @param prevRow      The previously split row.
     * @return The row with the split-off cells.
     */
    public ElementRow splitRow(int startColumn, int numColumns, List<ColumnAutoWidth> columnWidths, ElementRow prevRow) {
        // Copy mode 3 clones the properties and mode 0 starts the new row with no cells; the cells
        // to move are taken from this row below.
        ElementRow row = new ElementRow(this, 3, 0);
        float origWidth = row.rowProps.getTwipsWidth();
        int twipsAfterTakeCols = 0;
        for (int ind = startColumn + numColumns; ind < columnWidths.size(); ind++)
            twipsAfterTakeCols += columnWidths.get(ind).getColumnWidth();
        DebugException2.breakIf(getRowProps().getGridBefore() != 0);
        int startIndex = 0;
        int numLeft = startColumn;
        // Walks whole cells until the remaining column count falls inside a cell. For example,
        // spans 2,3 with startColumn 3 stop at index 1 with numLeft 1, so the second cell must be
        // split.
        for (; startIndex < getCellCount(); startIndex++) {
            int num = getCell(startIndex).getColSpan();
            if (num > numLeft)
                break;
            numLeft -= num;
        }
        // startColumn lies at or past the last cell, so the columns split off are all empty
        // trailing columns. They move to the new row as cells-after and twips-after, and this
        // row's cells-after and twips-after shrink by the same amounts, never below zero.
        if (startIndex >= getCellCount()) {
            row.rowProps.setGridAfter(numColumns);
            int twips = 0;
            for (int index = startColumn; index < startColumn + numColumns && index < columnWidths.size(); index++)
                twips += columnWidths.get(index).getColumnWidth();
            row.rowProps.setTwipsAfter(twips);
            rowProps.setTwipsAfter(Math.max(0, rowProps.getTwipsAfter() - row.rowProps.getTwipsAfter()));
            rowProps.setGridAfter(Math.max(0, rowProps.getGridAfter() - row.rowProps.getGridAfter()));
        } else {
            // A cell that straddles startColumn is cut in two. The original keeps numLeft columns,
            // and a copy with the remaining span is inserted right after it and moved with the
            // split-off cells.
            if (numLeft > 0) {
                ElementCell cellOn = getCell(startIndex);
                ElementCell cellAdd = new ElementCell(cellOn, false, true);
                cellAdd.setColSpan(cellOn.getColSpan() - numLeft);
                cellOn.setColSpan(numLeft);
                // A piece that is part of a vertical merge is re-parented to the first cell of the
                // previously split row, or to that cell's own merge parent, so the merge stays
                // within the split rows. With no usable previous row, a copy of the old parent is
                // used instead.
                if (cellAdd.hasVertMergeParent()) {
                    ElementCell parent;
                    if (prevRow != null && prevRow.getCellCount() > 0) {
                        parent = prevRow.getCell(0);
                        if (parent.hasVertMergeParent())
                            parent = parent.getVertMergeParent();
                    } else {
                        DebugException2.breakIfDebug();
                        parent = new ElementCell(cellAdd.getVertMergeParent(), false, true);
                    }
                    cellAdd.setVertMergeParent(parent);
                }
                int width = 0;
                // colOn counts from the column where cellOn starts, so these widths match the true
                // columns even when earlier cells span more than one column.
                int colStart = startColumn - numLeft;
                for (int colOn = colStart; colOn < colStart + cellOn.getColSpan(); colOn++) {
                    if (columnWidths.size() > colOn)
                        width += columnWidths.get(colOn).getColumnWidth();
                }
                cellOn.getProps().setWidthAndType(width);
                width = 0;
                for (int colOn = colStart + cellOn.getColSpan(); colOn < colStart + cellOn.getColSpan() + cellAdd.getColSpan(); colOn++) {
                    if (columnWidths.size() > colOn)
                        width += columnWidths.get(colOn).getColumnWidth();
                }
                cellAdd.getProps().setWidthAndType(width);
                cells.insertCell(startIndex + 1, cellAdd);
                cellOffsets = null;
                startIndex++;
            }
            // Moves whole cells until numColumns is used up, so the last cell moved may carry the
            // total past numColumns. numColumns may end negative, which affects the test below.
            while (numColumns > 0 && startIndex < getCellCount()) {
                ElementCell cellOn = getCell(startIndex);
                cells.remove(startIndex);
                cellOffsets = null;
                row.addCell(cellOn);
                numColumns -= cellOn.getColSpan();
            }
            DebugException2.breakIf(rowProps.getTwipsBefore() != 0);
            row.rowProps.setTwipsBefore(0);
            if (startColumn + numColumns >= getColumnSpan()) {
                rowProps.setTwipsAfter(0);
                row.rowProps.setTwipsAfter(Math.max(0, row.rowProps.getTwipsAfter() - twipsAfterTakeCols));
            } else
                row.rowProps.setTwipsAfter(0);
        }
        rowProps.setWidthAndType(computeWidth());
        row.rowProps.setWidthAndType(row.computeWidth());
        // Each row's layout width is scaled by the ratio of its new twips width to the width
        // before the split. For example, 6000 becomes 4000 twips, so a bounds width of 600 becomes
        // 400.
        float adjust = rowProps.getTwipsWidth() / origWidth;
        bounds.width = (int) (adjust * bounds.width);
        adjust = row.rowProps.getTwipsWidth() / origWidth;
        row.bounds.width = (int) (adjust * row.bounds.width);
        return row;
    }

    /**
     * Get the bounding rectangle for the row (including padding).
     *
     * @return The bounding rectangle for the row (including padding).
     */
    public RectangleInt getBounds() {
        return bounds;
    }

    /**
     * Computes the height of all the cells in the row.
     *
     * @param parent                The table, or nested table, this row is laid out in.
     * @param originalRow           true if row is original row, false if the rows of nested tables are laid out too.
     * @param lastOnPageBeforeBreak True if last row on page before the table breaks to the next page.
     * @param isNestedTable         true if row is for nested table
     */
    public void layoutRow(ElementTable parent, boolean originalRow, boolean lastOnPageBeforeBreak, boolean isNestedTable) {
        for (int cellOn = 0; cellOn < cells.size(); cellOn++) {
            for (ListIterator li = getCell(cellOn).getBody().listIterator(); li.hasNext();) {
                Element elem = (Element) li.next();
                // Nested tables are laid out first, and only when originalRow is false, so that
                // their row bounds are current before the measuring loop below reads them.
                if (elem.getType() != TYPE_TABLE || originalRow)
                    continue;
                for (int rowOn = 0; rowOn < ((ElementTable) elem).getRowCount(); rowOn++) {
                    ElementRow row = ((ElementTable) elem).getRow(rowOn);
                    row.layoutRow((ElementTable) elem, originalRow, lastOnPageBeforeBreak, true);
                }
            }
        }
        int yTop = Integer.MAX_VALUE - 1;
        int yBottom = 0; // the bottom-most pixel (as a 0-based line number), the bottom will the next line after
        for (int cellOn = 0; cellOn < cells.size(); cellOn++) {
            ElementCell cell = getCell(cellOn);
            // A vertically merged run is measured once, at its last cell, using the body of the
            // merge parent. The start cell and any middle cells are skipped, so content in a merge
            // is not counted once per row it spans.
            if (cell.isVertMergeStart() || (cell.hasVertMergeParent() && !cell.isVertMergeLast()))
                continue;
            boolean isVert = (cell.hasVertMergeParent());
            if (isVert)
                cell = cell.getVertMergeParent();
            boolean inPage = true;
            //since inner elements have relative positions to container we need to take their height into account too
            for (ListIterator li = cell.getBody().listIterator(); li.hasNext() && inPage; ) {
                Element elem = (Element) li.next();
                switch (elem.getType()) {
                    case TYPE_BREAK:
                        if (((ElementBreak) elem).getBreakType() != 5)
                            inPage = false;
                        break;
                    case TYPE_PARA:
                        ElementPara para = (ElementPara) elem;
                        RectangleInt paraRect = para.getRect();
                        // The paragraph end is measured as the space before, plus the paragraph's y
                        // and height, plus the space after, so the row bottom leaves room below the
                        // last line.
                        int ht = para.getParaProps().getSpacing().getBefore().intValue() + paraRect.y + paraRect.height;    // gets the end of that one
                        ht += para.getParaProps().getSpacing().collapseAfter(0, null); // adds the one at end of para
                        yBottom = Math.max(yBottom, ht);
                        // top is marked at y of first container, because inner elements appear after, which have relative positions
                        if (isVert || originalRow)
                            yTop = getBounds().getY();
                        else
                            yTop = Math.min(yTop, paraRect.y);
                        break;
                    case TYPE_TABLE:
                        ElementTable table = (ElementTable) elem;
                        for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
                            ElementRow row = table.getRow(rowOn);
                            RectangleInt subRect = row.getBounds();
                            yBottom = Math.max(yBottom, subRect.y + subRect.height);
                            // top is marked at y of first container, because inner elements appear after,
                            // which have relative positions
                            if (!isVert)
                                yTop = Math.min(yTop, subRect.y);
                            if (row.getBreakAfter() != 0)
                                inPage = false;
                        }
                        break;
                }
            }
        }
        int topPad = parent.getProps().resolvePadding().getTop();
        int bottomPad = parent.getProps().resolvePadding().getBottom();
        // Each padding is the largest of the table's resolved padding and the resolved padding of
        // every cell in the row.
        for (int col = 0, count = getCellCount(); col < count; col++) {
            ElementCellProps props = getCell(col).getProps();
            topPad = Math.max(topPad, props.resolvePadding().getTop());
            bottomPad = Math.max(bottomPad, props.resolvePadding().getBottom());
        }
        int originalHeight = bounds.getHeight();
        // yTop starts at MAX_VALUE - 1 and yBottom at 0, so yBottom < yTop means no paragraph or
        // nested-table row was measured: the cells were empty, held only breaks or other elements,
        // or every cell was skipped as part of a vertical merge.
        if (yBottom < yTop) { // if no contents or just a break, then just update bottom
            if (yBottom > bounds.y)
                bounds.setBottom(yBottom);

            if (rowProps.getRowHeight() == 0)
                return; // don't touch bottom (any contents won't stretch or shrink the row)
            // Row height encodes its rule by sign: positive means at least that height, negative
            // means exactly its absolute value, and zero returns above with the height left
            // unchanged.
            if (rowProps.getRowHeight() > 0) { // at least xxx high
                if (yBottom < rowProps.getRowHeight())
                    getBounds().height += (rowProps.getRowHeight() - yBottom); // stretch to height
            } else { // exactly xxx high
                // For an exact height, padding is added on top of the stated value. For example, a
                // row height of -400 with padding of 20 top and 30 bottom gives a height of 450.
                getBounds().height = -rowProps.getRowHeight(); // set to exactly this height (height is negative!)
                getBounds().height += topPad + bottomPad;
            }
            return;
        }

        if (!lastOnPageBeforeBreak) {
            bounds.y = yTop;
        }
        bounds.height = yBottom - yTop;
        // The fixed-height rule applies only to a row with neither a previous nor a next row, so
        // it affects a single-row table only.
        if (getPreviousRow() == null && getNextRow() == null && rowProps.getFixedHeight() != null) { // if a single row fixed height, do it
            if (rowProps.getFixedHeight().intValue() > 0) // at least xxx high
                bounds.height = Math.max(bounds.height, rowProps.getFixedHeight().intValue());
            else // exactly xxx high
                bounds.height = -rowProps.getFixedHeight().intValue();
        }

        // The border is taken out above the content: the top edge (set to the content's top above)
        // moves up by the top border width, and the height grows by both border widths. A kept top
        // already lies above its border.
        int wid = getTopBorderWidth();
        if (!lastOnPageBeforeBreak)
            bounds.y -= wid;
        bounds.height += wid + getBottomBorderWidth();

        bounds.height += topPad + bottomPad; // put in padding
        // originalHeight is read before any of this pass's changes. When the row grows, its top
        // moves up by the growth so that the bottom edge stays where it was.
        int diff = (bounds.height - originalHeight);
        // Operator precedence groups this as (diff > 0 && !lastOnPageBeforeBreak) ||
        // isNestedTable, so rows of a nested table always shift up by diff, even when diff is zero
        // or negative.
        if (diff > 0 && !lastOnPageBeforeBreak || isNestedTable) // we grew larger - adjust top to keep bottom the same
            bounds.y -= diff;
    }

    public ListIterator<ElementCell> cellListIterator() {
        return cells.listIterator();
    }

    public void clearCells() {
        cells.clear();
        cellOffsets = null;
    }

    public Iterator<ElementCell> cellIterator() {
        return cells.iterator();
    }

    /**
     * Get a cell by index.
     *
     * @param index The index of the cell to be returned, zero indexed.
     * @return The cell.
     */
    public ElementCell getCell(int index) {
        return (ElementCell) cells.get(index);
    }


    /**
     * The offset array is built lazily and holds cellCount+1 entries. Entry 0 is cellsBefore.
     * Entry i+1 is cellsBefore plus the spans of cells 0 through i. For example,
     * cellsBefore 1 with spans 2,1 gives [1,3,4]. Any change to the cells must set cellOffsets to
     * null.
     */
    public int getCellOffset(int cellIndex) {
        if (cellOffsets != null)
            return cellOffsets[cellIndex];

        cellOffsets = new int[getCellCount() + 1];
        // this is the offset to the first cell
        int rtn = getRowProps().getGridBefore();
        cellOffsets[0] = rtn;
        int ind = 1;
        for (Iterator<ElementCell> it = cells.iterator(); it.hasNext(); ) {
            ElementCell cellOn = it.next();
            rtn += cellOn.getColSpan();
            cellOffsets[ind] = rtn;
            ind++;
        }
        return cellOffsets[cellIndex];
    }

    /**
     * get the index of the cell having the reference Id of the specified cell
     *
     * @param cell is the looked-up reference
     * @return the index of the cell in this row
     * @throws IndexOutOfBoundsException if the cell passed in is not part of this row
     */
    public int cellIndexOf(ElementCell cell) {
        for (int index = 0; index < cells.size(); index++) {
            if (getCell(index).getReferenceId() == cell.getReferenceId())
                return index;
        }
        throw new IndexOutOfBoundsException("cell is not in this row");
    }

    /**
     * Fetches the cell index for the specified column (column index starts at zero).
     *
     * @param trueColOn The column.
     * @return The cell index.
     */
    public int getCellIndexForColumn(int trueColOn) {
        // Returns the index of the cell covering the column, or getCellCount() if the column lies
        // past the last cell. A column within cellsBefore gives a negative start value, and the
        // method returns 0.
        int index = 0;
        trueColOn -= getRowProps().getGridBefore();
        while (trueColOn > 0) {
            if (index >= getCellCount())
                return getCellCount();
            trueColOn -= getCell(index++).getColSpan();
        }
        // Overshooting means the column lies inside a multi-column cell, so the cell just passed
        // is the answer.
        if (trueColOn < 0)
            return index - 1;
        return index;
    }

    /**
     * Fetches the cell for the specified column (column index starts at zero).
     *
     * @param trueColOn The column.
     * @return The cell.
     */
    public ElementCell getCellForColumn(int trueColOn) {
        return getCell(getCellIndexForColumn(trueColOn));
    }

    /**
     * Get the last cell in the row.
     *
     * @return The last cell.
     */
    public ElementCell getLastCell() {
        return (ElementCell) cells.get(cells.size() - 1);
    }

    /**
     * Get the number of cells in this row. WARNING: this can differ from the number of columns the row spans, which is
     * the number returned by getColumnSpan().
     *
     * @return The cell count.
     */
    public int getCellCount() {
        return cells.size();
    }

    /**
     * Get the total number of columns the cells of this row span.
     *
     * @return The number of columns spanned.
     */
    public int getColumnSpan() {
        int rtn = 0;
        for (int ind = 0; ind < cells.size(); ind++)
            rtn += getCell(ind).getColSpan();
        return rtn;
    }

    /**
     * Compute the width of this row.
     *
     * @return The twips width of this row - includes the twipsBefore, the twipsAfter, and the widths of all cells.
     */
    public int computeWidth() {
        int rtn = rowProps.getTwipsBefore() + rowProps.getTwipsAfter();
        for (int ind = 0; ind < cells.size(); ind++)
            rtn += getCell(ind).getProps().getTwipsWidth();
        return rtn;
    }

    public int findCellIndex(ElementCell cell) {
        for (int cellOn = 0; cellOn < getCellCount(); cellOn++) {
            if (getCell(cellOn).getReferenceId() == cell.getReferenceId())
                return cellOn;
        }
        return -1;
    }

    /**
     * computes the twips offset into the row of the specified cell
     *
     * @param cell the cell who's offset is desired,
     * @return the twips offset into the row (the sum of the widths of all the prior cells), or -1 if the cell is not in
     * this row.
     */
    public int cellOffsetOf(ElementCell cell) {
        int rtn = 0;
        for (int cellOn = 0; cellOn < getCellCount(); cellOn++) {
            ElementCell cellAt = getCell(cellOn);
            if (cellAt.getReferenceId() == cell.getReferenceId())
                return rtn;
            rtn += cellAt.getProps().getTwipsWidth();
        }
        return -1;
    }

    /**
     * Compares for equality. The rowProps are compared, NOT the cells.
     *
     * @param obj The object to compare this row against.
     * @return true if the given object represents a row equivalent to this row, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementRow))
            return false;
        ElementRow row = (ElementRow) obj;

        if (!row.rowProps.equals(rowProps))
            return false;
        if (row.breakWithin != breakWithin)
            return false;
        if (row.breakAfter != breakAfter)
            return false;
        if (row.hidden != hidden)
            return false;
        if (!row.bounds.equals(bounds))
            return false;
        return true;
    }

    public boolean sameCellsAs(ElementRow row) {
        if (row.getCellCount() != getCellCount())
            return false;
        for (int ind = 0; ind < cells.size(); ind++) {
            if (getCell(ind) != row.getCell(ind))
                return false;
        }
        return true;
    }

    /**
     * Returns a hash code value for the object.
     *
     * @return A hash code value for this object.
     */
    @Override
    public int hashCode() {
        return rowProps.hashCode() ^ bounds.hashCode();
    }

    /**
     * Makes a copy of this row in which the last cell is replaced by the copy returned by its copyShell().
     *
     * @return The new row.
     */
    public ElementRow copyWithoutLastCell() {
        // A copy made in clone mode, whose last cell is replaced by that cell's shell; a row with
        // no cells is copied unchanged.
        ElementRow rtn = new ElementRow(this, 3, 1);
        if (rtn.cells.size() > 0) {
            rtn.cells.remove(rtn.cells.size() - 1);
            rtn.addCell(getLastCell().copyShell());
        }
        rtn.cellOffsets = null;
        return rtn;
    }


    /**
     * Cached in cachedLeftBorder despite that field's name. Returns the widest top border across
     * the cells. When a previous row exists, each column uses the bottom border of the cell above
     * if that border dominates, unless the previous row is row 0 of a table whose style formats
     * the first row specially.
     */
    public int getTopBorderWidth() {
        if (cachedLeftBorder != -1)
            return cachedLeftBorder;

        ElementTable parent = (ElementTable) getParentOfType(TYPE_TABLE);
        ElementRow prevRow = null;
        if (parent != null)
            prevRow = (index == 0 ? null : getTable().getRow(index - 1));

        int rtn = 0;
        int columnIndex = 0;
        for (Iterator it = cells.iterator(); it.hasNext();) {
            ElementCell cell = (ElementCell) it.next();
            int borderWidth = cell.getProps().getBorderProperty().getTop().getWidth();
            if (prevRow == null) // use this cell's width
            {
                rtn = Math.max(rtn, borderWidth);
                // This continue skips the columnIndex update, which only matters when a previous
                // row exists.
                continue;
            }
            int prevCellIndex = prevRow.getCellIndexForColumn(columnIndex);
            if (prevCellIndex >= 0 && prevRow.getCellCount() > prevCellIndex) {
                ElementCell prevCell = prevRow.getCell(prevCellIndex);
                TableStyleProps props = parent.getProps().getTableStyle();
                boolean prevIsFirst = (props != null && !Boolean.FALSE.equals(props.getFirstRow()) && prevRow.getIndex() == 0);
                if (!prevIsFirst && prevCell.isBorderDominant("bottom", cell, "top")) // use previous rows bottom width
                    rtn = Math.max(rtn, prevCell.getProps().getBorderProperty().getBottom().getWidth());
                else
                    rtn = Math.max(rtn, borderWidth); // use this cell's width
            } else
                rtn = Math.max(rtn, borderWidth); // use this cell's width
            columnIndex += cell.getColSpan();
        }
        cachedLeftBorder = rtn;
        return rtn;
    }

    /**
     * Cached in cachedRightBorder. This mirrors the top-border rule using the next row's top
     * borders, with no first-row exception.
     */
    public int getBottomBorderWidth() {
        if (cachedRightBorder != -1)
            return cachedRightBorder;

        ElementTable parent = (ElementTable) getParentOfType(TYPE_TABLE);
        ElementRow nextRow = null;
        if (parent != null)
            nextRow = (index >= parent.getRowCount() - 1 ? null : getTable().getRow(index + 1));

        int rtn = 0;
        int columnIndex = 0;
        for (Iterator it = cells.iterator(); it.hasNext();) {
            ElementCell cell = (ElementCell) it.next();
            int borderWidth = cell.getProps().getBorderProperty().getBottom().getWidth();
            if (nextRow == null) // use this cell's width
            {
                rtn = Math.max(rtn, borderWidth);
                continue;
            }
            int nextCellIndex = nextRow.getCellIndexForColumn(columnIndex);
            if (nextCellIndex >= 0 && nextRow.getCellCount() > nextCellIndex) {
                ElementCell nextCell = nextRow.getCell(nextCellIndex);
                if (cell.isBorderDominant("bottom", nextCell, "top")) // use this cell's width
                    rtn = Math.max(rtn, borderWidth);
                else
                    rtn = Math.max(rtn, nextCell.getProps().getBorderProperty().getTop().getWidth());
            } else
                rtn = Math.max(rtn, borderWidth); // use this cell's width
            columnIndex += cell.getColSpan();
        }
        cachedRightBorder = rtn;
        return rtn;
    }

    /**
     * Get if this row can not break across a page.
     *
     * @return True if this row can not break across a page.
     */
    public boolean isBreakWithin() {
        return breakWithin;
    }

    /**
     * Sets if this row can not break across a page.
     *
     * @param breakWithin See isBreakWithin().
     */
    public void setBreakWithin(boolean breakWithin) {
        this.breakWithin = breakWithin;
    }

    /**
     * If not zero then this causes a page break after this row. Value is the type of break.
     *
     * @param brk see getBreakAfter()
     * @see net.evsavo.document.element.ElementBreak#getBreakType()
     */
    public void setBreakAfter(int brk) {
        breakAfter = brk;
    }

    /**
     * If not zero (meaning none) this causes a page break after this row. Value is the type of break.
     *
     * @return The type of the break after this row, 0 if none.
     */
    public int getBreakAfter() {
        return breakAfter;
    }

    /**
     * Merges the differences of the properties of the given row into the properties of this row.
     *
     * @param desiredProperties The row holding the wanted properties.
     */
    @Override
    public void setDiffAsExplicit(Element desiredProperties) {
        getRowProps().mergeDiff(((ElementRow) desiredProperties).getRowProps());
    }

    /**
     * Creates a string description of this row - useful for debugging.
     *
     * @return A string description of this row.
     */
    @Override
    public String toString() {
        return describe(0);
    }

    /**
     * Describe the row with optional indenting.
     *
     * @param indent levels of indenting (0 for "none").
     */
    public String describe(int indent) {
        StringBuffer buf = new StringBuffer("           ");
        for (int n = 0; n < indent; n++)
            buf.append("               ");

        buf.append("row:").append(System.identityHashCode(this)).append("{").append(rowProps.toString())
            .append(breakWithin ? "ColBrk" : "").append(breakAfter != 0 ? ",Brk:" + breakAfter : "")
            .append(",Rect:").append(bounds);
        buf.append(",Cells:").append(cells.size());
        return (buf.toString());
    }

    /**
     * Creates a string of html for this row - returns a &lt;tr&gt; to &lt;/tr&gt; fragment
     *
     * @return the html
     */
    public String toHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<tr>");
        for (Iterator it = cells.iterator(); it.hasNext();) {
            ElementCell cell = (ElementCell) it.next();
            sb.append(cell.toHtml());
        }
        sb.append("</tr>");
        return sb.toString();
    }

    /**
     * Adjust the cells positions after a change to the overall column width
     *
     * @param adjust the array indicating the current column widths.
     */
    public void adjustCells(int[] adjust) {
        int indexColumn = 0;      //what column the current cell is in
        for (int indexCell = 0; indexCell < getCellCount(); indexCell++) {
            ElementCell cell = getCell(indexCell);
            int origNumHorizMerge = cell.getColSpan();
            cell.adjustHorizMerge(adjust, indexColumn);
            indexColumn += origNumHorizMerge;
        }
    }

    public void reverseCells() {
        // reverse the cells
        ArrayList<ElementCell> src = cells;
        // The cell list is rebuilt in reverse order. Column indices then start after the old
        // cells-after, because cells-after becomes the new cells-before. The before and after
        // counts and twips are swapped to match.
        cells = getCellCount() > 0 ? new CellList(getCellCount(), this) : new CellList(this);
        for (int ind = src.size() - 1; ind >= 0; ind--)
            cells.addCell(src.get(ind));
        cellOffsets = null;

        // set right cell indices on cells
        int columnIndex = getRowProps().getGridAfter();
        for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
            ElementCell cellOn = (ElementCell) iterator.next();
            cellOn.setColumnIndex(columnIndex);
            columnIndex += cellOn.getColSpan();
        }

        // switch before/after cells and twips
        int cellsBefore = getRowProps().getGridBefore();
        int twipsBefore = getRowProps().getTwipsBefore();
        getRowProps().setCellsBefore(getRowProps().getGridAfter());
        getRowProps().setTwipsBefore(getRowProps().getTwipsAfter());
        getRowProps().setGridAfter(cellsBefore);
        getRowProps().setTwipsAfter(twipsBefore);
    }

    /**
     * Returns true if all the cells in this row are empty (or there are no cells).
     *
     * @return true if all the cells in this row are empty (or there are no cells).
     */
    public boolean allCellsBlank(boolean blankIsEmpty) {
        for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
            ElementCell cell = (ElementCell) iterator.next();
            if (!cell.isEmpty(blankIsEmpty))
                return (false);
        }
        return (true);
    }

    /**
     * True if this is a foreach row, meaning it should be repeated for every entry in a list.
     *
     * @return True if this is a foreach row.
     */
    public boolean isForeachRow() {
        return (foreachRow);
    }

    /**
     * True if this is a foreach row, meaning it should be repeated for every entry in a list.
     *
     * @param isForeachRow True if this is a foreach row.
     */
    public void setForeachRow(boolean isForeachRow) {
        foreachRow = isForeachRow;
    }

    /**
     * Marks this row as holding an active row logic block whose close waits for the row end;
     * nothing reads the mark.
     *
     * @param flagged True if this row holds such a block.
     */
    public void setLogicFlagged(boolean flagged) {
    }

    /**
     * True if this row is intended to be repeated at the head of every page where the table shows up. Used to force a
     * non-repeating row to repeat (even when header rows turned off).
     *
     * @return True if this row is intended to be repeated at the head of every page where the table shows up.
     */
    public boolean isForceHeader() {
        return (forceHeader);
    }

    /**
     * True if this row is intended to be repeated at the head of every page where the table shows up. Used to force a
     * non-repeating row to repeat (even when header rows turned off).
     *
     * @param force True if this row is intended to be repeated at the head of every page where the table shows up.
     */
    public void setForceHeader(boolean force) {
        forceHeader = force;
    }

    /**
     * True if this row is intended to start a page.
     *
     * @return True if this row is intended to start a page.
     */
    public boolean isForcePageBreak() {
        return (forcePageBreak);
    }

    /**
     * True if this row is intended to start a page.
     *
     * @param force True if this row is intended to start a page.
     */
    public void setForcePageBreak(boolean force) {
        forcePageBreak = force;
    }

    /**
     * True if this row is to be deleted even when not empty.
     *
     * @return True if this row is to be deleted.
     */
    public boolean isForceDelete() {
        return forceDelete;
    }

    /**
     * True if this row is to be deleted even when not empty.
     *
     * @param force True if this row is to be deleted.
     */
    public void setForceDelete(boolean force) {
        forceDelete = force;
    }

    /**
     * The number of cells of this row that are to be deleted even when not empty: all of them
     * when the row is to be deleted, else none.
     *
     * @return The count of cells to be force deleted.
     */
    public int getForceDeleteCellCount() {
        return forceDelete ? getCellCount() : 0;
    }

    /**
     * True if this row holds a pending vertical merge that extends the height of its for-each group.
     *
     * @return True if this row's merge is extending its group.
     */
    public boolean isMergeExtended() {
        return mergeExtended;
    }

    /**
     * True if this row is the last row of its for-each group.
     *
     * @return True if this is the last row of its group.
     */
    public boolean isLastRowOfGroup() {
        return lastRowOfGroup;
    }

    /**
     * True if this row has cells.
     *
     * @return True if this row has cells, false if not.
     */
    public boolean hasCells() {
        return (getCellCount() > 0);
    }

    /**
     * True if the row properties are set to auto width.
     *
     * @return True if the row properties are set to auto width.
     */
    public boolean isLayoutFlagged() {
        return (getRowProps().isAutoWidth());
    }

    /**
     * True if the only thing in the row is a break.
     *
     * @return True if the only thing in the row is a break.
     */
    public boolean isOnlyBreak() {
        // True only for exactly one cell whose body holds exactly one element, and that element is
        // a break.
        if (getCellCount() != 1 || getCell(0).getBody().size() != 1)
            return (false);

        return (getCell(0).getBody().get(0) instanceof ElementBreak);
    }

    /**
     * Notifies the parent table the first time this is called.
     */
    public void notifyTable() {
        if (!tableNotified)
            getTable().incrementVersion();
        tableNotified = true;
    }

    /**
     * True once notifyTable() has been called.
     *
     * @return True once notifyTable() has been called.
     */
    public boolean isTableNotified() {
        return tableNotified;
    }

    /**
     * Scales the width of the row.
     *
     * @param pct The percentage to scale to (where 100% = 1.0)
     */
    @Override
    public void scale(ElementSection section, double pct) {
        super.scale(section, pct);
        // Only a width of type 'd' is rescaled; other width types are left as they are.
        if (rowProps.getWidthSpec().getType().charValue() == 'd')
            rowProps.setWidthAndType(scaleWidth(rowProps.getWidthSpec().getWidth().intValue(), pct));
        scaleRect(section, bounds, pct);
        rowProps.setRowHeight(Integer.valueOf(scaleWidth(rowProps.getRowHeight(), pct)));
    }

    /**
     * Creates a duplicate of the row.
     *
     * @param copyProps how the row properties are copied
     * @param copyBody  how the cells are copied
     * @return The duplicated element.
     */
    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copyRow(copyProps, copyBody);
    }


    @Override
    public Element getAfter() {
        return getNextRow();
    }


    @Override
    public Element getBefore() {
        return getPreviousRow();
    }

    /**
     * gets the paragraph properties (if any) of the first paragraph in the first cell of the row
     *
     * @return the ElementParaProps of the row's first para (if any)
     */
    public ElementParaProps getParaProps() {
        // The first paragraph properties are looked up in the first cell, skipping marks. The
        // search goes into a nested table's first row, or one level into a body element. Anything
        // else found first gives null.
        if (getCellCount() == 0 || getCell(0).getBody().size() == 0)
            return (null);

        for (Iterator<Element> it = getCell(0).getBody().iterator(); it.hasNext(); ) {
            Element element = it.next();
            if (element instanceof ElementMark || element instanceof ElementMarkEnd)
                continue;

            if (element instanceof ElementPara)
                return (((ElementPara) element).getParaProps());

            if (element instanceof ElementTable) {
                ElementTable table = (ElementTable) element;
                if (table.getRowCount() == 0)
                    return (null);
                return (table.getRow(0).getParaProps());
            }

            if (element instanceof IElementBody) {
                for (Iterator<Element> itInner = ((IElementBody) element).getListBody().iterator(); itInner.hasNext(); ) {
                    Element elementInner = itInner.next();
                    if (elementInner instanceof ElementMark || elementInner instanceof ElementMarkEnd)
                        continue;

                    if (elementInner instanceof ElementPara)
                        return (((ElementPara) elementInner).getParaProps());

                    DebugException2.breakIfDebug();
                    return (null);
                }
            }

            return (null);
        }

        DebugException2.breakIfDebug();
        return (null);
    }

    /**
     * returns whether or not this row should be kept along with the next row on the same page
     *
     * @return true if it should be, false otherwise
     */
    public boolean hasKeepNext() {
        if (getRowProps().isKeepNext())
            return (true);

        ElementParaProps props = getParaProps();
        if (props != null)
            return (props.isKeepNext());

        return (false);
    }

    /**
     * returns whether or not this row should be kept along with the previous row on the same page
     *
     * @return true if it should be, false otherwise
     */
    public boolean hasKeepPrevious() {
        if (getRowProps().isKeepPrevious())
            return (true);

        ElementParaProps props = getParaProps();
        if (props != null)
            return (props.isKeepPrevious());

        return (false);
    }

    /**
     * A list holding the cells of a row; sets the row as parent of every cell added.
     */
    public static class CellList extends ArrayList {
        /**
         * Every add path sets this row as the cell's parent, so cells inserted through the plain
         * list methods also get their parent.
         */
        private ElementRow owner;

        CellList(ElementRow parent) {
            super();
            owner = parent;
        }

        CellList(int initialCapacity, ElementRow parent) {
            super(initialCapacity);
            owner = parent;
        }

        @Override
        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
        }

        public boolean addCell(ElementCell r) {
            boolean b = super.add(r);
            r.setParent(owner);
            return (b);
        }

        public void insertCell(int index, ElementCell element) {
            super.add(index, element);
            element.setParent(owner);
        }

        @Override
        public boolean addAll(Collection c) {
            boolean b = super.addAll(c);
            for (ElementCell r : (Collection<ElementCell>) c)
                r.setParent(owner);
            return (b);
        }

        @Override
        public boolean addAll(int index, Collection c) {
            boolean b = super.addAll(index, c);
            for (ElementCell r : (Collection<ElementCell>) c)
                r.setParent(owner);
            return (b);
        }


        @Override
        public void add(int i, Object o) {
            insertCell(i, (ElementCell) o);
        }


        @Override
        public boolean add(Object o) {
            return (addCell((ElementCell) o));
        }
    }

    /**
     * Set once the row is marked for removal at the end of its table.
     */
    private boolean adjusted;

    /**
     * Mark the row for removal at the end of its table.
     */
    public void markAdjusted() {
        adjusted = true;
    }

    /**
     * @return true if the row was marked for removal.
     */
    public boolean isAdjusted() {
        return adjusted;
    }

    /**
     * Set when the row was split over a page break (its remainder continues in the next table).
     */
    private boolean split;

    public void setSplit(boolean split) {
        this.split = split;
    }
}
