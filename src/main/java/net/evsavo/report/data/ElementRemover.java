package net.evsavo.report.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Log;

/**
 * Removes elements that were marked as pending removal once the conditions for their removal are met.
 */
public class ElementRemover {
    private static final Log LOG = Log.getLogger(ElementRemover.class);

    // Map of pending removal elements, keyed by reference id. These elements are checked if they should be removed
    // when processPending is called.
    private final Map<Integer, Element> pending = new HashMap<>();

    /**
     * Keyed by reference id, so adding the same element twice keeps one entry and the later object
     * replaces the earlier one.
     */
    public void add(Element elem) {
        pending.put(elem.getReferenceId(), elem);
    }

    public void remove(Element elem) {
        pending.remove(elem.getReferenceId());
    }

    public void processPending() {
        // Iterates a snapshot because deleting a cell can add its emptied row to the pending map
        // during this loop; a row added that way is not visited in this pass.
        List<Element> pendingCopy = new ArrayList<>(this.pending.values());
        for (Element elem : pendingCopy) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Considering %s", elem));
            }

            // An earlier step in this pass may have taken the element out of the pending map, so
            // it is checked again before acting on it.
            if (!isPending(elem)) continue;

            // Possible cases where an element can be removed:
            // - Para (if empty and not the only para of a table cell)
            // - Table (if all its rows are pending)
            // - Row (if forced, empty or its table expands by column only, and not a foreach row)
            // - Cell (if empty, removable or its table expands by column, and its row is not a foreach row)
            // - Content control (if it has no children)

            switch (elem.getType()) {
                // Types other than the five handled below are left in the pending map untouched.
                case Element.TYPE_PARA:
                    this.removePara((ElementPara) elem);
                    break;
                case Element.TYPE_TABLE:
                    this.removeTable((ElementTable) elem);
                    break;
                case Element.TYPE_ROW:
                    this.removeRowIfEmpty((ElementRow) elem);
                    break;
                case Element.TYPE_CELL:
                    this.removeCellIfEmpty((ElementCell) elem);
                    break;
                case Element.TYPE_CONTENT_CONTROL:
                    this.removeContentControl((ElementContentControl) elem);
                    break;
            }
        }
    }

    /**
     * Returns true if elem is pending.
     */
    public boolean isPending(Element elem) {
        return pending.containsKey(elem.getReferenceId());
    }

    private void removeContentControl(ElementContentControl elem) {
        // A content control is removed when it has no children.

        if (!elem.getListBody().isEmpty()) return;
        removeFromBody(((IElementBody) elem.getParent()).getListBody(), elem);
    }

    private void removePara(ElementPara elem) {
        if (!elem.isEmptyOrChar()) return;

        Element parent = elem.getParent();
        switch (parent.getType()) {
            case Element.TYPE_DOCUMENT:
                // A paragraph followed by an element of type 20 is kept.
                if (elem.getNext() == null || elem.getNext().getType() != Element.TYPE_SECTION) {
                    removeFromBody(((IElementBody) parent).getListBody(), elem);
                }
                break;
            case Element.TYPE_CELL:
                // Cell must contain at least 1 para.
                ElementCell cell = (ElementCell) parent;
                // A cell must keep at least one paragraph, so its only paragraph is never removed
                // even when empty.
                if (cell.getBody().size() > 1) {
                    removeFromBody(cell.getBody(), elem);
                }
                break;
        }
    }

    private void removeTable(ElementTable elem) {
        // If all rows of a table are pending, then remove the table.
        boolean allRowsPendingRemoval = true;
        // A table with zero rows passes this check and is removed.
        for (int i = 0; i < elem.getRowCount(); i++) {
            ElementRow row = elem.getRow(i);
            // Checks the pending map directly, not whether each row is empty, so a pending row
            // that removeRowIfEmpty would keep still counts here.
            if (!this.pending.containsKey(row.getReferenceId())) {
                allRowsPendingRemoval = false;
                break;
            }
        }

        if (allRowsPendingRemoval) {
            removeFromBody(((IElementBody) elem.getParent()).getListBody(), elem);
        }
    }

    private void removeRowIfEmpty(ElementRow elem) {
        // A foreach row is never removed.
        boolean isForeachRow = elem.isForeachRow();

        // Remove the row if it is forced or empty.
        boolean isForceDelete = elem.isForceDelete();

        // Delete the row if its table expands by column but not by block.
        boolean isColumnExpandWithoutBlockExpand = elem.getTable().isColumnExpansion() && !elem.getTable().isBlockExpansion();

        if (!isForeachRow && (isForceDelete || elem.allCellsBlank(true) || isColumnExpandWithoutBlockExpand)) {
            deleteRow(elem);
        }
    }

    private void removeCellIfEmpty(ElementCell elem) {
        // Keep the cell if its parent row is a foreach row.
        boolean isForeachRow = elem.getRow().isForeachRow();

        if (isForeachRow) return;

        // Remove the cell if it is empty, its table expands by column or it is removable.
        if (elem.isEmpty(true) || elem.getRow().getTable().isColumnExpansion()) {
            deleteCell(elem);
        }
    }

    private void removeFromBody(ListBody parentBody, Element elem) {
        boolean success = parentBody.remove(elem);
        if (success && LOG.isDebugEnabled()) {
            LOG.debug(String.format("Removed %s", elem));
        }
    }

    // Deletes the row and its cells and pull content up if necessary.
    private void deleteRow(ElementRow elem) {
        for (int i = 0; i < elem.getCellCount(); i++) {
            ElementCell cell = elem.getCell(i);

            // Only cells continuing a vertical merge need fixing; unmerged cells and merge starts
            // are dropped with the row.
            if (!cell.isMerged() || cell.isVertMergeStart()) continue;

            ElementCell parent = cell.getVertMergeParent();
            // The deleted row no longer counts toward the merge, so the anchor's span shrinks by
            // one, e.g. a span of 3 becomes 2.
            parent.setVertMergeSpan(parent.getVertMergeSpan() - 1);

            if (elem.getIndex() > 0) {
                ElementRow prevRow = elem.getTable().getRow(elem.getIndex() - 1);

                if (cell.isVertMergeStart()) {
                    prevRow.getCell(i).resetVertMerge();
                }

                // When the removed cell closed the merge, the cell in the row above becomes the
                // new merge end.
                if (cell.isVertMergeLast()) {
                    prevRow.getCell(i).setVertMerge(true);
                    prevRow.getCell(i).setVertMergeParent(parent);
                } else if (prevRow.getCell(i) != parent) {
                    prevRow.getCell(i).setVertMergeParent(parent);
                }
            }

            // A span of 1 covers only the anchor itself, so the merge is dissolved.
            if (parent.getVertMergeSpan() == 1) {
                parent.clearVertMerge();
            }
        }

        // Rows are removed only after all merges crossing this row have been adjusted, since that
        // adjustment reads the row's index and neighbours.
        elem.getTable().removeRows(elem.getIndex(), 1);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Removed %s", elem));
        }
    }

    // Deletes the cell and adjusts subsequent cell indexes after pending deletion.
    // Also marks the parent row for removal if the removed cell makes it empty.
    private void deleteCell(ElementCell elem) {
        ElementRow row = elem.getRow();
        int cellIndex = elem.getColumnIndex();

        if (elem.isHorizMerged()) {
            // Assumes a cell follows in the row; the following cell takes over the span less one
            // column.
            ElementCell nextCell = row.getCell(cellIndex + 1);
            nextCell.setColSpan(elem.getColSpan() - 1);
        }

        // If the deleted cell has cells after it, adjust the index of all the following cells.
        for (int i = cellIndex + 1; i < row.getCellCount(); i++) {
            ElementCell cell = row.getCell(i);
            cell.setColumnIndex(cell.getColumnIndex() - 1);
        }

        row.removeCells(cellIndex, 1);

        // Delete current row if it becomes empty and to prevent infinite loop, the row hasn't been added to the pending map yet.
        if (row.getCellCount() == 0 && !this.pending.containsKey(row.getReferenceId())) {
            row.setForceDelete(true);
            add(row);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Removed %s", elem));
        }
    }
}
