/*
 * Restricts every row to a band of cells. Each row starts at the first cell whose span equals
 * startKey, falling back to columnStart clamped to the row. It moves to the next row once a cell's
 * span exceeds endKey or the row runs out. The stop rules in hasNext are the same as in
 * CellGridIterator, so the walk ends on rowEnd at the end span or at the grid's last cell.
 */
package net.evsavo.xmlreport.xsnv.cellgrid;

import java.util.NoSuchElementException;

/**
 * iterates rows as the outer loop, each row limited to the cells between
 * the spans of the start and end cells
 * all indexes inclusive
 */
public class CellGridRowIterator extends CellGridIterator {

    public CellGridRowIterator(CellTarget[][] cellData, int firstRow, int firstCol, int lastRow, int lastCol) {
        super(cellData, firstRow, firstCol, lastRow, lastCol);
    }

    /**
     * Copies the bounds and the current position, so copy() returns a row iterator standing on the
     * same cell.
     */
    protected CellGridRowIterator(CellGridRowIterator src) {
        this(src.cells, src.rowStart, src.columnStart, src.rowEnd, src.columnEnd);
        this.rowIndex = src.rowIndex;
        this.columnIndex = src.columnIndex;
    }

    @Override
    public boolean hasNext() {
        if (rowIndex == -1 && columnIndex == -1)
            return true;
        CellTarget currentCell = cells[rowIndex][columnIndex];
        if (rowIndex == rowEnd && ((currentCell.span) == endKey)) {
            return false;
        }
        if (rowIndex == cells.length - 1 && (columnIndex == cells[rowIndex].length - 1)) {
            return false;
        }
        return true;
    }

    @Override
    public CellTarget nextCell() {
        if (!hasNext()) throw new NoSuchElementException();
        if (rowIndex == -1 && columnIndex == -1) {
            advanceRow();
            return cells[rowIndex][columnIndex];
        }
        columnIndex += 1;
        // Leaves the row at its end or past the band. For example, with startKey 2 and endKey 4 on
        // a row whose spans run 0 to 6, the cells with spans 2, 3 and 4 are visited before the
        // jump.
        if (columnIndex >= cells[rowIndex].length) {
            advanceRow();
        } else {
            CellTarget currentCell = cells[rowIndex][columnIndex];
            if (currentCell.span > endKey) {
                advanceRow();
            }
        }
        return cells[rowIndex][columnIndex];
    }

    @Override
    protected int firstColumn() {
        // Clamps the start column to the row: a columnStart of 5 on a 3-cell row gives 2.
        return Math.min(columnStart, cells[rowIndex].length -1);
    }

    /**
     * The first call moves to rowStart and later calls go down one row. The column is the first
     * cell from the left whose span equals startKey, or firstColumn() if no cell matches.
     */
    private void advanceRow() {
        if (rowIndex == -1)
            rowIndex = rowStart;
        else
            rowIndex += 1;
        columnIndex = firstColumn();
        CellTarget[] currentRow = cells[rowIndex];
        for (CellTarget cellData : currentRow) {
            if (cellData.span == startKey) {
                columnIndex = cellData.column;
                break;
            }
        }
    }

    @Override
    public CellGridIterator copy() {
        return new CellGridRowIterator(this);
    }

    @Override
    public Object next() {
        return nextCell();
    }
}
