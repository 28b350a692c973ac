/*
 * Plain holder grouping an element with its table, row, cell and the cell and row indexes; it has
 * no behavior.
 */
package net.evsavo.report.data;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

class ElementLocation {
    public Element element;
    public ElementTable table;
    public ElementRow row;
    public ElementCell cell;
    public int cellIndex;
    public int rowIndex;
}
