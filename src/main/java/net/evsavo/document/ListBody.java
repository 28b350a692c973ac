package net.evsavo.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugException2;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AssertException;

/**
 * A list of elements that also keeps each element's prev/next links, parent and header in step
 * with list order. Every add, insert, replace and remove path here updates those links before or
 * after the underlying list change, so callers should go through these methods rather than bypass
 * them.
 */
public class ListBody extends ArrayList<Element> {

    private Element parent;
    private DocHeader header;
    /**
     * The element most recently added through append or insertAt.<br/><br/>
     * Note that addLast() and addFirst() will not update mostRecent.
     */
    private Element mostRecent;

    public ListBody() {
        super();
    }

    /**
     * @param docHeader the header
     */
    public ListBody(final DocHeader docHeader) {
        header = docHeader;
    }

    public ListBody(final Collection<Element> c, final DocHeader docHeader) {
        super(c);
        header = docHeader;
        relinkRange(0, size());
    }

    /**
     * @param parent the parent
     */
    public ListBody(final Element parent) {
        super();
        this.parent = parent;
    }

    /**
     * @param initialCapacity the initial capacity
     * @param parent the parent
     */
    public ListBody(final int initialCapacity, final Element parent) {
        super(initialCapacity);
        this.parent = parent;
    }

    public ListBody(final Collection<Element> c, final Element parent) {
        super(c);
        this.parent = parent;
        relinkRange(0, size());
    }

    public Element getFirst() {
        return super.get(0);
    }

    public Element getLast() {
        return super.get(size() - 1);
    }

    public void addFirst(final Element element) {
        // Linking must happen before the list insert, because linkAt reads the element currently
        // at the index as the new next element.
        linkAt(0, element);
        super.add(0, element);
    }

    public void addLast(final Element element) {
        // linkAtEnd reads getLast() before the add, so the element being added is not yet the last
        // one.
        linkAtEnd(element);
        super.add(element);
    }

    @Override
    public boolean addAll(final Collection c) {
        int start = size();
        boolean rtn = super.addAll(c);
        // Relinks from the old end, so the previous last element gets its next set to the first
        // added element.
        relinkRange(start, c.size());
        return rtn;
    }

    @Override
    public boolean addAll(final int index, final Collection c) {
        // Links are fixed after the list change because relinkRange reads neighbours by index.
        boolean rtn = super.addAll(index, c);
        relinkRange(index, c.size());
        return rtn;
    }

    public Element replaceAt(final int index, final Element element) {
        Element val = get(index);
        // The new element takes over the old one's neighbours, and the neighbours are pointed at
        // the new element.
        element._setPrev(val.getPrev());
        element._setNext(val.getNext());
        if (val.getPrev() != null)
            val.getPrev()._setNext(element);
        if (val.getNext() != null)
            val.getNext()._setPrev(element);
        element.setParent(parent);
        element.setHdr(header);
        return super.set(index, element);
    }

    /**
     * Appends an element to the body and makes it the most recent element.
     *
     * @param element the item being added
     * @return true (as per the general contract of the Collection.add method).
     */
    public boolean append(final Element element) {
        // Unlike addLast, append also records the element as mostRecent.
        linkAtEnd(element);
        mostRecent = element;
        return super.add(element);
    }

    public void insertAt(final int index, final Element element) {
        linkAt(index, element);
        mostRecent = element;
        super.add(index, element);
    }

    private void linkAtEnd(final Element element) {
        element.setParent(parent);
        element.setHdr(header);
        element._setNext(null);
        if (size() == 0) {
            element._setPrev(null);
            return;
        }

        Element end = getLast();
        end._setNext(element);
        element._setPrev(end);
    }

    private void linkAt(final int index, final Element element) {
        element.setParent(parent);
        element.setHdr(header);
        // An index at or past the end is treated as an append so the old last element gets its
        // next link.
        if (index >= size()) {
            linkAtEnd(element);
            return;
        }

        Element nextElem = get(index);
        Element prevElem = nextElem.getPrev();
        element._setPrev(prevElem);
        element._setNext(nextElem);
        // prevElem is null when inserting at the front of a list whose first element has no prev.
        if (prevElem != null)
            prevElem._setNext(element);
        if (nextElem != null)
            nextElem._setPrev(element);
    }

    private void relinkRange(int start, int count) {
        // removeRange passes fromIndex - 1, which is -1 when removing from the front; clamping
        // makes that start at 0 with a null prev.
        start = Math.max(0, start);
        // The element before start is the anchor, so the first relinked element gets a correct
        // prev and the anchor gets a correct next.
        Element prev = start == 0 ? null : get(start - 1);
        // The loop runs while count >= 0, so it visits up to count + 1 elements: the added range
        // plus the element after it, whose prev link must now point at the last added element.
        // With count 2 from removeRange it visits three elements.
        for (ListIterator it = listIterator(start); it.hasNext() && count >= 0; count --) {
            Element elem = (Element)it.next();
            elem.setParent(parent);
            elem.setHdr(header);
            elem._setPrev(prev);
            // Only the true last element of the list gets a null next; an element in the middle
            // keeps its next until the following pass sets it through prev._setNext.
            if (! it.hasNext())
                elem._setNext(null);
            if (prev != null)  prev._setNext(elem);
            prev = elem;
        }
    }

    public Element removeAt(final int index) {
        // Unlinking reads the element's own prev/next, so it has to happen before the list
        // removal.
        unlink(get(index));
        return super.remove(index);
    }

    /**
     * Remove child objects based on the reference id instead of equality.
     * This avoids calling equals() on dissimilar objects.
     *
     * @param element the child object to be removed
     * @return true if removed, false if not present
     */
    public boolean removeByReferenceId(final Element element) {
        unlink(element);
        // Removes every entry sharing the reference id. The element is unlinked once even if it is
        // not in the list, in which case its neighbours are still joined.
        return super.removeIf(elemOn -> (elemOn.getReferenceId() == element.getReferenceId()));
    }

    public Element removeFirst() {
        unlink(getFirst());
        return super.remove(0);
    }

    public Element removeLast() {
        unlink(getLast());
        return super.remove(size() - 1);
    }

    @Override
    public void removeRange(final int fromIndex, final int toIndex) {
        super.removeRange(fromIndex, toIndex);
        // After the shift, the element at fromIndex - 1 and the one now at fromIndex must be
        // linked to each other; relinkRange visits count + 1 elements from the clamped start.
        relinkRange(fromIndex - 1, 2);        // just before and the newly shifted one
    }

    @Override
    public boolean removeAll(final Collection c) {
        // Unlike the other remove paths, this one does not update prev/next links of the remaining
        // elements.
        return(super.removeAll(c));
    }

    private void unlink(final Element elem) {
        // The removed element keeps its own prev/next; only its neighbours are rejoined around it.
        if (elem.getNext() != null)
            elem.getNext()._setPrev(elem.getPrev());
        if (elem.getPrev() != null)
            elem.getPrev()._setNext(elem.getNext());
    }

    /**
     * Compute the bounds of an area.
     *
     * @param lineOn the line the area starts in, or null.
     * @param breakIndex the starting point in the list.
     * @param ignoreLeading If true, then ignore any leading provided with runs or paragraphs.
     * @return coordinates of the area
     */
    public RectangleInt computeBounds(ElementLine lineOn, final int breakIndex, final boolean ignoreLeading) {
        RectangleInt rect = null;
        ElementChar runProps = null;

        // build bounds starting at breakIndex
        for (ListIterator li = listIterator(breakIndex); li.hasNext(); ) {
            Element elem = (Element)li.next();

            switch (elem.getType()) {

                // A line becomes the current line for the text that follows, which uses its ascent
                // and descent.
                case Element.TYPE_EOLN:
                    lineOn = (ElementLine)elem;
                    break;

                case Element.TYPE_PARA: {
                    ElementPara para = (ElementPara) elem;
                    // A paragraph is also a line, so text after it is measured with the
                    // paragraph's ascent and descent.
                    lineOn = para;
                    if (rect == null) {
                        rect = new RectangleInt(para.getRect());
                        if (ignoreLeading)
                            rect.height -= para.getLeading();
                    } else {
                        if (! ignoreLeading)
                            rect.applyUnionIgnoreNull(para.getRect());
                        else {
                            int bottom = rect.getBottom();
                            rect.applyUnionIgnoreNull(para.getRect());
                            // The bottom only grows as far as the new paragraph's bottom less its
                            // leading, but it never drops below the earlier bottom.
                            rect.setBottom(Math.max(bottom, rect.getBottom() - para.getLeading()));
                        }
                    }
                    break;
                }

                case Element.TYPE_CHAR:
                    // Run properties stay in effect for every text element that follows until the
                    // next run.
                    runProps = (ElementChar) elem;
                    break;

                case Element.TYPE_TEXT: {
                    ElementText text = (ElementText) elem;
                    if (rect == null)
                        rect = new RectangleInt(text.getPosX(), text.getPosY(), 0, 0);

                    rect.x = Math.min(rect.x, text.getPosX());
                    rect.setRight(Math.max(rect.getRight(), text.getPosX() + text.getWidth()));
                    if (lineOn == null) {
                        DebugException2.breakIfDebug();            // shouldn't have text with no line!!!
                        rect.y = Math.min(rect.y, text.getPosY());
                        rect.setBottom(Math.max(rect.getBottom(), text.getPosY()));
                    } else if ((runProps == null) || (runProps.hasNoPositionShift())) {  // runs out of the normal position don't add the line's height
                        rect.y = Math.min(rect.y, text.getPosY() - lineOn.getAscent());
                        rect.setBottom(Math.max(rect.getBottom(), text.getPosY() + lineOn.getDescent() + (ignoreLeading ? 0 : lineOn.getLeading())));
                    }
                    break;
                }

                case Element.TYPE_TABLE: {
                    ElementTable table = (ElementTable) elem;
                    if (table.getRowCount() == 0)
                        break;
                    // A table's extent is taken from its first and last row bounds only; an empty
                    // table adds nothing.
                    if (rect == null)
                        rect = new RectangleInt(table.getRow(0).getBounds());
                    else
                        rect.applyUnionIgnoreNull(table.getRow(0).getBounds());
                    rect.applyUnionIgnoreNull(table.getRow(table.getRowCount() - 1).getBounds());
                    break;
                }

                default:
                    break;
            }
            if (elem instanceof IElementBody) {
                ListBody body = ((IElementBody) elem).getListBody();
                // A nested body starts at index 0 but inherits the current line, so text inside a
                // body without its own line still uses the outer line metrics.
                RectangleInt rectBody = body.computeBounds(lineOn, 0, ignoreLeading);
                if (rect == null)
                    rect = rectBody;
                else
                    rect.applyUnionIgnoreNull(rectBody);
            }
        }

        if (rect == null)
            return new RectangleInt();               // nothing found, return an empty rect
        return rect;
    }

    /**
     * Adjust the absolute vertical positions on a page.
     *
     * @param adjust How much to adjust it by.
     * @param adjustAbsPos If true, do all elements, else skip if it is positioned.
     */
    public void shiftPositions(final int adjust, final boolean adjustAbsPos) {
        DocIterator docIterator = new DocIterator(this);

        while (docIterator.hasNext()) {
            Element elem = docIterator.advance();

            // With adjustAbsPos false, both absolutely positioned elements and everything inside
            // them keep their positions.
            if ((!adjustAbsPos) && ((elem.isAbsolutelyPositioned()) || (docIterator.isInAbsolutelyPositioned()))) {
                continue;
            }

            switch (elem.getType()) {
                case Element.TYPE_TABLE: {
                    ElementTable table = (ElementTable) elem;

                    table.setPosY(table.getPosY() - adjust);
                    break;
                }

                case Element.TYPE_ROW: {
                    ElementRow row = (ElementRow) elem;

                    row.getBounds().y -= adjust;
                    break;
                }
                case Element.TYPE_CELL: {
                    ElementCell cell = (ElementCell) elem;

                    if (cell.getBounds() != null) {
                        cell.getBounds().y -= adjust;
                    }
                    if (cell.getCrop() != null) {
                        cell.getCrop().y -= adjust;
                    }
                    // The cell's max line tracks its bounds, so it shifts by the same amount.
                    cell.setYMaxLine(cell.getYMaxLine() - adjust);
                    break;
                }

                case Element.TYPE_TEXT:
                case Element.TYPE_FOOTNOTE_REFERENCE:
                case Element.TYPE_FOOTNOTE_REF:
                    ((ElementPosition)elem).setPosY(((ElementPosition)elem).getPosY() - adjust);
                    break;

                case Element.TYPE_PARA:
                    ((ElementPara)elem).getRect().y -= adjust;
                    break;

                case Element.TYPE_PICT:
                case Element.TYPE_OBJECT:
                    ElementPict pict = (ElementPict)elem;
                    // Pictures of this format keep their position; the continue leaves the switch
                    // and moves on to the next element.
                    if (pict.getPicture().getType() == 51) {
                        continue;
                    }
                    pict.setPosY(pict.getPosY() - adjust);
                    break;

                case Element.TYPE_TEXTBOX: {
                    DebugException2.breakIfDebug();                      // i.e. we shouldn't be moving this one
                    ((ElementTextbox)elem).setPosY(((ElementTextbox)elem).getPosY() - adjust);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Copies the current body to a new body.
     *
     * @param parent the parent
     * @return a new identical body with correct references to the parent
     */
    public ListBody duplicate(final Element parent) {
        return copyElements(new ListBody(size(), parent));
    }

    /**
     * Copies the current body to a new body.
     *
     * @param parentHeader the parent header
     * @return a new identical body with correct references to the header
     */
    public ListBody duplicateWithHeader(final DocHeader parentHeader) {
        return copyElements(new ListBody(parentHeader));
    }
    /**
     * Elements are added with addLast, so the copy's links, parent and header come from the target
     * body, and mostRecent stays unset.
     */
    private ListBody copyElements(final ListBody body) {
        ListIterator<Element> li = listIterator(0);
        while (li.hasNext()) {
            Element elem = li.next();
            if (elem instanceof ElementTable) {
                // Tables are built through the ElementTable copy constructor, not duplicate(), and
                // do not go through the body copy below.
                ElementTable newTable = new ElementTable(((ElementTable)elem), 3, 3, 0);
                body.addLast(newTable);
                continue;
            }
            Element dup = elem.duplicate(3, elem instanceof ElementSection ? 3 : 0);

            if (dup instanceof IElementBody) {              // fix up any subtags
                ((IElementBody)dup).getListBody().addAll(((IElementBody)elem).getListBody().duplicate(dup));
            }

            body.addLast(dup);
        }
        return(body);
    }

    /**
     * Normalizes everything in this block without resetting the layout of the elements.
     */
    public void resetLayoutAll() {
        normalizeElements(new DocIterator(this), false);
    }

    /**
     * Resets the layout on everything in this range.
     * (The range should be for whole elements.)
     *
     * @param startIndex The index to start at.
     * @param numElements The number of elements to process.
     */
    public void resetLayoutRange(final int startIndex, final int numElements) {
        normalizeElements(new DocIterator(this, startIndex, numElements), true);
    }

    /**
     * Normalize all of the elements in this area: joins content split over pages back together.
     */
    public void normalizeElements(final DocIterator docIterator, final boolean resetElements) {
        AssertDocBody.assertBody(this);

        Map<Integer, VertMergeInfo> vertMergeInfo = new HashMap<>();        // by reference id of the cell
        // Elements whose root-level index is at or before this mark count as root elements; only
        // root cells that continue from a previous page start a vertical merge.
        final int indexRootStart = docIterator.iteratorAt(0).nextIndex() + 1;
        // Start of the range scanned at the end for redundant section breaks.
        int startCheck = docIterator.topIterator().nextIndex();
        List<ElementTextbox> nextTextboxes = new ArrayList<>();
        Map<Integer, ElementTextbox> firstTextboxes = new HashMap<>();

        // reference id -> element; elements are referenced by reference id only.
        Map<Integer, Object> mapElementToRemove = new HashMap<>();

        while (docIterator.hasNext()) {
            Element element = docIterator.advance();

            if (element instanceof ElementSectionEnd) {
                continue;
            }

            final boolean isRootElement = (docIterator.iteratorAt(0).nextIndex() <= indexRootStart);
            if (isSkippable(element)) {
                docIterator.remove();
                continue;
            }

            // page break
            IElementPageBreak elemPb = (element instanceof IElementPageBreak ? (IElementPageBreak)element : null);
            // An element whose content was already absorbed is removed when reached, as is a
            // non-root page break that continues from a before element.
            if (mapElementToRemove.containsKey(element.getReferenceId()) || (!isRootElement && elemPb != null && elemPb.getBefore() != null)) {
                docIterator.remove();
                mapElementToRemove.remove(element.getReferenceId());
                continue;
            }

            // textbox
            if (element instanceof ElementTextbox) {
                ElementTextbox textbox = (ElementTextbox)element;
                if (textbox.getPrevTextbox() != null) {
                    nextTextboxes.add(textbox);
                } else {
                    firstTextboxes.put(textbox.getReferenceId(), textbox);
                    if (textbox.getNextTextbox() != null) {
                        // we have a textbox with next pages
                        docIterator.savePosition();
                        ElementTextbox textboxNext = textbox.getNextTextbox();
                        while (textboxNext != null) {
                            Iterator<Element> itNext = textboxNext.getListBody().iterator();
                            while (itNext.hasNext()) {
                                Element elemNext = itNext.next();
                                // All following textboxes in the chain are emptied into the first
                                // one; the emptied ones are still cleared again at the end if
                                // their first textbox was seen.
                                textbox.getListBody().append(elemNext);
                            }
                            textboxNext.getListBody().clear();
                            textboxNext = textboxNext.getNextTextbox();
                        }
                        docIterator.restorePosition();
                    }
                }
            }

            if (resetElements) {
                element.resetLayout();
            }

            // vertical / horizontal merge
            ElementCell cellOn = (element instanceof ElementCell ? (ElementCell) element : null);

            // vertical merge
            if (cellOn != null && cellOn.getVertMergeNextPage() != null
                    && (cellOn.getVertMergePrevPage() == null || isRootElement)) {
                docIterator.savePosition();
                // the cells on the following pages are merged into cellOn and registered under it
                vertMergeInfo.put(cellOn.getReferenceId(), new VertMergeInfo(cellOn));
                ElementCell cellNext;
                for (ElementCell cellSrc = cellOn.getVertMergeNextPage(); cellSrc != null; cellSrc = cellNext) {
                    // Continuation cells get an entry pointing at cellOn as top cell, so later
                    // lookups redirect to cellOn's list.
                    vertMergeInfo.put(cellSrc.getReferenceId(), new VertMergeInfo(cellSrc, cellOn));

                    if (cellSrc.getPrevCell() == null) {
                        registerVertMerge(vertMergeInfo, cellSrc, false);
                    }

                    // move the cellSrc body elements to cellOn (except page breaks that have a before link)
                    for (Iterator iterator = cellSrc.getBody().iterator(); iterator.hasNext(); ) {
                        Element elemInCell = (Element) iterator.next();
                        if ((elemInCell instanceof IElementPageBreak) && ((IElementPageBreak) elemInCell).getBefore() != null) {
                            continue;
                        }
                        cellOn.getBody().append(elemInCell);
                    }
                    // The source cell is emptied and unlinked but stays in the tree; only its
                    // content moves.
                    cellSrc.clearBody();

                    // break vert merge link
                    cellNext = cellSrc.getVertMergeNextPage();
                    cellSrc.clearVertMerge();
                    cellSrc.setVertMergePrevPage((ElementCell) null);
                    cellSrc.setVertMergeNextPage((ElementCell) null);
                }

                // remove link
                cellOn.setVertMergeNextPage((ElementCell) null);
                docIterator.restorePosition();

            } else if (elemPb != null && elemPb.getAfter() != null) {
                IElementBody elemBody = (element instanceof IElementBody ? (IElementBody) element : null);
                if (elemBody != null) {
                    docIterator.savePosition();
                    IElementPageBreak elemPbDest = elemPb;
                    ListBody bodyDest = elemBody.getListBody();
                    // Each following page-break element gives its body to the first one and is
                    // queued for removal.
                    while (elemPb.getAfter() != null) {
                        elemPb = (IElementPageBreak) elemPb.getAfter();
                        bodyDest.addAll(((IElementBody)elemPb).getListBody());    // Move the body of the contents to the new element, and invalidate the rest
                        mapElementToRemove.put(((Element)elemPb).getReferenceId(), elemPb);
                    }

                    elemPbDest.setAfter(null);
                    docIterator.restorePosition();

                } else if (element instanceof ElementTable) {
                    // join the rows of the following split tables into a single table

                    ElementTable tableDest = (ElementTable)element;
                    ElementTable tableSrc = tableDest;
                    // If the last row broke inside itself, the first real row of the next part
                    // continues that row and is skipped, not added again.
                    boolean isBreakWithin =  tableDest.getLastRow().isBreakWithin();

                    while (tableSrc.getNextTable() != null) {
                        tableSrc = tableSrc.getNextTable();

                        // add rows if they are not tagged as duplicated header
                        int rowIndex = 0;
                        ElementRow rowSrc;
                        for (; rowIndex < tableSrc.getRowCount(); rowIndex++) {
                            rowSrc = tableSrc.getRow(rowIndex);
                            // Duplicated header rows at the top of each continued part are
                            // dropped.
                            if (! rowSrc.isDuplicatedHeader()) {
                                break;                               // done with this bunch
                            }
                        }

                        if (rowIndex < tableSrc.getRowCount()) {
                            if (isBreakWithin) {
                                isBreakWithin = tableSrc.getRow(rowIndex).isBreakWithin();
                                rowIndex ++;                  // first row was whatever.
                            } else {
                                isBreakWithin = tableSrc.getRow(rowIndex).isBreakWithin();
                            }

                            for (; rowIndex < tableSrc.getRowCount(); rowIndex++) {
                                rowSrc = tableSrc.getRow(rowIndex);
                                isBreakWithin = rowSrc.isBreakWithin();
                                tableDest.addRow(rowSrc);
                            }
                        }
                        // The source table is removed later even if all its rows were duplicated
                        // headers.
                        mapElementToRemove.put(tableSrc.getReferenceId(), tableSrc);

                    }
                    tableDest.setAfter((Element)null);
                    // Rows from several tables were appended, so renumbering gives them one
                    // sequence.
                    tableDest.renumberRows();

                } else if (cellOn == null) {
                    // A page-break element with an after link that has no body, is not a table and
                    // is not a cell is expected to be a row whose cells are handled separately.
                    AssertException._assert(element instanceof ElementRow);
                    // cells and rows already moved

                } else if (cellOn.hasVertMergeParent()) {
                    // horizontally split vertically merged cell
                    registerVertMerge(vertMergeInfo, cellOn, true);

                } else if (cellOn.getVertMergePrevPage() != null) {
                    // cell is linked to a previous page, register it with its top cell
                    DebugException2.breakIfDebug();
                    registerVertMerge(vertMergeInfo, cellOn, false);

                } else {
                    if (cellOn.isVertMergeStart()) {
                        DebugException2.breakIfDebug();
                        vertMergeInfo.put(cellOn.getReferenceId(), new VertMergeInfo(cellOn));
                    }

                    // get top cell info and register current cell
                    VertMergeInfo vmi = vertMergeInfo.get(cellOn.getReferenceId());
                    if (vmi != null && !vmi.isTopCell()) {
                        vmi = vertMergeInfo.get(vmi.getTopCell().getReferenceId());
                        // A continuation cell is added to its top cell's list, never to its own.
                        vmi.getCells().add(cellOn);
                    }

                    // horizontal merging
                    if (cellOn.getNextCell() == null) continue;  // nothing to merge

                    // with next cells
                    ElementCell cellSrc = cellOn;
                    docIterator.savePosition();
                    while (cellSrc.getNextCell() != null) {
                        cellSrc = (cellSrc.getNextCell());
                        for (Iterator iterator1 = cellSrc.getBody().iterator(); iterator1.hasNext(); ) {
                            Element elemInCell = (Element) iterator1.next();
                            if ((elemInCell instanceof IElementPageBreak) &&
                                    ((IElementPageBreak) elemInCell).getBefore() != null) {
                                continue;                                               // They will be removed later
                            }
                            cellOn.getBody().append(elemInCell);
                        }
                        // Horizontally continued cells give their content to cellOn and are queued
                        // for removal.
                        mapElementToRemove.put(cellSrc.getReferenceId(), cellSrc);
                    }
                    docIterator.restorePosition();

                    // update cell properties
                    cellOn.setAfter((Element) null);
                }

            } else if (element instanceof ElementCell) {

                if (cellOn.getVertMergePrevPage() != null && !isRootElement) {
                    DebugException2.breakIfDebug();
                    continue;                                                     // do not process cell pushed in page

                } else if (cellOn.isVertMergeStart()) {
                    // no merge of horizontal cells, but register start of the vertical range
                    vertMergeInfo.put(cellOn.getReferenceId(), new VertMergeInfo(cellOn));

                } else if (cellOn.hasVertMergeParent()) {
                    // find parent
                    registerVertMerge(vertMergeInfo, cellOn, true);
                }
            }
        }

        // remove elements where still on the tree
        Iterator<Map.Entry<Integer, Object>> it = mapElementToRemove.entrySet().iterator();
        // First try direct removal from this list; entries not found here stay for a deeper
        // search.
        while (it.hasNext()) {
            Map.Entry<Integer, Object> entry = it.next();
            int indexFound = indexOfById((Element) entry.getValue());
            if (indexFound >= 0) {
                removeAt(indexFound);
                it.remove ();
            }
        }

        // final check to make sure that any remaining merged elements are removed
        if (mapElementToRemove.size() > 0) {
            DebugException2.breakIfDebug();

            // Search the whole tree for queued elements still present in nested bodies.
            DocIterator diAll = new DocIterator(docIterator, false);

            while (diAll.hasNext()) {
                Element elementOn = diAll.advance();
                if (! mapElementToRemove.containsKey(elementOn.getReferenceId())) {
                    continue;
                }
                DebugException2.breakIfDebug();           // this should not happen!
                diAll.remove();
                mapElementToRemove.remove(elementOn.getReferenceId());
                if (mapElementToRemove.size() == 0) break;
            }
        }

        // Only top-cell entries with collected cells change the tree; continuation entries only
        // redirect.
        for (VertMergeInfo vmi : vertMergeInfo.values()) {
            if (!vmi.isTopCell() || vmi.getCells().size() == 0) {
                continue;
            }

            // set span of top cell
            vmi.getCell().setVertMergeSpan(vmi.getCells().size() + 1);
            for (ElementCell cell : vmi.getCells()) {
                cell.setVertMergeParent(vmi.getCell());
                cell.setVertMergeSpan(0);
                cell.setVertMerge(false);
            }
            // Only the last collected cell keeps the vertical-merge flag set.
            vmi.getCells().get(vmi.getCells().size() - 1).setVertMerge(true);
        }

        // remove any textbox where the first textbox of the chain is also present
        for (ElementTextbox textbox : nextTextboxes) {
            // search first textbox
            ElementTextbox prevTextbox = textbox.getPrevTextbox();
            // The walk goes back to the head of the chain so it can be checked against the first
            // textboxes seen.
            while (prevTextbox.getPrevTextbox() != null) {
                prevTextbox = prevTextbox.getPrevTextbox();
            }
            if (firstTextboxes.containsKey(prevTextbox.getReferenceId())) {
                textbox.getListBody().clear();
            }
        }

        // remove unnecessary section breaks.
        TableIterator ti = docIterator.iteratorAt(0);
        Element prevElem = null;
        // The end bound is taken at least from the original start, and the start is moved back two
        // so breaks next to the edited range are also compared.
        final int endCheck = Math.max(startCheck, ti.nextIndex()) + 1;
        startCheck = Math.max(0, startCheck - 2);            // Look at the elements before just in case
        for (ListIterator li = ti.getBody().listIterator(startCheck); li.hasNext() && li.nextIndex() < endCheck; ) {
            Element elemOn = (Element)li.next();
            if ((prevElem != null) && (prevElem instanceof ElementBreak) && (elemOn instanceof ElementBreak)) {
                int prevType = ((ElementBreak)prevElem).getBreakType();
                int onType = ((ElementBreak)elemOn).getBreakType();
                // A break of type 2 is dropped when it follows a break of type 1 or 2.
                if (onType == 2
                        && (prevType == 1
                        || prevType == 2)) {
                    DebugException2.breakIfDebug();
                    li.remove();
                } else if (onType == 1 && prevType == 2) {
                    // When a type 1 break follows a type 2 one, the earlier break is removed by
                    // stepping back twice. The iterator then stands on the kept break, which
                    // becomes prevElem.
                    li.previous();            // back over elemOn
                    li.previous();            // back over prevElem
                    li.remove();              // prevElem removed
                    prevElem = (Element)li.next();
                } else {
                    prevElem = elemOn;
                }
            } else {
                prevElem = elemOn;
            }
        }
        AssertDocBody.assertBody(this);
    }

    /**
     * Register a cell in vertical merge.
     *
     * @param useParent True to use the vertical merge parent, false to follow the previous pages.
     */
    private void registerVertMerge(final Map<Integer, VertMergeInfo> vertMergeInfo, final ElementCell cell,
                                   final boolean useParent) {
        ElementCell cellParent;
        if (useParent) {
            cellParent = cell.getVertMergeParent();
        } else {
            // Without useParent the top cell is found by following previous-page links to the
            // start of the chain.
            cellParent = cell.getVertMergePrevPage();
            while (cellParent.getVertMergePrevPage() != null) {
                cellParent = cellParent.getVertMergePrevPage();
            }
        }
        VertMergeInfo vmi = vertMergeInfo.get(cellParent.getReferenceId());

        // register current cell
        if (vmi == null) {
            vmi = new VertMergeInfo(cellParent);
            vertMergeInfo.put(cellParent.getReferenceId(), vmi);

        }
        // An entry that is itself a continuation redirects to its top cell's entry.
        if (!vmi.isTopCell()) {
            vmi = vertMergeInfo.get(vmi.getTopCell().getReferenceId());
        }
        vmi.getCells().add(cell);
    }

    /**
     * Remove all soft elements (page breaks, etc).
     */
    public void stripSoft() {
        for (Iterator<Element> it = iterator(); it.hasNext(); ) {
            Element element = it.next();

            if (isSkippable(element)) {
                it.remove();
                continue;
            }
            // Kept elements strip soft content from their own children.
            element.stripSoftElements();
        }
    }

    /**
     * Breaks of types 2, 3, 4, 5 and 7, end-of-line elements of type 2, and footnote blocks are
     * soft content: they are removed during normalizing and stripping.
     */
    private static boolean isSkippable(final Element element) {
        if (element instanceof ElementBreak) {
            ElementBreak elemBreak = (ElementBreak) element;

            if ((elemBreak.getBreakType() != 7) &&
                    (elemBreak.getBreakType() != 3) &&
                    (elemBreak.getBreakType() != 5) &&
                    (elemBreak.getBreakType() != 2) &&
                    (elemBreak.getBreakType() != 4))
                return false;
            return true;
        } else if (element instanceof ElementEoln) {
            if (((ElementEoln)element).getBreakType() == 2)
                return(true);
            return false;
        }
        else if (element instanceof ElementFootnoteBlock)
            return(true);
        return false;
    }

    /**
     * The index of a certain element based on the Reference Id. (indexOf is based on equals and equals is often defined
     * by the xml properties of the element, and so for any given element, there could be any number of equal ones in the list.)
     *
     * @param el The Element to search for.
     * @return The index, or -1 if not found.
     */
    public int indexOfById(final Element el) {
        // Compares by reference id, so an equal but different element is not found.
        for (ListIterator<Element> it = listIterator(); it.hasNext(); ) {
            Element elemOn = it.next();
            if (elemOn.getReferenceId() == el.getReferenceId())
                return(it.previousIndex());
        }
        return(-1);
    }

    public boolean hasType(final int type) {
        return(findByType(type) != null);
    }

    /**
     * Find an element of a certain type(in the current body and all sub-bodies), in a depth first recursive search.
     *
     * @param type The integer type to find.
     * @return The element (or null if not found)
     */
    public Element findByType(final int type) {
        for (ListIterator<Element> it = listIterator(); it.hasNext(); ) {
            Element elemOn = it.next();
            if (elemOn.getType() == type)
                return(elemOn);
            if (elemOn instanceof IElementBody) {
                Element e = ((IElementBody)elemOn).getListBody().findByType(type);
                if (e != null)
                    return(e);
            }
        }
        return(null);
    }

    public boolean hasTag(final int type) {
        return(findTag(type) != null);
    }

    /**
     * Find a tag of a certain type(in the current body and all sub-bodies), in a depth first recursive search.
     *
     * @param type The integer type to find.
     * @return The tag (or null if not found)
     */
    public BaseTag findTag(final int type) {
        for (ListIterator<Element> it = listIterator(); it.hasNext(); ) {
            Element elemOn = it.next();
            if ((elemOn instanceof BaseTag) && (((BaseTag)elemOn).getXmlType() == type))
                return((BaseTag)elemOn);
            if (elemOn instanceof IElementBody) {
                BaseTag bt = ((IElementBody)elemOn).getListBody().findTag(type);
                if (bt != null)
                    return(bt);
            }
        }
        return(null);
    }

    /**
     * Unlike findTag, this collects every match, in depth-first order.
     */
    public List<? extends BaseTag> findTags(final int type) {
        List<BaseTag> tags = new ArrayList<>();
        for (ListIterator<Element> it = listIterator(); it.hasNext(); ) {
            Element elemOn = it.next();
            if ((elemOn instanceof BaseTag) && (((BaseTag)elemOn).getXmlType() == type))
                tags.add((BaseTag)elemOn);
            if (elemOn instanceof IElementBody)
                tags.addAll(((IElementBody)elemOn).getListBody().findTags(type));
        }
        return(tags);
    }

	/**
	 * Get the value of Parent.
	 *
	 * @return Parent as Element.
	 */
	public Element getParent() {
		return parent;
	}

	/**
	 * Set the value of Parent, also on all elements in this body.
	 *
	 * @param parent Value to assign to Parent.
	 */
    public void setParent(final Element parent) {
		// Only direct children get the new parent; elements in nested bodies keep theirs.
		this.parent = parent;
        for (Iterator iterator = this.iterator(); iterator.hasNext(); ) {
            Element element = (Element) iterator.next();
            element.setParent(parent);
        }

    }

	/**
	 * Get the value of Header.
	 *
	 * @return Value of Header.
	 */
	public DocHeader getHeader() {
		return header;
	}

    public Element getMostRecent() {
        return mostRecent;
    }

    public void setMostRecent(final Element mostRecent) {
        this.mostRecent = mostRecent;
    }

	/**
	 * Set the value of Header, also on all elements in this body.
	 *
	 * @param docHeader Value to assign to Header.
	 */
    public void setHeader(final DocHeader docHeader) {
    	header = docHeader;
        for (Iterator iterator = this.iterator(); iterator.hasNext(); ) {
            Element element = (Element) iterator.next();
            element.setHdr(docHeader);
        }
    }

    @Override
    public Element remove(final int i) {
        return(removeAt(i));
    }

    @Override
    public void add( final int i, final Element o) {
        insertAt(i, o);
    }
    @Override
    public boolean add( final Element o) {
        return append(o);
    }
    @Override
    public Element set( final int i, final Element o) {
        return(replaceAt(i, o));
    }

    /**
     * Internal helper class used in normalizing elements.
     */
    private static class VertMergeInfo {
        private ElementCell cell;
        private ArrayList<ElementCell> cells;
        private ElementCell topCell;

        private VertMergeInfo(final ElementCell firstCell) {
            this.cell = firstCell;
            this.cells = new ArrayList<>();
        }

        private VertMergeInfo(final ElementCell firstCell, final ElementCell topFirstCell) {
            this.cell = firstCell;
            this.topCell = topFirstCell;
        }

        public ElementCell getCell() {
            return this.cell;
        }

        public ArrayList<ElementCell> getCells() {
            return this.cells;
        }

        public ElementCell getTopCell() {
            return this.topCell;
        }

        public boolean isTopCell() {
            // The top cell is the only kind of entry that has a cells list.
            return this.cells != null;
        }
    }
}
