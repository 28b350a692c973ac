/*
 * Tracks the footnotes referenced while a page is laid out and turns them into one footnote block
 * on that page. addFootnote accepts a footnote only if the story still has room for the body plus
 * every pending footnote height, and mirrors the running total into story.extraTwips.
 * placeFootnotes later scans the page for references, orders the pending footnotes by where they
 * are referenced, offsets them from yLimit and inserts the block into the top-level body, then
 * calls clear. handleBreak and handlePdf adjust break elements and flow during the same pass.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.DocIterator;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.env.DebugException2;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.tags.TagException;

class FootnoteManager {
    private DocState docState;
    /**
     * Footnotes accepted for the current page and not yet placed; once any is added, the first
     * entry is the footnote found through findSeparatorId.
     */
    private ArrayList<FootnoteInfo> footnotes;
    /**
     * Sum of the pending footnote heights, kept in step with the footnotes list and checked
     * together with the body height.
     */
    private int footnoteHeight;

    public FootnoteManager(DocState docState) {
        this.docState = docState;
        this.footnoteHeight = 0;
        this.footnotes = new ArrayList<FootnoteInfo>();
    }

    /**
     * Only break types 1 and 6 are handled and all others return untouched; type 6 also marks a
     * pending break on the layout state before anything else.
     */
    public void handleBreak(DocIterator docIterator, StoryState story, ElementBreak elemBreak) throws IOException, OutputLimitationException {
        if ((elemBreak.getBreakType() != 1) && (elemBreak.getBreakType() != 6))
            return;

        if (elemBreak.getBreakType() == 6)
            story.state.pendingBreak = true;

        TableIterator ti = docIterator.topIterator();

        switch (elemBreak.getBreakType()) {
            case 1:
                // Inside a header or footer story (getHeaderOn not -1) a type 1 break is left
                // without any status change.
                if (story.getHeaderOn() != -1) {
                    DebugException2.breakIfDebug();
                    return;
                }

                elemBreak.setStatus((byte) 1);
                story.sectionStarted = true;
                // When the top iterator has just passed index 2 with a char at 0 and a break at 1,
                // a type 2 break there absorbs this break's settings and the current element is
                // removed, leaving one break instead of two.
                if ((ti.previousIndex() == 2) && (ti.getBody().getFirst() instanceof ElementChar) && (ti.getBody().get(1) instanceof ElementBreak)) {
                    DebugException2.breakIfDebug();
                    ElementBreak prevBreak = (ElementBreak)ti.getBody().get(1);
                    if (prevBreak.getBreakType() == 2) {
                        DebugException2.breakIfDebug();
                        prevBreak.copyFrom(elemBreak);   // merge with one of current breaks
                        ti.remove();
                        return;
                    }
                }
                break;

            case 6:
                // When column heights are tracked, yStart is recorded as the height of the column
                // at sectionIndex.
                if (story.state.columnHeights != null) {
                    story.state.columnHeights[story.state.sectionIndex] = story.state.yStart;
                }

                elemBreak.setStatus((byte) 1);
                // A type 5 break just before this one takes over its settings, but unlike case 1
                // the current break stays in the body.
                if (docIterator.recentElement(1) instanceof ElementBreak) {
                    ElementBreak brkPrev = (ElementBreak)docIterator.recentElement(1);
                    if (brkPrev.getBreakType() == 5) {
                        DebugException2.breakIfDebug();
                        brkPrev.copyFrom(elemBreak);   // merge with one of current breaks
                    }
                }

                // If the next element belongs to a paragraph, an ElementEoln(2) is inserted
                // through the top iterator.
                if (ti.hasNext()) {
                    Element elemNext = ti.peekNext();
                    if (elemNext.getParent() instanceof ElementPara) {
                        ti.insertElement(new ElementEoln(2));
                    }
                }

                break;
        }
    }

    /**
     * The state spans the whole paper height: the left edge and right edge come from
     * currentSection margins for the current field index, while yLimit comes from pageSection.
     * noFlowBreak is set, which makes handlePdf skip its break insertion.
     */
    public void initStoryState(StoryState story) {
        story.state.noFlowBreak = true;
        story.state.textX =  story.state.leftX = story.currentSection.computeLeftMargin(story.getFieldData().getIndex());
        story.state.rightX = story.currentSection.getPaperWidth().getValue() - story.currentSection.computeRightMargin(story.getFieldData().getIndex());
        story.state.yTop =  0;
        story.state.yLimit = story.pageSection.getPaperHeight().getValue();
    }

    /**
     * Candidates and their heights are gathered in a temporary list first, so when the room check
     * fails nothing pending changes and false is returned.
     */
    public boolean addFootnote(DocIterator docIterator, StoryState story, ElementFootnoteReference footRef) {
        ArrayList<FootnoteInfo> addFoot = new ArrayList<FootnoteInfo>();
        int addHeight = 0;
        // With nothing pending, the footnote whose id comes from findSeparatorId is copied via
        // ElementFootnote(foot, 3), and its height is counted as well; for example, a separator of
        // 100 and a note of 400 give addHeight 500.
        if (footnotes.size() == 0) {
            // the first footnote also brings the section's extra footnote
            int id = story.currentSection.getLineNumbers().findSeparatorId(docState.getHeader());
            ElementFootnote foot = docState.getHeader().getFootnote(id);
            foot = new ElementFootnote(foot, 3);
            RectangleInt rect = foot.getListBody().computeBounds(null, 0, false);
            addHeight += rect.height;
            addFoot.add(new FootnoteInfo(foot, rect.height));
        }
        ElementFootnote foot = docState.getHeader().getFootnote(footRef.getRefId());
        RectangleInt rect = foot.getListBody().computeBounds(null, 0, false);
        addHeight += rect.height;
        addFoot.add(new FootnoteInfo(foot, rect.height));
        // The check covers the laid-out body, everything already pending and the new entries
        // together; body 9000, pending 600 and added 500 must fit 10100.
        if (!story.hasRoomFor(docIterator.totalHeight() + footnoteHeight + addHeight))
            return false;
        footnotes.addAll(addFoot);
        footnoteHeight += addHeight;
        story.extraTwips = footnoteHeight;
        return true;
    }

    /**
     * Outside flow a TagException(15) is thrown. Otherwise the element and its predecessor get
     * status 3, and when flow breaks are allowed a type 2 break is inserted after it and true is
     * returned.
     */
    public boolean handlePdf(DocIterator docIterator, StoryState story, ElementPdf pdf) throws IOException, OutputLimitationException, TagException {
        if (!docIterator.isInFlow())
            throw new TagException(15, pdf.toString(), pdf.getTag());
        pdf.setStatus((byte) 3);
        if (pdf.getPrev() != null)
            pdf.getPrev().setStatus((byte) 3);
        if (!story.state.noFlowBreak) {
            docIterator.insertAfter(new ElementBreak(2));
            return true;
        }
        return false;
    }

    /**
     * List and height are reset together because addFootnote's room check relies on their sum.
     */
    public void clear() {
        footnotes.clear();
        footnoteHeight = 0;
    }

    /**
     * The first pending entry always leads the block; footnoteHeight restarts from its freshly
     * computed height, and each later match adds its own recomputed height.
     */
    public void placeFootnotes(DocIterator docIterator, int indexStartPage, LayoutState stateOn, boolean endOfDocument) {
        if (footnotes.size() == 0)
            return;
        ArrayList<FootnoteInfo> allFootnotes = new ArrayList<FootnoteInfo>();
        allFootnotes.add(footnotes.get(0));
        RectangleInt rect = footnotes.get(0).footnote.getListBody().computeBounds(null, 0, false);
        this.footnoteHeight = rect.height;
        footnotes.remove(0);
        // collect the footnotes referenced on this page, in reference order
        DocIterator diPage = new DocIterator(docIterator.iteratorAt(0).getBody(), indexStartPage, Integer.MAX_VALUE);
        while (diPage.hasNext()) {
            Element element = diPage.advance();
            if (element instanceof ElementBreak) {
                ElementBreak brkNext = (ElementBreak) element;
                if (brkNext.isPageRelated())
                    break;
            }
            if (element instanceof ElementSection) {
                ElementSection sectCur = (ElementSection) element;
                int breakOutput = sectCur.getPageBreakOutput();
                if (breakOutput > 0)
                    break;
            }
            if (!(element instanceof ElementFootnoteReference))
                continue;
            ElementFootnoteReference footRef = (ElementFootnoteReference) element;
            ElementFootnote footnoteOn = docState.getHeader().getFootnote(footRef.getRefId());
            for (int index = 0; index < footnotes.size(); index++) {
                if (footnotes.get(index).footnote.getReferenceId() != footnoteOn.getReferenceId())
                    continue;
                allFootnotes.add(footnotes.get(index));
                rect = footnotes.get(index).footnote.getListBody().computeBounds(null, 0, false);
                footnoteHeight += rect.height;
                footnotes.remove(index);
                break;
            }
        }
        // If only the first entry was collected, no block is built.
        if (allFootnotes.size() == 1)
            return;
        footnotes = allFootnotes;
        // Offsets start at yLimit minus the total height and grow by each stored height; with
        // yLimit 15000, total 900 and heights 200 and 700, the shifts are -14100 and then -14300.
        int addToY = stateOn.yLimit - footnoteHeight;
        ElementFootnoteBlock footBlock = new ElementFootnoteBlock();
        for (FootnoteInfo footInfo : footnotes) {
            footInfo.footnote.getListBody().shiftPositions(-addToY, false);
            footBlock.getListBody().append(footInfo.footnote);
            addToY += footInfo.height;
        }
        // At the end of the document the block is appended; otherwise it goes in front of the
        // element just laid out, which starts the next page (a section, a break or its paragraph).
        if (endOfDocument)
            docIterator.iteratorAt(0).insertElement(footBlock);
        else
            docIterator.iteratorAt(0).insertAndKeep(footBlock);
        // Resets the list and height for the next page once the block is in the body.
        clear();
    }

    /**
     * Pairs a footnote with the height measured when it was added; placeFootnotes advances its
     * offsets by this stored height.
     */
    private static class FootnoteInfo {
        ElementFootnote footnote;
        int height;

        private FootnoteInfo(ElementFootnote footnote, int height) {
            this.footnote = footnote;
            this.height = height;
        }
    }
}
