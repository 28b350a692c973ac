/*
 * Decides whether a table counts as empty: it has no rows, its only row has no cells, or its
 * single cell is empty.
 */
package net.evsavo.xmlreport.context;

import net.evsavo.document.element.table.ElementTable;

public class TableChecks {
    public static boolean isEmptyTable(ElementTable table) {
        int count = table.getRowCount();
        if (count == 1) {
            count = table.getRow(0).getCellCount();
            if (count == 1) {
                return table.getRow(0).getCell(0).isEmpty(true);
            }
        }
        // Count is the cell count when there is one row, else the row count, so two rows give
        // false.
        return count == 0;
    }

}
