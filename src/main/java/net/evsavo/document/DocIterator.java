package net.evsavo.document;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteEnd;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementFootnotesDoc;
import net.evsavo.document.element.word.ElementFootnotesDocEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.DebugException2;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.util.AssertException;

/**
 * DocIterator is kind of a super iterator that can iterate over the document.
 */
public class DocIterator implements ListIterator {

    /**
     * main story
     */
    public static final int STORY_MAIN = 0;

    /**
     * Header/footers
     */
    public static final int STORY_HEADER = 1;

    /**
     * Footnotes
     */
    public static final int STORY_FOOTNOTE = 2;

    /**
     * which story we are in.
     */
    protected int storyMode = STORY_MAIN;

    /**
     * document header information.
     */
    private DocHeader header;

    /**
     * stack of iterators, one per nesting level.
     */
    private Stack<TableIterator> iterators = new Stack<TableIterator>();

    /**
     * set if the top iterator is finished and is to be popped on the next advance.
     */
    private boolean topDetached;

    /**
     * set if the last advance entered a new body or table.
     */
    private boolean justEntered;

    /**
     * current section.
     */
    private ElementSection section;

    /**
     * section waiting to be entered after the end of the current section is returned.
     */
    private ElementSection pendingSection;

    /**
     * set if in startup and no next has been called.
     */
    private boolean atStart = true;

    /**
     * depth of base in nested iterator handling.
     */
    private int baseDepth;

    /**
     * number of entries we keep track of in history.
     */
    public static final int HISTORY_SIZE = 4;

    /**
     * list of recent history.
     */
    private Element[] history;

    /**
     * index of the next history entry to write.
     */
    private int historyIndex;

    /**
     * footnote id to the section holding its reference.
     */
    private Map<Integer, ElementSection> footnoteSections;

    /**
     * Class set by stopAt: once an element of it is returned, hasNext is false.
     */
    private Class stopClass;

    /**
     * Set when the element of stopClass has been returned.
     */
    private boolean stopped;


    /**
     * Creates an iterator with an empty history.
     */
    protected DocIterator() {
        this.history = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            this.history[ind] = null;
        }
    }


    /**
     * If snapshot, makes a simple copy. Otherwise creates a new iterator over the base body of the given iterator.
     *
     * @param src      source
     * @param snapshot if true, makes a simple copy
     */
    @SuppressWarnings("unchecked")
    public DocIterator(DocIterator src, boolean snapshot) {
        // A snapshot shares header and section and copies the history array. The iterator stack is
        // left empty here; snapshot() fills it with copies of each level.
        if (snapshot) {
            this.storyMode = src.storyMode;
            this.header = src.header;
            this.topDetached = src.topDetached;
            this.justEntered = src.justEntered;
            this.section = src.section;
            this.pendingSection = src.pendingSection;
            this.atStart = src.atStart;
            this.footnoteSections = src.footnoteSections;
            this.stopClass = src.stopClass;
            this.stopped = src.stopped;
            this.baseDepth = src.baseDepth;
            this.historyIndex = src.historyIndex;
            this.history = new Element[src.history.length];
            System.arraycopy(src.history, 0, this.history, 0, HISTORY_SIZE);
            return;
        }

        DebugException2.breakIfDebug();
        this.baseDepth = 0;

        this.history = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            this.history[ind] = null;
        }

        // A new iterator over the source's base body, starting with no section, so no headers and
        // no ElementSectionEnd are produced.
        this.iterators.push(new TableIterator(src.iteratorAt(0).getBody()));
        enterSection((ElementSection) null);
    }


    /**
     * Create a TableIterator inside the body, enter the given section and return.
     *
     * @param body    content to iterate over
     * @param section current section
     */
    public DocIterator(ListBody body, ElementSection section) {
        this.baseDepth = 0;
        // section must not be null here; its header is read before entering.
        this.header = section.getHdr();

        this.history = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            this.history[ind] = null;
        }

        this.iterators.push(new TableIterator(body));
        enterSection(section);
    }


    /**
     * create an iterator on the body.
     *
     * @param body elements to iterate over.
     */
    public DocIterator(ListBody body) {
        this.baseDepth = 0;

        this.history = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            this.history[ind] = null;
        }

        this.iterators.push(new TableIterator(body));
        enterSection((ElementSection) null);
    }


    /**
     * create an iterator on just one para.
     *
     * @param para paragraph to iterate over
     */
    public DocIterator(ElementPara para) {
        this.baseDepth = 0;

        this.history = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            this.history[ind] = null;
        }

        // The iteration runs over a one-element list holding just this para.
        ListBody tempBody = new ListBody(para.getParent());
        tempBody.append(para);
        this.iterators.push(new TableIterator(tempBody));
        enterSection((ElementSection) null);
    }


    /**
     * create an iterator on the body.
     *
     * @param body         elements to iterate over.
     * @param indexStart   first element to start at (0 based)
     * @param numElements  number of elements to do
     */
    public DocIterator(ListBody body, int indexStart, int numElements) {
        this.baseDepth = 0;

        this.history = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            this.history[ind] = null;
        }

        // Only numElements elements, starting at indexStart, are iterated.
        this.iterators.push(new TableIterator(body, indexStart, numElements));
        enterSection((ElementSection) null);
    }


    /**
     * create an iterator on the document begin/end.
     *
     * @param doc source document
     */
    public DocIterator(Document doc) {
        this.baseDepth = 0;
        this.header = doc.getHeader();

        this.history = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            this.history[ind] = null;
        }

        this.iterators.push(new TableIterator(doc.getBody()));
        // Excel format enters no section, so no headers are produced and there is no closing
        // ElementSectionEnd.
        if (doc.getHeader().isExcelFormat())
            enterSection((ElementSection) null);
        else if (!doc.getHeader().hasFootnotes())
            enterSection(doc.getHeader().getSection());
        else {
            // scan the document to find the section of each footnote reference.
            this.footnoteSections = new HashMap<Integer, ElementSection>();
            // A separate iterator scans the whole body first, so footnotes, which are iterated
            // before the main story, know the section of their reference. If a reference id
            // repeats, the last section seen wins.
            DocIterator di = new DocIterator(doc.getBody(), doc.getHeader().getSection());
            while (di.hasNext()) {
                Element element = di.advance();
                if (!(element instanceof ElementFootnoteReference))
                    continue;
                this.footnoteSections.put(((ElementFootnoteReference)element).getRefId(), di.getSection());
            }
            // This holder sits above the base. Mode 3 makes the first advance return
            // ElementFootnotesDoc, and the main section is not entered until the footnotes are
            // done.
            TableIterator ti = new TableIterator(new ListBody(this.header));
            ti.setSectionIndex(0);
            ti.setSectionMode(3);
            this.iterators.push(ti);
        }
    }


    /**
     * create an iterator on a table.
     *
     * @param table        content to iterate over
     * @param section      current section
     * @param tableDepth   depth table is at.
     */
    public DocIterator(ElementTable table, ElementSection section, int tableDepth) {
        // baseDepth is added by tableCount, so an iterator started inside a table counts the
        // tables outside it.
        this.baseDepth = tableDepth;

        this.history = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            this.history[ind] = null;
        }

        this.iterators.push(new TableIterator(table));
        enterSection(section);
    }


    /**
     * get the associated document header information.
     *
     * @return statistics and broad information
     */
    public DocHeader getHeader() {
        return this.header;
    }


    /**
     * Set the current section. Does not manage exit calls, which should have already
     * been made.
     *
     * @param section the new section to activate.
     */
    private void enterSection(ElementSection section) {
        this.section = section;
        if (this.section == null)
            return;

        // stuff the start of the section (if any) onto the stack.
        for (int sectInd = 0; sectInd < 8; sectInd++) {
            // Only the first of slots 0 to 7 with content is pushed, in mode 0. Later slots are
            // found one at a time by advance in mode 2. If no slot has content, nothing is pushed.
            if ((this.section.getHeader(sectInd) == null) || (!this.section.getHeader(sectInd).hasBody()))
                continue;
            TableIterator ti = new TableIterator(this.section.getHeader(sectInd).getBody());
            ti.setSectionIndex(sectInd);
            ti.setSectionMode(0);
            ti.setBodyMode(TableIterator.BODY_MODE.START);
            this.iterators.push(ti);
            break;
        }
    }


    /**
     * Enter the given section at the current position, so the start of its headers and footers
     * is iterated next and the section becomes the current one.
     *
     * @param section section to enter
     */
    public void reset(ElementSection section) {
        enterSection(section);
    }


    /**
     * Is there a valid next element.
     *
     * @return true if there are more elements to display
     */
    @Override
    public boolean hasNext() {
        if (this.stopped)
            return false;
        // While a section is current, at least its ElementSectionEnd is still to come.
        if (this.section != null)
            return true;
        TableIterator ti = topIterator();
        // A top holding a body element that is not finished still owes that body's end element.
        if ((!topDetached) && (ti.getElement() != null))
            return true;

        boolean downOne = this.topDetached;
        switch (ti.getSectionMode()) {
        case 0:
        case 1:
        case 3:
        case 4:
        case 5:
            return true;
        case 2:
            for (int ind = ti.getSectionIndex() + 1; ind < 8; ind++) {
                if ((section.getHeader(ind) != null) && section.getHeader(ind).hasBody())
                    return true;
            }
            downOne = true;
            break;
        case 6:
        case 7:
            downOne = true;
            break;
        }
        // A finished top does not count toward what is left. Neither does a header/footer or
        // footnote level that is about to be popped.
        int size = downOne ? this.iterators.size() - 1 : this.iterators.size();
        if (size == 0)
            return false;
        if (size > 1)
            return true;

        if ((!this.topDetached) && ((ti.getTable() != null) && (size > 1)))
            return true;

        // we are at the end, but we may have processing to do when leaving rows or tables.
        for (int ind = size - 1; ind >= 0; ind--) {
            TableIterator tiChk = this.iterators.get(ind);
            // The walk goes from the top down. Any level with elements left, or a header/footer
            // still open or with a later slot to show, means more output.
            if (tiChk.hasNext())
                return true;

            switch (tiChk.getSectionMode()) {
            case 0:
            case 1:
                return true;

            case 2:
                for (int hdrOn = tiChk.getSectionIndex() + 1; hdrOn < 8; hdrOn++) {
                    if ((section.getHeader(hdrOn) != null) && section.getHeader(hdrOn).hasBody())
                        return true;
                }
                break;
            }
        }

        return false;
    }


    /**
     * Peek at the next element and return it without changing our spot.
     *
     * @return the next element
     * @throws java.util.NoSuchElementException if there are no more elements
     */
    public Element peek() throws NoSuchElementException {
        // Follows the same decisions as advance without moving. Synthetic start and end elements
        // are built fresh on each call, so compare results by type, not by identity.
        boolean downOne = this.topDetached;
        int size = downOne ? this.iterators.size() - 1 : this.iterators.size();
        TableIterator ti = this.iterators.get(size - 1);
        switch (ti.getSectionMode()) {
        case 0:
            return new ElementHeader(ti.getSectionIndex(), this.section.getHeader(ti.getSectionIndex()));
        case 1:
            if (ti.hasNext())
                return ti.peekNext();
            return new ElementHeaderEnd();
        case 2:
            for (int ind = ti.getSectionIndex() + 1; ind < 8; ind++) {
                if ((section.getHeader(ind) != null) && section.getHeader(ind).hasBody())
                    return new ElementHeader(ind, section.getHeader(ind));
            }
            downOne = true;
            break;
        case 3:
            DebugException2.breakIfDebug();
            return new ElementFootnotesDoc();
        case 4:
            DebugException2.breakIfDebug();
            return new ElementFootnote(header.getFootnoteAt(ti.getSectionIndex()), 0);
        case 5:
            if (ti.hasNext())
                return ti.peekNext();
            DebugException2.breakIfDebug();
            return new ElementFootnoteEnd(header.getFootnoteAt(ti.getSectionIndex()));
        case 6:
            DebugException2.breakIfDebug();
            int footnoteInd = ti.getSectionIndex() + 1;
            if (footnoteInd < header.getFootnoteCount()) {
                DebugException2.breakIfDebug();
                return header.getFootnoteAt(footnoteInd);
            }
            DebugException2.breakIfDebug();
            return new ElementFootnotesDocEnd(new ElementFootnotesDoc());
        case 7:
            DebugException2.breakIfDebug();
            for (int ind = 0; ind < 8; ind++) {
                if ((section.getHeader(ind) != null) && section.getHeader(ind).hasBody())
                    return new ElementHeader(ind, section.getHeader(ind));
            }
            DebugException2.breakIfDebug();
            downOne = true;
            break;
        }

        if (this.pendingSection != null)
            return this.pendingSection;

        size = downOne ? this.iterators.size() - 1 : this.iterators.size();
        if (size == 0)
            throw new NoSuchElementException("empty stack");
        if (size > 0) {
            ti = this.iterators.get(size - 1);
            if (ti.hasNext()) {
                Element element = ti.peekNext();
                // A coming section is reported as the end of the current one, because advance
                // returns that end first.
                if ((element instanceof ElementSection) && (this.section != null) && (!this.atStart))
                    return new ElementSectionEnd((ElementSection) element);
                return element;
            }
            // A body that has run out reports its own end: field, content control, or otherwise a
            // textbox end.
            if (ti.getElement() != null) {
                if (ti.getElement() instanceof ElementField)
                    return new ElementFieldEnd((ElementField) ti.getElement());
                if (ti.getElement() instanceof ElementContentControl)
                    return new ElementContentControlEnd((ElementContentControl) ti.getElement());
                return new ElementTextboxEnd((ElementTextbox) ti.getElement());
            }

            // Only a nested table level reports ElementTableEnd; the base does not.
            if (size > 1)
                return new ElementTableEnd(this.iterators.get(size - 1).getTable());
        }

        if (this.section != null)
            return new ElementSectionEnd(this.section);
        return null;
    }


    /**
     * enter a new footnote. Just sets the section.
     *
     * @param footnote footnote entering.
     */
    private void enterFootnote(ElementFootnote footnote) {
        // A footnote whose reference was not found in the pre-scan uses the header's main section.
        this.section = footnoteSections.get(footnote.getId());
        if (this.section == null)
            this.section = header.getSection();
    }


    /**
     * Get next element on the stack and move to it. This will correctly handle all exit calls that return
     * before this element.
     *
     * @return the next element
     */
    public Element advance() {
        try {
            // Reset on every call, so the flag reflects only the most recent advance.
            this.justEntered = false;

            // section modes: 0 header/footer to start, 1 in header/footer, 2 header/footer ended,
            // 3 footnotes to start, 4 footnotes started, 5 in footnote, 6 footnote ended,
            // 7 footnotes ended.
            TableIterator ti = topIterator();
            // Everything below follows a section-mode state machine on the top iterator. Modes 0,
            // 2, 3, 4, 6 and 7 produce a synthetic start or end element, or switch iterators, and
            // return. Modes 1 and 5, and any other value such as the -1 set on the base, fall
            // through to plain body iteration below. A footnote document with two footnotes comes
            // out as ElementFootnotesDoc, footnote 0, its content, its ElementFootnoteEnd,
            // footnote 1, its content, its ElementFootnoteEnd, ElementFootnotesDocEnd, and then
            // the main section's headers.
            switch (ti.getSectionMode()) {
            case 0:
                ti.setSectionMode(1);
                ti.setBodyMode(TableIterator.BODY_MODE.START);
                return remember(new ElementHeader(ti.getSectionIndex(), this.section.getHeader(ti.getSectionIndex())));
            case 2:
                int sectInd = ti.getSectionIndex() + 1;
                // The ended header/footer iterator is popped before the later slots are searched.
                // If no later slot up to 7 has content, nothing is pushed and the advance goes on
                // with the iterator underneath.
                this.iterators.pop();
                for (; sectInd < 8; sectInd++) {
                    if ((this.section.getHeader(sectInd) == null) || (!this.section.getHeader(sectInd).hasBody()))
                        continue;

                    ti = new TableIterator(this.section.getHeader(sectInd).getBody());
                    ti.setSectionIndex(sectInd);
                    ti.setSectionMode(1);
                    this.iterators.push(ti);
                    this.justEntered = true;
                    ti.setBodyMode(TableIterator.BODY_MODE.START);
                    return remember(new ElementHeader(sectInd, this.section.getHeader(sectInd)));
                }
                // else pop off and continue
                break;

            case 3:
                ti.setSectionMode(4);
                ti.setBodyMode(TableIterator.BODY_MODE.START);
                return remember(new ElementFootnotesDoc());

            case 4:
                // Mode 4 always starts at footnote 0. This holder is pushed only when the header
                // reports footnotes, so at least one footnote is expected to exist.
                ElementFootnote footnote = header.getFootnoteAt(0);
                enterFootnote(footnote);
                ti = new TableIterator(footnote);
                ti.setSectionMode(5);
                ti.setSectionIndex(0);
                this.iterators.push(ti);
                this.justEntered = true;
                ti.setBodyMode(TableIterator.BODY_MODE.START);
                return remember(footnote);

            case 6:
                // Pops the finished footnote's iterator. The holder underneath keeps the index of
                // the current footnote in its section index, so after footnote 0 the next one is
                // index 1, and so on until getFootnoteCount is reached.
                this.iterators.pop();
                ti = topIterator();
                int footnoteInd = ti.getSectionIndex() + 1;
                if (footnoteInd < header.getFootnoteCount()) {
                    ti.setSectionIndex(footnoteInd);
                    ElementFootnote nextFootnote = header.getFootnoteAt(footnoteInd);
                    enterFootnote(nextFootnote);
                    ti = new TableIterator(nextFootnote);
                    ti.setSectionMode(5);
                    this.iterators.push(ti);
                    this.justEntered = true;
                    ti.setBodyMode(TableIterator.BODY_MODE.START);
                    return remember(nextFootnote);
                }
                // After the last footnote the holder is kept, not popped. Mode 7 makes the next
                // advance pop it and start the main story.
                ti.setSectionMode(7);
                ti.setBodyMode(TableIterator.BODY_MODE.END);
                return remember(new ElementFootnotesDocEnd(new ElementFootnotesDoc()));

            case 7:
                // The holder is popped. The base iterator is reset to plain body mode, and the
                // main section is entered only now, so footnotes come before the main story.
                this.iterators.pop();
                ti = topIterator();
                ti.setSectionIndex(0);
                ti.setSectionMode(-1);
                enterSection(header.getSection());

                // enterSection may have pushed a header iterator in mode 0. If so, its
                // ElementHeader is returned in this same call rather than on the next one.
                ti = topIterator();
                if (ti.getSectionMode() == 0) {
                    ti.setSectionMode(1);
                    ti.setBodyMode(TableIterator.BODY_MODE.START);
                    return remember(new ElementHeader(ti.getSectionIndex(), this.section.getHeader(ti.getSectionIndex())));
                }
                break;
            }

            // we have to do the pending section after all the headers and footers.
            if (this.pendingSection != null) {
                // A pending section is set only after the ElementSectionEnd of the previous
                // section has been returned. It is cleared before it is entered, so it is returned
                // exactly once.
                ElementSection sect = this.pendingSection;
                this.pendingSection = null;
                enterSection(sect);
                return remember(sect);
            }

            // A top marked finished on the previous call is popped only now. This lets the caller
            // still see the finished level, for example through effectiveDepth, until the next
            // advance.
            if (this.topDetached) {
                // if went off end, pop it off, and switch back to body iterator
                this.iterators.pop();
                this.topDetached = false;
            }

            if (this.iterators.size() == 0) {
                throw new NoSuchElementException("empty stack");
            }

            // if nested into a table and at end if table, close it.
            if (this.iterators.size() > 0) {
                ti = this.iterators.peek();
                if (ti.hasNext()) {
                    Element elem = ti.advance();
                    // A body element gets its own iterator and is returned at once, so none of the
                    // section, footnote or pseudo-end checks below apply to it.
                    if (elem instanceof IElementBody) {
                        this.iterators.push(new TableIterator((IElementBody) elem));
                        this.justEntered = true;
                        return remember(elem);
                    }
                    // Type 15 elements are cast to ElementTable and pushed, but are not returned
                    // early, so the checks below still run on them.
                    if (elem.getType() == Element.TYPE_TABLE) {
                        this.iterators.push(new TableIterator((ElementTable) elem));
                        this.justEntered = true;
                    }
                    if (elem instanceof ElementSection) {
                        // The first section seen before any advance, or while no section is
                        // current, is entered directly with no ElementSectionEnd before it.
                        // Otherwise the old section's end is returned first and the new section is
                        // held as pending.
                        if ((this.section != null) && (!this.atStart)) {
                            this.pendingSection = (ElementSection) elem;
                            return remember(new ElementSectionEnd(this.section));
                        }
                        enterSection((ElementSection) elem);
                    }

                    // An ElementFootnoteEnd only closes the footnote when the top iterator is in
                    // mode 5. Mode 6 then makes the next advance move to the next footnote.
                    if ((elem instanceof ElementFootnoteEnd) && (ti.getSectionMode() == 5)) {
                        ti.setSectionMode(6);
                        ti.setBodyMode(TableIterator.BODY_MODE.END);
                    }
                    else if (elem instanceof ElementPsuedoEnd) {
                        ElementPsuedoEnd end = (ElementPsuedoEnd) elem;
                        // Only a pseudo-end whose owner is a body marks the top as finished. The
                        // END body mode is set in every case.
                        if (end.getOwner() instanceof IElementBody)
                            this.topDetached = true;
                        topIterator().setBodyMode(TableIterator.BODY_MODE.END);
                    }

                    return remember(elem);
                }

                ElementTable table = this.iterators.peek().getTable();
                // Once a nested level that is not a table runs out, it must be a header/footer in
                // mode 1. It returns ElementHeaderEnd and goes to mode 2, and the next advance
                // pops it.
                if ((table == null) && (this.iterators.size() > 1)) {
                    if (ti.getSectionMode() == 1) {
                        ti.setSectionMode(2);
                        ti.setBodyMode(TableIterator.BODY_MODE.END);
                        return remember(new ElementHeaderEnd());
                    }
                    else {
                        AssertException._assert(false);
                    }
                }

                // Set even when only the base is left. After the final ElementSectionEnd, the next
                // advance pops the base and throws NoSuchElementException on the empty stack.
                this.topDetached = true;
                if (this.iterators.size() > 1) {
                    topIterator().setBodyMode(TableIterator.BODY_MODE.TABLE_END);
                    return remember(new ElementTableEnd(table));
                }
            }

            // The base is exhausted. Without a current section, such as with the Excel or
            // single-para constructors, there is no closing element left and this throws.
            if (this.section == null) {
                String msg = "Past end of stack: stack.size = " + this.iterators.size() +
                        ", bodyMode = " + ti.getBodyMode() + ", storyMode = " + storyMode;
                throw new NoSuchElementException(msg);
            }

            // The section is cleared, so the closing ElementSectionEnd is returned only once.
            ElementSection sect = this.section;
            this.section = null;
            return remember(new ElementSectionEnd(sect));
        } finally {
            // Cleared even when an exception is thrown, so the first-section rule above applies
            // only to the very first advance.
            this.atStart = false;
        }
    }


    /**
     * set the story mode and add this element to the history list.
     *
     * @param elem element just returned.
     * @return the same element passed
     */
    private Element remember(Element elem) {
        // story start and end element types switch the story mode.
        switch (elem.getType()) {
        // Story mode changes only for these element types. All others leave it as it was.
        case Element.TYPE_HEADER:
            this.storyMode = STORY_HEADER;
            break;

        case Element.TYPE_HEADER_END:
        case Element.TYPE_FOOTNOTES_DOC_END:
            this.storyMode = STORY_MAIN;
            break;

        case Element.TYPE_FOOTNOTES_DOC:
            this.storyMode = STORY_FOOTNOTE;
            break;
        }

        if ((this.stopClass != null) && (elem.getClass() == this.stopClass))
            this.stopped = true;

        // The history is a ring buffer and historyIndex is the next slot to write. With a size of
        // 4, after 5 calls slot 0 holds the newest element and historyIndex is 1.
        this.history[this.historyIndex++] = elem;
        if (this.historyIndex >= HISTORY_SIZE)
            this.historyIndex = 0;
        return elem;
    }


    /**
     * Set a mark to our current position in the list. This mark can then be synced to exactly
     * this list position.
     */
    public void resetAll() {
        // reset mark for each iterator
        for (int ind = 0; ind < this.iterators.size(); ind++) {
            this.iteratorAt(ind).markPosition();
        }
    }


    /**
     * Set our current position in the list to marked. For all iterators.
     */
    public void syncAll() {
        for (int ind = 0; ind < this.iterators.size(); ind++) {
            this.iteratorAt(ind).restorePosition();
        }
    }


    /**
     * Adjust the marks of all iterators on the given body.
     *
     * @param body   list that we know about
     * @param offset index in list to act on
     * @param adjust amount to adjust the mark by.
     */
    public void shiftBodies(ListBody body, int offset, int adjust) {
        for (int ind = 0; ind < this.iterators.size(); ind++) {
            iteratorAt(ind).adjustMark(body, offset, adjust);
        }
    }


    /**
     * Positioning the iterator. Clears any subiterators and moves the base iterator to index.
     *
     * @param index the index to the position within the iterator to.
     */
    public void seek(int index) {
        // All nested levels are dropped and only the base is repositioned. The section and history
        // are unchanged.
        while (this.iterators.size() > 1)
            this.iterators.pop();
        topIterator().seekTo(index);
        this.justEntered = false;
        this.topDetached = false;
    }


    /**
     * Get an element of the recent history.
     *
     * @param index 0=previous last element, 1=the element before that, ...
     * @return element requested
     */
    public Element recentElement(int index) {
        // Valid indexes are 0 to HISTORY_SIZE-1. For example, with historyIndex 1, index 0 reads
        // slot 0 and index 2 reads slot 3 (-2 + 4). Slots not yet written are null.
        int ind = this.historyIndex - 1 - index;
        if (ind < 0)
            ind += HISTORY_SIZE;
        return this.history[ind];
    }


    /**
     * Makes a copy of this iterator, copying each nested iterator.
     *
     * @return the copy
     */
    public DocIterator snapshot() {
        // Each level is copied, so advancing the snapshot does not move this iterator's levels.
        DocIterator rtn = new DocIterator(this, true);

        for (int ind = 0; ind < this.iterators.size(); ind++) {
            rtn.iterators.push(this.iterators.get(ind).copyIterator());
        }

        return rtn;
    }


    /**
     * Makes a snapshot and removes the elements from lastIndex on from the body of its top iterator.
     *
     * @param lastIndex number of elements to keep
     * @return the snapshot
     */
    public DocIterator snapshotUpTo(int lastIndex) {
        DocIterator rtn = snapshot();
        TableIterator it = rtn.iterators.get(rtn.iterators.size() - 1);
        rtn.iterators.pop();
        // For example, a top body of size 10 with lastIndex 6 loses its last 4 elements. If
        // lastIndex is at or past the size, nothing is removed.
        int numRemoved = it.getBody().size() - lastIndex;
        for (int i = 0; i < numRemoved; ++i) {
            it.getBody().removeLast();
        }
        rtn.iterators.push(it);
        return rtn;
    }


    /**
     * Returns the top listIterator where all setting, getting, added, removal of elements is done.
     *
     * @return top iterator
     */
    public TableIterator topIterator() {
        return this.iterators.peek();
    }


    /**
     * get the section the most recently read element is in.
     *
     * @return current section
     */
    public ElementSection getSection() {
        return this.section;
    }


    /**
     * return the iterator for the given depth. 0 is the base iterator.
     *
     * @param ind depth requested.
     * @return table iterator
     */
    public TableIterator iteratorAt(int ind) {
        return this.iterators.get(ind);
    }


    /**
     * What type of thing will the current level be.
     *
     * @return 0 none, 1 table, 2 header or footer, 3 field.
     */
    public int currentKind() {
        // With only the base level, the result is always 0.
        if (this.iterators.size() <= 1)
            return 0;
        if (topIterator().getTable() != null)
            return 1;
        if (currentBody() instanceof ElementField)
            return 3;
        switch (topIterator().getSectionMode()) {
        case 0:
        case 1:
        case 2:
            return 2;
        }
        return 0;
    }


    /**
     * What type of thing will the given level be.
     *
     * @param depth what depth to get the kind.
     * @return 0 none, 1 table, 2 header or footer, 3 field.
     */
    public int kindAt(int depth) {
        // Returns 0 for every depth when only the base level exists.
        if (this.iterators.size() <= 1)
            return 0;
        if (iteratorAt(depth).getTable() != null)
            return 1;
        if (bodyAt(depth) instanceof ElementField)
            return 3;
        switch (iteratorAt(depth).getSectionMode()) {
        case 0:
        case 1:
        case 2:
            return 2;
        }
        return 0;
    }


    /**
     * get the number of nested iterators.
     *
     * @return number of iterators on the stack
     */
    public int depth() {
        return this.iterators.size();
    }

    /**
     * get the number of nested iterators, not counting a detached top.
     *
     * @return depth adjusted by the topDetached.
     */
    public int effectiveDepth() {
        if (topDetached) return iterators.size() - 1;
        else return iterators.size();
    }


    /**
     * get the flag telling if the last advance entered a body or table.
     *
     * @return true if just entered.
     */
    public boolean isJustEntered() {
        return this.justEntered;
    }


    /**
     * are all iterators plain bodies.
     *
     * @return true if every iterator is a plain body.
     */
    public boolean allStarted() {
        for (int ind = 0; ind < this.iterators.size(); ind++) {
            TableIterator ti = iteratorAt(ind);
            if (!ti.isPlainBody())
                return false;
        }
        return true;
    }


    /**
     * Are we in any special environment.
     *
     * @return true if in tables, headers, etc.
     */
    public boolean inAnyTable() {
        for (int ind = 0; ind < this.iterators.size(); ind++) {
            TableIterator ti = iteratorAt(ind);
            if (ti.isSpecialBlock())
                return true;
        }
        return false;
    }


    /**
     * get the first inner indent, from the base iterator up.
     *
     * @return the first non-zero inner indent, 0 for none.
     */
    public int firstLevelFlag() {
        for (int ind = 0; ind < this.iterators.size(); ind++) {
            TableIterator ti = iteratorAt(ind);
            int rtn = ti.getInnerIndent();
            if (rtn != 0)
                return rtn;
        }
        return 0;
    }


    /**
     * are we at the first element of the parent iterator.
     *
     * @return true if the parent iterator is at its first position.
     */
    public boolean isFirstInParent() {
        // The parent is the level just below the top. previousIndex 0 means it last returned its
        // first element.
        if (this.iterators.size() < 2) {
            DebugException2.breakIfDebug();
            return false;
        }
        TableIterator ti = this.iteratorAt(this.iterators.size() - 2);
        return (ti.previousIndex() == 0);
    }


    /**
     * Is the top iterator in a table.
     *
     * @return true if in a table.
     */
    public boolean isTopFirst() {
        return this.topIterator().isInTable();
    }


    /**
     * Is the iterator at the given level in a table.
     *
     * @param level depth in list.
     * @return true if in a table.
     */
    public boolean isLevelAtStart(int level) {
        return this.iteratorAt(level).isInTable();
    }


    /**
     * Are we in any table structure.
     *
     * @return true if any where in a table
     */
    public boolean inTable() {
        for (int ind = 0; ind < this.iterators.size(); ind++) {
            if (iteratorAt(ind).getTable() != null)
                return true;
        }
        return false;
    }


    /**
     * get the most inner table we are in.
     *
     * @return null if none.
     */
    public ElementTable innermostTable() {
        // Requires a non-empty stack. The search goes from the top down, so the innermost table is
        // found first.
        int i = this.iterators.size() - 1;
        assert i >= 0 : i;
        ElementTable table = iteratorAt(i).getTable();
        while ((table == null) && (i > 0)) {
            assert i > 0 : i;
            --i;
            table = iteratorAt(i).getTable();
        }
        return table;
    }


    /**
     * does any iterator have a container, not counting a top iterator that is at its start.
     *
     * @return true if there is at least one container.
     */
    public boolean hasOpenContent() {
        for (int ind = 0; ind < this.iterators.size(); ind++) {
            TableIterator ti = iteratorAt(ind);
            // a top iterator at its start does not count.
            boolean atStart = (ind == iterators.size() - 1) && ti.isAtStart();
            if (atStart)
                continue;
            if (ti.hasContainer())
                return true;
        }
        return false;
    }


    /**
     * does any iterator have a container.
     *
     * @return true if anyone has a container.
     */
    public boolean hasAnyFlag() {
        for (int ind = 0; ind < this.iterators.size(); ind++) {
            TableIterator ti = iteratorAt(ind);
            if (ti.hasContainer())
                return true;
        }
        return false;
    }


    /**
     * does any iterator have RTL set, not counting a top iterator that is at its start.
     *
     * @return true if anybody is in RTL mode.
     */
    public boolean hasAnyPending() {
        for (int ind = 0; ind < this.iterators.size(); ind++) {
            TableIterator ti = iteratorAt(ind);
            // a top iterator at its start does not count.
            boolean atStart = (ind == iterators.size() - 1) && ti.isAtStart();
            if (atStart)
                continue;
            if (ti.isRightToLeft())
                return true;
        }
        return false;
    }


    /**
     * does any iterator have RTL set.
     *
     * @return true if any level is in RTL mode.
     */
    public boolean hasAnyPendingOther() {
        for (int ind = 0; ind < this.iterators.size(); ind++) {
            TableIterator ti = this.iteratorAt(ind);
            if (ti.isRightToLeft())
                return true;
        }
        return false;
    }


    /**
     * Entry point for access to the current story (main, header or footer, footnote).
     *
     * @return current story we are in.
     */
    public int getStoryMode() {
        return this.storyMode;
    }


    /**
     * entry point to get the body mode for the current top iterator.
     *
     * @return body mode of the top iterator
     */
    public TableIterator.BODY_MODE getBodyMode() {
        return topIterator().getBodyMode();
    }


    /**
     * get the number of tables we are currently in.
     *
     * @return number of tables we are nested in.
     */
    public int tableCount() {
        int rtn = 0;
        for (int ind = 0; ind < iterators.size(); ind++) {
            if (iteratorAt(ind).getTable() != null)
                ++rtn;
        }
        // Counts tables on the stack plus the tables outside the base given at construction.
        return rtn + baseDepth;
    }


    /**
     * get the outermost table we are currently in.
     *
     * @return 0 based depth of the table, or -1 if not in table.
     */
    public int firstTableLevel() {
        for (int ind = 0; ind < iterators.size(); ind++) {
            if (iteratorAt(ind).getTable() != null)
                return ind;
        }
        return -1;
    }


    /**
     * get the innermost table we are currently in.
     *
     * @return 0 based depth of the table, or -1 if not in table.
     */
    public int lastTableLevel() {
        for (int ind = iterators.size() - 1; ind >= 0; ind--) {
            if (iteratorAt(ind).getTable() != null)
                return ind;
        }
        return -1;

    }


    /**
     * climb the parents of the current body and return the innermost cell element found. May be a textbox.
     *
     * @return null if none.
     */
    public Element enclosingCell() {
        for (Element container = (Element) currentBody(); container != null; container = container.getParent()) {
            if ((container instanceof ElementCell) || (container instanceof ElementTextbox)) {
                return container;
            }
        }
        return null;
    }


    /**
     * find the depth given the table number (1 based).
     *
     * @param tableNumber which table, 1 based.
     * @return depth of the iterator in iterators
     */
    public int tableLevel(int tableNumber) {
        int num = tableNumber;
        for (int ind = 0; ind < iterators.size(); ind++) {
            if (iteratorAt(ind).getTable() != null) {
                --num;
                // Table numbers count from the base up, starting at 1. With tables at depths 1 and
                // 3, table 2 is depth 3. A number of 0 or less gives the first table's depth.
                // Asking for more tables than exist throws.
                if (num <= 0)
                    return ind;
            }
        }
        throw new IndexOutOfBoundsException("There is no table [" + tableNumber + "]");
    }


    /**
     * get the table of the top iterator.
     *
     * @return table, or null if no table.
     */
    public ElementTable currentTable() {
        return topIterator().getTable();
    }


    /**
     * get the table at the give depth.
     *
     * @param level depth of the table, 0 based.
     * @return table object asked for, or null if no table at the given depth.
     */
    public ElementTable tableAt(int level) {
        return iteratorAt(level).getTable();
    }


    /**
     * get the current row of the top iterator.
     *
     * @return row, or null if no table.
     */
    public ElementRow currentRow() {
        return topIterator().getCurrentRow();
    }


    /**
     * get the row at the give depth.
     *
     * @param level depth of the row, 0 based.
     * @return row object asked for, or null if no table at the given depth.
     */
    public ElementRow rowAt(int level) {
        return iteratorAt(level).getCurrentRow();
    }


    /**
     * get the current row index of the top iterator.
     *
     * @return row index
     */
    public int currentRowIndex() {
        return topIterator().getRowIndex();
    }


    /**
     * get the row index at the give depth.
     *
     * @param level depth of the row, 0 based.
     * @return row index
     */
    public int rowIndexAt(int level) {
        return iteratorAt(level).getRowIndex();
    }


    /**
     * get the current cell of the top iterator.
     *
     * @return cell, or null if no table.
     */
    public ElementCell currentCell() {
        return topIterator().getCurrentCell();
    }


    /**
     * get the cell at the give depth.
     *
     * @param level depth of the cell, 0 based.
     * @return cell object asked for, or null if no table at the given depth.
     */
    public ElementCell cellAt(int level) {
        return iteratorAt(level).getCurrentCell();
    }


    /**
     * get the current cell index of the top iterator.
     *
     * @return cell index
     */
    public int currentCellIndex() {
        return topIterator().getCellIndex();
    }


    /**
     * get the cell index at the give depth.
     *
     * @param level depth of the cell, 0 based.
     * @return cell index
     */
    public int cellIndexAt(int level) {
        return iteratorAt(level).getCellIndex();
    }


    /**
     * get the user data of the top iterator.
     *
     * @return object to hold users data.
     */
    public Object currentData() {
        return topIterator().getUserData();
    }


    /**
     * get the user data at the give depth.
     *
     * @param level depth of the data, 0 based.
     * @return user data
     */
    public Object dataAt(int level) {
        return iteratorAt(level).getUserData();
    }


    /**
     * set the top user data to data.
     *
     * @param data user data to save
     */
    public void setData(Object data) {
        topIterator().setUserData(data);
    }


    /**
     * set the user data at the give depth.
     *
     * @param level depth of the data, 0 based.
     * @param data  object to set reference to
     */
    public void setDataAt(int level, Object data) {
        iteratorAt(level).setUserData(data);
    }


    /**
     * get the body of the top iterator.
     *
     * @return current body
     */
    public IElementBody currentBody() {
        return topIterator().getElement();
    }


    /**
     * get the body at the give depth.
     *
     * @param index depth of the item
     * @return body asked for
     */
    public IElementBody bodyAt(int index) {
        return iteratorAt(index).getElement();
    }


    /**
     * find the total of the bottom borders of the cells and paragraphs we are in.
     *
     * @return height in pixels.
     */
    public int totalHeight() {
        int height = 0;

        for (int depth = depth() - 1; depth >= 0; depth--) {
            TableIterator ti = iteratorAt(depth);
            // Levels at their start or end add nothing to the height.
            if (ti.isAtStart() || ti.isAtEnd())
                continue;

            // A table level adds its cell's bottom border and its row's bottom border. A para
            // level adds spacing plus border width only when it has a bottom border.
            if (ti.isInTable())
                height += ti.getCurrentCell().getProps().getBorderProperty().getBottom().getWidth() + ti.getCurrentRow().getBottomBorderWidth();
            else if (ti.getElement() instanceof ElementPara) {
                ElementPara para = (ElementPara) ti.getElement();
                BorderProperty border = para.getParaProps().getBorderProperty();
                if (!border.getBottom().isNone())
                    height += para.getParaProps().getSpacing().collapseAfter(0, null) +
                            para.getParaProps().getBorderProperty().getBottom().getWidth();
            }
        }

        return height;
    }


    /**
     * get the available width in pixels at this spot in the document.
     *
     * @return integer
     */
    public int computeWidth() {
        return topIterator().computeAvailableWidth(this.section);
    }


    /**
     * get the width at this spot: the section text width, or the width of the innermost block outside tables.
     *
     * @return integer
     */
    public int currentWidth() {
        // Requires a current section. Table levels are skipped from the top down, and the first
        // level that is not a table sets the width if it is a block.
        int width = getSection().getTextWidth();
        int depth = depth() - 1;
        while (depth >= 0) {
            TableIterator ti = iteratorAt(depth);
            if (ti.isInTable()) {
                --depth;
                continue;
            }

            if (ti.getElement() instanceof ElementBlock)
                width = ((ElementBlock) ti.getElement()).getWidth();
            break;
        }
        return width;
    }


    /**
     * reset the top iterator.
     */
    public void resetCurrent() {
        topIterator().reset();
    }


    /**
     * mark the top iterator as finished so the next advance pops it.
     *
     * @return this for flow statement
     */
    public DocIterator detachTop() {
        this.topDetached = true;
        return this;
    }


    /**
     * pop the top iterator off the stack.
     */
    public void popIterator() {
        this.iterators.pop();
    }


    /**
     * in an add or something. We want to remove the last thing we added.
     */
    public void removeLastAdded() {
        topIterator().getContentIterator().remove();
    }


    /**
     * we added an element. Elements of type 7 are added to the content iterator of the top iterator.
     *
     * @param e element just added.
     */
    public void recordAdded(Element e) {
        // Only type 7 elements are added to the top content iterator; others are ignored.
        if (e.getType() != Element.TYPE_PICT)
            return;
        topIterator().getContentIterator().add(e);
    }


    /**
     * see if any level matches the given element.
     *
     * @param element what we are looking for. Can be any element type.
     * @return true if a level matched the element.
     */
    public boolean containsElement(Element element) {
        for (int ind = 0; ind < iterators.size(); ind++) {
            if (iteratorAt(ind).setEndAtElement(element))
                return true;
        }
        return false;
    }


    /**
     * is there a previous element in the body. Note this does not take into account the section or page element.
     *
     * @return true if there is.
     */
    @Override
    public boolean hasPrevious() {
        for (int index = iterators.size() - 1; index >= 0; index--) {
            if (iterators.get(index).hasPrevious())
                return true;
        }
        return false;
    }


    /**
     * get the previous element in the list.
     *
     * @return old element.
     */
    public Element previousElement() {
        for (int index = iterators.size() - 1; index >= 0; index--) {
            if (iterators.get(index).hasPrevious())
                return iterators.get(index).previousElement();
        }

        // No level has a previous element, so the base is asked anyway.
        return iterators.get(0).previousElement();
    }


    /**
     * Returns the index of the element that would be returned by a subsequent call
     * to next.
     *
     * @return the index
     */
    @Override
    public int nextIndex() {
        return topIterator().nextIndex();
    }


    /**
     * Returns the index of the element that would be returned by a subsequent call
     * to previousElement.
     *
     * @return the index
     */
    @Override
    public int previousIndex() {
        return topIterator().previousIndex();
    }


    /**
     * remove last element from the iterator
     */
    @Override
    public void remove() {
        // Levels without a content iterator are popped first, which also clears the finished-top
        // flag.
        while (topIterator().getContentIterator() == null) {
            iterators.pop();
            this.topDetached = false;
        }
        // At index 0 the top level has returned nothing of its own yet, so the last returned
        // element is the body that opened it. That level is popped and the parent removes the
        // body.
        if (topIterator().nextIndex() == 0) {
            DebugException2.breakIf(topIterator().getBody().size() == 0 && topIterator().nextIndex() != 0);
            iterators.pop();
            topIterator().remove();
            this.topDetached = false;
            return;
        }
        topIterator().remove();
    }


    /**
     * replace last element from the iterator
     *
     * @param element the replacement.
     */
    public void replaceCurrent(Element element) {
        topIterator().replaceElement(element);
    }


    /**
     * insert the object after the last returned item, at the cursor: next does not return it.
     *
     * @param element what to insert.
     */
    public void insertBefore(Element element) {
        topIterator().insertElement(element);
    }


    /**
     * insert the Element before the last returned item, which stays the last returned one.
     *
     * @param element what to insert.
     */
    public void insertAfter(Element element) {
        topIterator().insertAndKeep(element);
    }


    /**
     * is the given block the body of any level.
     *
     * @param block what to look for.
     * @return true if found.
     */
    public boolean containsBlock(ElementAbsPosition block) {
        for (int ind = iterators.size() - 1; ind >= 0; ind--) {
            if (iteratorAt(ind).getElement() == block)
                return true;
        }
        return false;
    }


    /**
     * Advance to the next element of the given class at this depth or above.
     *
     * @param endClass class of the element to stop at.
     * @return the element found, or null if none.
     */
    public Element advanceTo(Class endClass) {
        int depth = depth();

        while (hasNext()) {
            Element element = advance();
            // Only an exact class match counts, not a subclass, and only at the starting depth or
            // shallower. A finished top counts one level less.
            if ((element.getClass() == endClass) && ((depth() <= depth) || (topDetached && (depth() - 1 <= depth))))
                return element;
        }

        // Reaching the end without a match asserts and returns null.
        AssertException._assert(false);
        return null;
    }


    /**
     * does the iterator have any content other than para ends and forEach ends ahead.
     *
     * @return true if there is more content.
     */
    public boolean hasContent() {
        // The check runs on a snapshot, so this iterator's position is unchanged.
        DocIterator di = this.snapshot();
        boolean hasMore = false;
        while (di.hasNext()) {
            Element element = di.advance();
            // Para ends and forEach ends do not count as content.
            if ((element instanceof ElementParaEnd) || (element instanceof EndForEachTag))
                continue;
            hasMore = true;
            break;
        }

        // an element still ahead in the base iterator counts as content.
        if ((!hasMore) && (di.iteratorAt(0).peekNext() != null))
            hasMore = true;

        return hasMore;
    }


    /**
     * insert the object after the last returned item, at the cursor: next does not return it.
     *
     * @param o what to insert.
     */
    @Override
    public void add(Object o) {
        insertBefore((Element) o);
    }


    /**
     * replace the last returned item.
     *
     * @param o the replacement.
     */
    @Override
    public void set(Object o) {
        replaceCurrent((Element) o);
    }


    /**
     * get the element before the current position. Same as previousElement.
     *
     * @return object in the list.
     */
    @Override
    public Object previous() {
        return previousElement();
    }


    /**
     * advance to next element.
     *
     * @return object in the list
     */
    @Override
    public Object next() {
        return advance();
    }



    /**
     * Stop the iteration once an element of the given class has been returned.
     *
     * @param endClass class of the last element to return.
     */
    public void stopAt(Class endClass) {
        this.stopClass = endClass;
    }


    /**
     * Advance until an element of the given class has been returned.
     *
     * @param endClass class of the element to stop at.
     * @return that element, or null if the iteration ended before one was found.
     */
    public Element skipTo(Class endClass) {
        while (hasNext()) {
            Element elem = advance();
            if (endClass.isInstance(elem))
                return elem;
        }
        return null;
    }




    /**
     * The part of the document the iterator is in, as the tag groups count them.
     *
     * @return 0 for a header/footer, 1 for the main body, 2 for a footnote.
     */
    public int getBodySection() {
        switch (this.storyMode) {
        case STORY_HEADER:
            return 0;
        case STORY_FOOTNOTE:
            return 2;
        default:
            return 1;
        }
    }


    /**
     * is the iterator in the main flow of the document: the main story and outside of tables.
     *
     * @return true if in the main flow.
     */
    public boolean isInFlow() {
        return (this.storyMode == STORY_MAIN) && !inTable();
    }


    /**
     * is the body at the given level a block (a frame, shape or textbox).
     *
     * @param level depth in list.
     * @return true if the body at that level is a block.
     */
    public boolean isFrame(int level) {
        return bodyAt(level) instanceof ElementBlock;
    }


    /**
     * is the current position inside the body of an absolutely positioned element.
     *
     * @return true if any level is the body of an absolutely positioned element.
     */
    public boolean isInAbsolutelyPositioned() {
        for (int ind = this.iterators.size() - 1; ind >= 0; ind--) {
            IElementBody body = bodyAt(ind);
            if ((body instanceof Element) && ((Element) body).isAbsolutelyPositioned())
                return true;
        }
        return false;
    }


    /**
     * is the current position inside a hidden table row, at any level.
     *
     * @return true if the elements here are not displayed.
     */
    public boolean isInvisible() {
        for (int ind = this.iterators.size() - 1; ind >= 0; ind--) {
            TableIterator ti = iteratorAt(ind);
            if (ti.isInTable() && (ti.getRowIndex() >= 0) && ti.getCurrentRow().isHidden())
                return true;
        }
        return false;
    }


    /**
     * is the iterator at the base level: started at the base and every level a plain body (no
     * table cell, field or textbox).
     *
     * @return true if at the base level.
     */
    public boolean isAtBaseLevel() {
        return (baseDepth == 0) && allStarted();
    }


    /**
     * get the innermost paragraph we are in.
     *
     * @return null if none.
     */
    public ElementPara getCurrentPara() {
        for (int ind = this.iterators.size() - 1; ind >= 0; ind--) {
            if (bodyAt(ind) instanceof ElementPara)
                return (ElementPara) bodyAt(ind);
        }
        return null;
    }

    /** Saves the position of the top iterator (see TableIterator.markPosition). */
    public void savePosition() {
        topIterator().markPosition();
    }

    /** Restores the position saved by savePosition. */
    public void restorePosition() {
        topIterator().restorePosition();
    }
}
