/*
 * Tracks a position in a document as it is built or taken apart: a current list body of elements
 * and, inside a table, the current row and cell indices. appendElement and the setPosition methods
 * move the position as rows and cells are added, pointing listBody at the chosen cell's body.
 * peekNext and pollNext walk backward from the end, taking body elements first, then cells, then
 * empty rows and finally the table itself. copy and release reuse ListBody instances through a
 * pool held by each object.
 */
package net.evsavo.document;

import java.util.Iterator;
import java.util.Stack;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

public class TableBody {
    private ListBody listBody;
    private ElementTable table;
    private IElementBody elementBody;
    private int rowIndex;
    private int cellIndex;

    private TableBody() {
    }

    public TableBody(ListBody baseBody) {
        this.listBody = baseBody;
    }

    public TableBody(IElementBody elemBody) {
        this.elementBody = elemBody;
        this.listBody = elemBody.getListBody();
    }

    /**
     * Starts before the first row and cell with no body, so a row and then a cell must be appended
     * before plain elements have a body to go into.
     */
    public TableBody(ElementTable tbl) {
        this.table = tbl;
        this.cellIndex = -1;
        this.rowIndex = -1;
    }

    public ElementTable getTable() {
        return table;
    }

    public IElementBody getElementBody() {
        return elementBody;
    }

    public boolean hasTable() {
        return table != null;
    }

    public boolean isTableWithoutBody() {
        return (table != null) && (listBody == null);
    }

    public ElementRow getCurrentRow() {
        return table.getRow(rowIndex);
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getRowsLeft() {
        return table.getRowCount() - table.getVersion();
    }

    public ElementCell getCurrentCell() {
        return getCurrentRow().getCell(this.cellIndex);
    }

    public int getCellIndex() {
        return this.cellIndex;
    }

    public ListBody getListBody() {
        return listBody;
    }

    /**
     * Returns what pollNext would remove next without changing anything. It returns null only when
     * there is neither body content nor a table.
     */
    public Element peekNext() {
        if ((listBody != null) && (listBody.size() > 0))
            return listBody.getLast();
        else {
            if (table == null)
                return null;
            else {
                if (table.getRowCount() == 0)
                    return table;
                else {
                    ElementRow row = getCurrentRow();
                    if (row.getCellCount() == 0)
                        return row;
                    else
                        return getCurrentCell();
                }
            }
        }
    }

    public Element pollNext() {
        if ((listBody != null) && (listBody.size() > 0))
            return listBody.removeLast();
        else {
            // With no rows left, the table itself is returned and both table and body are dropped,
            // so hasTable and isTableWithoutBody become false.
            if (table.getRowCount() == 0) {
                Element rtn = table;
                this.table = null;
                this.listBody = null;
                return rtn;
            } else {
                ElementRow row = getCurrentRow();
                if (row.getCellCount() == 0) {
                    // After an empty row is removed, the position moves back to the previous row's
                    // last cell; when rowIndex 0 is removed the position stays on the new first row, if any.
                    table.removeRows(rowIndex, 1);
                    if (rowIndex > 0)
                        rowIndex--;
                    // Example: with three rows and empty row 2 removed, rowIndex becomes 1 and
                    // cellIndex points at the last cell of row 1. With no rows left, cellIndex is
                    // -1.
                    cellIndex = (table.getRowCount() > 0) ? table.getRow(rowIndex).getCellCount() - 1 : -1;
                    return row;
                } else {
                    // The removed cell is returned whole, with its body. cellIndex moves back one,
                    // while listBody is not changed here.
                    ElementCell cell = getCurrentCell();
                    row.removeCells(cellIndex, 1);
                    cellIndex--;
                    return cell;
                }
            }
        }
    }

    // element types: 2 is a cell, 16 is a row, 15 is appended to the current body
    void appendElement(Element elem) {
        switch (elem.getType()) {
            case Element.TYPE_CELL:
                // The new cell becomes current, and its body receives the elements appended after
                // it.
                ElementRow row = getCurrentRow();
                row.addCell((ElementCell) elem);
                cellIndex = row.getCellCount() - 1;
                listBody = getCurrentCell().getBody();
                break;
            case Element.TYPE_ROW:
                table.addRow((ElementRow) elem);
                rowIndex = table.getRowCount() - 1;
                // listBody stays null until a cell is appended to the new row, so a plain element
                // appended right after a row has no body to go into.
                cellIndex = 0;
                listBody = null;
                break;
            case Element.TYPE_TABLE:
                listBody.append(elem);
                break;
            default:
                listBody.append(elem);
        }
    }

    /*
    *  Throws an exception for element types 2, 15 and 16; all others are inserted into the current body.
    */
    void insertAt(int index, Element elem) {
        switch (elem.getType()) {
            case Element.TYPE_CELL:
            case Element.TYPE_TABLE:
            case Element.TYPE_ROW:
                throw new IllegalArgumentException("Cannot insert Element of type " + elem.getClass() + " to the front of the body");
            default:
                listBody.insertAt(index, elem);
        }
    }

    public void resetToEnd() {
        rowIndex = table.getRowCount() - 1;
        // A last row without cells leaves cellIndex at -1 and listBody null.
        cellIndex = getCurrentRow().getCellCount() - 1;
        if (cellIndex >= 0)
            listBody = getCurrentCell().getBody();
        else
            listBody = null;
    }

    public void setCellIndex(int cellIndex) {
        this.cellIndex = cellIndex;
    }

    public void setPosition(int rowInd, int cellInd) {
        rowIndex = rowInd;
        if (getCurrentRow().getCellCount() == 0) {
            cellIndex = -1;
            listBody = null;
        }
        else {
            // Passing -1 selects the last cell: with three cells the index becomes 2.
            cellIndex = (cellInd != -1) ? cellInd : getCurrentRow().getCellCount() - 1;
            listBody = getCurrentCell().getBody();
        }
    }

    public void setPositionByColumn(int rowInd, int colInd) {
        rowIndex = rowInd;
        if (getCurrentRow().getCellCount() == 0) {
            cellIndex = -1;
            listBody = null;
        }
        else {
            if (colInd != -1) {
                int ind = 0;
                // The column's cell is found by identity in iteration order. If it is not found,
                // cellIndex keeps its previous value.
                ElementCell trueCell = getCurrentRow().getCellForColumn(colInd);
                Iterator<ElementCell> it = getCurrentRow().cellIterator();
                while (it.hasNext()) {
                    ElementCell cell = it.next();
                    if( cell == trueCell) {
                        cellIndex = ind;
                        break;
                    }
                    ind++;
                }
            }
            else
                cellIndex = getCurrentRow().getCellCount() - 1;

            listBody = getCurrentCell().getBody();
        }
    }

    /**
     * Pool of emptied bodies owned by this object; only copy() on this same object reuses what
     * release() pushed here.
     */
    private Stack<ListBody> bodyPool = new Stack<ListBody> ();
    
    public TableBody copy() {
        TableBody rtn = new TableBody();
        if (table == null)
            rtn.table = null;
        else
            rtn.table = table.extractRow(rowIndex);

        rtn.rowIndex = this.rowIndex;
        rtn.cellIndex = this.cellIndex;

        if (listBody == null)
            rtn.listBody = null;
        else {
            // The copy gets an empty body, not the contents of this one.
            if (bodyPool.size() > 0)
                rtn.listBody = bodyPool.pop();
            else
                rtn.listBody = new ListBody();
        }

        rtn.elementBody = this.elementBody;
        return rtn;

    }

    public void release() {
        if (listBody != null) {
            listBody.clear();
            listBody.setParent(null);
            bodyPool.push(listBody);
        }
    }


    public TableBody shallowCopy() {
        // Shares table and body with this object. elementBody is not copied, so isValid on the
        // copy depends on the table alone.
        TableBody rtn = new TableBody();
        rtn.table = table;
        rtn.rowIndex = this.rowIndex;
        rtn.cellIndex = this.cellIndex;
        rtn.listBody = this.listBody;

        return rtn;
    }

    public void clampPosition() {
        if (table == null)
            return;

        if (table.getRowCount() == 0) {
            listBody = null;
            cellIndex = -1;
            rowIndex = -1;
        } else {
            // Example: with two rows and rowIndex 5, the position moves to row 1 and its last
            // cell. The cell index is then capped at that row's last cell.
            if (rowIndex > (table.getRowCount() - 1)) {
                rowIndex = table.getRowCount() - 1;
                cellIndex = getCurrentRow().getCellCount() - 1;
            }
            cellIndex = Math.min(cellIndex, getCurrentRow().getCellCount() - 1);
            if (cellIndex >= 0)
                listBody = getCurrentCell().getBody();
            else
                listBody = null;

        }
    }

    public boolean isValid() {
        // A TableBody built only from a ListBody has neither a table nor an element body, so it
        // reports invalid.
        if (table == null && elementBody == null)
            return false;
        else
            return true;
    }

}
