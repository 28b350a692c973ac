package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Set the border on the table cell.
 */
class TableCellBorderHandler extends BorderHandler {
    /**
     * Borders go to the cell border of the current table style.
     */
    @Override
    protected Border getBorder(PptxParser hp) {
        return hp.tableStyle.getBorderSet().getCellBorder();
    }
}
