package net.evsavo.report.data;

import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.report.data.exception.ForeachTagException;
import net.evsavo.report.data.foreach.ForEachTableProcessor;
import net.evsavo.report.data.foreach.ForeachAddMode;
import net.evsavo.report.data.foreach.ForeachGroup;

/**
 * The node processor's handler for every element that is not a tag. The element is copied into
 * the destination body, unless a tag has turned output off (a false if branch, a case that does
 * not match, a table being expanded); then it is dropped, and the tag that turns output on again
 * rebuilds the destination ancestors with TableExpander.copyRows. The rows and cells of a table
 * holding forEach tags are driven through its ForEachTableProcessor, as ElementExpansionHandler
 * drives them through ForEachManager.
 */
class ForEachElementHandler extends BaseElementProcessor {

    /** The end built for the last renamed _Toc bookmark, which takes the place of the template's end. */
    private ElementMarkEnd tocMarkEnd;

    ForEachElementHandler(ReportContext ctx) {
        super(ctx);
    }

    @Override
    DocIterator processElement(Element elem, DocIterator si) throws ForeachTagException {
        switch (elem.getType()) {
            case Element.TYPE_CHAR:
                // A character on top of the output formats nothing once another follows: it is
                // replaced, as the default processor and ElementExpansionHandler do.
                if (!context.isTableExpanding() && context.getBody().findTopElement() instanceof ElementChar)
                    context.getBody().getLastElement();
                break;
            case Element.TYPE_TABLE:
                // During expansion no table processor is created, so drives() stays false for that
                // table's rows and cells.
                if (!context.isTableExpanding())
                    return visitTable((ElementTable) elem, si);
                break;
            case Element.TYPE_ROW:
                if (drives(((ElementRow) elem).getTable()) && !context.isTableExpanding())
                    return visitRow((ElementRow) elem, si);
                break;
            case Element.TYPE_ROW_END:
                if (drives(((ElementRowEnd) elem).getRow().getTable()) && !context.isTableExpanding())
                    return visitRowEnd((ElementRowEnd) elem, si);
                break;
            case Element.TYPE_CELL:
                if (drives(((ElementCell) elem).getRow().getTable()) && !context.isTableExpanding())
                    return visitCell((ElementCell) elem, si);
                break;
            case Element.TYPE_CELL_END:
                // Unlike rows and cells, cell ends and the table end reach the table processor
                // even while output is off, so its column iteration and the group stack stay in
                // step.
                if (drives(((ElementCellEnd) elem).getCell().getRow().getTable()))
                    return visitCellEnd((ElementCellEnd) elem, si);
                break;
            case Element.TYPE_TABLE_END:
                if (drives(((ElementTableEnd) elem).getTable()))
                    endLoop();
                break;
            case Element.TYPE_MARK:
                // a _Toc bookmark gets a name of its own in each copy, as ReportProcessor gives it
                if (((ElementMark) elem).getName().startsWith("_Toc")) {
                    // The template's mark is duplicated before renaming, so each pass renames a
                    // fresh copy and the template keeps its own name.
                    elem = Element.dup(elem);
                    ((ElementMark) elem).setName(ElementMark.generateTocName());
                    tocMarkEnd = new ElementMarkEnd((ElementMark) elem);
                }
                break;
            case Element.TYPE_MARK_END:
                // Only the next _Toc end takes the stored end. Clearing it lets a later _Toc end
                // with no renamed start be copied as it stands.
                if (tocMarkEnd != null && ((ElementMarkEnd) elem).getStart().getName().startsWith("_Toc")) {
                    elem = tocMarkEnd;
                    tocMarkEnd = null;
                }
                break;
        }
        // A section end is not copied: the destination document ends its sections itself.
        if (context.isTableExpanding() || elem instanceof ElementSectionEnd)
            return si;
        // A bookmark tag's mark still open at the end of a paragraph is ended there.
        if (elem instanceof ElementParaEnd && context.getMark() != null) {
            appendElement(new ElementMarkEnd(context.getMark()), si);
            context.setMark(null);
        }
        return appendElement(elem, si);
    }

    /** True when the table's forEach groups are on top of the context's group stack. */
    private boolean drives(ElementTable table) {
        // Compared by identity, so only the template table the processor was built for is driven.
        return context.peekGroup() != null && context.peekGroup().getTable() == table;
    }

    /**
     * A table holding forEach tags gets its table processor, which links the tags into groups and
     * is pushed for the tags, rows and cells of the table; the iterator before its first row is
     * kept for the row groups starting there.
     */
    private DocIterator visitTable(ElementTable table, DocIterator si) throws ForeachTagException {
        ForEachTableProcessor tableProcessor = new ForEachTableProcessor(table, this);
        tableProcessor.process();
        // A table without forEach groups is not pushed, so its rows and cells are copied as plain
        // elements.
        if (!tableProcessor.getGroupTree().getRoot().getChildren().isEmpty()) {
            context.pushGroup(tableProcessor);
            // The iterator is stored under row index 0.
            context.restoreIterator(si.snapshot(), 0);
        }
        return appendElement(table, si);
    }

    /** A row the table processor skips (a template row of a group without data) is passed over with its content. */
    private DocIterator visitRow(ElementRow row, DocIterator si) {
        // The row about to be written gets the index one past the cursor's current row.
        // visitRowEnd stores the next row's iterator under that same index.
        if (context.peekGroup().getRowAction(cursor.getRowIndex() + 1) == ForeachAddMode.SKIP) {
            cursor.skipToRowEnd(si);
            // Nothing of a skipped row is written, its end included.
            si.advance();
            return si;
        }
        return appendElement(row, si);
    }

    /**
     * The row end is written before the groups advance, because advancing sends the iterator back
     * to the start of a group's rows; the iterator the next row comes from is kept for it.
     */
    private DocIterator visitRowEnd(ElementRowEnd rowEnd, DocIterator si) {
        appendElement(rowEnd, si);
        if (context.getCurrentGroup() != null) {
            // Groups advance only when a row group was made current. Clearing it keeps the next
            // row end from advancing them again.
            si = context.peekGroup().advanceGroups();
            context.setCurrentGroup(null);
        }
        context.restoreIterator(si.snapshot(), cursor.getRowIndex() + 1);
        return si;
    }

    /**
     * The table with forEach groups has ended: its rows are padded out to the width of the first
     * row, as the default processor's padShortRows does, and the table processor leaves the stack.
     */
    private void endLoop() {
        ElementTable destTable = cursor.getCurrentTable();
        // An output table with no rows gives width 0.
        int width = destTable.getRowCount() > 0 ? destTable.getRow(0).getColumnSpan() : 0;
        // Padding works through the table processor, so it has to run before popGroup removes it.
        context.peekGroup().padRowsWithMerges(destTable.getRowCount(), width);
        context.setLoopMode(false, -1);
        context.popGroup();
    }

    /**
     * A cell the table processor skips is dropped; one it adds without body is copied empty. The copy
     * takes its column in the output row, which the column groups' bounds are counted in.
     */
    private DocIterator visitCell(ElementCell srcCell, DocIterator si) {
        int rowIndex = cursor.getRowIndex();
        // The row's span before this cell is added is the 0-based column the cell starts at. For
        // example, after cells spanning 1 and 2 columns, the next cell is at column 3.
        int columnIndex = cursor.getCurrentRow().getColumnSpan();
        ElementCell destCell = cursor.getCurrentCell();
        ForEachTableProcessor tableProcessor = context.peekGroup();
        ForeachGroup group = tableProcessor.findGroupForCell(rowIndex, columnIndex, context.isRecording(), destCell);
        ForeachAddMode action = tableProcessor.getCellAction(rowIndex, columnIndex, group, srcCell, destCell);
        if (action == ForeachAddMode.SKIP)
            return si;
        if (action == ForeachAddMode.ADD_NO_BODY)
            context.setMergeCell(srcCell);
        else if (action == ForeachAddMode.SKIP_TILL_FOREACH)
            context.setForEachTag(group.getStartTag());
        appendElement(srcCell, si);
        // The index is set after appendElement, because only then is the new cell the cursor's
        // current cell.
        cursor.getCurrentCell().setColumnIndex(columnIndex);
        return si;
    }

    /** The table processor may move the iterator on to a column group's next iteration. */
    private DocIterator visitCellEnd(ElementCellEnd cellEnd, DocIterator si) {
        si = context.peekGroup().processCellIterator(si);
        // The merge cell is cleared at every cell end, so ADD_NO_BODY affects one cell only.
        context.setMergeCell(null);
        return context.isTableExpanding() ? si : appendElement(cellEnd, si);
    }
}
