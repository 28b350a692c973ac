package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Set the border on the table cell.
 */
class TableCellBorderHandler extends BorderHandler {
    /**
     * Borders go to the parser's current border, as for the other table style borders.
     */
    @Override
    protected Border getBorder(PptxParser hp) {
        return hp.border;
    }
}
