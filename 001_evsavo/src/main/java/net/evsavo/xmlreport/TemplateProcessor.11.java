package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.TableExpansion;

public class TemplateProcessor implements ProcessContext {
    // Where the current table starts and ends in the body.
    private static class TableBounds {
        /**
         * Both indices stay at -1 when the body has no current table.
         */
        private int startIndex = -1;
        private int endIndex = -1;

        public TableBounds(DocBody body) {
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getNestingLevel();
                startIndex = body.getTableStart(level);
                endIndex = body.getTableEnd(level);
            }
        }

        /**
         * Get the starting index for the table
         *
         * @return starting index for the table
         */
        public int getStartIndex() {
            return startIndex;
        }

        /**
         * Get the ending index for the table
         *
         * @return ending index for the table
         */
        public int getEndIndex() {
            return endIndex;
        }
    }

    public enum LinkStatus {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;
    }

    private int nestingLevel = 0;

    public int counter = 0;

    /**
     * The document we are working on.
     */
    private DocBody body;

    /**
     * Lists of the import infos found.
     */
    public List<List<ImportInfo>> importInfos2 = new ArrayList<>();

    /**
     * Repeat the marked row for every  item that exists in the record.
     *
     * @param li        Location of the start of the forEach in the row.
     * @param tableIter iterator for all cells in the table.
     * @return Where to continue in the table.
     */
    private TableExpansion.ContinueData expandForEachRows(DocIterator li, TableExpansion.CellIterator tableIter,
                                                          DocIterator startOfForEachIter, TableExpansion.TableCellData tableData, boolean isRowOrder) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        TableExpansion.ContinueData continueData;

        // find the row and cell that the forEach is in, so we can tell afterwards whether anything was added.
        ElementCell currentCell = body.getCurrentCell();
        // Capture the destination position before expansion so it can be compared with the
        // position afterwards.
        int startDestCell = currentCell.getColumnIndex();
        int startDestRow = currentCell.getRow().getRowIndex();

        continueData = expandTable(li, tableIter, startOfForEachIter, tableData, false);
        tableIter = continueData.tableIter;
        DocIterator endOfForEachIter = continueData.endIter;
        // continue with what follows the end of the forEach
        DocIterator remainderOfCellIter = endOfForEachIter.copy();

        while (remainderOfCellIter.hasNext()) {
            Element cellElem = remainderOfCellIter.peek();
            // A following forEach in the same cell is expanded recursively, and that call's result
            // replaces continueData.
            if (cellElem instanceof ForEachTag) {
                continueData = expandForEachRows(li, tableIter, remainderOfCellIter, tableData, ((ForEachTag) cellElem).isRowOrder());
                break;
            }
            remainderOfCellIter.advance();
            // Cells already filled by the expansion are skipped so their content is not processed
            // twice.
            if (!tableData.isProcessed(tableIter.row, tableIter.column)) {
                remainderOfCellIter = cellElem.accept(this, remainderOfCellIter, 0);
            }
        }


        ElementRow currentRow = body.getCurrentRow();

        // Blank-row removal applies only to row-ordered forEach expansion and only when a current
        // row with cells exists.
        if ((currentRow != null) && (currentRow.getCellCount() > 0) && isRowOrder) {
            // check to see if we have a blank record (all the fields empty). If so remove the row.
            currentCell = body.getCurrentCell();
            int endDestCell = currentCell.getColumnIndex();
            int endDestRow = currentCell.getRow().getRowIndex();

            // Find the table
            ElementTable destTable = getBody().getCurrentTable();
            // The destination cell did not move during expansion, so no data was written; delete
            // the row only if it is also blank.
            if ((startDestCell == endDestCell) && (startDestRow == endDestRow) && (destTable != null) &&
                    destTable.getRow(endDestRow).isBlank(true)) {
                destTable.deleteRows(startDestRow, 1);
                if (destTable.getRowCount() > 0) {
                    // The forEach row was deleted, so step back one row (never below 0) and
                    // continue at that row's last cell.
                    continueData.row = Math.max(0, continueData.row - 1);
                    continueData.column = Math.max(0, destTable.getRow(continueData.row).getCellCount() - 1);
                } else {
                    // Deleting the row emptied the table, so -1 marks that there is no row or cell
                    // to continue from.
                    continueData.row = -1;
                    continueData.column = -1;
                }
            }
        }

        return continueData;
    }


    /**
     * Check to see if the cell is empty.
     *
     * @param cellData Data for the cell.
     * @return true if the cell is empty.
     */
    private boolean isCellBlank(TableExpansion.CellData cellData) {
        // check if any paragraph has any elements other than chars
        for (int i = 0; i < cellData.elements.size(); i++) {
            Element elem = cellData.elements.get(i);
            // Any element other than a paragraph, such as a nested table, makes the cell
            // non-blank.
            if (!(elem instanceof ElementPara)) {
                return false;
            }
            ElementPara para = (ElementPara) elem;
            if (!para.isEmpty()) {
                int ct = 0;
                for (int j = 0; j < para.getElements().size(); j++) {
                    // Characters and EndForEachTags that delete the row do not count as content;
                    // any other element makes the paragraph non-blank.
                    if (!(para.getElements().get(j) instanceof ElementChar) && !((para.getElements().get(j) instanceof EndForEachTag) &&
                            ((EndForEachTag) para.getElements().get(j)).isDeleteRow()))
                        ct++;
                }
                if (ct > 0) {
                    return false;
                }
            }
        }

        // A cell with no elements counts as blank.
        return true;
    }

    /**
     * Merge the cells above and below this cell.
     *
     * @param destTable Destination table being modified.
     * @param startRow  First row of this cell
     * @param column    column to merge.
     * @param endRow    Last row of this cell
     * @param cellData  cell image to merge with cells above/below it. (may not be the same as at startRow/column!)
     */
    private void mergeVerticalCells(ElementTable destTable, int startRow, int column, int endRow, TableExpansion.CellData cellData) {
        // A blank cell merges down through endRow, otherwise the merge stops one row above it.
        int startMerge = 0;
        // A blank cell may join the merge down through endRow; a cell with content keeps its own
        // row, so the merge stops one row above it.
        int endMerge = isCellBlank(cellData) ? endRow : endRow - 1;
        // walk up from current row looking for break (either non-merged cell or vert-merge end)
        for (int i = endRow; i >= startRow; i--) {
            // Walk upward from endRow to find where the current vertical run begins; if no break
            // is found before startRow, startMerge stays 0.
            if (destTable.getRow(i).getCell(column).isVerticalMergeEnd()) {
                // found vert-merge end, so nothing above us to merge
                startMerge = i + 1;
                break;
            } else if (!destTable.getRow(i).getCell(column).isVerticallyMerged(true)) {
                // found non-merged, so first to go in vert-merge is this cell
                startMerge = i;
                break;
            }
        }

        // Only if we are not the only cell in the merge do we really merge.
        if (startMerge >= endMerge) {
            return;
        }

        ElementCell vertMergeParent = destTable.getRow(startMerge).getCell(column);
        vertMergeParent.clearMerge();
        // The parent records how many rows follow it in the merge, e.g. rows 2 through 5 give a
        // count of 3.
        vertMergeParent.setVerticalMergeCount(endMerge - startMerge);
        for (int i = startMerge + 1; i <= endMerge; i++) {
            ElementCell cell = destTable.getRow(i).getCell(column);
            cell.setVerticalMergeParent(vertMergeParent);
            cell.setVerticalMergeCount(0);

            // merged cells keep no content of their own
            cell.getElements().clear();
        }
        // Marking the last row as the merge end is what stops a later upward walk from extending
        // this run.
        destTable.getRow(endMerge).getCell(column).setVerticalMergeEnd(true);
    }

}
