/*
 * Collects elements by reference id and, in one later pass, removes those that are empty or
 * unwanted after a report is filled. register records candidates. processAll sends each one to a
 * removal rule for its type: content controls with no content, empty paragraphs, and table rows
 * and cells under blank or expansion conditions. Rows and cells are removed through helpers that
 * first fix vertical merge spans and column indexes, so the table stays consistent.
 */
package net.evsavo.report.data;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.env.Log;

/**
 * Wraps the removal/deletion and conditional removal of certain element types.
 */
public class ElementCleaner {
    private final static Log log = Log.getLogger(ElementCleaner.class);

    /**
     * Keyed by reference id, so a second element with the same id replaces the first. As a HashMap
     * it gives no processing order.
     */
    private final Map<Integer, Element> elements;

    public ElementCleaner() {
        this.elements = new HashMap<Integer, Element>();
    }

    public void register(Element elem) {
        elements.put(elem.getReferenceId(), elem);
    }

    public void processAll() {
        // Order is unspecified and removals change later checks. For example, a cell's paragraph
        // count drops as its paragraphs are removed one by one.
        for (Element elem : elements.values()) {
            if (log.isDebugEnabled()) log.debug(String.format("Considering %s", elem));

            // Element types other than these four are left untouched.
            switch (elem.getType()) {
                case Element.TYPE_ROW:
                    removeRow((ElementRow) elem);
                    break;
                case Element.TYPE_CELL:
                    removeCell((ElementCell) elem);
                    break;
                case Element.TYPE_PARA:
                    removeParagraph((ElementPara) elem);
                    break;
                case Element.TYPE_CONTENT_CONTROL:
                    removeContentControl((ElementContentControl) elem);
                    break;
            }
        }
    }

    public boolean isRegistered(Element e) {
        return elements.containsKey(e.getReferenceId());
    }

    private void removeContentControl(ElementContentControl elem) {
        if (!elem.getListBody().isEmpty()) return;  // if content control has any content we keep the element

        // The parent must implement IElementBody, or the cast fails.
        removeFromBody(((IElementBody)elem.getParent()).getListBody(), elem);
    }

    private void removeParagraph(ElementPara elem) {
        // Only paragraphs that isEmptyOrChar accepts are candidates. Parents other than the
        // document or a cell keep them.
        if (!elem.isEmptyOrChar()) return;
        Element parent = elem.getParent();
        switch (parent.getType()) {
            case Element.TYPE_DOCUMENT:
                // A paragraph directly followed by a section element stays in the document body.
                if (elem.getNext() != null && elem.getNext().getType() == Element.TYPE_SECTION)
                    break;

                removeFromBody(((IElementBody) parent).getListBody(), elem);
                break;
            case Element.TYPE_CELL:
                ElementCell cell = (ElementCell) parent;
                // The last remaining paragraph of a cell is never removed, so a cell keeps at
                // least one.
                if (cell.getBody().size() > 1)
                    removeFromBody(cell.getBody(), elem); // cell has more than one para
                break;
        }
    }

    private void removeRow(ElementRow elem) {
        boolean isForeachRow = elem.isForeachRow();
        boolean isForceDelete = elem.isForcePageBreak();
        // remove the row if forced, if all cells are blank, or for column expansion without block expansion (never a foreach row).
        boolean isColumnExpandWithoutBlockExpand = elem.getTable().isColumnExpansion() && !elem.getTable().isBlockExpansion();

        // Foreach rows are always kept. Any other row goes if it is forced, all its cells are
        // blank, or the table expands columns but not blocks.
        if (!isForeachRow && (isForceDelete || elem.allCellsBlank(true) || isColumnExpandWithoutBlockExpand)) {
            deleteRow(elem);
        }
    }

    private void removeCell(ElementCell elem) {
        // A cell outside a foreach row is deleted when it is empty or its table expands columns.
        if ((!elem.getRow().isForeachRow()) && (elem.isEmpty(true) || elem.getRow().getTable().isColumnExpansion()))
            deleteCell(elem);
    }

    private void removeFromBody(ListBody parentBody, Element elem) {
        // Logs only when the element was actually found and removed.
        boolean wasFound = parentBody.removeByReferenceId(elem);
        if (wasFound && log.isDebugEnabled()) {
            log.debug(String.format("Removed %s", elem));
        }
    }


    private void deleteRow(ElementRow elem) {
        for (int i = 0; i < elem.getCellCount(); i++) {
            ElementCell cell = elem.getCell(i);
            // Only cells that continue a vertical merge shrink the merge parent's span. For
            // example, a parent spanning 3 rows goes to 2, and at 1 its merge is cleared.
            if (cell.isMerged() && !cell.isVertMergeStart()) {
                //update merged cell topmost parents
                ElementCell parent = cell.getVertMergeParent();
                parent.setVertMergeSpan(parent.getVertMergeSpan() - 1);
                //update adjacent rows' cells logic
                if (elem.getIndex() > 0) {
                    ElementRow prevRow = elem.getTable().getRow(elem.getIndex() - 1);
                    if (cell.isVertMergeStart())
                        prevRow.getCell(i).resetVertMerge();
                    // When the deleted cell ended the merge, the cell above becomes merged and
                    // ends up linked to the same parent.
                    if (cell.isVertMergeLast()) {
                        prevRow.getCell(i).setVertMerge(true);
                        prevRow.getCell(i).setVertMergeParent(parent);
                    } else if (prevRow.getCell(i) != parent)
                        prevRow.getCell(i).setVertMergeParent(parent);
                }
                //update parent cell
                if (parent.getVertMergeSpan() == 1)
                    parent.clearVertMerge();
            }
        }
        // Runs after the merge bookkeeping, which still needs this row's index and its previous
        // row.
        elem.getTable().removeRows(elem.getIndex(), 1);
        if (log.isDebugEnabled()) log.debug(String.format("Removed %s", elem));

    }

    private void deleteCell(ElementCell elem) {
        ElementRow row = elem.getRow();
        int cellIndex = elem.getColumnIndex();
        //update parent cell
        if (elem.isHorizMerged()) {
            // The following cell inherits the span minus one. For example, a colSpan of 3 leaves
            // the next cell with 2.
            ElementCell nextCell = row.getCell(cellIndex + 1);
            nextCell.setColSpan(elem.getColSpan() - 1);
        }
        // Later cells shift left before the removal. For example, cells at indexes 3 and 4 become
        // 2 and 3.
        for (int i = cellIndex + 1; i < row.getCellCount(); i++) {
            ElementCell cell = row.getCell(i);
            cell.setColumnIndex(cell.getColumnIndex() - 1);
        }
        row.removeCells(cellIndex, 1);
        if (log.isDebugEnabled()) log.debug(String.format("Removed %s", elem));
    }
}
