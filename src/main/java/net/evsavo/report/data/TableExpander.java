package net.evsavo.report.data;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.report.data.foreach.ForeachGroup;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;

public class TableExpander {
    private ReportContext context;

    public TableExpander(ReportContext ctx) {
        context = ctx;
    }

    /**
     * Element two levels above the current depth of the body.
     */
    public Element getLastElement() {
        DocBody body = context.getBody();
        return body.getElementAt(body.getDepth() - 2);
    }

    /**
     * Row number at the table picked by indexOfTable for the current table count.
     */
    public int getRowIndex() {
        return context.getBody().getRowNumAt(
                context.getBody().indexOfTable(
                        context.getBody().countTables()
                )
        );
    }

    public int getCellIndex() {
        return context.getBody().getColumnAt(
                context.getBody().indexOfTable(
                        context.getBody().countTables()
                )
        );
    }

    /**
     * Returns -1 when no cell is selected or the row is empty, so getCurrentCell is never asked
     * for an absent cell.
     */
    public int getCellColumn() {
        if (getCellIndex() < 0 || getCurrentRow().getCellCount() <= 0)
            return -1;
        return getCurrentCell().getColumnIndex();
    }

    public boolean isAtTableEnd() {
        return context.getBody().hasAnyTable();
    }

    public ElementTable getCurrentTable() {
        return context.getBody().findTable();
    }

    public ElementRow getCurrentRow() {
        return getCurrentTable().getRow(getRowIndex());
    }

    /**
     * Returns null rather than throwing when no cell is selected or the row has no cells.
     */
    public ElementCell getCurrentCell() {
        int destCellIndex = getCellIndex();
        ElementRow destRow = getCurrentTable().getRow(getRowIndex());
        if (destCellIndex < 0 || destRow.getCellCount() <= 0)
            return null;
        return destRow.getCell(destCellIndex);
    }

    /**
     * Keeps merging until the body reports its current-body flag, so it loops for as long as that
     * flag stays false.
     */
    public void advanceToEnd() {
        DocBody body = context.getBody();
        while (!body.isCurrentBodyFlag()) {
            body.mergeAdjacentTables();
        }
    }

    /**
     * Rebuilds in the destination the ancestor chain of the source element, reusing destination
     * ancestors of the same type and duplicating or processing the rest.
     */
    public void copyRows(DocIterator startIterator)
            throws OutputLimitationException,
            TemplateParseException,
            InvalidImportException,
            DataSourceException,
            TagException,
            IOException,
            TableForEachExpansionHandlerException {
        final DocBody destBody = context.getBody();
        Element startElem = startIterator.peek(); // src
        // A pseudo end holds no content of its own; its owner's first list element stands in for
        // it.
        if (startElem instanceof ElementPsuedoEnd)
            startElem = startIterator.currentBody().getListBody().getFirst();
        Element endElem = destBody.findTopElement(); // dst
        Deque<Element> startChain = getAncestors(startElem);
        Deque<Element> endChain = getAncestors(endElem);

        //Check whether we're expanding in the middle of a column
        boolean midColumnExpansion = isAtTableEnd() && context.isInMergedRange(getRowIndex(), getCellIndex(), null);
        int cellInd = -1;
        int rowInd = -1;

        //Check if we're in the middle of a table; if so, merge all tables first
        while (destBody.getDepth() > 1 && !destBody.hasImportStart()) {
            if (midColumnExpansion && destBody.getCurrentTable() != null) {
                cellInd = destBody.getCurrentColumn();
                rowInd = destBody.getCurrentRowNum();
            }
            destBody.mergeAdjacentTables();
        }

        while (startChain.size() > 0 || endChain.size() > 0) {
            if (startChain.size() > 0)
                startElem = startChain.pop();
            endElem = endChain.size() > 0 ? endChain.pop() : null;
            // Destination chain exhausted: the source ancestors are duplicated as new elements,
            // except those of type 0.
            if (endElem == null) {
                if (!isOfType(0, startElem)) {
                    endElem = Element.dup(startElem);
                    destBody.addElement(endElem);
                }
                // A new paragraph of type 6 gets the character before the source position, so it
                // keeps that formatting.
                if (isOfType(6, endElem)) {
                    ElementChar chr = findPrecedingChar(startIterator.peek());
                    assert (chr != null);
                    destBody.addElement(chr);
                }
                continue;
            }
            // Ancestors of the same type are reused, not copied; only a table needs its cell
            // selection restored.
            if (startElem.getType() == endElem.getType()) {
                if (isOfType(15, endElem)) {
                    destBody.addTable((ElementTable) endElem);
                    if (midColumnExpansion)
                        destBody.selectCellInRow(rowInd, cellInd);
                } else if (!isOfType(0, endElem))
                    destBody.appendElement(endElem);
            } else {
                Element prevElem = endElem.getPrev();
                // An empty destination paragraph right after an unchanged run of tables means the
                // source table already exists; the element before the paragraph is appended
                // instead of making a new table.
                if (isOfType(15, startElem)
                        && isOfType(6, endElem)
                        && ((ElementPara) endElem).isEmptyOrChar()
                        && isOfType(15, prevElem)
                        && !((ElementTable) startElem).dirty) {
                    boolean allTables = true;
                    // Walks back until it reaches the source table; one element that is not a
                    // table stops the reuse.
                    while (allTables && !prevElem.equals(startElem)) {
                        prevElem = prevElem.getPrev();
                        allTables = isOfType(15, prevElem);
                    }
                    if (allTables) {
                        endElem = endElem.getPrev();
                        destBody.getLastElement();
                        destBody.appendElement(endElem);
                        continue;
                    }

                }
                // The source table is marked unchanged before copying, so the table-reuse check
                // above can apply to it on a later call.
                if (startElem instanceof ElementTable)
                    ((ElementTable) startElem).dirty = false;
                endElem = Element.dup(startElem);
                if (endElem instanceof ElementTable)
                    ((ElementTable) endElem).setCreatedFromAdjustment(true);

                context.processElement(endElem, startIterator);

                //Start chain exhausted: nothing more to copy
                if (startChain.size() == 0)
                    break;
            }
        }
        // On return both sides must stand at the same nesting depth.
        assert (startIterator.depth() == destBody.getDepth());
    }

    /**
     * Returns a chain of this element's ancestors to the root
     *
     * @return Deque of Elements in order of root to where we began
     */
    private Deque<Element> getAncestors(Element elem) {
        Deque<Element> chain = new ArrayDeque<>();
        if (elem == null)
            return chain;
        elem = elem.getParent();
        while (elem != null) {
            chain.push(elem);
            elem = elem.getParent();
        }
        return chain;
    }

    /**
     * For a paragraph end (35) the search starts at the paragraph's first element; for a content
     * control end (33) at the control's first element. It then scans backward for type 3.
     */
    public ElementChar findPrecedingChar(Element elem) {
        if (elem.getType() == Element.TYPE_PARA_END) {
            ElementPara para = ((ElementParaEnd) elem).getPara();
            elem = para.getListBody().getFirst();
            if (elem instanceof ElementChar)
                return (ElementChar) elem;
        } else if (elem.getType() == Element.TYPE_CONTENT_CONTROL_END)
            elem = ((ElementContentControlEnd) elem).getControl().getListBody().getFirst();
        elem = findPrevOfType(3, elem);
        return elem != null ? (ElementChar) elem : null;
    }

    /**
     * Starts with the element before elem, so elem itself is never returned.
     */
    private Element findPrevOfType(int type, Element elem) {
        elem = elem.getPrev();
        while (elem != null && !isOfType(type, elem))
            elem = elem.getPrev();
        return elem;
    }

    private boolean isOfType(int type, Element elem) {
        return elem != null && elem.getType() == type;
    }

    public void skipToRowEnd(DocIterator si) {
        while (si.hasNext()) {
            if (si.peek() instanceof ElementRowEnd)
                break;
            si.advance();
        }
    }

    /**
     * Moves the source iterator past the rest of this group's cells, stopping at the group's start
     * column or at a cell the rules below end on.
     */
    public void advanceToGroupEnd(DocIterator si, ForeachGroup group, ElementCell destCell) {
        ElementCell startCell = (ElementCell) group.getStartTag().getParentOfType(Element.TYPE_CELL);
        // With empty rows the stop column is one left of the start cell, e.g. start column 3 stops
        // at column 2.
        int startCellIndex = group.isEmptyRows() ? startCell.getColumnIndex() - 1 : startCell.getColumnIndex();

        //Figure out the last previous group to run at the same level
        ForeachGroup previousGroup = context.peekGroup().findLeftColumnGroups(destCell.getRow().getIndex(), group.getCurrentBounds().startCol, false).stream()
                .max(Comparator.comparingInt(ForeachGroup::getTemplateEndCol)).orElse(null);

        boolean onNextRow = false;
        while (si.hasNext()) {
            if (si.peek() instanceof ElementCell && ((ElementCell) si.peek()).getColumnIndex() == startCellIndex)
                break;
            // Stop rules apply only after the iterator has passed into the next row.
            if (onNextRow && previousGroup != null && si.peek() instanceof ElementCell) {
                ElementCell cell = (ElementCell) si.peek();

                //1: When processing 0th iteration and it's a group to the right, we're done
                if (group.getIterationCount() == 0 && cell.getColumnIndex() > previousGroup.getTemplateBounds().endCol && cell.getColumnIndex() < group.getTemplateBounds().startCol) {
                    break;
                }
                //2: When processing any other iteration, any overlapping cells are immediately aborted
                else if (group.getIterationCount() > 0 && cell.getColumnIndex() >= group.getTemplateBounds().startCol) {
                    break;
                }
                //3: When a cell starting left of this group spans into it, we're done
                else if (cell.getColumnIndex() < group.getTemplateBounds().startCol && cell.getLastColumnIndex() >= group.getTemplateBounds().startCol) {
                    break;
                }
            }
            if (si.peek() instanceof ElementRow && !onNextRow)
                onNextRow = true;
            else if (si.peek() instanceof ElementRow && onNextRow)
                System.out.println("ERROR");
            si.advance();
        }

        //Move to the next row with no column selected
        context.getBody().selectColumn(context.getBody().getCurrentRowNum() + 1, -1);
    }

    /**
     * Moves the source iterator to the end-if that closes the current if, passing over nested
     * if/end-if pairs.
     */
    public void skipToEndIf(DocIterator si) {
        int depth = 0;
        // Nested if tags raise the depth, so only the end-if matching the current level stops the
        // scan; the iterator stops on that end-if.
        while (si.hasNext() && (!(si.peek() instanceof EndIfTag) || depth > 0)) {
            if (si.peek() instanceof IfTag)
                depth++;
            if (si.peek() instanceof EndIfTag)
                depth--;
            si.advance();
        }
    }

    /**
     * Moves the source iterator to the cell that holds the end tag of the group.
     */
    public void skipToGroupEnd(DocIterator si, ForEachGroup group) {
        while (si.hasNext()) {
            if (si.peek() instanceof ElementCell && group.getEndTag().getParentOfType(Element.TYPE_CELL) == si.peek())
                break;
            si.advance();
        }

        // The destination moves to the group's last inner row with no column selected.
        context.getBody().selectColumn(group.getInnerRange().bottom, -1);
    }

    /**
     * Moves the source iterator past the rest of this group's cells to the start of its next row,
     * as advanceToGroupEnd does for the groups of the shared table handlers.
     */
    public void skipToNextGroupRow(DocIterator si, ForEachGroup group, ElementCell destCell) {
        ElementCell startCell = (ElementCell) group.getStartTag().getParentOfType(Element.TYPE_CELL);
        // An empty group starts one column earlier, so cells ending just before its start cell
        // also count as reaching the next row.
        int startCellIndex = group.isEmpty() ? startCell.getColumnIndex() - 1 : startCell.getColumnIndex();

        // The other column group to the left with the largest end column; the context
        // is a DataProcessor, whose current ForEachManager holds the groups.
        ForEachGroup previousGroup = ((DataProcessor) context).peekExpansion().getColumnsLeft(destCell.getRow().getIndex(), group.getInnerRange().left, false).stream()
                .filter(g -> !group.equals(g)).max(Comparator.comparingInt(ForEachGroup::getBaseEndColumn)).orElse(null);

        boolean onNextRow = false;
        while (si.hasNext()) {
            // Stop rules apply only after the iterator has passed into the next row.
            if (onNextRow && si.peek() instanceof ElementCell) {
                ElementCell cell = (ElementCell) si.peek();
                // A cell reaching the start column is on the group's next row.
                if (cell.getLastColumnIndex() >= startCellIndex)
                    break;
                if (previousGroup != null) {
                    //1: When processing 0th iteration and it's a group to the right, we're done
                    if (group.getIterationCount() == 0 && cell.getColumnIndex() > previousGroup.getOuterRange().right && cell.getColumnIndex() < group.getOuterRange().left)
                        break;
                    //2: When processing any other iteration, any overlapping cells are immediately aborted
                    if (group.getIterationCount() > 0 && cell.getColumnIndex() >= group.getOuterRange().left)
                        break;
                    //3: When a cell starting left of this group spans into it, we're done
                    if (cell.getColumnIndex() < group.getOuterRange().left && cell.getLastColumnIndex() >= group.getOuterRange().left)
                        break;
                }
            }
            if (si.peek() instanceof ElementRow && !onNextRow)
                onNextRow = true;
            else if (si.peek() instanceof ElementRow && onNextRow)
                System.out.println("ERROR");
            si.advance();
        }

        //Move to the next row with no column selected
        context.getBody().selectColumn(context.getBody().getCurrentRowNum() + 1, -1);
    }

    /**
     * True only for 0 through rowCount - 1 of the current table.
     */
    public boolean isValidRow(int rowIndex) {
        return rowIndex >= 0 && rowIndex < getCurrentTable().getRowCount();
    }

}
