/*
 * Walks a jagged grid of cells row by row, left to right, from the start cell (rowStart,
 * columnStart) until it reaches a cell on rowEnd whose span equals the end cell's span, or the
 * grid's very last cell. The position (-1, -1) means iteration has not started. The first nextCell
 * jumps to the start cell, and each later call moves one column and wraps to firstColumn() of the
 * next row. Subclasses change where rows begin by overriding firstColumn, hasNext and nextCell.
 * copy() clones the current position so a caller can look ahead without moving this iterator.
 */
package net.evsavo.xmlreport.xsnv.cellgrid;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * iterates row by row, left to right within each row
 * all indexes inclusive
 */
public class CellGridIterator implements Iterator {
    /**
     * Stores the caller's array reference, so the grid is shared with its builder.
     */
    public final CellTarget[][] cells;
    public final int rowStart; //inclusive
    public final int rowEnd;
    public final int columnStart; //inclusive
    public final int columnEnd;
    /**
     * Span of the end cell. Because rows are walked left to right, the first cell on rowEnd that
     * carries this span ends the walk.
     */
    public final int endKey;
    /**
     * Span of the start cell, read by CellGridRowIterator to find the starting column in each row.
     */
    public final int startKey;
    /**
     * rowIndex and columnIndex are both -1 before the first nextCell call and again after reset().
     */
    public int rowIndex;
    public int columnIndex;

    /**
     * Covers the whole grid, ending at the last cell of the last row; an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public CellGridIterator(CellTarget[][] cellData) {
        this(cellData,0,0,cellData.length-1, cellData[cellData.length-1].length-1);
    }

    /**
     * @param lastRow -1 works
     * @param lastCol -1 works
     */
    public CellGridIterator(CellTarget[][] cellData, int firstRow, int firstCol, int lastRow, int lastCol) {
        cells = cellData;
        rowStart = firstRow;
        columnStart = firstCol;
        rowEnd = (lastRow < 0) ? cellData.length -1 : lastRow;
        columnEnd = (lastCol < 0) ? cellData[rowEnd].length-1 : lastCol;
        CellTarget cellStart = cellData[rowStart][columnStart];
        startKey = cellStart.span;
        CellTarget cellEnd = cellData[rowEnd][columnEnd];
        endKey = cellEnd.span;
        columnIndex = -1;
        rowIndex = -1;
    }

    /**
     * Recomputes the keys from the bounds, then copies the position so the copy continues from the
     * same cell.
     */
    protected CellGridIterator(CellGridIterator src) {
        this(src.cells, src.rowStart, src.columnStart, src.rowEnd, src.columnEnd);
        this.rowIndex = src.rowIndex;
        this.columnIndex = src.columnIndex;
    }

    public CellTarget currentCell() {
        return cells[rowIndex][columnIndex];
    }

    public void reset() {
        columnIndex = -1;
        rowIndex = -1;
    }

    @Override
    public boolean hasNext() {
        if (rowIndex == -1 && columnIndex == -1)
            return true;
        CellTarget currentCell = cells[rowIndex][columnIndex];
        // The end row has been reached at the end cell's span.
        if (rowIndex == rowEnd && ((currentCell.span) == endKey)) {
            return false;
        }
        // Stops at the grid's last cell, even if the end condition was never met, so nextCell
        // cannot run past the array.
        if (rowIndex == cells.length - 1 && (columnIndex == cells[rowIndex].length - 1)) {
            return false;
        }
        return true;
    }

    public CellTarget nextCell() {
        if (!hasNext()) throw new NoSuchElementException();
        if (rowIndex == -1 && columnIndex == -1) {
            rowIndex = this.rowStart;
            columnIndex = this.columnStart;
            return cells[rowIndex][columnIndex];
        }
        columnIndex += 1;
        // Wraps to the next row: at column 2 of a 3-cell row, the step gives 3, which equals the
        // length, so the row advances and the column becomes firstColumn().
        if (columnIndex == cells[rowIndex].length) {
            rowIndex += 1;
            columnIndex = firstColumn();
        }
        return cells[rowIndex][columnIndex];
    }

    /**
     * Hook for the column a wrapped row starts at; 0 here.
     */
    protected int firstColumn() {
        return 0;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public CellGridIterator copy() {
        return new CellGridIterator(this);
    }

    /**
     * Measured against the whole current row, not against columnEnd.
     */
    public boolean isLastColumn() {
        return columnIndex == cells[rowIndex].length - 1;
    }

    @Override
    public Object next() {
        return nextCell();
    }


}
