/*
 * Keeps a stack of TableBody entries that mirrors how deeply a document walk is nested. Level 0 is
 * the root body given to a constructor, and each table, header, footnote area or body-owning
 * element pushes a level on top. addElement and appendElement take elements in document order:
 * opening elements push a level, end elements pop one through mergeAdjacentTables, and plain
 * elements go into the deepest level's list. The saved section, the footnote body and headerDepth
 * are shared state read by the header and footnote cases, so a section must arrive before any
 * header element. Query methods scan from the deepest level outward, and tryAdvance uses a
 * DocIterator to decide when an empty paragraph body may be closed early.
 */
package net.evsavo.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugException2;
import net.evsavo.util.AssertException;

/**
 * Tracks the nested bodies while walking a document.
 *
 */
public class DocBody {
    /**
     * Nesting kinds reported by getNestingKind.
     */
    static public final int         STATE_NONE = 0;
    static public final int         STATE_ONE = 1;
    static public final int         STATE_TWO = 2;
    static public final int         STATE_THREE = 3;
    /**
     * Stack of open bodies, with index 0 outermost and the last entry the one elements are added
     * to; each public constructor pushes exactly one root entry.
     */
    private List<TableBody>         tableBodies = new ArrayList<TableBody>(4);
    /**
     * Last section or worksheet seen; both header cases look up the header body in it, so it must
     * be set before a header element arrives.
     */
    private ElementSection          section;
    /**
     * Footnote list from the document header, pushed as a new level each time footnote content
     * starts.
     */
    private ListBody headerBody;
    /**
     * Raised and lowered only by the header cases of addElement; getNestingKind uses it to tell a
     * header level from other non-table levels.
     */
    private int headerDepth = 0;
    private boolean skipNextPseudoEnd;  // the next ElementPsuedoEnd passed to addElement is dropped

    /**
     * Used only by copyBody and snapshotBody, which fill the stack themselves and leave the
     * section, footnote body and header depth unset.
     */
    private DocBody() {
    }

    /**
     * No section or footnote body is known here, so a later header or footnote element would fail
     * on the null field.
     */
    public DocBody(ListBody body) {
        tableBodies.add(new TableBody(body));
    }

    public DocBody(Document document) {
        tableBodies.add(new TableBody(document.getBody()));
        headerBody = document.getHeader().getFootnotes();
        section = document.getHeader().getSection();
    }

    public DocBody(ListBody body, DocHeader header) {
        tableBodies.add(new TableBody(body));
        headerBody = header.getFootnotes();
        section = header.getSection();
    }

    /**
     * Unlike the table case in addElement, the table is not appended to the parent body; only a
     * level is pushed, and its position is moved to the end.
     */
    public void addTable(ElementTable table) {
        tableBodies.add(new TableBody(table));
        getCurrentTableBody().resetToEnd();
    }

    public void selectCell(int rowInd, int cellInd) {
        getCurrentTableBody().setPosition(rowInd, cellInd);
    }

    public void selectColumn(int rowInd, int colInd) {
        getCurrentTableBody().setPositionByColumn(rowInd, colInd);
    }

    public boolean isSkipNextPseudoEnd() {
        return skipNextPseudoEnd;
    }

    public void setSkipNextPseudoEnd(boolean skipNextPsuedoEnd) {
        this.skipNextPseudoEnd = skipNextPsuedoEnd;
    }

    /*
        Elements which open or close a body -- otherwise, add element to current body.

        addElement(?)
            IElementBody                    add to this body and open a new body for it
            ElementPsuedoEnd of a body      close the current body
            15  table                       add table to this body and open a new body for it
            17, 50                          close the current body
            18, 19                          ignored
            20, 28  section                 save as the current section, then add to this body
            21  header                      open the header's body
            22  header end                  close the header's body
            51  footnote content            open the footnote body
            52  footnote end                close the footnote body
            default
                add current element to this body
     */
    public void addElement(Element elem) {
        // Whatever element comes next clears the flag, so only a pseudo end that follows at once
        // is dropped; any other element is handled as usual.
        if (skipNextPseudoEnd) {
            skipNextPseudoEnd = false;
            if (elem instanceof ElementPsuedoEnd)
                return;     // this is the psuedo end to skip
        }
        // The owner goes into the parent body first and then becomes the deepest level, so the
        // elements after it land inside it.
        if (elem instanceof IElementBody) {
            tableBodies.get(tableBodies.size() - 1).appendElement(elem);
            tableBodies.add(new TableBody((IElementBody) elem));
            return;
        }
        // The end of a body owner pops its level; the assert checks that the level being closed is
        // an element body rather than a bare table.
        if (elem instanceof ElementPsuedoEnd && ((ElementPsuedoEnd) elem).getOwner() instanceof IElementBody) {
            AssertException._assert(tableBodies.get(tableBodies.size() - 1).getElementBody() != null);
            mergeAdjacentTables();
            return;
        }
        switch (elem.getType()) {
            case Element.TYPE_TABLE: {  // table
                tableBodies.get(tableBodies.size() - 1).appendElement(elem);
                tableBodies.add(new TableBody((ElementTable) elem));
                return;
            }
            case Element.TYPE_TABLE_END:
            case Element.TYPE_FOOTNOTE_END: {
                mergeAdjacentTables();
                return;
            }
            case Element.TYPE_ROW_END:
            case Element.TYPE_CELL_END:
                return;
            case Element.TYPE_SECTION:
            case Element.TYPE_WORKSHEET: {  // section
                // The cast means worksheet elements must be ElementSection instances too; the
                // break falls through to the default append below.
                section = (ElementSection) elem;
                break;      // save, then add below
            }
            case Element.TYPE_HEADER: {  // header
                // The header element itself is not added to any body; the matching header body of
                // the saved section is pushed in its place.
                headerDepth++;
                tableBodies.add(new TableBody(section.getHeader(((ElementHeader) elem).getHeaderIndex()).getBody()));
                return;
            }
            case Element.TYPE_HEADER_END: {  // header end
                mergeAdjacentTables();
                // Lowered after the pop, so getNestingKind stops reporting a header level once its
                // body is closed.
                headerDepth--;
                return;
            }
            case Element.TYPE_FOOTNOTES_DOC: {  // footnote content
                tableBodies.add(new TableBody(headerBody));
                return;
            }
            case Element.TYPE_FOOTNOTES_DOC_END: {  // footnote end
                mergeAdjacentTables();
                return;
            }
        }
        // Reached by section and worksheet elements and by every type not handled above.
        tableBodies.get(tableBodies.size() - 1).appendElement(elem);    // default action - add element
    }

    public void insertAtFront(Element elem) {
        // Only plain content may go to the front: the rejected kinds open or close levels, and
        // this method changes no stack state.
        if (elem instanceof IElementBody || elem instanceof ElementPsuedoEnd) {
            throw new IllegalArgumentException("Cannot insert Element of type " + elem.getClass() + " to the front of the body");
        }
        switch (elem.getType()) {
            case Element.TYPE_TABLE:
            case Element.TYPE_TABLE_END:
            case Element.TYPE_ROW_END:
            case Element.TYPE_CELL_END:
            case Element.TYPE_SECTION:
            case Element.TYPE_HEADER:
            case Element.TYPE_HEADER_END:
            case Element.TYPE_WORKSHEET:
            case Element.TYPE_FOOTNOTE_END:
            case Element.TYPE_FOOTNOTES_DOC:
            case Element.TYPE_FOOTNOTES_DOC_END:
                throw new IllegalArgumentException("Cannot insert Element of type " + elem.getClass() + " to the front of the body");
        }
        // Goes to position 0 of the deepest level's list, not of the root.
        tableBodies.get(tableBodies.size() - 1).insertAt(0, elem);    // default action - just add it to the front
    }

    public void addElements(Collection<Element> coll) {
        for (Element element : coll) {
            addElement(element);
        }
    }

    /**
     * Like addElement but only opens and closes bodies; other elements are not added.
     */
    public void appendElement(Element elem) {
        // A new paragraph that arrives while the deepest level is itself a paragraph closes that
        // level first, so the new one opens beside it rather than inside it.
        if (elem instanceof ElementPara && tableBodies.size() >= 2 && tableBodies.get(tableBodies.size() - 1).getElementBody() instanceof ElementPara) {
            mergeAdjacentTables();
        }
        // Nothing is appended to any body here; only the stack changes, which suits replaying
        // elements that are already in their bodies.
        if (elem instanceof IElementBody) {
            tableBodies.add(new TableBody((IElementBody) elem));
            return;
        }
        if (elem instanceof ElementPsuedoEnd && ((ElementPsuedoEnd) elem).getOwner() instanceof IElementBody) {
            DebugException2.breakIf(tableBodies.get(tableBodies.size() - 1).getElementBody() == null);
            mergeAdjacentTables();
            return;
        }
        switch (elem.getType()) {
            // The section is stored, but it is neither pushed nor appended.
            case Element.TYPE_SECTION:    // section
                section = (ElementSection) elem;
                return;
            case Element.TYPE_TABLE:    // table
                tableBodies.add(new TableBody((ElementTable) elem));
                return;
            // headerDepth is not changed on this path, so getNestingKind returns STATE_NONE for
            // headers opened through appendElement.
            case Element.TYPE_HEADER:    // header
                tableBodies.add(new TableBody(section.getHeader(((ElementHeader) elem).getHeaderIndex()).getBody()));
                return;
            // The cast requires a PageHeader for elements of this type.
            case Element.TYPE_PAGE_HEADER:    // page header
                tableBodies.add(new TableBody(((PageHeader) elem).getBody()));
                return;
            case Element.TYPE_TABLE_END:
            case Element.TYPE_HEADER_END:
                mergeAdjacentTables();
                return;
        }
    }

    /**
     * Put this newline in the rightmost body before any trailing elements matching type.
     *
     * @return index to insert text in body
     */
    public int insertEolnAfterType(ElementEoln elem, int type) {
        ListBody body = tableBodies.get(tableBodies.size() - 1).getListBody();
        int index;
        // Scans back over trailing elements of the given type but never tests index 0. Example:
        // for [para, char, X, X] with type X, index goes 3, 2, then stops at 1, so the newline
        // lands at 2 before both X elements. An empty body gives index -1 and an insert at 0; for
        // [X, X] it stops at 0 and inserts at 1.
        for (index = body.size() - 1; index > 0 && body.get(index).getType() == type; index--) ;
        body.insertAt(index + 1, elem);
        return index + 1;
    }

    public int getNestingKind() {
        // Only the root is open, so nothing is nested.
        if (tableBodies.size() <= 1)
            return STATE_NONE;
        // A non-table level counts as STATE_TWO only while a header opened by addElement is still
        // open.
        if (getCurrentTableBody().getTable() == null)
            return headerDepth > 0 ? STATE_TWO : STATE_NONE;
        return STATE_ONE;
    }

    public ElementSection getSection() {
        return section;
    }

    public int getDepth() {
        return tableBodies.size();
    }

    /**
     * Closes the current body. If the body that is then current ends with 2 adjacent equal tables whose rows match,
     * the rows of the second table are added to the first and the second table is removed.
     *
     * @return true if the tables were merged.
     */
    public boolean mergeAdjacentTables() {
        // The pop comes first, so this is also the plain close used by every end case; at least
        // two levels must be open, because popping the root leaves no current body for the next
        // line.
        tableBodies.remove(tableBodies.size() - 1);
        ListBody body = getCurrentListBody();
        // Merging is tried only when the two last elements of the now-current body are both
        // tables.
        if (body.size() < 2 || body.getLast().getType() != Element.TYPE_TABLE || body.get(body.size() - 2).getType() != Element.TYPE_TABLE)
            return false;
        ElementTable table1 = (ElementTable) body.get(body.size() - 2);
        ElementTable table2 = (ElementTable) body.getLast();
        if (!table1.equals(table2))
            return false;
        // If either table has no rows, the shape check is skipped and the tables merge as long as
        // they are equal.
        if (table1.getRowCount() > 0 && table2.getRowCount() > 0) {
            ElementRow row1 = table1.getLastRow();
            ElementRow row2 = table2.getRow(0);
            // The rows meeting at the join must agree in column span and computed width.
            if (row1.getColumnSpan() != row2.getColumnSpan() || row1.computeWidth() != row2.computeWidth())
                return false;
        }
        // Example: if table1 has 3 rows and addRows brings it to 5, rows 3 and 4 are the appended
        // ones and lose the header flag below.
        int rowOn = table1.getRowCount();       // these are the new rows
        table1.addRows(table2);
        for (; rowOn < table1.getRowCount(); rowOn++) {
            // Rows from the second table now sit in the middle of the merged table, so they are no
            // longer marked as header rows.
            table1.getRow(rowOn).getRowProps().setHeader(false);
        }
        // Removes the second table, leaving only the merged first one in the body.
        body.removeLast();
        return true;
    }

    public ListBody getCurrentListBody() {
        return getCurrentTableBody().getListBody();
    }

    public ListBody getListBodyAt(int level) {
        return getTableBody(level).getListBody();
    }

    /**
     * @return the element from the deepest body that has one, or null.
     */
    public Element findTopElement() {
        // The deepest level that still has a next element wins; peekNext does not move any
        // position.
        for (int ind = tableBodies.size() - 1; ind >= 0; ind--) {
            Element element = getTableBody(ind).peekNext();
            if (element != null)
                return element;
        }
        return null;
    }

    /**
     * Find the last ElementChar, searching from the deepest body.
     */
    public ElementChar findLastChar() {
        for (int ind = tableBodies.size() - 1; ind >= 0; ind--) {
            TableBody tb = getTableBody(ind);
            // Scans the level's list from its last element backward.
            ListIterator<Element> li = tb.getListBody().listIterator(tb.getListBody().size());
            while (li.hasPrevious()) {
                Element element = li.previous();
                if (element instanceof ElementChar) {
                    return (ElementChar) element;
                }
            }
            // A valid level with no character ends the search; an invalid one lets it go on to the
            // parent level.
            if (tb.isValid())
                return null;
        }
        return null;
    }

    /**
     * Returns the indicated element from the body indicated by level (ie, level 0 is parent of level 1 etc.)
     */
    public Element getElementAt(int level) {
        return getTableBody(level).peekNext();
    }

    public Element getLastElement() {
        return getCurrentTableBody().pollNext();
    }

    public Element getLastElementAt(int level) {
        return getTableBody(level).pollNext();
    }

    public TableBody getTableBody(int level) {
        return tableBodies.get(level);
    }

    protected TableBody getCurrentTableBody() {
        return tableBodies.get(tableBodies.size() - 1);
    }

    public ElementTable getCurrentTable() {
        return getCurrentTableBody().getTable();
    }

    public ElementTable getTableAt(int level) {
        return getTableBody(level).getTable();
    }

    public ElementTable findTable() {
        for (int ind = tableBodies.size() - 1; ind >= 0; ind--) {
            ElementTable table = getTableAt(ind);
            if (table != null)
                return table;
        }
        return null;
    }

    public ElementCell findCell() {
        for (int ind = tableBodies.size() - 1; ind >= 0; ind--) {
            if (getTableAt(ind) != null && getRowAt(ind) != null) {
                ElementCell cell = getCellAt(ind);
                if (cell != null)
                    return cell;
            }
        }
        return null;
    }

    public ElementRow findRow() {
        for (int ind = tableBodies.size() - 1; ind >= 0; ind--) {
            if (getTableAt(ind) != null && getRowAt(ind) != null) {
                ElementRow row = getRowAt(ind);
                if (row != null)
                    return row;
            }
        }
        return null;
    }

    public IElementBody getCurrentBody() {
        return getCurrentTableBody().getElementBody();
    }

    public IElementBody getBodyAt(int level) {
        return getTableBody(level).getElementBody();
    }

    public boolean isInPara() {
        return getCurrentBody() instanceof ElementPara;
    }

    /**
     * @return true if the deepest body is a table cell that nothing has been added to yet.
     */
    public boolean isAtCellStart() {
        TableBody tb = getCurrentTableBody();
        // A null list counts as not at the start, so only an empty, existing list in a table level
        // qualifies.
        return tb.hasTable() && tb.getListBody() != null && tb.getListBody().isEmpty();
    }

    public boolean isCurrentBodyFlag() {
        return getCurrentTableBody().hasTable();
    }

    public boolean isBodyFlagAt(int level) {
        return getTableBody(level).hasTable();
    }

    /**
     * @return -1 if none, otherwise level.
     */
    public int findNestedTableLevel() {
        // The deepest level is a table itself.
        if (isCurrentBodyFlag())
            return getDepth() - 1;
        if (getDepth() < 2)
            return -1;
        // Otherwise only the level just above the deepest is checked. Example: with depth 4, a
        // table at level 2 and none at level 3, the result is 2.
        int tableDepth = getDepth() - 2;
        if (isBodyFlagAt(tableDepth))
            return tableDepth;
        return -1;
    }

    public boolean isCurrentTableFlag() {
        return getCurrentTableBody().isTableWithoutBody();
    }

    public boolean hasAnyTable() {
        for (int ind = 0; ind < tableBodies.size(); ind++) {
            if (getTableAt(ind) != null)
                return true;
        }
        return false;
    }

    public boolean hasTextbox() {
        for (int ind = 0; ind < tableBodies.size(); ind++) {
            IElementBody elem = getBodyAt(ind);
            if (elem instanceof ElementTextbox)
                return true;
        }
        return false;
    }

    public boolean hasImportStart() {
        ListBody listBody = tableBodies.get(tableBodies.size() - 1).getListBody();
        if (listBody != null) {
            for (int i = 0; i < listBody.size(); i++) {
                if (listBody.get(i) instanceof ElementImportStart)
                    return true;
            }
        }
        return false;
    }

    /**
     * Find out how many real tables we have.
     */
    public int countTables() {
        int numTables = 0;
        for (int ind = 0; ind < tableBodies.size(); ind++) {
            if (getTableAt(ind) != null)
                numTables++;
        }
        return numTables;
    }

    /**
     * @return The body depth of the requested table. Note that this finds tables, not bodies, so if there is a table
     * inside of a table, it will be at least 2 depth difference.
     */
    public int indexOfTable(int depth) {
        assert depth > 0;       // ensure there is <b>a</b> table.
        int n = depth;
        // Counts only levels that hold a table and returns the level of the depth-th one, counted
        // from 1. Example: with tables at levels 1 and 3, indexOfTable(2) returns 3. With
        // assertions off, a depth of 0 or less never reaches zero and ends in the exception.
        for (int i = 0; i < tableBodies.size(); i++) {
            if (getTableAt(i) != null && --n == 0)
                return i;
        }
        throw new IndexOutOfBoundsException("There is no table [" + depth + "]");
    }

    public int getCurrentIndex() {
        return computeIndexInParent(tableBodies.size() - 1);
    }

    public int computeIndexInParent(int level) {
        // The root level and out-of-range levels report 0.
        if (level <= 0 || tableBodies.size() <= level)
            return 0;
        TableBody tbOn = getTableBody(level);
        TableBody tbParent = getTableBody(level - 1);
        // The element is taken from the body at the given level, whose owner is in the parent
        // body.
        IElementBody elemBody = tbOn.getElementBody();
        // A table level has no element body, so its table is what is searched for in the parent.
        Element elemOn = elemBody != null ? (Element) elemBody : tbOn.getTable();
        int rtn = tbParent.getListBody().size() - 1;
        // The parent list is searched backward by identity, so the most recent owner is found
        // quickly and equal but distinct elements are never matched.
        ListIterator li = tbParent.getListBody().listIterator(tbParent.getListBody().size());
        while (li.hasPrevious()) {
            Element elem = (Element) li.previous();
            if (elem == elemOn)
                return rtn;
            rtn--;
        }
        // The owner should always be in its parent; if it is not, the last index of the parent is
        // returned.
        AssertException._assert(false);
        return tbParent.getListBody().size() - 1;
    }

    public ElementRow getCurrentRow() {
        return getCurrentTableBody().getCurrentRow();
    }

    public ElementRow getRowAt(int level) {
        return getTableBody(level).getCurrentRow();
    }

    public int getCurrentRowNum() {
        return getCurrentTableBody().getRowIndex();
    }

    public int getRowNumAt(int level) {
        return getTableBody(level).getRowIndex();
    }

    public void selectCellInRow(int rowInd, int cellInd) {
        getCurrentTableBody().setPosition(rowInd, cellInd);
    }

    public void selectCellAt(int tableBodyLevel, int rowInd, int cellInd) {
        getTableBody(tableBodyLevel).setPosition(rowInd, cellInd);
    }

    public int getCellIndexAt(int level) {
        return getTableBody(level).getRowsLeft();
    }

    public ElementCell getCurrentCell() {
        return getCurrentTableBody().getCurrentCell();
    }

    public ElementCell getCellAt(int level) {
        return getTableBody(level).getCurrentCell();
    }

    public int getCurrentColumn() {
        return getCurrentTableBody().getCellIndex();
    }

    public int getColumnAt(int level) {
        return getTableBody(level).getCellIndex();
    }

    /**
     * Create a copy of body. Makes nothing threadsafe.
     */
    public DocBody copyBody() {
        // Copies each level with copy() and keeps the skip flag; the section, footnote body and
        // header depth stay unset in the result.
        DocBody rtn = new DocBody();
        for (TableBody tb : tableBodies) {
            rtn.tableBodies.add(tb.copy());
        }
        rtn.skipNextPseudoEnd = skipNextPseudoEnd;
        return rtn;
    }

    /**
     * Releases each table body.
     */
    public void resetBodies() {
        for (TableBody tb : tableBodies) {
            tb.release();
        }
    }

    /**
     * create a copy of the table bodies which can be used to restore to. Makes nothing threadsafe.
     */
    public DocBody snapshotBody() {
        // Uses shallowCopy for each level and, unlike copyBody, does not carry over the skip flag.
        DocBody rtn = new DocBody();
        for (TableBody tb : tableBodies) {
            rtn.tableBodies.add(tb.shallowCopy());
        }
        return rtn;
    }

    public void restoreBody() {
        for (TableBody tb : tableBodies) {
            // Clamps the position of each level of this object; the snapshot is not read here.
            tb.clampPosition();
        }
    }

    public boolean hasElementOfType(int type) {
        Element current = findTopElement();
        // Walks back through the previous-element chain, starting from the nearest next element of
        // the deepest level that has one.
        while (current != null) {
            if (current.getType() == type)
                return true;
            current = current.getPrev();
        }
        return false;
    }

    /**
     * @param li  The current doc list iteration
     * @return true if the current body was closed and its next element taken.
     */
    public boolean advanceBody(DocIterator li) {
        if (!li.hasNext())
            return false;
        // The element is only peeked here; tryAdvance decides whether the current body is closed.
        return tryAdvance(li, li.peek());
    }

    private boolean tryAdvance(DocIterator li, Element nextElem) {
        switch (nextElem.getType()) {
            case Element.TYPE_CELL:
            case Element.TYPE_PARA:
            case Element.TYPE_TABLE:
            case Element.TYPE_ROW:
            case Element.TYPE_CELL_END:
            case Element.TYPE_PARA_END:
                // Only an empty or character-only paragraph body is closed early, and only before
                // these element kinds.
                if (getCurrentBody() instanceof ElementPara && ((ElementPara) getCurrentBody()).isEmptyOrChar()) {
                    // When the iterator is more than two levels deep and the next element is not a
                    // paragraph, early closing is limited to a paragraph end.
                    if (li.depth() > 2 && ((ElementPara) getCurrentBody()).isEmptyOrChar() && nextElem.getType() != Element.TYPE_PARA) {
                        if (nextElem.getType() != Element.TYPE_PARA_END) {
                            DebugException2.breakIfDebug();
                            return false;
                        }
                        // The iterator's element two levels up is checked; if it is not a
                        // paragraph, the body one level up is inspected instead.
                        Element elemNextUpOne = li.iteratorAt(li.depth() - 2).getCurrentElement();
                        if (!(elemNextUpOne instanceof ElementPara)) {
                            ListBody bodyUpOne = getListBodyAt(getDepth() - 2);
                            if (bodyUpOne.size() == 0) {
                                DebugException2.breakIfDebug();
                                return false;
                            }
                            // A parent body with a single element that is not a paragraph, or is
                            // an empty or character-only paragraph, is kept open, and nothing is
                            // closed.
                            if (bodyUpOne.size() == 1 && (!(bodyUpOne.getFirst() instanceof ElementPara) || ((ElementPara) bodyUpOne.getFirst()).isEmptyOrChar()))
                                return false;
                        }
                    }
                    // Pops the paragraph level, then pollNext takes the next element from the
                    // level that is now current.
                    mergeAdjacentTables();
                    getLastElement();
                    // The pseudo end that would close the paragraph again must be dropped when it
                    // reaches addElement, since the level is already gone.
                    if (nextElem instanceof ElementPsuedoEnd) {
                        setSkipNextPseudoEnd(true);
                    }
                    return true;
                }
                return false;
            default:
                // Any other element type never closes a body here; a pseudo end arriving at this
                // point breaks into the debugger when that is enabled.
                DebugException2.breakIf(nextElem instanceof ElementPsuedoEnd);
                return false;
        }
    }
}
