package net.evsavo.document.element.table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

import net.evsavo.document.BorderProperty;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.SparseArrayList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.excel.ColumnInfo;
import net.evsavo.document.element.excel.ColumnWidths;
import net.evsavo.env.DebugException2;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.pptx.SpTreeWrapper;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.AssertException;
import net.evsavo.util.SpreadsheetRefs.CellRange;
import net.evsavo.util.SpreadsheetRefs.CellRef;
import net.evsavo.util.formula.FormulaToken;
import net.evsavo.xmlreport.layout.CharMeasurer;

/**
 * An ElementTable is just that, a table.
 * It contains rows, cells, etc.
 */
public class ElementTable extends ElementAbsPosition implements IElementPageBreak {
    /** The list holding the rows of a table. */
    public static class RowList extends SparseArrayList<ElementRow> {
        //@formatter:off
        private ElementTable sourceTable;
        /** Creates a list holding the passed rows. */
        private RowList(final java.util.List<ElementRow> rows, final ElementTable parent) { super(rows, parent); }
        /** Creates a new list to hold rows with the given initial capacity. */
        private RowList(final int length, final ElementTable parent) { super(length, parent); }
        /** Creates a list over the rows of an existing table and points back to that table. */
        private RowList(final ElementTable copyFromTable, final int indexElementZero) { super(copyFromTable.rows, indexElementZero); sourceTable = copyFromTable; }
        /** Creates an empty list. */
        private RowList(final ElementTable parent) { super(parent); } //@formatter:on
    }

    public enum RECT_AREA {
        SPACING, BORDER, PADDING, TEXT;

        public static RECT_AREA[] getValues() {
            return values().clone();
        }
        /**
         * Returns an element of this enumeration with the specified name.
         * If the specified name is not a member of this enumeration, an IllegalArgumentException is thrown.
         */
        public static RECT_AREA fromName(final String aName) {
            return Enum.valueOf(RECT_AREA.class, aName);
        }
    }
    private ElementTableProps props;
    // The level of the table (in case of nested tables). First level is 1, next is 2, etc.
    private int nestLevel;
    // The number of leading header rows.
    private int headerRowCount;
    private RowList rows;

    // Change counter, see incrementVersion().
    private int version = 0;
    // The index of the first row of this table across the chain of split tables.
    private int rowOffset;

    /** Increases the version number of the table. */
    public void incrementVersion() {
        version++;
    }
    public int getVersion() {
        return version;
    }
    private boolean reversed; // true if the cells of the rows have been reversed

    private int columnCount;
    private boolean split;
    public boolean dirty = false;

    private List<ColumnAutoWidth> columnWidths;

    // so we don't have to pull it from the document later
    private XmlElement2 tableProperties;
    // ditto
    private XmlElement2 tableGrid;
    // ditto
    private XmlElement2 nonVisualProps;
    // ditto
    private SpTreeWrapper shapeTree;

    // if split, pointer to the previous table
    private ElementTable previous;
    // if split, pointer to the next table
    private ElementTable nextTable;

    private int startIndex = -1;

    private Map<Integer, Integer> borderWidthCache;

    private ForEachTag forEachTag;
    private boolean columnExpansion;
    private boolean blockExpansion;
    private boolean expansionInitialized;

    private Map<Integer, ElementRow> rowsByKey;
    /**
     * Rows whose vertical merge extends the height of their for-each group, by row index.
     */
    private final Map<Integer, ElementRow> mergeExtendedRows = new HashMap<Integer, ElementRow>();
    private boolean createdFromAdjustment = false;
    private static int defaultLimit = 60;

    /**
     * Creates and sets the properties for an empty table.
     */
    public ElementTable() {
        this.props = new ElementTableProps(this);
        this.nestLevel = 1;
        this.headerRowCount = 0;
        this.columnCount = 0;
        this.rows = new RowList(this);
        this.columnWidths = new ArrayList<ColumnAutoWidth>();
        this.borderWidthCache = new HashMap<Integer, Integer>();
        this.reversed = false;
        this.tableProperties = null;
        this.nonVisualProps = null;
        this.shapeTree = null;

        this.forEachTag = null;
        this.columnExpansion = false;
        this.blockExpansion = false;
        rowsByKey = new HashMap<Integer, ElementRow>();
    }

    /** Copies over the basic info from the table.
     * @param copyRows 0 - rows will be an empty RowList with node capacity, 1 - rows will link to source rows, 3 - rows will be deep copied. */
    public ElementTable(final ElementTable src, final int copyProps, final int copyRows, final int rowCopyStart) {
        super(src);
        this.nestLevel = src.nestLevel;
        this.headerRowCount = src.headerRowCount;
        this.reversed = src.reversed;
        this.tableProperties = src.tableProperties;
        this.tableGrid = src.tableGrid;
        this.nonVisualProps = src.nonVisualProps;
        this.shapeTree = src.shapeTree;
        this.startIndex = src.startIndex;
        this.columnWidths = copyColumnWidths(src.columnWidths);
        this.borderWidthCache = new HashMap<Integer, Integer>(src.borderWidthCache);
        this.forEachTag = src.forEachTag;
        // The row registry map is shared with the source table, not copied.
        this.rowsByKey = src.rowsByKey;
        // Props are fresh for mode 0 and copied from src for modes 1 and 3. Any other value leaves
        // props null.
        switch (copyProps) {
            case 0:
                DebugException2.breakIfDebug();
                this.props = new ElementTableProps(this);
                break;
            case 1:
            case 3:
                this.props = new ElementTableProps(this, src.props);
                break;
        }
        switch (copyRows) {
            case 0:
                // Mode 0 leaves rows empty, sized to the source row count. Mode 1 shares the
                // source's row storage, starting at rowCopyStart. Mode 3 deep copies the rows.
                // Other values leave rows null.
                this.rows = new RowList(src.rows.size(), this);
                break;
            case 1:
                this.rows = new RowList(src, rowCopyStart);
                break;
            case 3:
                copyRowsFrom(src);
                break;
        }
    }

    public ElementTable copy(final int props, final int copyBody) {
    	return new ElementTable(this, props, copyBody, 0);
    }
    public Element getPreviousInChain() {
        return getPrevious();
    }

    public Element getNextInChain() {
        return getNextTable();
    }
    @Override
    public Element duplicate(final int prop, final int copyBody) {
    	return copy(prop, copyBody);
    }

    //*******************************
    // Accessors
    //*******************************

	@Override
	public int getType () {
		return 15;
	}
    
    /**
     * Returns the previous table if this is a table which has gotten split across pages (part of a table 'chain').
     * @return The previous table if there is one, null if none.
     */
    public ElementTable getPrevious() {
        return previous;
    }

    @Override
    public void setBefore(final Element prev) {
        previous = (ElementTable)prev;
    }

    /**
     * Returns the next table if this is a table which has gotten split across pages (part of a table 'chain').
     * @return The next table if there is one, null if none.
     */
    public ElementTable getNextTable() {
        return nextTable;
    }

    /**
     * Sets the next table of the table 'chain'.
     * @param nxt the next table in the chain.
     */
    @Override
	public void setAfter(final Element nxt) {
        nextTable = (ElementTable)nxt;
    }

    /** The next table of the chain (same as getNextTable). */
    @Override
    public Element getAfter() {
        return nextTable;
    }

    /** The previous table of the chain (same as getPrevious). */
    @Override
    public Element getBefore() {
        return previous;
    }

    /** True if the table runs right to left (its props say not left to right). */
    public boolean isRightToLeft() {
        return getProps().ltr != null && !getProps().ltr;
    }
    /**
     * The start index of the table.
     * @return the starting index, -1 if not set.
     */
    public int getStartIndex() {
        return startIndex;
    }
    /**
     * Sets the starting index for this table.
     * @param index the starting index.
     */
    public void setStartIndex(int index) {
        startIndex = index;
    }

    @Override
    public int getWidth() {
        return getProps().getTwipsWidth();
    }

    @Override
    public int getHeight() {
        ElementRow lastRow = getLastRow();
        // With no rows the height is 0. Otherwise it runs from the top of row 0 to the bottom of
        // the last row.
        return lastRow != null ? lastRow.getBounds().getBottom() - getRow(0).getBounds().y : 0;
    }

    /** Returns the bounds of the table. */
    @Override
    public RectangleInt getOuterBounds() {
        // Assumes at least one row: with none, getRow(0) is called on an empty list.
        ElementRow row0 = getRow(0);
        return new RectangleInt(row0.getBounds().x, row0.getBounds().y, getProps().getTwipsWidth(), getLastRow().getBounds().getBottom() - row0.getBounds().y);
    }
    /**
     * Copies one table into another.
     * @param copyRows If true, copies the rows of the source.
     */
    public void copyFrom(final ElementTable src, final boolean copyRows) {
        super.copyFrom(src);
        props.copyFrom(src.props);
        this.nestLevel = src.nestLevel;
        this.headerRowCount = src.headerRowCount;
        this.reversed = src.reversed;
        this.tableProperties = src.tableProperties;
        this.tableGrid = src.tableGrid;
        this.nonVisualProps = src.nonVisualProps;
        this.shapeTree = src.shapeTree;

        this.columnWidths = copyColumnWidths(src.columnWidths);
        this.borderWidthCache = new HashMap<Integer, Integer>(src.borderWidthCache);
        this.forEachTag = src.forEachTag;
        // rowsByKey stays shared with src. Rows registered on either table appear in both.
        this.rowsByKey = src.rowsByKey;

        if (copyRows) copyRowsFrom(src);
        clearCache();
    }
    private void copyRowsFrom(final ElementTable src) {
        rows = new RowList(src.rows.size(), this);
        Map<Integer, ElementCell> vertMerge = new HashMap<Integer, ElementCell>();
        for (Iterator<ElementRow> it = src.rows.iterator(); it.hasNext(); ) {
            ElementRow row = it.next();
            // Each row is deep copied, and each vertical merge parent is mapped from its source
            // reference id to its copy.
            rows.addElement(new ElementRow(row, 3, 3));
            rows.getElement(rows.size() - 1).setIndex(rows.size() - 1);
            for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
                if (row.getCell(cellOn).isVertMergeStart())
                    vertMerge.put(row.getCell(cellOn).getReferenceId(), getLastRow().getCell(cellOn));
            }
        }
        if (vertMerge.size() > 0) {
            // A second pass points each copied child cell at the copy of its parent. This is only
            // possible once every row has been copied.
            for (int rowOn = 0; rowOn < getRowCount(); rowOn++) {
                ElementRow row = getRow(rowOn);
                for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
                    ElementCell cell = row.getCell(cellOn);
                    if (cell.hasVertMergeParent())
                        cell.setVertMergeParent(vertMerge.get(src.getRow(rowOn).getCell(cellOn).getVertMergeParent().getReferenceId()));
                }
            }
        }
        clearCache();
    }
    private List<ColumnAutoWidth> copyColumnWidths(final List<ColumnAutoWidth> src) {
        List<ColumnAutoWidth> copy = new ArrayList<ColumnAutoWidth>(src.size());
        for (ColumnAutoWidth caw : src)
            copy.add(new ColumnAutoWidth(caw));
        return copy;
    }
    public ElementTableProps getProps() {
        return props;
    }

    /**
     * Returns the left margin for the table in twips.
     * @return Table left margin in twips.
     */
    public int getLeftMargin() {
        return props.resolvePadding().getLeft();
    }

    public int getRightMargin() {
        return props.resolvePadding().getRight();
    }

    public int getTopMargin() {
        return props.resolvePadding().getTop();
    }

    public int getBottomMargin() {
        return props.resolvePadding().getBottom();
    }

    /**
     * Add a row to the table. Also increases the column count of the table if needed.
     * @param row The row to add.
     */
    public void addRow(final ElementRow row) {
        row.setIndex(rows.size());
        rows.addElement(row);
        row.setParent(this);
        columnCount = Math.max(columnCount, row.getCellCount());
    }

    /**
     * Adds a row into the table.
     * @param index The index to add the row in the table (inserted at this index).
     * @param row The row to add.
     */
    public void insertRow(final int index, final ElementRow row) {
        // Rows after the insert point are renumbered so each row's index matches its position.
        rows.insertElement(index, row);
        for (int rowOn = index; rowOn < rows.size(); rowOn++)
            rows.getElement(rowOn).setIndex(rowOn);

        columnCount = Math.max(columnCount, row.getCellCount());
    }

    /**
     * Adds all the rows of a table (treated as adding rows).
     * @param table  The table who all rows should be added.
     */
    public void addRows(final ElementTable table) {
        for (int ind = 0; ind < table.getRowCount(); ind++)
            addRow(table.getRow(ind));
    }

    /**
     * Inserts all the rows of a table (treated as adding rows).
     * @param index The index to add the rows in the table (the first row will be at this index, shifting the existing
     * row at that index down).
     * @param table The table whose rows should be added.
     */
    public void insertRows(int index, final ElementTable table) {
        for (int ind = 0; ind < table.getRowCount(); ind++) {
            // index is advanced so the inserted rows keep their source order.
            insertRow(index++, table.getRow(ind));
        }
    }

    /**
     * Removes rows of a table.
     * @param index The index of the first row to remove.
     * @param len The number of rows to remove from the table.
     */
    public void removeRows(int index, int len) {
        while (len-- > 0)
            rows.removeElement(index);

        reindexRows();
    }

    /** Removes the last row. */
    public ElementRow removeLastRow() {
        // Unlike removeRows, this does not reindex. It takes the last row, so no other index
        // changes.
        return rows.removeElement(rows.size() - 1);
    }

    /**
     * Sets the nested level of the current table. A value of 1 is the normal level for a table (not nested).
     * @param nestLevel The nested level of the table.
     */
    public void setNestLevel(final int nestLevel) {
        this.nestLevel = nestLevel;
    }

    /**
     * Returns the nested level of the current table. A value of 1 is the normal level for a table (not nested).
     * @return The nested level of the table.
     */
    public int getNestLevel() {
        return nestLevel;
    }

    /** Figures out and remembers how many of the rows (leading rows) are header rows. */
    public void countHeaderRows() {
        headerRowCount = 0;
        while (headerRowCount < getRowCount()) {
            ElementRow row = getRow(headerRowCount);
            if (!row.getRowProps().isHeader()) break;
            headerRowCount++;
        }
    }

    /**
     * Returns the number of leading rows that are header rows in current table.
     * @return The number of leading rows that are header rows in current table.
     */
    public int getHeaderRowCount() {
        return headerRowCount;
    }

    /** Returns the column count of the table. */
    public int getColumnCount() {
        return columnCount;
    }

    /** Sets the column count of the table. */
    public void setColumnCount(final int numColumns) {
        this.columnCount = numColumns;
    }

    /**
     * Gets width information for a column.
     * @param column The offset of the column (0-based).
     * @return The width information for the column.
     */
    public ColumnAutoWidth getColumnWidth(final int column) {
        return columnWidths.get(column);
    }

    /** Accesses the widths for all columns. */
    public List<ColumnAutoWidth> getColumnWidths() {
        return columnWidths;
    }

    /** The number of columns that we have widths for. */
    public int getColumnWidthCount() {
        return columnWidths.size();
    }

    /**
     * Returns the number of cells in the table. This counts all the cells in a row (so it may represent a merged cell
     * over multiple rows).
     * @return The number of cells in the table.
     */
    public int getCellCount() {
        return countCells(false);
    }
    /** Get the number of cells if all multi-column merged cells are split into separate single cells. */
    public int getSplitCellCount() {
        return countCells(true);
    }
    /**
     * Returns the number of cells in the table. This counts all the cells in a row (so it may represent a merged cell
     * over multiple rows).
     * @param splitHorzMergeCells If true, splits all multi-column cells.
     * @return The number of cells in the table.
     */
    public int countCells(final boolean splitHorzMergeCells) {
        int max = 0;
        for (int i = 0; i < getRowCount(); i++) {
            ElementRow r = getRow(i);
            int numCells = splitHorzMergeCells ? r.getColumnSpan() : r.getCellCount();
            max = Math.max(max, numCells);
        }
        return max;
    }

    /**
     * Returns the number of columns in the table. Without column widths, does so by examining the first 8 rows (or
     * less if table is smaller).
     * @return the number of columns in the table.
     */
    public int getEstimatedColumnCount() {
        // Existing column widths win over the grid in props, and the grid wins over counting cells
        // in the first 8 rows.
        if ((columnWidths != null) && (columnWidths.size() > 0)) {
            DebugException2.breakIfDebug(); // can this be right?
            return columnWidths.size();
        }
        if ((getProps().getColumnWidths() != null) && (getProps().getColumnWidths().size() > 0))
            return getProps().getColumnWidths().size();

        int numRows = Math.min(8, getRowCount());
        int cells = 0;
        int max = 0;
        for (int i = 0; i < numRows; i++) {
            ElementRow r = getRow(i);
            cells = r.getColumnSpan() + r.getRowProps().getGridBefore() + r.getRowProps().getGridAfter();
            max = Math.max(max, cells);
        }
        return max;
    }

    /**
     * Computes the rectangle of a row.
     * @param rowIndex Index of the row (0-based).
     * @param cellArea Area of the cell to return the rectangle for (spacing, border, padding, text).
     * For the table also covers table spacing and border.
     */
    public RectangleInt getRowRect(final int rowIndex, final RECT_AREA cellArea) {
        final ElementRow row = getRow(rowIndex);
        final RectangleInt rect = new RectangleInt(row.getBounds());
        if (cellArea == RECT_AREA.SPACING) return rect;

        final int spacing = getProps().getCellSpacingValue();
        if (spacing > 0) {
            // The outer cell edges get double spacing plus the table border, and the first and
            // last rows get double spacing at top and bottom.
            final int leftSpacing = spacing * 2 + getProps().getBorderProperty().getLeft().getWidth();
            rect.setLeft(rect.x + leftSpacing);
            final int rightSpacing = spacing * 2 + getProps().getBorderProperty().getRight().getWidth();
            rect.setRight(rect.getRight() - rightSpacing);
            rect.setTop(rect.y + ((rowIndex == 0) ? spacing * 2 : spacing));
            rect.setBottom(rect.getBottom() - ((rowIndex == getRowCount() - 1) ? spacing * 2 : spacing));
        }
        if (cellArea == RECT_AREA.BORDER) return rect;

        // Half of each outer border width is inside the padding area, since a border is shared
        // with the space beside it.
        rect.setLeft(rect.x + getBorderWidth(row.getRowProps().getGridBefore()) / 2);
        rect.setRight(rect.getRight() - getBorderWidth(getColumnWidthCount() - row.getRowProps().getGridBefore()) / 2);
        rect.setTop(rect.y + row.getTopBorderWidth());
        // Only the last row loses its bottom border here. Other rows' bottom borders belong to the
        // next row's top.
        if (rowIndex == getRowCount() - 1) rect.setBottom(rect.getBottom() - row.getBottomBorderWidth());
        if (cellArea == RECT_AREA.PADDING) return rect;
        int topPadding = 0;
        int bottomPadding = 0;
        for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
            final EdgeInsets padding = row.getCell(cellOn).getProps().resolvePadding();
            topPadding = Math.max(topPadding, padding.getTop());
            bottomPadding = Math.max(bottomPadding, padding.getBottom());
        }
        rect.setLeft(rect.x + row.getCell(0).getProps().resolvePadding().getLeft());
        rect.setRight(rect.getRight() - row.getLastCell().getProps().resolvePadding().getRight());
        rect.setTop(rect.y + topPadding);
        rect.setBottom(rect.getBottom() - bottomPadding);
        return rect;
    }


    /**
     * Computes the rectangle of a cell.
     * @param rowIndex Index of the row (0-based).
     * @param cellIndex Index of the cell (0-based).
     * @param cellArea Area of the cell to return the rectangle for (spacing, border, padding, text).
     */
    public RectangleInt getCellRect(final int rowIndex, final int cellIndex, final RECT_AREA cellArea) {
        final RectangleInt rect = getRowRect(rowIndex, cellArea);
        final ElementRow row = getRow(rowIndex);
        rect.x = row.getBounds().x;
        final ElementCell cell = row.getCell(cellIndex);
        int columnIndex = row.getRowProps().getGridBefore();
        for (int index = 0; index < cellIndex; index++) {
            final ElementCell cellOn = row.getCell(index);
            for (int ind = 0; ind < cellOn.getColSpan(); ind++)
                rect.x += ((columnIndex + 1) < columnWidths.size()) ? columnWidths.get(columnIndex++).getColumnWidth() : columnWidths.get(columnWidths.size() - 1).getColumnWidth();
        }
        rect.width = 0;
        for (int ind = 0; ind < cell.getColSpan(); ind++) {
            if (columnIndex < columnWidths.size())
                rect.width += columnWidths.get(columnIndex++).getColumnWidth();
        }

        int numRows = getRowCount();
        // A vertical merge start stretches down to the bottom of its last merged row when that row
        // exists.
        if (cell.isVertMergeStart() && (rowIndex + cell.getVertMergeSpan() <= numRows)) {
            ElementRow rowLast = getRow(rowIndex + cell.getVertMergeSpan() - 1);
            if (rowLast.getBounds().getBottom() > rect.getBottom()) rect.setBottom(rowLast.getBounds().getBottom());
        }
        if (cellArea == RECT_AREA.SPACING) return rect;

        final int spacing = getProps().getCellSpacingValue();
        if (spacing > 0) {
            final int leftSpacing = (cellIndex == 0) ? spacing * 2 + getProps().getBorderProperty().getLeft().getWidth() : spacing;
            rect.setLeft(rect.x + leftSpacing);
            final int rightSpacing = (cellIndex == row.getCellCount() - 1) ? spacing * 2 + getProps().getBorderProperty().getRight().getWidth() : spacing;
            rect.setRight(rect.getRight() - rightSpacing);
        }
        if (cellArea == RECT_AREA.BORDER) return rect;

        // The cell's top moves up by the row's top border before the cell's own top border is
        // taken off.
        rect.setTop(rect.y - row.getTopBorderWidth());
        if (rowIndex == getRowCount() - 1) rect.setBottom(rect.getBottom() + row.getBottomBorderWidth());
        final BorderProperty border = cell.getProps().getBorderProperty();
        rect.setLeft(rect.x + border.getLeft().getWidth() / 2);
        rect.setRight(rect.getRight() - border.getRight().getWidth() / 2);
        rect.setTop(rect.y + border.getTop().getWidth());
        if (rowIndex == getRowCount() - 1) rect.setBottom(rect.getBottom() - border.getBottom().getWidth());
        if (cellArea == RECT_AREA.PADDING) return rect;

        rect.setLeft(rect.x + cell.getProps().resolvePadding().getLeft());
        rect.setRight(rect.getRight() - cell.getProps().resolvePadding().getRight());
        return rect;
    }

    /**
     * Get the iterator over the rows in this table.
     * @return iterator through the rows in the table.
     */
    public Iterator<ElementRow> rowIterator() {
        return rows.iterator();
    }

    /**
     * Get the listIterator over the rows in this table. List iterators also allow going backwards.
     * @return iterator through the rows in the table.
     */
    public ListIterator<ElementRow> rowListIterator() {
        return rows.listIterator();
    }

    /**
     * Get the listIterator over the rows in this table. List iterators also allow going backwards.
     * @param startAt Start iterating at this node.
     * @return iterator through the rows in the table.
     */
    public ListIterator<ElementRow> rowListIteratorAt(int startAt) {
        return rows.listIterator(startAt);
    }

    /**
     * Returns a specific row from the table.
     * @param index The index of the row (0-based) to return.
     * @return The row at the requested index.
     */
    public ElementRow getRow(final int index) {
        return rows.getElement(index);
    }

    /**
     * Returns a row counted across the whole chain of split tables.
     * @param index The index of the row (0-based) to return.
     */
    public ElementRow getRowInChain(int index) {
    	ElementTable table = this;
        for (; table.getPrevious() != null; table = table.getPrevious());
        // Walks forward through the chain, subtracting the rows each part holds of its own, until
        // the index falls inside a part.
        for (; table.getNextTable() != null && index >= table.getRowCountInPart(); index -= table.getRowCountInPart(), table = table.getNextTable());
        if (index >= table.getRowCountInPart())
            throw new IndexOutOfBoundsException("Requested row " + index + ", max row = " + table.getRowCountInPart());
        // Parts after the first repeat the header rows at their top, so the index skips past them.
        if (table.getPrevious() != null) index += table.getHeaderRowCount();
        return table.rows.getElement(index);
    }
    /**
     * Get the number of rows in this part of the table (not counting the repeated header rows of continued tables).
     */
    public int getRowCountInPart() {
        // Parts after the first repeat the header rows, so those rows are not counted here.
        return getPrevious() == null ? getRowCount() : getRowCount() - getHeaderRowCount();
    }

    /**
     * Returns the number of rows in the table.
     * @return The number of rows in the table.
     */
    public int getRowCount() {
        return rows.size();
    }

    public boolean hasRows() {
        return !rows.isEmpty();
    }

    /**
     * Returns true if no row of the table has a cell with content (or there are no rows).
     */
    public boolean hasNoContent() {
        for (int i = 0; i < getRowCount(); i++) {
            if (!getRow(i).allCellsBlank(true))
                return false;
        }
        return true;
    }
    /**
     * Returns the last row in the table.
     * @return The last row in the table, or null if table is empty.
     */
    public ElementRow getLastRow() {
        int size = rows.size();
        return (size > 0) ? rows.getElement(size - 1) : null;
    }

    /**
     * Detect if a column is empty.
     * @param blankIsEmpty True if a single space with default font is empty, False if it is not.
     * @param column The column to check (0-based).
     * @return True if the column is empty, false if it is not.
     */
    public boolean isColumnEmpty(final int column, final boolean blankIsEmpty) {
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            final ElementRow row = getRow(rowIndex);
            final ElementCell cell = row.getCellForColumn(column);
            if (cell != null && !cell.isEmpty(blankIsEmpty)) return false;
            DebugException2.breakIfDebug();
        }
        return true;
    }

    /**
     * Merges the cells of a range of columns.
     * @param column The first column to merge (0-based).
     * @param numColumns The number of columns to lump together.
     */
    public void mergeColumns(final int column, final int numColumns) {
        DebugException2.breakIfDebug(); // when would we need this?
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            ElementRow row = getRow(rowIndex);
            int start = row.getCellIndexForColumn(column);
            int end = row.getCellIndexForColumn(column + numColumns);
            row.removeCells(start, Math.max(1, end - start));
        }
    }

    /**
     * Splits this table. This table keeps the rows before startIndex and the rows from endIndex on, destTable gets
     * the rows from startIndex on.
     * @param destTable The table receiving the split off rows.
     * @param startIndex The row (0-based) from which the table will be split.
     * @param endIndex The row (0-based) from which rows are kept in this table too.
     */
    public void splitRows(final ElementTable destTable, final int startIndex, final int endIndex) {
        // This table keeps rows [0, startIndex) plus rows from endIndex on. The original list
        // object, with its first startIndex rows dropped, becomes destTable's rows.
        RowList srcList = new RowList(rows.subList(0, startIndex), this);
        if (endIndex < rows.size()) {
            DebugException2.breakIfDebug();
            srcList.addAll(rows.subList(endIndex, rows.size()));
        }
        RowList destList = rows;
        // This removes rows from the list that was just handed to destList. srcList holds copies
        // of the sublists, so it is not affected.
        rows.removeRange(0, startIndex);
        destList.setParent(destTable);
        setRows(srcList);
        destTable.setRows(destList);
        reindexRows();
        destTable.reindexRows();
    }
    private void setRows(final RowList newRows) {
        rows = newRows;
        reindexRows();
    }

    /**
     * Find the index (0-based) of the row (by reference id comparison). Returns -1 if not found.
     */
    public int indexOfRow(final ElementRow row) {
        for (int rowOn = 0; rowOn < rows.size(); rowOn++) {
            ElementRow r = getRow(rowOn);
            if (r.getReferenceId() == row.getReferenceId()) return rowOn;
        }
        DebugException2.breakIfDebug();
        return -1;
    }

    /** Find the 0-based row of the cell, throws if not found. */
    public int getRowIndexOfCell(final ElementCell cell) {
        for (int rowOn = 0; rowOn < rows.size(); rowOn++) {
            ElementRow row = getRow(rowOn);
            for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++)
                if (row.getCell(cellOn).getReferenceId() == cell.getReferenceId()) return rowOn;
        }
        throw new ArrayIndexOutOfBoundsException("could not find requested cell in table");
    }

    /** Returns true if cell is in table (by reference id comparison). */
    public boolean containsCell(final ElementCell cell) {
        for (int rowOn = 0; rowOn < rows.size(); rowOn++) {
            ElementRow row = getRow(rowOn);
            for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++)
                if (row.getCell(cellOn).getReferenceId() == cell.getReferenceId()) return true;
        }
        return false;
    }

    /** Find row containing cell, or -1 if not found. */
    public int findRowOfCell(final ElementCell cell) {
        for (int rowOn = 0; rowOn < rows.size(); rowOn++) {
            ElementRow row = getRow(rowOn);
            for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++)
                if (row.getCell(cellOn).getReferenceId() == cell.getReferenceId())
                    return rowOn;
        }
        return -1;
    }


    /**
     * Strips the soft elements of all rows.
     */
    @Override
	public void stripSoftElements() {
        for (Iterator<ElementRow> rowOn = rows.iterator(); rowOn.hasNext(); )
            rowOn.next().stripSoftElements();
    }
    /**
     * Sums the min and max widths of all columns.
     * @return the min/max width in twips.
     */
    public int[] getMinMaxWidths() {
        int[] minMax = new int[2];
        minMax[1] = 0;
        minMax[0] = 0;
        for (ColumnAutoWidth caw : columnWidths) {
            minMax[0] += caw.getMinWidth();
            minMax[1] += caw.getMaxWidth();
        }
        return minMax;
    }

    /**
     * Builds the width information of each column from the cells of the rows.
     * @param forcedWidths If true, uses the cell widths (or the measured text) of single column cells.
     * @param textWidth The available width for the text, as determined by layout (in twips).
     * @see ColumnAutoWidth
     */
    public void layoutColumns(final CharMeasurer charSizer, final boolean forcedWidths, int textWidth, final ElementChar charOn) throws IOException, OutputLimitationException {
        int numRows = getRowCount();
        if (numRows == 0) return;

        // Unless autofit is on and the table has a defined width, the width type counts as auto
        // ('a').
        char w = !getProps().isAutoFitValue() && getProps().widthSpec.isDefined() ? getProps().widthSpec.getType() : 'a';
        switch (w) {
            case 'd':
                textWidth = getProps().getWidthProperty().getWidth() > 0 ? getProps().getWidthProperty().getWidth() : textWidth;
                break;
            case 'p':
                textWidth = (getProps().getWidthProperty().getWidth() * textWidth) / 5000;
                // With a percentage table width, only the first row is used to count and size
                // columns.
                numRows = 1;
                break;
            case 'a':
                break;
            default:
                throw new RuntimeException("cell uses unknown width units: " + getProps().getWidthProperty().getType());
        }

        columnWidths.clear();
        int numCols = 0;
        for (int indexRow = 0; indexRow < numRows; indexRow++) {
            ElementRow row = getRow(indexRow);
            int numColsInRow = row.getRowProps().getGridBefore() + row.getRowProps().getGridAfter();
            for (int indexCell = 0; indexCell < row.getCellCount(); indexCell++)
                numColsInRow += row.getCell(indexCell).getColSpan();
            numCols = Math.max(numCols, numColsInRow);
        }
        for (int index = 0; index < numCols; index++)
            columnWidths.add(new ColumnAutoWidth(0, 0, 'n'));

        for (int indexRow = 0; indexRow < numRows; indexRow++) {
            ElementRow row = getRow(indexRow);
            int numColsInRow = row.getRowProps().getGridBefore() + row.getRowProps().getGridAfter();
            for (int indexCell = 0; indexCell < row.getCellCount(); indexCell++)
                numColsInRow += row.getCell(indexCell).getColSpan();
            // Short rows are padded with gridAfter so every row spans numCols. The row props are
            // cloned first because they may be shared between rows.
            if (numColsInRow < numCols) {
                row.cloneProps();
                row.getRowProps().setGridAfter(row.getRowProps().getGridAfter() + (numCols - numColsInRow));
            }
        }

        if (forcedWidths) {
            for (int indexRow = 0; indexRow < numRows; indexRow++) {
                ElementRow row = getRow(indexRow);
                int column = row.getRowProps().getGridBefore();
                for (int indexCell = 0; indexCell < row.getCellCount(); indexCell++) {
                    ElementCell cell = row.getCell(indexCell);
                    if (cell.getColSpan() == 1) {
                        int width = cell.getProps().getTwipsWidth();
                        ColumnAutoWidth cawOn = columnWidths.get(column);
                        if (width > 0) {
                            cawOn.setColumnWidth(width);
                            cawOn.setMinWidth(width);
                            cawOn.setMaxWidth(width);
                        } else if (cell.isEmpty(false)) {
                            cawOn.setColumnWidth(0);
                            cawOn.setMinWidth(0);
                            cawOn.setMaxWidth(0);
                        } else {
                            final int[] widthArr = charSizer.measure(charOn, cell.getText());
                            cawOn.setColumnWidth(widthArr[1]);
                            cawOn.setMinWidth(widthArr[0]);
                            cawOn.setMaxWidth(widthArr[1]);
                        }
                        cawOn.setWidthType('d');
                    }
                    column += cell.getColSpan();
                }
            }
        } else {
            autoSizeColumns(charSizer, textWidth);
            distributeAutoWidths();
        }
        // The merge children are only needed while the widths are being worked out.
        for (ColumnAutoWidth cawOn : columnWidths)
            cawOn.children.clear();
    }
    /**
     * cols holds column widths, not positions. A position inside an existing column splits it in
     * two. For example, widths [1000, 2000] with pos 1500 give [1000, 500, 1500].
     */
    private void addColumnBoundary(final ArrayList<Integer> cols, final int pos) {
        int colInd = 0;
        int wid = 0;
        while (colInd < cols.size()) {
            int prevWid = wid;
            wid += cols.get(colInd).intValue();
            if (wid == pos) {
                return;
            } else if (wid > pos) {
                cols.set(colInd, pos - prevWid);
                cols.add(colInd + 1, wid - pos);
                return;
            }
            colInd++;
        }
        // A position past the end adds a new column covering the gap.
        cols.add(pos - wid);
    }

    private ArrayList<Integer> collectColumnBoundaries(final int rowStart, final int rowEnd) {
        ArrayList<Integer> cols = new ArrayList<Integer>();
        ElementRow row;
        ElementCell cell;
        for (int rowOn = rowStart; rowOn < rowEnd; rowOn++) {
            row = getRow(rowOn);
            if (row.getCellCount() == 0) continue;
            if (row.getRowProps().getTwipsBefore() > 0)
                addColumnBoundary(cols, row.getRowProps().getTwipsBefore());
            int pos = row.getRowProps().getTwipsBefore();
            for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
                cell = row.getCell(cellOn);
                pos += cell.getProps().getTwipsWidth();
                addColumnBoundary(cols, pos);
            }
        }
        return cols;
    }

    public void fixCellSpans() {
        ArrayList<Integer> columns = collectColumnBoundaries(0, getRowCount());

        ElementRow row;
        ElementCell cell;
        int colInd;
        int span;
        for (int rowOn = 0; rowOn < getRowCount(); rowOn++) {
            row = getRow(rowOn);
            if (row.getCellCount() == 0) continue;
            colInd = 0;
            int twipsBefore = row.getRowProps().getTwipsBefore();
            // The leading twipsBefore consumes whole grid columns, so colInd starts at the row's
            // first real column.
            while (twipsBefore > 0 && colInd < columns.size())
                twipsBefore -= columns.get(colInd++);

            for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
                cell = row.getCell(cellOn);
                span = 0;
                // A cell spans as many grid columns as needed to reach its width. A width of 0
                // keeps the old span.
                for (int wid = 0; wid < cell.getProps().getTwipsWidth() && colInd < columns.size(); span++)
                    wid += columns.get(colInd++);
                if (span > 0) cell.setColSpan(span);
            }
        }
    }

    public void linkMergedCells() {
        Map<Integer, ElementCell> vParents = new HashMap<Integer, ElementCell>();
        Map<Integer, ElementCell> lCells = new HashMap<Integer, ElementCell>();
        ElementPara para;
        ElementChar chr;
        for (int ri = 0; ri < getRowCount(); ri++) {
            ElementRow row = getRow(ri);
            for (int ci = 0; ci < row.getCellCount(); ci++) {
                ElementCell cell = row.getCell(ci);
                cell.setFirstCell(ci == 0);
                cell.setLastCell(ci == row.getCellCount() - 1);

                if (cell.isVertMergeStart()) vParents.put(cell.getReferenceId(), cell);
                // A child whose parent lies outside this table becomes a standalone cell. It takes
                // the parent's column span and a copy of its first paragraph and char.
                if (cell.hasVertMergeParent() && vParents.get(cell.getVertMergeParent().getReferenceId()) == null) {
                    // the parent is not in this table - make this cell a standalone cell with a copy of the parent's first paragraph and char
                    ElementCell parent = cell.getVertMergeParent();
                    cell.clearVertMerge();
                    cell.setColSpan(parent.getColSpan());
                    para = null;
                    chr = null;
                    // Only a paragraph (type 6) starting with a char (type 3) is copied. Otherwise
                    // new empty ones are used.
                    if (!parent.getBody().isEmpty() && parent.getBody().getFirst().getType() == TYPE_PARA) {
                        para = (ElementPara)parent.getBody().getFirst();
                        if (para.getListBody().getFirst().getType() == TYPE_CHAR)
                            chr = (ElementChar)para.getListBody().getFirst();
                    }
                    para = (para != null) ? para.copy(1, 0) : new ElementPara();
                    chr = (chr != null) ? chr.copy(1, 0) : new ElementChar();
                    para.getListBody().append(chr);
                    cell.addElement(para);
                }

                // Spans are counted again from 1. Each child adds one to its parent, and only the
                // last child seen for each parent gets the end flag.
                if (cell.isVertMergeStart()) cell.setVertMergeSpan(1);
                else if (cell.hasVertMergeParent()) {
                    ElementCell parent = cell.getVertMergeParent();
                    parent.setVertMergeSpan(parent.getVertMergeSpan() + 1);
                    lCells.put(parent.getReferenceId(), cell);
                    cell.setVertMerge(false);
                }
            }
        } // for ri
        // remove the vertical merge of one-cell 'merges'
        for (ElementCell cell : vParents.values())
            if (cell.getVertMergeSpan() < 2) cell.clearVertMerge();
        vParents.clear();

        for (ElementCell cell : lCells.values()) cell.setVertMerge(true);
        lCells.clear();
    }
    
    private void autoSizeColumns(final CharMeasurer charSizer, final int textWidth) throws IOException, OutputLimitationException {
        // get the desired width of all columns
        if (getRowCount() == 0) return;
        float pctRemainder, pctAdjust;
        boolean hasAuto;
        boolean includesSpacing;
        char widthType;

        // do the cell widths of the first row already include the cell spacing?
        int tableSpacing = getProps().getCellSpacingValue();
        if (tableSpacing != 0) {
            ElementRow _row = getRow(0);
            int totalWidth = 0;
            for (int cellInd = 0; cellInd < _row.getCellCount(); cellInd++) {
                ElementCell cell = _row.getCell(cellInd);
                totalWidth += cell.getProps().getTwipsWidth();
            }
            // The first row's cell widths count as including spacing when their sum is within two
            // twips per cell of the table width.
            includesSpacing = Math.abs(getProps().getTwipsWidth() - totalWidth) < (_row.getCellCount() * 2);
        } else includesSpacing = true;

        pctAdjust = 1;
        int numRows = getRowCount();
        for (int rowInd = 0; rowInd < numRows; rowInd++) {
            ElementRow row = getRow(rowInd);
            int totalPercent = 0;
            int totalDxa = 0;
            hasAuto = props.isAutoFitValue();
            ElementCell cell;
            for (int cellInd = 0; cellInd < row.getCellCount(); cellInd++) {
                cell = row.getCell(cellInd);
                if (!cell.getProps().widthSpec.isDefined()) totalDxa += cell.getProps().getTwipsWidth();
                else switch (cell.getProps().getWidthProperty().getType()) {
                    case 'a':
                        hasAuto = true;
                        break;
                    case 'd':
                        totalDxa += cell.getProps().widthSpec.getWidth();
                        break;
                    case 'p':
                        totalPercent += cell.getProps().widthSpec.getWidth();
                        break;
                }
            }
            // Percent widths are in fiftieths of a percent, so 5000 means the full width. With
            // textWidth 10000 and 2000 twips of fixed columns, percent columns that fill the rest
            // total 5000*8000/10000 = 4000; any other total triggers a scale factor.
            if ((textWidth != 0) && !hasAuto && (totalPercent != 0) && (totalPercent != 5000 * (textWidth - totalDxa) / textWidth)) {
                // the percentage columns do not fill the width left by the fixed columns
                pctAdjust = ((float)5000 * (textWidth - totalDxa)) / (textWidth * totalPercent);
            }
            pctRemainder = 0;
            int colIndex = row.getRowProps().getGridBefore();
            for (int cellInd = 0; cellInd < row.getCellCount(); cellInd++) {
                cell = row.getCell(cellInd);
                ColumnAutoWidth cawOn = (colIndex < columnWidths.size()) ? columnWidths.get(colIndex) : columnWidths.get(columnWidths.size() - 1);
                widthType = cell.getProps().getWidthProperty().getType() == null ? 'd' : cell.getProps().getWidthProperty().getType();

                int[] minMax = getCellMinMax(charSizer, tableSpacing, colIndex, cell);
                int cellWidth = 0, minWidth = minMax[0], maxWidth = minMax[1];

                if (cell.getColSpan() == 1) {
                    cawOn.setMinWidth(Math.max(cawOn.getMinWidth(), minWidth));
                    cawOn.setMaxWidth(Math.max(cawOn.getMaxWidth(), maxWidth));
                }
                switch (widthType) {
                    case 'a':
                        // an auto width takes the widths its grid columns hold, or a share of the text width
                        for (int col = colIndex; col < colIndex + cell.getColSpan(); col++)
                            cellWidth += col < getProps().getColumnWidths().size() ? getProps().getColumnWidths().get(col) : textWidth / columnWidths.size();
                        widthType = 'd';
                        break;
                    case 'd':
                        cellWidth = cell.getProps().getWidthSpec().getWidth();
                        if (tableSpacing != 0) {
                            if (!includesSpacing) cellWidth += (2 * tableSpacing);
                            if (colIndex == 0)
                                cellWidth += tableSpacing + getProps().getBorderProperty().getLeft().getWidth();
                            if (colIndex + cell.getColSpan() >= columnWidths.size())
                                cellWidth += tableSpacing + getProps().getBorderProperty().getRight().getWidth();
                        }
                        break;
                    case 'p':
                        if (pctAdjust > 1) {
                            // The remainder of the previous percent cell in this row is carried
                            // into this numerator, so the truncation errors of several cells do
                            // not add up.
                            float numerator = (pctAdjust * (cell.getProps().getWidthProperty().getWidth() * textWidth)) + pctRemainder;
                            cellWidth = (int)(numerator / 5000);
                            // avoid cumulative errors
                            pctRemainder = numerator % 5000;
                        } else cellWidth = (int)((cell.getProps().getWidthProperty().getWidth() * textWidth) / 5000f);
                        cawOn.setPercentWidth(Math.max(cawOn.getPercentWidth(), cell.getProps().getWidthProperty().getWidth()));
                        break;
                    default:
                        throw new IllegalArgumentException("cell uses unknown width units: " + cell.getProps().getWidthProperty().getType());
                }

                // Only single-column cells size a column directly, unless the document runs in
                // compatibility mode, where merged cells size their first column too.
                if ((cell.getColSpan() == 1) || findDocHeader().hasCompatibilityMode()) {
                    if ((widthType == 'a') && ((cawOn.getWidthType() == 'p') || (cawOn.getWidthType() == 'd'))) {
                        // we need our size to change
                        cawOn.setMinWidth(Math.max(cawOn.getMinWidth(), cawOn.getColumnWidth()));
                        cawOn.setMaxWidth(Math.max(cawOn.getMaxWidth(), cawOn.getColumnWidth()));
                    }
                    // The width type only moves right along "nupda", so a column keeps the
                    // strongest type any of its cells asked for. For example 'p' replaces 'd', but
                    // 'd' never replaces 'p'.
                    if ("nupda".indexOf(widthType) > "nupda".indexOf(cawOn.getWidthType()))
                        cawOn.setWidthType(widthType);

                    if ((widthType == 'p') || (widthType == 'd'))
                        cawOn.setColumnWidth(Math.max(cellWidth, cawOn.getColumnWidth()));
                }
                // merged column dimension
                if (cell.isHorizMerged() && ((minWidth > 0) || (cellWidth > 0)) && !cawOn.children.containsKey(cell.getColSpan())) {
                    ColumnAutoWidth cawMerge = new ColumnAutoWidth(minWidth, maxWidth, cawOn.getWidthType());
                    cawMerge.setColumnWidth(cellWidth);
                    cawOn.children.put(cell.getColSpan(), cawMerge);
                }
                colIndex += cell.getColSpan();
            }
        }
        // fit pct columns to width provided
        if (pctAdjust >= 1) return;

        int totalMinWidth = 0;
        for (ColumnAutoWidth columnAutoWidth : columnWidths) totalMinWidth += columnAutoWidth.getMinWidth();

        // The minimum widths alone overflow the text width, so percent columns get a proportional
        // share of their minimum. Example: minimums 12000 and textWidth 9000 scale each percent
        // column to 75% of its minimum.
        if (totalMinWidth > textWidth) {
            // scale the percentage columns to the reduced width
            double adjust = (double)textWidth / totalMinWidth;
            for (ColumnAutoWidth caw : columnWidths)
                if (caw.getWidthType() == 'p') caw.setColumnWidth((int)(caw.getMinWidth() * adjust));
        } else {
            // set the percentage columns to the minimum width
            for (ColumnAutoWidth caw : columnWidths)
                if (caw.getWidthType() == 'p') caw.setColumnWidth(caw.getMinWidth());
            // The space left after every column gets its minimum is handed out to the first row's
            // percent cells, left to right, until it runs out.
            int available = textWidth - totalMinWidth;
            // now look at the first row for proportions to set.
            ElementRow row = getRow(0);
            for (int cellInd = 0; cellInd < row.getCellCount(); cellInd++) {
                ElementCell cell = row.getCell(cellInd);
                if (cell.getProps().getWidthProperty().getType() != 'p') {
                    DebugException2.breakIfDebug();
                    continue;
                }
                int existingWidth = 0;
                int columnInd = row.getCellOffset(cellInd);
                for (int colIndOn = columnInd; colIndOn < columnInd + cell.getColSpan(); colIndOn++)
                    existingWidth += columnWidths.get(colIndOn).getColumnWidth();

                int requestedWidth = (cell.getProps().getWidthProperty().getWidth() * textWidth) / 5000;
                int diff = requestedWidth - existingWidth;
                if (diff > 0) {
                    diff = Math.min(diff, available);
                    columnWidths.get(columnInd).setColumnWidth(columnWidths.get(columnInd).getColumnWidth() + diff);
                    available -= diff;
                    if (available <= 0) break;
                }
            }
        }
    }
    private int[] getCellMinMax(final CharMeasurer charSizer, final int tableSpacing, final int colIndex, final ElementCell cell) throws IOException, OutputLimitationException {
        int[] minMax = cell.getMinMaxWidth(charSizer);
        EdgeInsets padding = cell.getProps().resolvePadding();
        int bps = padding.getLeft() + padding.getRight();
        BorderProperty border = cell.getProps().getBorderProperty();

        // Without cell spacing, neighbouring cells share a border, so each cell is charged half of
        // each boundary.
        if (tableSpacing == 0) {
            // half of the left and right borders
            bps += getBorderWidth(colIndex) / 2;
            bps += getBorderWidth(colIndex + 1) / 2;
        } else {
            // With spacing, each cell has its own borders and spacing on both sides. The outer
            // cells also carry the table spacing and table border.
            bps += tableSpacing + border.getLeft().getWidth() + border.getRight().getWidth() + tableSpacing;
            if (colIndex == 0)
                bps += tableSpacing + getProps().getBorderProperty().getLeft().getWidth();
            if (colIndex + cell.getColSpan() >= columnWidths.size())
                bps += tableSpacing + getProps().getBorderProperty().getRight().getWidth();
        }
        minMax[0] += bps;
        minMax[1] += bps;
        return minMax;
    }

    /**
     * Post-process column auto-sizing.
     */
    private void distributeAutoWidths() {
        // The passes run from the most specific source to the least, and each stops early once
        // every column has a non-zero width.
        if (allColumnsSized()) return;
        // loop through the merges by # of columns each consumes, then scan from left to right.
        for (int numMerge = 2; numMerge < columnWidths.size(); numMerge++) {
            for (int index = 0; index < columnWidths.size() - numMerge; index++) {
                ColumnAutoWidth entry = columnWidths.get(index).children.get(numMerge);
                if (entry == null) continue;
                int takenWidth = 0, takenMin = 0, takenMax = 0;
                ColumnAutoWidth cawSet = null;
                boolean isOk = true;
                for (int cawIndex = index; cawIndex < index + numMerge; cawIndex++) {
                    ColumnAutoWidth cawOn = columnWidths.get(cawIndex);
                    if (cawOn.getWidthType() == 'a') { // an 'auto width' column takes what is left
                        isOk = false;
                        break;
                    }
                    // A column with neither a max width nor a column width counts as unsized. A
                    // merge can fill in exactly one such column: its width minus the widths
                    // already taken.
                    if ((cawOn.getMaxWidth() == 0) && (cawOn.getColumnWidth() == 0)) {
                        if (cawSet != null) { // more than one unsized column, fix later.
                            isOk = false;
                            break;
                        }
                        cawSet = cawOn;
                    } else {
                        takenWidth += cawOn.getColumnWidth();
                        takenMin += cawOn.getMinWidth();
                        takenMax += cawOn.getMaxWidth();
                    }
                }
                if (isOk && (cawSet != null)) {
                    // The single unsized column gets the merged cell's width minus its neighbours'
                    // widths, clamped at 0.
                    cawSet.setColumnWidth(Math.max(0, entry.getColumnWidth() - takenWidth));
                    cawSet.setMinWidth(Math.max(0, entry.getMinWidth() - takenMin));
                    cawSet.setMaxWidth(Math.max(0, entry.getMaxWidth() - takenMax));
                }
            }
        }

        if (allColumnsSized()) return;
        // use the widths specified in the table properties for unsized columns
        if (getProps().getColumnWidths() != null) {
            for (int index = 0; (index < columnWidths.size()) && (index < getProps().getColumnWidths().size()); index++) {
                ColumnAutoWidth cawOn = columnWidths.get(index);
                if ((cawOn.getColumnWidth() == 0) && (cawOn.getWidthType() != 'a'))
                    cawOn.setColumnWidth(getProps().getColumnWidths().get(index).intValue());
            }
        }
        if (allColumnsSized()) return;

        // first pass: size columns from the first merge starting at them
        for (int index = 0; index < columnWidths.size(); index++) {
            ColumnAutoWidth cawOn = columnWidths.get(index);
            if ((cawOn.getMaxWidth() != 0) || (cawOn.getWidthType() == 'a')) continue;

            Map.Entry<Integer, ColumnAutoWidth> entry = cawOn.children.firstEntry();
            if (entry == null) continue;

            distributeMergedWidth(columnWidths, index, entry.getKey().intValue(), entry.getValue());
        }
        if (allColumnsSized()) return;

        // second pass: size columns from all merges starting at them
        for (int index = 0; index < columnWidths.size(); index++) {
            for (Map.Entry<Integer, ColumnAutoWidth> entry : columnWidths.get(index).children.entrySet()) {
                for (int colIndex = index + 1; colIndex < index + entry.getKey().intValue(); colIndex++) {
                    // This reads the merge's first column, not colIndex, so the skip test is the
                    // same for every pass of this loop.
                    ColumnAutoWidth cawOn = columnWidths.get(index);
                    if ((cawOn.getWidthType() == 'a') || (cawOn.getMaxWidth() != 0)) continue;
                    distributeMergedWidth(columnWidths, index, entry.getKey(), entry.getValue());
                }
            }
        }
        if (allColumnsSized()) return;

        // third pass: grow auto-width columns to meet the min/max of the merges over them
        for (int numMerge = 2; numMerge <= columnWidths.size(); numMerge++) {
            for (int index = 0; index < columnWidths.size() - numMerge + 1; index++) {
                ColumnAutoWidth cawOn = columnWidths.get(index).children.get(numMerge);
                if (cawOn == null) continue;
                int minTotal = 0, maxTotal = 0, numCells = 0;
                for (int cellIndex = index; cellIndex < index + numMerge; cellIndex++) {
                    ColumnAutoWidth cawMerge = columnWidths.get(cellIndex);
                    if (cawMerge.getWidthType() == 'a') numCells++;
                    minTotal += cawMerge.getMinWidth();
                    maxTotal += cawMerge.getMaxWidth();
                }
                if (numCells == 0) continue;

                int diffMin = 0;
                if (minTotal < cawOn.getMinWidth()) diffMin = (cawOn.getMinWidth() - minTotal) / numCells;
                int diffMax = 0;
                if (maxTotal < cawOn.getMaxWidth()) diffMax = (cawOn.getMaxWidth() - maxTotal) / numCells;
                if ((diffMin == 0) && (diffMax == 0)) continue;

                // there is at least one auto-width column
                for (int cellIndex = index; cellIndex < index + numMerge; cellIndex++) {
                    ColumnAutoWidth cawMerge = columnWidths.get(cellIndex);
                    if (cawMerge.getWidthType() == 'a') {
                        cawMerge.setMinWidth(cawMerge.getMinWidth() + diffMin);
                        cawMerge.setMaxWidth(cawMerge.getMaxWidth() + diffMax);
                    }
                }
            }
        }
    }
    private boolean allColumnsSized() {
        for (ColumnAutoWidth cawOn : columnWidths)
            if (cawOn.getColumnWidth() == 0) return false;

        return true;
    }
    private void distributeMergedWidth(final List<ColumnAutoWidth> autoWidths, final int index, final int numMerge, final ColumnAutoWidth cawMerge) {
        int totalWidth = cawMerge.getColumnWidth();
        int numCells = 0;
        for (int subIndex = index; subIndex < index + numMerge; subIndex++) {
            ColumnAutoWidth subCaw = autoWidths.get(subIndex);
            if (subCaw.getWidthType() == 'a') continue;

            if (subCaw.getColumnWidth() == 0) numCells++;
            else totalWidth -= subCaw.getColumnWidth();
        }
        // Example: a merged width of 6000 over three non-auto columns, one already 2000 wide,
        // gives the two unsized columns 2000 each.
        if ((numCells == 0) || (totalWidth == 0)) return;
        // split the rest of the merged width evenly over the unsized columns
        int width = totalWidth / numCells;
        for (int subIndex = index; subIndex < index + numMerge; subIndex++) {
            ColumnAutoWidth subCaw = autoWidths.get(subIndex);
            if ((subCaw.getWidthType() != 'a') && (subCaw.getColumnWidth() == 0))
                subCaw.setColumnWidth(width);
        }
    }

    /**
     * Figures out the final widths of the columns.
     * @param maxWidth The maximum width that will render as a block.
     */
    public void resizeColumns(int textWidth, final int maxWidth) throws IOException, OutputLimitationException {
        boolean useCellWidths = false;
        switch (getProps().widthSpec.isDefined() ? getProps().getWidthProperty().getType() : 'a') {
            case 'd':
                if (getProps().getWidthProperty().getWidth() > 0) textWidth = getProps().getWidthProperty().getWidth();
                else useCellWidths = true;
                break;
            case 'p':
                if (getProps().getWidthProperty().getWidth() > 0)
                    textWidth = (getProps().getWidthProperty().getWidth() * textWidth) / 5000;
                else useCellWidths = true;
                DebugException2.breakIf(useCellWidths);
                break;
            case 'a':
                useCellWidths = true;
                break;
            default:
                throw new RuntimeException("cell uses unknown width units: " + getProps().getWidthProperty().getType());
        }
        // The table never gets wider than maxWidth, even when its own width asks for more.
        textWidth = Math.min(textWidth, maxWidth);
        // With no rows or no column information, only the table width is set.
        if ((getRowCount() == 0) || (columnWidths.size() == 0)) {
            getProps().setWidthAndType(textWidth);
            return;
        }

        int cellTotalWidth = 0;
        for (ColumnAutoWidth caw : columnWidths) {
            final int cellWidth;
            switch (caw.getWidthType()) {
                case 'a':
                    cellWidth = caw.getMaxWidth();
                    break;
                case 'p':
                    cellWidth = useCellWidths ? caw.getMaxWidth() : caw.getColumnWidth();
                    break;
                default:
                    cellWidth = caw.getColumnWidth();
                    break;
            }
            if (getProps().isAutoFitValue())
                cellTotalWidth += Math.max(cellWidth, caw.getMinWidth());
            else
                cellTotalWidth += cellWidth;
        }
        // the table has no width of its own - size to the columns
        if (useCellWidths) {
            textWidth = Math.min(cellTotalWidth, textWidth);
            for (ColumnAutoWidth caw : columnWidths) {
                switch (caw.getWidthType()) {
                    case 'a':
                        caw.setColumnWidth(caw.getMaxWidth());
                        break;
                    case 'p':
                        caw.setColumnWidth((caw.getPercentWidth() * textWidth) / 5000);
                        break;
                }
            }
        }

        if (cellTotalWidth < textWidth) {
            // columns are narrower than the width - grow them to the available space
            final float xtraColumn = (float)(textWidth - cellTotalWidth) / cellTotalWidth;
            for (ColumnAutoWidth caw : columnWidths) {
                final int width = caw.getWidthType() == 'a' ? caw.getMaxWidth() :
                                  Math.max(caw.getColumnWidth(), caw.getMinWidth());
                caw.setColumnWidth(width + (int)(xtraColumn * width));
            }
        } else if (cellTotalWidth > textWidth) {
            final float adjust = (float)textWidth / cellTotalWidth;
            for (ColumnAutoWidth caw : columnWidths) {
                final int width = caw.getWidthType() == 'a' ? caw.getMaxWidth() : caw.getColumnWidth();
                caw.setColumnWidth((int)(width * adjust));
            }
        }
		if( getProps().isAutoFitValue() ) {
			int minOrSpecifiedWidth = 0, maxOrSpecifiedWidth = 0, minWidth = 0, autoMaxMinusMin = 0;
			for( ColumnAutoWidth caw : columnWidths ) {
				minWidth += caw.getMinWidth();
				if( caw.getWidthType() == 'a' ) {
					minOrSpecifiedWidth += caw.getMinWidth();
					maxOrSpecifiedWidth += caw.getMaxWidth();
					autoMaxMinusMin += (caw.getMaxWidth() - caw.getMinWidth());
				} // autoWidthType = a
				else {
					minOrSpecifiedWidth += Math.max( caw.getColumnWidth(), caw.getMinWidth() );
					maxOrSpecifiedWidth += Math.max( caw.getColumnWidth(), caw.getMaxWidth() );
					autoMaxMinusMin += (caw.getMaxWidth() - caw.getMinWidth());
				} // else not width = a
			} //for each autoWidth

			// Even the minimum widths do not fit. The table narrows to the smaller of minWidth and
			// maxWidth (and no further than textWidth when minWidth exceeds maxWidth), and the
			// columns scale from their minimums.
			if( minWidth > textWidth ) { // adjust (down) to minimum width and hope for the best
				int adjustWidth = Math.min( minWidth, maxWidth );
				if( minWidth > maxWidth )
					adjustWidth = Math.min( adjustWidth, textWidth );
				textWidth = adjustWidth;
				float adjust = (float)textWidth / minWidth;
				// scale columns to the proper width to fit the page
				for (ColumnAutoWidth cawOn : columnWidths)
					cawOn.setColumnWidth((int)(adjust * cawOn.getMinWidth()));
			} else if( minOrSpecifiedWidth > textWidth ) { // adjust (down) to between min width and specified widths
				// The space between the minimums and the specified widths is scaled so the total
				// lands on textWidth.
				int pastMin = minOrSpecifiedWidth - minWidth;
				int available = textWidth - minWidth;
				float adjust = (float)available / pastMin;
				// scale column remainders to the proper width to fit the page
				for (ColumnAutoWidth cawOn : columnWidths) {
					int width = cawOn.getWidthType() == 'a' ? cawOn.getMinWidth() : Math.max( cawOn.getColumnWidth(), cawOn.getMinWidth() );
					width -= cawOn.getMinWidth();
					cawOn.setColumnWidth(cawOn.getMinWidth() + (int)(width * adjust));
				}
			} else if( autoMaxMinusMin == 0 ) { // no variable widths to work with
				for (ColumnAutoWidth cawOn : columnWidths) {
					int width = cawOn.getWidthType() == 'a' ? cawOn.getMaxWidth() : Math.max( cawOn.getColumnWidth(), cawOn.getMinWidth() );
					cawOn.setColumnWidth(width);
				}
			} else if( maxOrSpecifiedWidth == textWidth ) { // fits exactly, leave it as is.
				for (ColumnAutoWidth cawOn : columnWidths) {
					int width = cawOn.getWidthType() == 'a' ? cawOn.getMaxWidth() : Math.max( cawOn.getColumnWidth(), cawOn.getMinWidth() );
					cawOn.setColumnWidth(width);
				}
			} else if( maxOrSpecifiedWidth > textWidth ) { // adjust DOWN based on the delta between the min and max widths
				// Only auto columns give up space, each in proportion to its own max-min range.
				// Fixed and percent columns keep at least their minimum.
				final float adjust = (float)(textWidth - minOrSpecifiedWidth) / autoMaxMinusMin;
				for (ColumnAutoWidth cawOn : columnWidths) {
					int width;
					if( cawOn.getWidthType() == 'a' )
						width = cawOn.getMinWidth() + (int)((cawOn.getMaxWidth() - cawOn.getMinWidth()) * adjust);
					else // dxa or pct column
						width = Math.max( cawOn.getColumnWidth(), cawOn.getMinWidth() );
					cawOn.setColumnWidth(width);
				}
			} else if( getProps().widthSpec.isDefined() && (getProps().getWidthProperty().getType() != 'a') ) { // if the table HAS a width, try to apply it
				final float adjust = (float)textWidth / maxOrSpecifiedWidth;
				for (ColumnAutoWidth cawOn : columnWidths) {
					int width = cawOn.getWidthType() == 'a' ? cawOn.getMaxWidth() : Math.max( cawOn.getColumnWidth(), cawOn.getMinWidth() );
					cawOn.setColumnWidth((int)(width * adjust));
				}
			} else {
				// Nothing constrains the table, so its width becomes the sum of the natural column
				// widths.
				textWidth = 0;
				// the table width becomes the sum of the column widths
				for (ColumnAutoWidth cawOn : columnWidths) {
					int width = cawOn.getWidthType() == 'a' ? cawOn.getMaxWidth() : Math.max( cawOn.getColumnWidth(), cawOn.getMinWidth() );
					cawOn.setColumnWidth(width);
					textWidth += width;
				}
			}
		} // auto-fit

        // scale so the columns add up to the table width
        cellTotalWidth = 0;
        for (ColumnAutoWidth columnAutoWidth : columnWidths) cellTotalWidth += columnAutoWidth.getColumnWidth();
        // Truncating each column to an int can leave the total a few twips short. The difference
        // goes to the last column so the columns sum exactly to textWidth.
        if (cellTotalWidth != textWidth) {
            // If every column width is 0 here, cellTotalWidth is 0 and the float division gives
            // infinity or NaN.
            final float adjust = (float)textWidth / cellTotalWidth;
            cellTotalWidth = 0;
            for (ColumnAutoWidth columnAutoWidth : columnWidths) {
                columnAutoWidth.setColumnWidth((int)(columnAutoWidth.getColumnWidth() * adjust));
                cellTotalWidth += columnAutoWidth.getColumnWidth();
            }
            final int diff = textWidth - cellTotalWidth;
            if (diff != 0) {
                final ColumnAutoWidth caw = columnWidths.get(columnWidths.size() - 1);
                caw.setColumnWidth(caw.getColumnWidth() + diff);
            }
        }

        getProps().setTwipsWidth(textWidth);
        // Fix before/after
        int tableSpacing = getProps().getCellSpacingValue();
        for (int rowInd = 0; rowInd < getRowCount(); rowInd++) {
            final ElementRow row = getRow(rowInd);
            int twipsBefore = 0;
            for (int index = 0; index < row.getRowProps().getGridBefore(); index++)
                twipsBefore += columnWidths.get(index).getColumnWidth();

            row.getRowProps().setTwipsBefore(twipsBefore);
            int twipsAfter = 0;
            for (int index = columnWidths.size() - row.getRowProps().getGridAfter(); index < columnWidths.size(); index++)
                twipsAfter += columnWidths.get(index).getColumnWidth();
            row.getRowProps().setTwipsAfter(twipsAfter);
            row.getRowProps().setTwipsWidth(textWidth - twipsBefore - twipsAfter);
            int cellIndex = row.getRowProps().getGridBefore();
            for (int cellInd = 0; cellInd < row.getCellCount(); cellInd++) {
                ElementCell cell = row.getCell(cellInd);
                int width = 0;
                for (int colIndex = cellIndex; colIndex < cellIndex + cell.getColSpan(); colIndex++)
                    width += colIndex < columnWidths.size() ? columnWidths.get(colIndex).getColumnWidth() : columnWidths.get(columnWidths.size() - 1).getColumnWidth();
                // With cell spacing, the first and last cells give back the outer spacing and
                // table border that were added to their columns.
                if (tableSpacing > 0) {
                    if (cellIndex == 0)
                        width -= tableSpacing + getProps().getBorderProperty().getLeft().getWidth();
                    if (cellIndex + cell.getColSpan() >= columnWidths.size())
                        width -= tableSpacing + getProps().getBorderProperty().getRight().getWidth();
                }
                cell.getProps().setTwipsWidth(width);
                cellIndex += cell.getColSpan();
            }
        }
        // This runs after the cell widths are final, so the rows under a vertical merge line up
        // with its column span.
        fixVerticalMergeSpans();
    }

    /**
     * For each cell that starts a vertical merge, the cells below it in the merged rows are
     * matched by grid column. A cell that crosses the merge's left edge is cut to end at it, and
     * the cell at that edge takes the parent's column span.
     */
    private void fixVerticalMergeSpans() {
        for (int rowOn = 0; rowOn < getRowCount(); rowOn++) {
            ElementRow row = getRow(rowOn);
            int colInd = row.getRowProps().getGridBefore();
            for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
                ElementCell cell = row.getCell(cellOn);
                if (cell.isVertMergeStart()) {
                    for (int subRowOn = rowOn + 1,
                    maxRowNum = Math.min(getRowCount(), rowOn + cell.getVertMergeSpan());
                    subRowOn < maxRowNum; subRowOn++) {
                        ElementRow subRow = getRow(subRowOn);
                        int subColInd = subRow.getRowProps().getGridBefore();
                        for (int subCellOn = 0; subCellOn < subRow.getCellCount(); ) {
                            ElementCell subCell = subRow.getCell(subCellOn);
                            if (subColInd < colInd) {
                                if (subColInd + subCell.getColSpan() > colInd) {
                                    DebugException2.breakIfDebug();
                                    subCell.setColSpan(colInd - subColInd); // fix it
                                }

                                subColInd += subCell.getColSpan();
                                subCellOn++;
                                continue;
                            }
                            if ((subColInd == colInd) && (subCell.getColSpan() != cell.getColSpan())) {
                                DebugException2.breakIfDebug();
                                subCell.setColSpan(cell.getColSpan()); // fix it
                            }
                            break;
                        }
                    }
                }
                colInd += cell.getColSpan();
            }
        }
    }


    /**
     * Adds the single row of another table after the last row of this table and links its vertically merged cells
     * to the cells above.
     * @param table The table whose row should be appended.
     * @return  True if appended.
     */
    public boolean appendTableRow(final ElementTable table) {
        ElementRow row = table.getRow(0);
        // The table passed in must hold exactly one row.
        AssertException._assert(table.getRowCount() == 1);
        addRow(table.getRow(0));
        // now fix vert merge
        row = getLastRow();
        int pos = row.getRowProps().getTwipsBefore();
        for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
            ElementCell cell = row.getCell(cellOn);
            // A cell that ends a merge is joined to the previous row's cell covering the same
            // horizontal position. Positions are summed from twipsBefore and the cell widths.
            if (cell.isVertMergeLast()) {
                ElementRow prevRow = getRow(getRowCount() - 2);
                int posOn = prevRow.getRowProps().getTwipsBefore();
                for (int prevCellOn = 0; prevCellOn < prevRow.getCellCount(); prevCellOn++) {
                    final ElementCell prevCell = prevRow.getCell(prevCellOn);
                    posOn += prevCell.getProps().getTwipsWidth();
                    if (posOn > pos) {
                        // If the cell above starts a merge, it becomes a two-row merge. Otherwise
                        // the merge above is extended and this cell becomes its new end.
                        if (prevCell.getVertMergeSpan() > 0) {
                            prevCell.setVertMergeSpan(2);
                            cell.setVertMergeParent(prevCell);
                        } else {
                            AssertException._assert(prevCell.isVertMergeLast());
                            AssertException._assert(prevCell.getVertMergeParent() != null);
                            prevCell.setVertMerge(false);
                            prevCell.getVertMergeParent().setVertMergeSpan(prevCell.getVertMergeParent().getVertMergeSpan() + 1);
                            cell.setVertMergeParent(prevCell.getVertMergeParent());
                        }
                        cell.getProps().widthSpec = prevCell.getProps().widthSpec;
                        break;
                    }
                }
            }
            pos += cell.getProps().getTwipsWidth();
        }

        return true;
    }

    /**
     * Moves the specified range of rows into a new table.
     * @param startRow Starting row to move.
     * @param numRows The number of rows to extract.
     * @return The new table.
     */
    public ElementTable extractRows(final int startRow, final int numRows) {
        // The new table gets fresh empty rows. The moved row objects are the same ones, not
        // copies, and are then removed here.
        final ElementTable table = new ElementTable(this, 3, 0, 0);
        for (int rowOn = startRow; rowOn < startRow + numRows; rowOn++)
            table.rows.addElement(getRow(rowOn));
        table.reindexRows();
        removeRows(startRow, numRows);
        return table;
    }

    /**
     * Computes the cell spacing to use either for the outer borders (first and last rows/columns) or interior cell.
     * @param isFirstOrLast If true, computes the border offset. If false, is for interior cell.
     */
    public int getCellSpacing(final boolean isFirstOrLast) {
        final int cellSpacing = getProps().getCellSpacingValue();
        return isFirstOrLast ? (cellSpacing * 2) : cellSpacing;
    }

    /**
     * Allocates a new table holding the specified range of columns, which are removed from the column widths of this
     * table.
     * @param startColumn Starting column (absolute) to remove.
     * @param numColumns The number of columns to extract.
     * @return The new table.
     */
    public ElementTable extractColumns(final int startColumn, final int numColumns) {
        ElementTable table = new ElementTable(this, 3, 0, 0);

        ElementRow prevRow = null;
        for (int rowOn = 0; rowOn < getRowCount(); rowOn++) {
            ElementRow row = getRow(rowOn).splitRow(startColumn, numColumns, columnWidths, prevRow);
            table.addRow(row);
            prevRow = row;

        }
        table.renumberRows();
        table.columnWidths.clear();
        // Removing at startColumn each time moves the following columns down, so numColumns widths
        // are taken in order.
        for (int index = startColumn; index < startColumn + numColumns; index++)
            table.columnWidths.add(columnWidths.remove(startColumn));
        ElementTableProps takeProps = props.splitColumns(startColumn, numColumns);
        table.props.copyFrom(takeProps);
        return table;
    }

    /**
     * Computes the widest border for a column boundary in the table.
     * @param column The column offset (0 for the left border, 1+ for an interior or right boundary) where the border resides.
     * @return The width (in twips) of the thickest border segment from top to bottom at that boundary point.
     */
    public int getBorderWidth(final int column) {
        // Returns the widest border on a column boundary, cached by column.
        if (borderWidthCache.containsKey(column)) return borderWidthCache.get(column);
        int rtn = 0;
        BorderProperty prevLeftCellBorder = null;
        BorderProperty prevRightCellBorder = null;
        boolean firstRow = true; // so the first row always counts
        for (ElementRow row : (java.util.List<ElementRow>) rows) {
            // Rows that do not reach this boundary reset the previous-border memory, so the next
            // row that does reach it always counts.
            if ((column < row.getRowProps().getGridBefore()) || (column > row.getCellCount())) {
                prevRightCellBorder = null;
                prevLeftCellBorder = null;
                continue;
            }

            if (row.getCellCount() == 0) {
                prevRightCellBorder = null;
                prevLeftCellBorder = null;
                continue;
            }

            int cellIndex = row.getCellIndexForColumn(column);
            if (cellIndex > row.getCellCount()) {
                // no such cell, skip it
                prevRightCellBorder = null;
                prevLeftCellBorder = null;
                continue;
            }

            if (cellIndex == row.getCellCount()) {
                // right edge of the row
                ElementCell cellLast = row.getLastCell();
                // same borders as the previous row, nothing new
                if (!firstRow && (cellLast.getProps().getBorder() == prevRightCellBorder)) continue;
                firstRow = false;
                prevRightCellBorder = cellLast.getProps().getBorder();
                rtn = Math.max(rtn, cellLast.getProps().getBorderProperty().getRight().getWidth());
            } else if (cellIndex == 0) {
                ElementCell cellFirst = row.getCell(0);
                // same borders as the previous row, nothing new
                if (!firstRow && (cellFirst.getProps().getBorder() == prevLeftCellBorder)) continue;
                firstRow = false;

                prevLeftCellBorder = cellFirst.getProps().getBorder();
                rtn = Math.max(rtn, cellFirst.getProps().getBorderProperty().getLeft().getWidth());
            } else {
                ElementCell cellLeft = row.getCell(cellIndex - 1);
                ElementCell cellRight = row.getCell(cellIndex);
                // same borders as the previous row, nothing new
                if (!firstRow && (cellLeft.getProps().getBorder() == prevLeftCellBorder) && (cellRight.getProps().getBorder() == prevRightCellBorder)) continue;
                firstRow = false;

                prevLeftCellBorder = cellLeft.getProps().getBorder();
                prevRightCellBorder = cellRight.getProps().getBorder();
                // At an interior boundary, only the dominant of the two touching borders adds to
                // the width.
                if (cellLeft.isBorderDominant("right", cellRight, "left"))
                    rtn = Math.max(rtn, cellLeft.getProps().getBorderProperty().getRight().getWidth());
                else rtn = Math.max(rtn, cellRight.getProps().getBorderProperty().getLeft().getWidth());
            }
        }
        // Results are cached per column until invalidateLayout. A new table or copyFrom also
        // starts with a fresh copy of the map.
        borderWidthCache.put(column, rtn);
        return rtn;
    }

    /**
     * Drops the layout values cached for the rows this table holds (the border width of each
     * column), after rows were moved in or out of it.
     */
    public void invalidateLayout() {
        borderWidthCache.clear();
    }

    /** Removes the given rows and columns, the hidden ones, and those outside the print range. */
    public void deleteRegion(final int rowStart, final int numRows, final int colStart, final int numCols, final ColumnWidths colWidths, final CellRange printRange) {
        for (int i = rowStart; i < Math.min(rowStart + numRows, getRowCount()); i++) getRow(i).setHidden(true);
        if (printRange != null) {
            for (int i = 0; i < Math.min(printRange.getStart().getRow().getIndex(), getRowCount()); i++) getRow(i).setHidden(true);
            for (int ind = printRange.getEnd().getRow().getIndex() + 1; ind < getRowCount(); ind++) getRow(ind).setHidden(true);
        }

        List<ElementCell> removedMergeParents = new ArrayList<ElementCell>();
        ElementRow row;
        int indexRow = 0;
        boolean deletedSomeRows = false;

        // Hidden rows are removed through the iterator. Header row indices move up for each
        // removed row that comes before or inside the header range.
        for (Iterator<ElementRow> it = rows.iterator(); it.hasNext(); ) {
            row = it.next();
            if (row.isHidden()) {
                it.remove();
                deletedSomeRows = true;
                // adjust the header row range
                if (getProps().getHeaderRowIndices() != null) {
                    // Header rows are [0]..[1] inclusive. Removing a row above the range moves
                    // both ends up; removing one inside it moves only the end.
                    if (getProps().getHeaderRowIndices()[0] > indexRow) getProps().getHeaderRowIndices()[0]--;
                    if (getProps().getHeaderRowIndices()[1] >= indexRow) getProps().getHeaderRowIndices()[1]--;
                    if (getProps().getHeaderRowIndices()[1] < getProps().getHeaderRowIndices()[0]) {
                        // we ate ALL the header rows!
                        DebugException2.breakIfDebug();
                        getProps().setHeaderRowIndices((int[])null);
                    }
                }
                // Removing a row drops one from each affected merge span. Merge parents in the
                // removed row are kept so their children can be relinked.
                collectMergeParents(row, removedMergeParents);
            } else indexRow++;
        }
        if (deletedSomeRows) reindexRows();
        if (removedMergeParents.size() > 0) {
            Map<ElementCell, ElementCell> newMergeParents = new HashMap<ElementCell, ElementCell>();
            relinkMergeParents(rows, removedMergeParents, newMergeParents);
        }

        // delete the columns that need it
        DebugException2.breakIf(colWidths == null); // is this a valid call?
        // Without colWidths, the flag array is colStart + numCols long, covering every index up to
        // colStart + numCols.
        final boolean[] delCols = new boolean[colWidths != null ? colWidths.getLastColumn() : colStart + numCols];
        if (colWidths != null)
        for (int ind = 0; ind < colWidths.getLastColumn(); ind++) {
            final ColumnInfo columnOn = colWidths.findColumn(ind);
            if ((columnOn != null) && columnOn.isHidden()) {
                for (int colIndex = columnOn.getMinColumn(); colIndex <= columnOn.getMaxColumn(); colIndex++)
                    delCols[colIndex - 1] = true;
            }
        }
        for (int ind = colStart; ind < colStart + numCols; ind++)
            delCols[ind] = true;
        if (printRange != null) {
            for (int ind = 0; ind < printRange.getStart().getColumn().getIndex(); ind++) delCols[ind] = true;
            for (int ind = printRange.getEnd().getColumn().getIndex() + 1; ind < delCols.length; ind++) delCols[ind] = true;
        }
        boolean anyDeletes = false;
        for (int ind = 0; ind < delCols.length; ind++) {
            if (delCols[ind]) {
                anyDeletes = true;
                break;
            }
        }
        if (!anyDeletes) return;

        for (Iterator<ElementRow> it = rows.iterator(); it.hasNext(); ) {
            row = it.next();
            // Columns are removed from right to left so the indexes still to be removed do not
            // shift.
            for (int cellOn = delCols.length - 1; cellOn >= 0; cellOn--) {
                if (delCols[cellOn])
                    row.removeColumn(cellOn);
            }
        }
        for (int ind = (colWidths != null ? colWidths.getColumnCount() : delCols.length) - 1; ind >= 0; ind--) {
            if (delCols[ind]) {
                if (colWidths != null) colWidths.removeColumn(ind);
                props.removeColumn(ind);
            }
        }
    }

    private void collectMergeParents(final ElementRow row, final List<ElementCell> parents) {
        ElementCell cell;
        for (Iterator<ElementCell> cIt = row.cellIterator(); cIt.hasNext(); ) {
            cell = cIt.next();
            if (cell.isVertMergeStart()) {
                parents.add(cell);
                cell.setVertMergeSpan(cell.getVertMergeSpan() - 1);
                // parent cell is in a row being deleted
                continue;
            } else if (cell.hasVertMergeParent()) {
                cell.getVertMergeParent().setVertMergeSpan(cell.getVertMergeParent().getVertMergeSpan() - 1);
            }
        }
    }

    private void relinkMergeParents(final RowList rows, final List<ElementCell> removedMergeParents, final Map<ElementCell, ElementCell> newMergeParents) {
        ElementCell cell, parent;
        for (Iterator<ElementRow> rIt = rows.iterator(); rIt.hasNext(); ) {
            ElementRow row = rIt.next();
            for (Iterator<ElementCell> cIt = row.cellIterator(); cIt.hasNext(); ) {
                cell = cIt.next();
                if (((parent = cell.getVertMergeParent()) == null) || !removedMergeParents.contains(parent)) continue;

                // The first surviving child in row order becomes the new merge start and takes
                // over the reduced span. Later children point to it.
                if (!newMergeParents.containsKey(parent)) {
                    // the first remaining child becomes the new parent
                    cell.setVertMergeParent(null);
                    cell.setVertMergeSpan(parent.getVertMergeSpan());
                    newMergeParents.put(parent, cell);
                } else cell.setVertMergeParent(newMergeParents.get(parent));
            }
        }
    }
    
    @Override
    public boolean equals(final Object obj) {
    	if( !(obj instanceof ElementTable) ) return false;
        if( !super.equals( obj ) ) return false;
        ElementTable table = (ElementTable)obj;
        if( !table.props.equals( props ) ) return false;
        // Rows are not compared. Only props, start index, nesting level, header count and the
        // number of column widths matter.
        if( table.startIndex != startIndex ) return false;
        if( table.nestLevel != nestLevel ) return false;
        if( table.headerRowCount != headerRowCount ) return false;
        if( table.columnWidths.size() != columnWidths.size() ) return false;
		return true;
    }
    
    @Override
    public int hashCode() {
    	return 11*props.hashCode() +
    			 13*(startIndex + (nestLevel * 4) + (headerRowCount * 8) + (16*columnWidths.size()) ) +
    			 super.hashCode();
    }

    /** Returns the table in HTML. */
    public String toMarkup() {
        StringBuilder sb = new StringBuilder();
        sb.append("<table border='1'>");
        for (Iterator<ElementRow> iterator = rows.iterator(); iterator.hasNext(); ) {
            ElementRow row = iterator.next();
            sb.append(row.toHtml());
        }
        sb.append("</table>");

        return sb.toString();
    }

    public ElementTable extractRow(final int rowInd) {
        ElementTable rtn = new ElementTable(this, 1, 1, rowInd);
        // The extracted table shares the row storage starting at rowInd. Then the row at rowInd is
        // replaced with a copy that lacks its last cell.
        if ((rowInd >= 0) && (rtn.rows.size() > rowInd))
            rtn.rows.setElement(rowInd, getRow(rowInd).copyWithoutLastCell());
        return rtn;
    }

    @Override
    public String queryableName() {
        return "tables";
    }

    @Override
    public String toString() {
        return "ElementTable{" +
               "props=" + props +
               ", level=" + nestLevel +
               ", numHeaderRows=" + headerRowCount +
               ", columnAutoWidths=" + columnWidths +
               '}';
    }

    public void reverseRows() {
        for (int ind = 0; ind < rows.size(); ind++) getRow(ind).reverseCells();
        // The column widths are reversed along with the cells so each width stays with its column.
        Collections.reverse(columnWidths);
        reversed = !reversed;
    }

    public void setTableProperties(final XmlElement2 tblPr) {
        this.tableProperties = tblPr;
    }

    public XmlElement2 getTableProperties() {
        return tableProperties;
    }

    public void setTableGrid(final XmlElement2 tblGrid) {
        this.tableGrid = tblGrid;
    }

    public XmlElement2 getTableGrid() {
        return tableGrid;
    }

    public void setNonVisualProps(final XmlElement2 nonVis) {
        this.nonVisualProps = nonVis;
    }

    public XmlElement2 getNonVisualProps() {
        return nonVisualProps;
    }

    public void setShapeTree(final SpTreeWrapper spTree) {
        this.shapeTree = spTree;
    }

    public SpTreeWrapper getShapeTree() {
        return this.shapeTree;
    }

    public boolean isReversed() {
        return reversed;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(final boolean split) {
        this.split = split;
    }

    public void printDebug() {
        System.out.println("TABLE START");
        int numSpaces, charactersPerCell = 20;
        for (Iterator<ElementRow> rowOn = rows.iterator(); rowOn.hasNext(); ) {
            ElementRow row = rowOn.next();
            System.out.print(row.getIndex() + "|");
            for (int i = 0; i < row.getCellCount(); i++) {
                ElementCell cell = row.getCell(i);
                String text = "";
                if (cell.isVertMergeStart())
                    text = "PARENT " + cell.getReferenceId() + " has " + cell.getVertMergeSpan();
                else if (cell.hasVertMergeParent())
                    text = cell.getReferenceId() + "CHILD" + cell.getVertMergeParent().getReferenceId();
                System.out.print(text);
                for (int j = 0; j < cell.getColSpan(); j++) {
                    numSpaces = charactersPerCell;
                    if (j == 0)
                        numSpaces -= text.length() + 1;
                    for (int k = 0; k < numSpaces; k++)
                        System.out.print(" ");
                }
                System.out.print("|");
            }
            System.out.println();
        }
    }

    public ForEachTag getForEachTag() {
        return forEachTag;
    }

    public void setForEachTag(final ForEachTag tag) {
        this.forEachTag = tag;
    }

    public boolean isColumnExpansion() {
        return columnExpansion;
    }

    public void setColumnExpansion(final boolean containedColumnExpansion) {
        this.columnExpansion = containedColumnExpansion;
    }
    public boolean isBlockExpansion() {
        return blockExpansion;
    }

    public void setBlockExpansion(final boolean containedBlockExpansion) {
        this.blockExpansion = containedBlockExpansion;
    }

    /**
     * @return true once the for-each groups and logic blocks of this template table have been built.
     */
    public boolean isExpansionInitialized() {
        return expansionInitialized;
    }

    public void markExpansionInitialized() {
        this.expansionInitialized = true;
    }

    /** Marks the table as holding content logic; nothing reads the mark. */
    public void setHasContentLogic(final boolean containedContentLogic) {
    }

    public void registerRow(final ElementRow row) {
        rowsByKey.put(row.getIndex(), row);
    }
    public Map<Integer, ElementRow> getRowsByKey() {
        return rowsByKey;
    }
    public Map<Integer, ElementRow> getMergeExtendedRows() {
        return mergeExtendedRows;
    }
    public void registerShortRows() {
        // A row counts as short when it spans fewer columns than the estimate. Such rows are
        // registered by their index.
        for (ElementRow row : (java.util.List<ElementRow>) rows)
            if (row.getColumnSpan() < getEstimatedColumnCount()) registerRow(row);
    }

    public boolean isCreatedFromAdjustment() {
        return createdFromAdjustment;
    }

    public void setCreatedFromAdjustment(final boolean createdFromAdjustment) {
        this.createdFromAdjustment = createdFromAdjustment;
    }

    @Override
    public void scale(final ElementSection section, final double pct) {
        super.scale(section, pct);

        if (getRowCount() == 0) return;
        for (ColumnAutoWidth caw : getColumnWidths()) {
            caw.scale(pct);
        } // looking through widths
    }

    @Override
    public void setDiffAsExplicit(final Element desiredProperties) {
    	getProps().applyDefaults( ((ElementTable)desiredProperties).getProps() );
    }
    public void resolveGridWidths() {
        if (getProps().widthSpec.isDefined() && (getProps().getWidthProperty().getType() == 'd') &&
            (getProps().getWidthProperty().getWidth() != 0)) {
            int tableWidth = getProps().getWidthProperty().getWidth();
            getProps().setWidthAndType(tableWidth);
        } else {
            // This sum is never used afterwards.
            int tableWidth = 0;
            for (Integer gridCol : getProps().getColumnWidths())
                tableWidth += gridCol.intValue();
        }
        // The column count starts from the grid and grows to the widest row, so the start and last
        // arrays cover every cell position.
        int numCols = getProps().getColumnWidths().size();
        for (int rowInd = 0; rowInd < getRowCount(); rowInd++) {
            final ElementRow row = getRow(rowInd);
            int numColsInRow = row.getRowProps().getGridBefore() + row.getRowProps().getGridAfter();
            for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
                final ElementCell cell = row.getCell(cellOn);
                numColsInRow += cell.getColSpan();
                // set the widths of dxa cells
                if (cell.getProps().widthSpec.isDefined() && (cell.getProps().getWidthProperty().getType() == 'd'))
                    cell.getProps().setWidthAndType(cell.getProps().getWidthProperty().getWidth());
            }
            numCols = Math.max(numCols, numColsInRow);
        }
        final ElementCell[] start = new ElementCell[numCols];
        Arrays.fill(start, null);
        final ElementCell[] last = new ElementCell[numCols];
        Arrays.fill(last, null);
        // fix vertical merges from attributes
        for (int rowInd = 0; rowInd < getRowCount(); rowInd++) {
            final ElementRow row = getRow(rowInd);
            final boolean lastRow = rowInd == getRowCount() - 1;
            int cellPos = 0;
            for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
                final ElementCell cell = row.getCell(cellOn);
                // An open merge in this grid position is continued by a cell whose span is -1. Any
                // other cell closes the merge.
                if (start[cellPos] != null) {
                    if (cell.getVertMergeSpan() == -1) {
                        cell.setVertMergeParent(start[cellPos]);
                        cell.setVertMergeSpan(0);
                        last[cellPos] = cell;
                        start[cellPos].setVertMergeSpan(start[cellPos].getVertMergeSpan() + 1);
                    } else {
                        // parent cell with no children OR end of merged cell
                        if (start[cellPos] == last[cellPos]) start[cellPos].setVertMergeSpan(0);
                        else last[cellPos].setVertMerge(true);
                        last[cellPos] = null;
                        start[cellPos] = null;
                    }
                }
                // A span of 1 opens a merge, except on the last row, where it has nothing to
                // continue into.
                if (cell.getVertMergeSpan() == 1) {
                    if (lastRow) cell.setVertMergeSpan(0);
                    else {
                        last[cellPos] = cell;
                        start[cellPos] = cell;
                    }
                }
                // cellPos is the grid column after this cell, from its offset plus its span.
                cellPos = row.getCellOffset(cellOn) + cell.getColSpan();
            }
        }
        // close the merges still open at the end of the table
        for (ElementCell aLast : last) {
            if (aLast != null) aLast.setVertMerge(true);
        }

        renumberRows();
    }

    /** Numbers all rows and sets the column index of each cell, starting at the row's gridBefore. */
    public void renumberRows() {
        for (int indexRow = 0; indexRow < getRowCount(); indexRow++) {
            ElementRow row = getRow(indexRow);
            row.setIndex(indexRow);
            int indexColumn = row.getRowProps().getGridBefore();
            for (int indexCell = 0; indexCell < row.getCellCount(); indexCell++) {
                ElementCell cell = row.getCell(indexCell);
                cell.setColumnIndex(indexColumn);
                indexColumn += cell.getColSpan();
            }
        }
    }
    /**
     * Drops the cached results of the formula cells, after the values they depend on were
     * rewritten; the spreadsheet recalculates them when it is opened.
     */
    public void processFormulas() {
        for (int indexRow = 0; indexRow < getRowCount(); indexRow++) {
            ElementRow row = getRow(indexRow);
            for (int indexCell = 0; indexCell < row.getCellCount(); indexCell++) {
                ElementCell cell = row.getCell(indexCell);
                if (cell.isFormula())
                    cell.clearRawValue();
            }
        }
    }
    public void clearRowCaches() {
        for (final Iterator<ElementRow> it = rows.iterator(); it.hasNext(); )
            it.next().computeYRange();
    }
    public int[] findSourceRowRange(final int minSourceRow, final int maxSourceRow) {
        final int[] range = new int[2];
        range[0] = Integer.MAX_VALUE;
        range[1] = 0;

        int rowIndex = 0;
        for (final Iterator<ElementRow> it = rows.iterator(); it.hasNext(); ) {
            final ElementRow row = it.next();
            // A row matches when either end of its Y range falls inside [minSourceRow,
            // maxSourceRow]; a row without source points has no range. With no match, the result
            // stays [Integer.MAX_VALUE, 0].
            if (row.getMinY() <= row.getMaxY() && ((minSourceRow <= row.getMinY()) && (row.getMinY() <= maxSourceRow) ||
                (minSourceRow <= row.getMaxY()) && (row.getMaxY() <= maxSourceRow))) {
                range[0] = Math.min(range[0], rowIndex);
                range[1] = Math.max(range[1], rowIndex);
            }
            rowIndex++;
        }

        return range;
    }
    /** The end of a formula's text before a reference of another sheet: Data! or Data!B2: (a range's start). */
    private static final Pattern OTHER_SHEET = Pattern.compile("!(\\$?[A-Za-z]+\\$?[0-9]+:)?$");

    /**
     * Moves the relative references of the formula cells of a worksheet to where a forEach put
     * their rows and columns, each known by the source points (template cells) of its cells. A
     * reference to the formula's own row (column) stays in its row (column). Any other takes the
     * copies of its row (column) met going from the formula towards it, over rows (columns) made
     * from the template rows (columns) between the two and before another copy of the formula's
     * (the same iteration): the first of them, or the last for a range's end, so that a total's
     * SUM(B3:B3) under a row repeated for four items sums all four, a group's subtotal only its
     * group's. Met none, it takes the first (or last) report row (column) of its row (column).
     */
    public void moveFormulaReferences() {
        clearRowCaches();
        for (int indexRow = 0; indexRow < getRowCount(); indexRow++) {
            ElementRow row = getRow(indexRow);
            for (int indexCell = 0; indexCell < row.getCellCount(); indexCell++) {
                ElementCell cell = row.getCell(indexCell);
                if (!cell.isFormula() || cell.getSourcePoint() == null)
                    continue;
                StringBuilder buf = new StringBuilder();
                for (FormulaToken item : FormulaToken.tokenize(cell.getFormula(), true)) {
                    // A1 moves, $A1 only its row, A$1 only its column; not in a reference or range of another sheet (Data!B2:B9)
                    if (item.getType() >= FormulaToken.REF_ROW_RELATIVE && item.getType() <= FormulaToken.REF_RELATIVE && !OTHER_SHEET.matcher(buf).find()) {
                        CellRef ref = new CellRef(item.getText());
                        boolean end = buf.length() > 0 && buf.charAt(buf.length() - 1) == ':';
                        int to = ref.getRow().getIndex();
                        int[] rows = copiesOf(to, cell.getSourcePoint().getY(), indexRow, getRowCount(),
                                on -> getRow(on).getMinY() <= getRow(on).getMaxY() ? new int[] {getRow(on).getMinY(), getRow(on).getMaxY()} : null);
                        if (rows[1] < 0)
                            rows = findSourceRowRange(to, to);
                        if (item.getType() != FormulaToken.REF_COLUMN_RELATIVE && rows[0] <= rows[1])
                            ref.getRow().setIndex(end ? rows[1] : rows[0]);
                        ElementRow refRow = ref.getRow().getIndex() < getRowCount() ? getRow(ref.getRow().getIndex()) : row;
                        to = ref.getColumn().getIndex();
                        int[] columns = copiesOf(to, cell.getSourcePoint().getX(), cell.getColumnIndex(), refRow.getColumnSpan(), on -> {
                            ElementCell colCell = refRow.getCellForColumn(on);
                            PointInt pt = colCell == null ? null : colCell.getSourcePoint();
                            return pt == null ? null : new int[] {pt.getX(), pt.getX()};
                        });
                        for (int on = 0; columns[1] < 0 && on < refRow.getCellCount(); on++)
                            if (refRow.getCell(on).getSourcePoint() != null && refRow.getCell(on).getSourcePoint().getX() == to)
                                columns = new int[] {refRow.getCell(on).getColumnIndex(), refRow.getCell(on).getColumnIndex()};
                        if (item.getType() != FormulaToken.REF_ROW_RELATIVE && columns[0] <= columns[1])
                            ref.getColumn().setIndex(end ? columns[1] : columns[0]);
                        buf.append(ref.formatReference());
                    } else
                        buf.append(item.getText());
                }
                cell.setFormula(buf.toString());
            }
        }
    }

    /**
     * The first and last report index (row, or column of a row) made from template index to, met
     * going from index from, made from template index source, towards it over indexes made from
     * the template indexes between the two, up to another made from source: {from, from} when to
     * is source, {MAX_VALUE, -1} when none. made gives an index's template indexes (first, last),
     * null for none.
     */
    private static int[] copiesOf(int to, int source, int from, int count, IntFunction<int[]> made) {
        int[] found = to == source ? new int[] {from, from} : new int[] {Integer.MAX_VALUE, -1};
        int step = to < source ? -1 : 1;
        for (int on = from + step; to != source && on >= 0 && on < count; on += step) {
            int[] sources = made.apply(on);
            if (sources != null && (sources[0] < Math.min(to, source) || sources[1] > Math.max(to, source) || sources[0] == source))
                break;
            if (sources != null && sources[0] == to) {
                found[0] = Math.min(found[0], on);
                found[1] = Math.max(found[1], on);
            }
        }
        return found;
    }
    public void reindexRows() {
        for (int indexRow = 0; indexRow < rows.size(); indexRow++)
            rows.getElement(indexRow).setIndex(indexRow);
    }

    public void computeRowOffset() {
        if (previous == null) {
            DebugException2.breakIfDebug();
            rowOffset = 0;
        } else {
            // Example: a first part of 10 rows gives the second part an offset of 10. A third part
            // also subtracts the header rows that the second part repeats.
            rowOffset = previous.rowOffset + previous.getRowCount();
            if (previous.previous != null) rowOffset -= getHeaderRowCount();
        }
    }
    public int getRowOffset() {
        return rowOffset;
    }
    public void trimTrailingRows(final boolean trimAgressively) {
        for (int i = getRowCount() - 1; i >= 0; i--) {
            final ElementRow row = getRow(i);
            // Trailing rows without cells are removed, stopping at the first row with cells.
            // Unless trimming aggressively, a layout-flagged row also stops it.
            if (row.hasCells() || (!trimAgressively && row.isLayoutFlagged())) break;
            removeRows(i, 1);
        }
    }
}
