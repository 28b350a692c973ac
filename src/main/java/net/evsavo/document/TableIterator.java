package net.evsavo.document;

import java.util.ListIterator;
import java.util.NoSuchElementException;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugException2;

/**
 * Holds a list of elements (both ListBody and ElementTable are lists of elements).
 * <p/>
 * Individual tables are iterated differently than a simple list.
 * So if the parent is a table, this iterates by cell (cell start, its content, cell end) until you run out of cells.
 */
public class TableIterator implements ListIterator {

    // The following fields will be non-null if we created this TI with a table element.
    // In this case, our contentIterator will be the contentIterator of the current cell
    private ElementTable table;
    /**
     * -1 until advance returns the first row. getCurrentRow and getCurrentCell are valid only
     * after advance has returned that row (and, for the cell, that cell).
     */
    private int rowIndex;
    /**
     * -1 after a row is returned until its first cell is entered, so the next advance moves to
     * cell 0.
     */
    private int cellIndex;

    private ListIterator<Element> contentIterator;
    private ListBody currentBody;
    /**
     * Index stored by markPosition, or -2 when there was no content iterator. A real index is
     * never negative.
     */
    private int savedIndex;
    /**
     * Number of advance calls still allowed. Integer.MAX_VALUE means unbounded, and
     * setEndAtElement refuses to narrow an iterator with that value. Every advance decrements it,
     * including the cell, row and end elements.
     */
    private int remaining;
    private Object userData;

    // The section index we are in, -1 if not set.
    private int sectionIndex = -1;

    // The following fields will be non-null if we created this TI with a non-table body element.
    private IElementBody parentElement; // non-null only if no table.

    // The position in our virtual ElementCellStart/End, RowStart/End, TableStart/End elements is described by bodyMode.
    private BODY_MODE bodyMode;
    /**
     * Set once the end element of the current body or cell has been returned. A new cell clears
     * it, and so do seekTo and reset, which lets the end element be returned again.
     */
    private boolean endEmitted;

    private static final int STATE_NORMAL = 0;
    private static final int STATE_ROW_END_PENDING = 1;
    // STATE_ROW_END_PENDING means we're at the end of the last cell in the current row, and the parent ElementRowEnd
    // needs to be emitted next.
    private static final int STATE_ROW_END_EMITTED = 2;
    // STATE_ROW_END_EMITTED means the ElementRowEnd has been emitted.
    private static final int STATE_ELEMENT_END = 4;
    /**
     * Only STATE_ROW_END_PENDING changes the flow of advance, hasNext and peekNext. It is set
     * after every cell end, but the next-cell test runs first, so an ElementRowEnd only follows
     * the last cell of a row.
     */
    private int endState;

    /**
     * Starts at MODE_NONE. This class only stores it through the accessors and never interprets
     * it.
     */
    private int sectionMode = -1;

    // Possible states that the iterator can be in
    public static final int MODE_NONE = -1;
    public static final int MODE_START = 0;
    public static final int MODE_TABLE_START = 1;
    public static final int MODE_ROW_START = 2;
    public static final int MODE_CONTENT = 3;
    public static final int MODE_END = 4;
    public static final int MODE_TABLE_END = 5;
    public static final int MODE_ROW_END = 6;
    public static final int MODE_EXTRA = 7;

    private TableIterator() {
    }

    /**
     * copy constructor - called by copyIterator(). The caller will fixup the contentIterator.
     */
    private TableIterator(TableIterator src) {
        // savedIndex is not copied, so the copy starts with 0. Call markPosition on the copy
        // before restorePosition.
        this.table = src.table;
        this.rowIndex = src.rowIndex;
        this.cellIndex = src.cellIndex;
        this.contentIterator = src.contentIterator;       //caller will adjust iterator to next position.
        this.currentBody = src.currentBody;
        this.endEmitted = src.endEmitted;
        this.endState = src.endState;
        this.userData = src.userData;
        this.sectionIndex = src.sectionIndex;
        this.sectionMode = src.sectionMode;

        this.parentElement = src.parentElement;
        this.remaining = src.remaining;
        this.bodyMode = src.bodyMode;

    }

    /**
     * Simple constructor for a base level body.
     *
     * @param baseBody - the body we are using as our base.
     */
    public TableIterator(ListBody baseBody) {
        table = null;
        rowIndex = cellIndex = 0;

        contentIterator = baseBody.listIterator();
        currentBody = baseBody;
        endState = STATE_NORMAL;
        userData = null;
        parentElement = null;
        // Unbounded, and START so that isAtStart is true before the first element.
        remaining = Integer.MAX_VALUE;
        bodyMode = BODY_MODE.START;
    }

    public TableIterator(ListBody baseBody, int indexStart, int numElements) {
        table = null;
        rowIndex = cellIndex = 0;

        contentIterator = baseBody.listIterator(indexStart);
        currentBody = baseBody;
        endState = STATE_NORMAL;
        userData = null;
        parentElement = null;
        // Starts in the middle of a body, so the mode is CONTENT, not START. With neither a parent
        // element nor a table, no end element follows: iteration stops after numElements calls or
        // when the content runs out.
        remaining = numElements;
        bodyMode = BODY_MODE.CONTENT;
    }

    /**
     * Initializing constructor we use when we must interpret any contained table.
     *
     * @param elem Cannot be null.
     */
    public TableIterator(IElementBody elem) {
        // elem's end element is returned by advance after its last content element.
        parentElement = elem;
        currentBody = parentElement.getListBody();

        contentIterator = currentBody.listIterator();

        table = null;
        rowIndex = cellIndex = 0;

        endState = STATE_NORMAL;
        userData = null;
        remaining = Integer.MAX_VALUE;
        bodyMode = BODY_MODE.START;
    }

    /**
     * @param tbl Cannot be null.
     */
    public TableIterator(ElementTable tbl) {
        table = tbl;

        // rowIndex == -1 means we haven't started anything yet.
        rowIndex = cellIndex = -1;
        // No content iterator exists until the first cell is entered. The first advance returns
        // row 0 and the next returns its first cell. No element is emitted for the table's own
        // start or end.
        contentIterator = null;
        currentBody = null;
        endState = STATE_NORMAL;
        userData = null;
        parentElement = null;
        remaining = Integer.MAX_VALUE;
        bodyMode = BODY_MODE.TABLE_START;
    }

    /**
     * Return the parent element.
     */
    public IElementBody getElement() {
        return parentElement;
    }

    public ListBody getBody() {
        return currentBody;
    }

    /**
     * true if this is not a table cell or field or textbox.
     */
    public boolean isPlainBody() {
        return (table == null) && !((parentElement instanceof ElementField) || (parentElement instanceof ElementTextbox));
    }

    /**
     * true if this needs special handling not available to a simple table.
     */
    public boolean isSpecialBlock() {
        if (parentElement instanceof ElementBlock) {
            ElementBlock block = (ElementBlock) parentElement;
            if (isRightToLeft())         //bidi
                return true;
        }
        if ((table != null) && table.isRightToLeft())    //bidi
            return true;
        return false;
    }

    /**
     * Return the indent of the textbox or of a right-to-left table, otherwise 0.
     */
    public int getInnerIndent() {
        if (parentElement instanceof ElementTextbox) {
            return ((ElementTextbox) parentElement).getInsets().getLeft();
        }

        if ((table != null) && table.isRightToLeft()) {
            return table.getProps().getLeftMarginValue();
        }
        return 0;
    }

    /**
     * Return true if this is nested in a table or a textbox or a field.
     */
    public boolean hasContainer() {
        return ((table != null) || (parentElement != null));
    }

    /**
     * Return true if this has an RTL container.
     */
    public boolean isRightToLeft() {
        if (table != null) {
            return table.isRightToLeft();
        }
        if (!(parentElement instanceof ElementTextbox))
            return false;
        boolean rtn = ((ElementTextbox) parentElement).isVertical();
        DebugException2.breakIf(!rtn);
        return rtn;
    }

    /**
     * If not -1, this is the section index we are in.
     */
    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectInd) {
        sectionIndex = sectInd;
    }

    /**
     * If not MODE_NONE, the special index we are in.
     */
    public int getSectionMode() {
        return sectionMode;
    }

    public void setSectionMode(int sectMode) {
        sectionMode = sectMode;
    }

    /**
     * Return the current context of our iteration (which element was last successfully advanced to).
     */
    public BODY_MODE getBodyMode() {
        return bodyMode;
    }

    /**
     * FOR INTERNAL USE ONLY.
     */
    void setBodyMode(BODY_MODE bodyMode) {
        this.bodyMode = bodyMode;
    }

    public boolean isAtStart() {
        return (bodyMode == BODY_MODE.START) || (bodyMode == BODY_MODE.TABLE_START) || (bodyMode == BODY_MODE.ROW_START);
    }

    public boolean isAtEnd() {
        return (bodyMode == BODY_MODE.END) || (bodyMode == BODY_MODE.TABLE_END) || (bodyMode == BODY_MODE.ROW_END);
    }

    /**
     * Return true if this is being used to iterator a table.
     */
    public boolean isInTable() {
        return table != null;
    }

    /**
     * Return the current table element (if we are iterating in one).
     */
    public ElementTable getTable() {
        return table;
    }

    /**
     * Return the current row element (if we are iterating in a table).
     */
    public ElementRow getCurrentRow() {
        return table.getRow(rowIndex);
    }

    /**
     * Return the index of the current row (if we are iterating in a table).
     */
    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Return the current cell element (if we are iterating in a table).
     */
    public ElementCell getCurrentCell() {
        return getCurrentRow().getCell(cellIndex);
    }

    /**
     * Return the index of the current cell (if we are iterating in a table).
     */
    public int getCellIndex() {
        return cellIndex;
    }

    /**
     * Return the underlying content iterator.
     */
    public ListIterator<Element> getContentIterator() {
        return contentIterator;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object data) {
        userData = data;
    }

    /**
     * Limit the iteration (even though the TableIterator may have a much larger range) to continue until a certain
     * element is reached. This assumes the iterator is currently at the start of its range.
     *
     * @param element The end element (inclusive).
     * @return true if successful.
     */
    public boolean setEndAtElement(Element element) {
        // Works only on an iterator that is already bounded and at its start. The element is
        // matched by reference id, not by identity.
        if ((element == null) || (remaining == Integer.MAX_VALUE) || (currentBody == null) || (contentIterator == null))
            return false;

        //first, count how many elements this is.
        ListIterator<Element> liCheck = currentBody.listIterator();
        while (contentIterator.hasNext() && liCheck.hasNext()) {
            Element elemOn = liCheck.next();
            if (elemOn.getReferenceId() == element.getReferenceId()) {
                // Counts from the current position through the matched element, inclusive. For
                // example, nextIndex 2 with a match at index 5 gives liCheck.nextIndex 6, so 4
                // remain (indices 2 to 5).
                int numToElement = liCheck.nextIndex() - contentIterator.nextIndex();
                remaining = Math.min(remaining, numToElement);
                return true;
            }
        }

        return false;
    }

    /**
     * Compute the available writing width at the current point in the table or the section.
     */
    public int computeAvailableWidth(ElementSection section) {
        if (this.isInTable()) {
            ElementCellProps props = this.getCurrentCell().getProps();
            // From the width less the left and right padding, subtract the cell spacing and half of the borders on each side of the cell.
            int width = props.getAvailableWidth() - this.getTable().getProps().getCellSpacingValue();
            // The offsets at cellIndex and cellIndex + 1 are the cell's left and right edges, and
            // each border counts half. For example, width 5000, spacing 100, padding 50 and
            // 50, borders 20 and 30 give 5000 - 100 - 100 - 10 - 15 = 4775. An odd border width
            // rounds down.
            width -= this.getTable().getBorderWidth(this.getCurrentRow().getCellOffset(this.getCellIndex())) / 2;
            width -= this.getTable().getBorderWidth(this.getCurrentRow().getCellOffset(this.getCellIndex() + 1)) / 2;
            return width;
        } else if (this.parentElement instanceof ElementBlock) {
            return ((ElementBlock) this.parentElement).getWidth();
        } else
            return section.getTextWidth();
    }

    /**
     * The checks run in the same order as in advance and peekNext. All three must stay in step, or
     * hasNext may promise an element that advance cannot return.
     */
    public boolean hasNext() {
        // Tested first, so a bounded iterator stops even in the middle of a cell and without its
        // end element.
        if (remaining <= 0)
            return false;


        if ((contentIterator != null) && (contentIterator.hasNext()))
            return true;

        // At the end of the contentIterator, the end element may still be pending.
        if (!endEmitted && (contentIterator != null)) {
            // This is the normal non-table case: we still have an end element pending from our parent.
            if (parentElement != null)
                return true;
            // We're in a table cell, in which case we know the end element has yet to be emitted.
            if (table != null)
                return true;
        }

        if (table == null)
            return false;       //not in a table. No inner table cells, so we know we're done.

        // Look for a next cell in the current row, a pending end-row element, or any subsequent rows.
        if ((rowIndex >= 0) && (cellIndex < (getCurrentRow().getCellCount() - 1)))
            return true;
        if (endState == STATE_ROW_END_PENDING)
            return true;
        if (rowIndex < (table.getRowCount() - 1))
            return true;

        return false;
    }

    public Element peekNext() throws NoSuchElementException {
        // Reads by index, so the content iterator's cursor and its last-returned element are left
        // untouched.
        if ((contentIterator != null) && (contentIterator.hasNext()))
            return currentBody.get(contentIterator.nextIndex());

        if (!endEmitted && (contentIterator != null)) {
            if (parentElement != null)
                return parentElement.getElement();
            // Cell and row end elements are new objects on every call, so a peeked end is not the
            // same instance that advance later returns.
            if (table != null)
                return new ElementCellEnd(getCurrentCell());
        }

        if (table == null)
            return null;

        if ((rowIndex >= 0) && (cellIndex < (getCurrentRow().getCellCount() - 1))) {
            return getCurrentRow().getCell(cellIndex + 1);
        }
        if (endState == STATE_ROW_END_PENDING)
            return new ElementRowEnd(getCurrentRow());
        if (rowIndex < (table.getRowCount() - 1)) {
            return table.getRow(rowIndex + 1);
        }

        return null;
    }

    /**
     * Inside a table the sequence is: the row, then for each cell the cell, its content and an
     * ElementCellEnd, then an ElementRowEnd after the last cell.
     */
    public Element advance() {
        // Decremented before anything else, even when advance then throws NoSuchElementException.
        remaining--;

        if ((contentIterator != null) && (contentIterator.hasNext())) {
            bodyMode = BODY_MODE.CONTENT;
            return contentIterator.next();
        }

        if (!endEmitted && (contentIterator != null)) {
            endEmitted = true;
            if (parentElement != null) {
                endState = STATE_ELEMENT_END;
                bodyMode = BODY_MODE.END;
                return parentElement.getElement();
            }
            // The row end is marked pending after every cell. The next-cell branch below runs
            // first and resets the state, so the row end is only returned after the last cell.
            endState = STATE_ROW_END_PENDING;
            bodyMode = BODY_MODE.END;
            return new ElementCellEnd(getCurrentCell());
        }

        // Reaching this point outside a table means hasNext was false.
        if (table == null)
            throw new NoSuchElementException("past end of body in non-table body");

        if ((rowIndex >= 0) && (cellIndex < (getCurrentRow().getCellCount() - 1))) {
            endState = STATE_NORMAL;
            cellIndex++;
            ElementCell cell = getCurrentCell();
            currentBody = cell.getBody();
            // Each cell gets a new content iterator over its own body. currentBody changes with
            // it, so adjustMark ignores later changes to the previous cell's body.
            contentIterator = currentBody.listIterator();
            endEmitted = false;
            bodyMode = BODY_MODE.START;
            return cell;
        }
        if (endState == STATE_ROW_END_PENDING) {
            endState = STATE_ROW_END_EMITTED;
            bodyMode = BODY_MODE.ROW_END;
            return new ElementRowEnd(getCurrentRow());
        }

        if (rowIndex < (table.getRowCount() - 1)) {
            rowIndex++;
            // A row with no cells gets no cell elements and goes straight to its pending row end.
            cellIndex = -1;
            ElementRow row = getCurrentRow();
            endState = row.getCellCount() > 0 ? STATE_NORMAL : STATE_ROW_END_PENDING;
            bodyMode = BODY_MODE.ROW_START;
            return row;
        }

        throw new NoSuchElementException("past end of table");
    }

    /**
     * Return the element most recently returned from the body content, without moving.
     *
     * @return the element, or null if none was returned yet.
     */
    public Element getCurrentElement() {
        if ((contentIterator == null) || !contentIterator.hasPrevious())
            return null;
        Element rtn = contentIterator.previous();
        contentIterator.next();
        return rtn;
    }

    /**
     * Return a copy of the iterator. Logically identical to the source, but can be independently altered.
     *
     * @return The iterator.
     */
    public TableIterator copyIterator() {
        // The copy constructor shares the content iterator. Replacing it with a new one at the
        // same index lets either iterator advance without moving the other. The new iterator has
        // no last-returned element, so remove or set on the copy needs a next or previous first.
        TableIterator rtn = new TableIterator(this);
        if (contentIterator != null)
            rtn.contentIterator = currentBody.listIterator(contentIterator.nextIndex());
        return rtn;
    }

    /**
     * Saves the current position of the content iterator.
     */
    public void markPosition() {
        savedIndex = (contentIterator != null ? contentIterator.nextIndex() : -2);
    }

    /**
     * Restore a position that was previously marked.
     */
    public void restorePosition() {
        if (savedIndex != -2) {
            contentIterator = currentBody.listIterator(savedIndex);
            // The previous/next pair (or next/previous on an empty prefix) leaves the cursor at
            // savedIndex. It also gives the new iterator a last-returned element, which
            // ListIterator.remove and set require.
            if (contentIterator.hasPrevious()) {
                contentIterator.previous();
                contentIterator.next();
            } else if (contentIterator.hasNext()) {
                contentIterator.next();
                contentIterator.previous();
            }
        }
    }

    /**
     * Called whenever the body at an offset in the list is changed. If the marked position is at or after
     * the offset, it is moved by the amount of the change.
     *
     * @param body   The body that changed.
     * @param offset The offset in the body that changed.
     * @param adjust The amount that it changed (can be positive or negative).
     */
    public void adjustMark(ListBody body, int offset, int adjust) {
        if (body != currentBody)
            return;
        // For example, with savedIndex 5 and two elements inserted at offset 3, the mark becomes
        // 7. A mark of -2 is not changed by any non-negative offset.
        if (savedIndex >= offset)
            savedIndex += adjust;
    }

    /**
     * This moves the iterator to the specific location within the current ListBody.
     * It will not modify any of the table state.
     *
     * @param index - Position to seek to in the body.
     */
    public void seekTo(int index) {
        // Clearing endEmitted makes the end element come again after the content. The table
        // indexes, remaining and bodyMode are left as they are.
        contentIterator = currentBody.listIterator(index);
        endEmitted = false;
    }

    /**
     * Resets the iterator to its starting value.
     */
    public void reset() {
        // remaining, bodyMode and the table indexes are not reset. With no current body (a table
        // before its first cell) only endEmitted is cleared.
        if (currentBody != null) {
            contentIterator = currentBody.listIterator();
        }
        endEmitted = false;
    }


    /**
     * These delegate straight to the content iterator, which is null in a table before the first
     * cell. They see only the current body, never the row, cell or end elements.
     */
    public boolean hasPrevious() {
        return contentIterator.hasPrevious();
    }

    public Element previousElement() {
        return contentIterator.previous();
    }

    public int nextIndex() {
        return contentIterator.nextIndex();
    }

    public int previousIndex() {
        return contentIterator.previousIndex();
    }

    /**
     * Removes the element last returned by the content iterator.
     */
    public void remove() {
        contentIterator.remove();
    }

    /**
     * Replaces the element last returned by the content iterator.
     */
    public void replaceElement(Element element) {
        contentIterator.set(element);
    }

    /**
     * Insert element at the current location of the content iterator.
     */
    public void insertElement(Element element) {
        contentIterator.add(element);
    }

    public void insertAndKeep(Element element) {
        // Steps back over the last returned element, inserts in front of it, then advances, so
        // that element is again the last returned one and remaining drops by one. With nothing
        // before the cursor, the new element goes first and advance returns the element after it.
        if (contentIterator.hasPrevious())
            previousElement();
        insertElement(element);
        advance();
    }

    /**
     * Finishes a series of inserts at the cursor: the element just before the cursor becomes the
     * last returned one again, so remove and set act on it (as restorePosition does).
     */
    public void complete() {
        if (contentIterator.hasPrevious()) {
            contentIterator.previous();
            contentIterator.next();
        }
    }

    // these are for interface completeness. Use previousElement() and advance().
    public void add(Object o) {
        insertElement((Element) o);
    }

    public void set(Object o) {
        replaceElement((Element) o);
    }

    public Object previous() {
        return previousElement();
    }

    /**
     * Goes through advance, so it also returns the cell, row and end elements and decrements
     * remaining.
     */
    public Object next() {
        return advance();
    }

    /**
     * Describe the current position in the body/table.
     */
    public enum BODY_MODE {
        /**
         * We are at the logical beginning of a normal body/textbox/field (before the first element). Note this may not be an actual table structure (see TABLE_START).
         */
        START,
        /**
         * We are at the logical beginning of an inner table (before the first row).
         */
        TABLE_START,
        /**
         * We are at the start of a row (before the first cell).
         */
        ROW_START,
        /**
         * We are at a "normal" body element (not a start/end cell/row/table).
         */
        CONTENT,
        /**
         * We are at the end of a normal body/textbox/field (after the last element). Note this may not be an actual table structure (see TABLE_END).
         */
        END,
        /**
         * We are at the end of an inner table (after the last row).
         */
        TABLE_END,
        /**
         * We are at the end of a row (after the last cell).
         */
        ROW_END;

        public static BODY_MODE[] copyValues() {
            // Returns a separate array, so callers may change it.
            return BODY_MODE.values().clone();
        }

        public static BODY_MODE parseMode(String name) {
            return Enum.valueOf(BODY_MODE.class, name);
        }
    }

}
