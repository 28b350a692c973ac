/*
 * Builds a two-dimensional copy of a table as CellTarget rows, duplicating each cell's body
 * elements into a new ListBody. ForEach start and end tags outside nested tables are paired in
 * document order, top to bottom and left to right. Each pair sets a per-row delete flag and a
 * per-cell skipped flag. Vertical merge links are rewired from the original merge-start cells to
 * their duplicates through mergedCells. The second constructor also records where one given scope
 * tag's loop starts and ends. rowWidths holds each row's width without trailing empty cells,
 * widened to the widest row at or below it.
 */
package net.evsavo.xmlreport.xsnv.cellgrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.Pair;

/**
 * TableGrid A 2 dimensional copy of a table's cells, with the positions of
 * its paired forEach tags.
 */
public class TableGrid {

    public int columnCount;
    public CellTarget[][] cells;

    /**
     * One pair per end tag, in the order the end tags are met. A pair's first entry is null when
     * no start matched.
     */
    public List<Pair<TagPosition, TagPosition>> forEachPairs;
    /**
     * When a row holds several end tags, the last one decides the flag.
     */
    private final boolean[] deleteRows; // rows to be deleted due to for_end deleteRow="yes"
    /**
     * Maps the reference id of an original merge-start cell to its duplicate, so later cells that
     * point at the original parent get the duplicate instead. A parent not seen yet maps to null.
     */
    private Map<Integer, ElementCell> mergedCells = new HashMap<Integer, ElementCell>();

    // scoped grid attributes
    public int scopeRowOffset = 0;
    public int scopeRow = 0;
    public int scopeColumn = 0;
    public int scopeEndRow = 0;
    public int scopeEndColumn = 0;
    public int[] rowWidths; // both grids: each row's filled width, widened to the widest row below it

    public TableGrid(ElementTable table) {
        int numRows = table.getRowCount();
        columnCount = 0;
        cells = new CellTarget[numRows][];
        forEachPairs = new ArrayList<Pair<TagPosition, TagPosition>>();
        deleteRows = new boolean[numRows];
        this.rowWidths = new int[numRows];

        List<TagPosition> startTagPositions = new ArrayList<TagPosition>();
        for (int rowOn = 0; rowOn < numRows; rowOn++) {
            ElementRow row = table.getRow(rowOn);
            int numCells = row.getCellCount();
            cells[rowOn] = new CellTarget[numCells];
            deleteRows[rowOn] = false;
            // Holds the raw width until computeRowWidths widens it after all rows are read.
            this.rowWidths[rowOn] = countNonEmptyCells(row);
            for (int colOn = 0; colOn < numCells; colOn++) {
                ElementCell cell = row.getCell(colOn);
                DocBody bodyOn = new DocBody(new ListBody());
                boolean ignoredColumn = false;
                int tableDepth = 0;
                DocIterator it = new DocIterator(cell.getBody());
                while (it.hasNext()) {
                    Element oldElem = it.advance();
                    boolean firstMerged = false;
                    // Checked on the original element, before duplication, and used below to key
                    // the duplicate.
                    if (oldElem instanceof ElementCell) {
                        firstMerged = ((ElementCell) oldElem).isVertMergeStart();
                    }
                    Element elem = oldElem.duplicate(1, 0);
                    if (firstMerged) {
                        mergedCells.put(oldElem.getReferenceId(), ((ElementCell) elem));
                    }
                    // Rewires the merge parent to the duplicate recorded earlier under the
                    // original's reference id.
                    if (elem instanceof ElementCell && ((ElementCell) elem).getVertMergeParent() != null) {
                        int oldParentId = (((ElementCell) elem).getVertMergeParent().getReferenceId());
                        ElementCell newParent = mergedCells.get(oldParentId);
                        ((ElementCell) elem).setVertMergeParent(newParent);
                    }
                    // tableDepth counts nested table starts and ends, so tags inside an inner
                    // table are copied but never paired.
                    if (elem.getType() == Element.TYPE_TABLE) {
                        tableDepth++; //table inside table - its tags are ignored
                    } else if (elem.getType() == Element.TYPE_TABLE_END) {
                        tableDepth--;
                    } else if (tableDepth == 0 && elem instanceof ForEachTag) {
                        // Start tags wait in this list until an end tag claims them.
                        startTagPositions.add(new TagPosition(rowOn, colOn, (ForEachTag) elem));

                    } else if (tableDepth == 0 && elem instanceof EndForEachTag) {
                        EndForEachTag endTag = (EndForEachTag) elem;
                        // If no start matches, pair.first is null and the next line throws.
                        Pair<TagPosition, TagPosition> pair = matchTags(startTagPositions, new TagPosition(rowOn, colOn, endTag));
                        forEachPairs.add(pair);
                        ForEachTag startTag = (ForEachTag) pair.first.tag;
                        boolean differentRows = rowOn != pair.first.row;
                        // The row is deleted when the end tag asks for it and either the loop
                        // began in another row or it is not column-ordered. A column-order loop
                        // that opens and closes in one row with deleteRow keeps the row and marks
                        // only this cell as skipped below.
                        deleteRows[rowOn] = endTag.isDeleteRow() && (differentRows | !startTag.isColumnOrder());
                        ignoredColumn = startTag.isColumnOrder() && endTag.isDeleteRow();
                    }
                    // Every element, tags included, goes into the copied body.
                    bodyOn.addElement(elem);
                }
                // Keeps the original cell alongside the new body.
                cells[rowOn][colOn] = new CellTarget(cell, bodyOn.getCurrentListBody(), rowOn, colOn);
                cells[rowOn][colOn].skipped = ignoredColumn;
            }

        }
        computeRowWidths();
    }

    /**
     * Builds the grid and records where the loop of the given scope tag starts and ends.
     */
    public TableGrid(ElementTable table, ForEachTag scopeTag) {
        // Same scan as the first constructor, plus the scope tag bookkeeping.
        int numRows = table.getRowCount();
        columnCount = 0;
        List<Integer> cloned = new ArrayList<Integer>();
        cells = new CellTarget[numRows][];
        forEachPairs = new ArrayList<Pair<TagPosition, TagPosition>>();
        deleteRows = new boolean[numRows];
        this.rowWidths = new int[numRows];

        List<TagPosition> startTagPositions = new ArrayList<TagPosition>();
        // Row of the most recent start tag before the element being read.
        int previousFERow = 0;

        for (int rowOn = 0; rowOn < numRows; rowOn++) {
            ElementRow row = table.getRow(rowOn);
            int numCells = row.getCellCount();
            int numColsWithData = countNonEmptyCells(row);
            cells[rowOn] = new CellTarget[numCells];
            deleteRows[rowOn] = false;
            this.rowWidths[rowOn] = numColsWithData;

            for (int colOn = 0; colOn < numCells; colOn++) {
                ElementCell cell = row.getCell(colOn);
                DocBody bodyOn = new DocBody(new ListBody());
                boolean ignoredColumn = false;
                int tableDepth = 0;
                DocIterator it = new DocIterator(cell.getBody());
                while (it.hasNext()) {
                    Element oldElem = it.advance();
                    boolean firstMerged = false;
                    if (oldElem instanceof ElementCell) {
                        firstMerged = ((ElementCell) oldElem).isVertMergeStart();
                    }
                    Element elem = oldElem.duplicate(1, 0);

                    // Matched on the original element, before this start tag updates
                    // previousFERow. The offset is therefore measured from the previous start
                    // tag's row: a previous start at row 1 and the scope at row 4 give 3. When
                    // both are on row 2, the result is 2. With no earlier start tag, previousFERow
                    // is 0, so the scope row itself is used.
                    if (oldElem instanceof ForEachTag && oldElem.equals(scopeTag)) {
                        scopeRowOffset = rowOn == previousFERow ? rowOn : rowOn - previousFERow;
                        scopeColumn = colOn;
                        scopeRow = rowOn;
                    }

                    if (firstMerged) {
                        mergedCells.put(oldElem.getReferenceId(), ((ElementCell) elem));
                    }
                    if (elem instanceof ElementCell && ((ElementCell) elem).getVertMergeParent() != null) {
                        int oldParentId = (((ElementCell) elem).getVertMergeParent().getReferenceId());
                        ElementCell newParent = mergedCells.get(oldParentId);
                        ((ElementCell) elem).setVertMergeParent(newParent);
                    }
                    if (elem.getType() == Element.TYPE_TABLE) {
                        tableDepth++; //table inside table - its tags are ignored
                    } else if (elem.getType() == Element.TYPE_TABLE_END) {
                        tableDepth--;
                    } else if (tableDepth == 0 && elem instanceof ForEachTag) {
                        previousFERow = rowOn;
                        // actualColumn takes the cell's own column index, which can differ from
                        // the position colOn in the row.
                        startTagPositions.add(new TagPosition(rowOn, colOn, (ForEachTag) elem, cell.getColumnIndex()));

                    } else if (tableDepth == 0 && elem instanceof EndForEachTag) {
                        EndForEachTag endTag = (EndForEachTag) elem;
                        Pair<TagPosition, TagPosition> pair = matchTags(startTagPositions, new TagPosition(rowOn, colOn, endTag, cell.getColumnIndex()));
                        forEachPairs.add(pair);
                        ForEachTag startTag = (ForEachTag) pair.first.tag;
                        boolean differentRows = rowOn != pair.first.row;
                        deleteRows[rowOn] = endTag.isDeleteRow() && (differentRows | !startTag.isColumnOrder());
                        ignoredColumn = startTag.isColumnOrder() && endTag.isDeleteRow();
                        // Records the end position of the loop whose start tag equals scopeTag.
                        if (pair.first.tag.equals(scopeTag)) {
                            scopeEndColumn = colOn;
                            scopeEndRow = rowOn;
                        }
                    }
                    bodyOn.addElement(elem);

                }
                // Repeating the suffix-maximum pass after each cell gives the same final result as
                // one pass, because the last call sees every row's raw width.
                computeRowWidths();
                cells[rowOn][colOn] = new CellTarget(cell, bodyOn.getCurrentListBody(), rowOn, colOn);
                cells[rowOn][colOn].skipped = ignoredColumn;
            }
        }

    }
    /**
     * Replaces each width with the maximum of itself and all rows below: raw [2, 5, 3, 4] becomes
     * [5, 5, 4, 4].
     */
    private void computeRowWidths() {
        int maxNumCells = 0;
        for (int i = this.rowWidths.length - 1; i >= 0; i--) {
            maxNumCells = Math.max(maxNumCells, this.rowWidths[i]);
            this.rowWidths[i] = maxNumCells;
        }
    }

    /**
     * Trims only trailing empty cells: for [x, empty, y, empty, empty] the result is 3.
     */
    private int countNonEmptyCells(ElementRow row) {
        int numEmptyAtEnd = 0;
        for (int i = row.getCellCount() - 1; i >= 0; i--) {
            ElementCell cell = row.getCell(i);
            if (!cell.isEmpty(false)) break;
            else numEmptyAtEnd++;
        }
        return row.getCellCount() - numEmptyAtEnd;
    }


    /**
     * @param rowIndex
     * @return True if the row has for_end deleterow="yes", and was not paired with a column data loop in the same row.
     */
    public boolean isRowDeleted(int rowIndex) {
        return deleteRows[rowIndex];
    }

    /**
     * @param rowIndex    index of row where cell is located
     * @param cellIndex   index of cell
     * @return True if the cell holds the end of a column-order loop with deleteRow="yes".
     */
    public boolean isCellIgnored(int rowIndex, int cellIndex) {
        return cells[rowIndex][cellIndex].skipped;
    }

    /**
     * True when either the whole row is dropped or this cell closes a skipped column loop.
     */
    public boolean isRowOrCellIgnored(int rowIndex, int cellIndex){
         return isRowDeleted(rowIndex) || isCellIgnored(rowIndex,cellIndex);
    }

    /**
     * The first entry is null when no start tag matches.
     */
    private Pair<TagPosition, TagPosition> matchTags(List<TagPosition> startList, TagPosition end) {
        return (new Pair<TagPosition, TagPosition>(findMatchingStart(startList, end), end));
    }

    /**
     * Searches from the most recent start backwards. A block start matches when the end column is
     * at or right of its column, and a non-block start matches on equal level. For example, with
     * block starts at columns 0 and 3 and an end at column 2, column 3 fails and column 0 matches.
     * A matched start is removed so it pairs only once.
     */
    private TagPosition findMatchingStart(List<TagPosition> startList, TagPosition end) {
        TagPosition start = null;
        for (int i = startList.size() - 1; i >= 0; i--) {
            start = startList.get(i);
            ForEachTag startTag = (ForEachTag) start.tag;
            if ((startTag.isBlock() && end.column >= start.column) || (!startTag.isBlock() && startTag.getLevel() == end.tag.getLevel()))
                break;
            start = null;
        }
        if (start != null)
            startList.remove(start);
        return start;
    }

}
