/*
 * Moves a story across section, header/footer and worksheet boundaries by changing the StoryState
 * and its current LayoutState. layoutSection works out how many page breaks a new section needs
 * and advances the page count and field data by that many. It then resets the vertical position,
 * and initSectionPosition sets the horizontal text bounds for the page or the first column.
 * layoutHeader and finishHeader bracket one header or footer body. The first sets headerOn and the
 * starting y; the second measures the laid-out body, stores its height, shifts footers up by it
 * and sets headerOn back to -1.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.DocIterator;
import net.evsavo.document.PageHeader;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementFallback;
import net.evsavo.document.element.word.ElementFallbackEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.OutputLimitationException;

/**
 * Holds only the DocState; every position it changes lives in the StoryState passed to each
 * method.
 */
class SectionLayout {

    private DocState docState;

    public SectionLayout(DocState docState) {
        this.docState = docState;
    }

    /**
     * Starts a new section, adding the page breaks it requires.
     *
     * @throws IOException if error processing output stream
     */
    public void layoutSection(DocIterator docIterator, StoryState storyOn, ElementSection section,
                               BlockLayout handlerPictures, FootnoteManager handlerMisc, int indexStartPage)
            throws IOException, OutputLimitationException {

        // Computed against storyOn.currentSection, which at this point is still the previous
        // section, since it is replaced only further down.
        int numPgBrks = section.computePageBreak(docState.getHeader().getPageCount(), storyOn.currentSection);
        // a following page break, or a flow break already taken, supplies one of the page breaks.
        if (docIterator.topIterator().hasNext() && ((storyOn.state.noFlowBreak && storyOn.sectionStarted) ||
                ((section.getNext() instanceof ElementBreak) && ((ElementBreak) section.getNext()).getBreakType() == 1))) {
            // One break is dropped when more elements follow and either the story already took a
            // flow break at its section start, or the section is directly followed by an
            // ElementBreak of type 1; e.g. a count of 1 with a following type-1 break becomes 0,
            // and Math.max keeps the count from going negative.
            numPgBrks = Math.max(0, numPgBrks - 1);
        }

        // The section keeps the reduced count as the number of breaks it actually outputs.
        section.setPageBreakOutput(numPgBrks);

        // With no page break the new section continues on the same page; for a multi-column main
        // story yTop becomes the largest of yTop and every column bottom, e.g. yTop 4000 with
        // column heights 5000 and 6200 gives 6200. This runs only when the header does not ask to
        // suppress blank pages.
        if (numPgBrks == 0)
            if (storyOn.isMainStory() && (storyOn.currentSection != null) && storyOn.currentSection.getColumns().hasColumns())
                if (!docState.getHeader().getSuppressBlankPages().getValue())
                    // staying on the same page after a multi-column section, so move yTop below all the columns.
                    for (int ind=0; ind<storyOn.currentSection.getColumns().getCount(); ind++)
                        storyOn.state.yTop = Math.max(storyOn.state.yTop, storyOn.state.columnHeights[ind]);

        // if a header has no body, keep the previous section's header height.
        for (int ind=0; ind<8; ind++)
            if (!section.getHeader(ind).hasBody() && (storyOn.currentSection != null))
                 section.getHeader(ind).setHeight(storyOn.currentSection.getHeader(ind).getHeight());

        // Only after the break count and the header heights have been taken from the previous
        // section does the new one become current.
        storyOn.currentSection = section;
        storyOn.getFieldData().enterSection(section, -1);

        if (numPgBrks > 0) {
            // go to next page
            docState.getHeader().setPageCount(docState.getHeader().getPageCount() + numPgBrks);
            // Field data moves one page per break, so its page position keeps step with the header
            // page count raised just above.
            for (int index = 0; index < numPgBrks; index++)
                storyOn.getFieldData().nextPage(true);
            // pageSection, which supplies paper height and margins for the y limits, changes only
            // when a new page really starts; a section begun mid-page leaves the page's original
            // section in effect.
            storyOn.pageSection = storyOn.currentSection;

            // place any footnotes on this page.
            handlerMisc.placeFootnotes(docIterator, indexStartPage, storyOn.state, false);
            // Called after the footnotes were placed using the finished page's state, and before
            // beginPara moves yTop to the top margin of the new page.
            handlerPictures.reset();
            storyOn.beginPara();
            // noFlowBreak together with sectionStarted tells the next layoutSection call that this
            // page start already counts as one of its page breaks.
            storyOn.state.noFlowBreak = true;
            storyOn.sectionStarted = true;
        } else
            // we are starting fresh at top of column
            storyOn.restartStory();

        // puts the x bounds for this page/column.
        initSectionPosition(storyOn);
    }

    /**
     * Sets only leftX and rightX, plus sectionIndex and columnHeights for columns; textX and all y
     * values stay as the caller left them.
     */
    public void initSectionPosition(StoryState storyOn) {
        storyOn.state.leftX = storyOn.currentSection.computeLeftMargin(storyOn.getFieldData().getIndex());
        if (storyOn.isMainStory() && storyOn.currentSection.getColumns().hasColumns()) {
            storyOn.state.sectionIndex = 0;
            // In a multi-column main story the bounds are those of column 0 from the left margin,
            // e.g. margin 1440 and column width 4000 give rightX 5440.
            storyOn.state.rightX = storyOn.state.leftX + storyOn.currentSection.getColumns().getColumn(0).getWidth();
            // A new zero-filled array sized to this section's column count replaces the previous
            // section's array.
            storyOn.state.columnHeights = new int[storyOn.currentSection.getColumns().getCount()];
        } else
            storyOn.state.rightX = storyOn.currentSection.getPaperWidth().getValue() - storyOn.currentSection.computeRightMargin(storyOn.getFieldData().getIndex());
    }

    /**
     * Starts laying out a header or footer.
     *
     * @throws IOException if error processing output stream
     */
    public void layoutHeader(DocIterator docIterator, StoryState storyOn, ElementHeader header) throws IOException, OutputLimitationException {
        // Any index other than -1 makes isMainStory false, so the layoutLine call below uses the
        // full page margins instead of column bounds.
        storyOn.setHeaderOn(header.getHeaderIndex());
        storyOn.currentSection.getHeader(header.getHeaderIndex()).setFirst(header.getHeader().isFirst());
        storyOn.state.noFlowBreak = true;
        storyOn.layoutLine(false);
        switch (storyOn.getHeaderOn()) {
            // Indices 4 to 7 are footers: yTop starts at the footer distance above the bottom
            // edge, e.g. paper height 15840 and footer y 720 give 15120, and finishHeader later
            // moves the body up by its measured height. Every other index starts at the header y.
            case 4:
            case 5:
            case 6:
            case 7:
                storyOn.state.yTop = storyOn.currentSection.getPaperHeight().getValue() - storyOn.currentSection.getFooterY();
                break;
            default:
                storyOn.state.yTop = storyOn.currentSection.getHeaderY();
                break;
        }
    }


    /**
     * Relies on headerOn still holding the index set by layoutHeader; it is set back to -1 on both
     * ways out.
     */
    public void finishHeader(DocIterator docIterator, StoryState storyOn, ElementHeaderEnd endHeader, ArrayList<ElementAbsPosition> headerAbsolutePosObjects) {
        int ind = storyOn.getHeaderOn();

        // The top margin of the page's section serves as the lowest allowed top for inline blocks
        // that are not absolute.
        int topMargin = storyOn.pageSection.getMarginTop();

        PageHeader pageHdr = storyOn.currentSection.getHeader(ind);
        pageHdr.addAbsPosObjects(headerAbsolutePosObjects);

        // hdrMin and hdrMax bound the flowing content, while hdrMaxBlock separately keeps the
        // lowest bottom of absolute inline blocks, which only headers take into account.
        int hdrMin = Integer.MAX_VALUE, hdrMax = Integer.MIN_VALUE, hdrMaxBlock = 0;
        Element elem;
        DocIterator li = new DocIterator(pageHdr.getBody());
        while (li.hasNext()) {
            elem = li.advance();

            if (elem instanceof ElementFallback)
                li.advanceTo(ElementFallbackEnd.class);

            // Absolutely positioned content never adds to the header height.
            if (li.isInAbsolutelyPositioned())
                continue;

            if (elem instanceof ElementPict)
                if (((ElementPict) elem).isHidden())
                    continue;        // if hidden, do not include in header height

            if (elem.getType() == Element.TYPE_TABLE) {
                RectangleInt rect = ((ElementTable) elem).getOuterBounds();
                hdrMin = Math.min(hdrMin, rect.y);
                hdrMax = Math.max(hdrMax, rect.y + rect.height);

            } else if (elem instanceof ElementBlock) {
                ElementBlock block = (ElementBlock) elem;
                // Shapes and textboxes jump to their end markers so their inner paragraphs are not
                // measured a second time; the block itself is measured below.
                if (block instanceof ElementShape)
                    li.advanceTo(ElementShapeEnd.class);
                else if (block instanceof ElementTextbox)
                    li.advanceTo(ElementTextboxEnd.class);
                TextWrap wrap = block.getWrap();
                // Only blocks with an inline wrap type count; a null or untyped wrap leaves the
                // block out.
                if ((wrap != null) && wrap.hasType() && wrap.isInline()) {
                    if (block.getPosition().isAbsolute())
                        hdrMaxBlock = Math.max(hdrMaxBlock, block.getContentBounds().getBottom());
                    else {
                        // The top is held at the top margin or below, e.g. posY 300 with margin
                        // 1440 counts as 1440.
                        int y = Math.max(topMargin, block.getPosY());
                        hdrMin = Math.min(hdrMin, y);
                        hdrMax = Math.max(hdrMax, block.getContentBounds().getBottom());
                    }
                }

            } else if (elem.getType() == Element.TYPE_PARA) {
                RectangleInt rect = ((ElementPara) elem).getRect();
                hdrMin = Math.min(hdrMin, rect.y);
                hdrMax = Math.max(hdrMax, rect.y + rect.height);

            } else if ((elem instanceof ElementRow) && !((ElementRow) elem).isHidden()) {
                RectangleInt rect = ((ElementRow) elem).getBounds();
                hdrMin = Math.min(hdrMin, rect.y);
                hdrMax = Math.max(hdrMax, rect.y + rect.height);
            }
        }

        // The span runs from the highest top to the lowest bottom, e.g. a paragraph from 720 to
        // 1000 and a row ending at 1300 give 580.
        int height = hdrMax - hdrMin;
        // For headers only, the distance from the header y down to the lowest absolute inline
        // block also counts, e.g. header y 720 and block bottom 1800 give 1080, and the larger of
        // the two heights wins.
        if ((hdrMaxBlock > 0) && (ind < 4)) {
            int heightBlocks = hdrMaxBlock - storyOn.currentSection.getHeaderY();
            height = Math.max(height, heightBlocks);
        }
        pageHdr.setHeight(height);
        // footers are shifted up by their height, which is only known now.
        if ((ind < 4) || (height <= 0)) {
            storyOn.setHeaderOn(-1);
            return;        // only do footers and only if height is > 0
        }

        // Second pass moves every footer element up by the height, e.g. a body laid from 15120 to
        // 15620 with height 500 ends up from 14620 to 15120, so its bottom sits where layoutHeader
        // began it.
        li = new DocIterator(pageHdr.getBody());
        while (li.hasNext()) {
            elem = li.advance();
            if (li.isInAbsolutelyPositioned())
                continue;
            // Invisible content is left where it is.
            if (li.isInvisible())
                continue;

            switch (elem.getType()) {
            case Element.TYPE_PARA:
                ((ElementPara) elem).getRect().y -= height;
                break;
            case Element.TYPE_CELL:
                ElementCell cell = (ElementCell) elem;
                // A cell moves only through its crop rectangle, and only when it has one.
                if (cell.getCrop() != null)
                    cell.getCrop().y -= height;
                break;
            case Element.TYPE_ROW:
                ((ElementRow) elem).getBounds().y -= height;
                break;
            case Element.TYPE_PICT:
            case Element.TYPE_OBJECT: {
                ElementBlock blk = (ElementBlock) elem;
                // Absolute pictures and objects stay put unless they are inside a table, where
                // they move with everything else.
                if (!blk.getPosition().isAbsolute() || li.inTable())
                    blk.setPosY(blk.getPosY() - height);
                break;
            }
            case Element.TYPE_TABLE: {
                ElementTable table = (ElementTable) elem;
                if (!table.isFloating())
                    ((ElementPosition) elem).setPosY(((ElementPosition) elem).getPosY() - height);
                else {
                    // floating tables stay where they are in the header, so skip over them.
                    int depth = 0;
                    // depth counts nested tables so the loop stops only at the end that closes the
                    // floating table, e.g. one nested table raises depth to 1, its end brings it
                    // to 0, and the floating table's own end brings it to -1.
                    while (li.hasNext()) {
                        elem = li.advance();
                        if (elem instanceof ElementTable)
                            depth++;
                        if (elem instanceof ElementTableEnd)
                            if (--depth < 0)
                                break;
                    }
                }
                break;
            }
            case Element.TYPE_TEXT:
            case Element.TYPE_SHAPE:
                ((ElementPosition) elem).setPosY(((ElementPosition) elem).getPosY() - height);
                break;
            case Element.TYPE_TEXTBOX:
                ElementBlock txtBox = (ElementBlock) elem;;
                // The inner elements of an absolute textbox are passed over up to the first
                // ElementTextboxEnd, without any nesting count.
                if (!txtBox.getPosition().isAbsolute())
                    txtBox.setPosY(txtBox.getPosY() - height);
                else
                    // floating textboxes stay where they are in the header, so skip over them.
                    while (li.hasNext()) {
                        elem = li.advance();
                        if (elem instanceof ElementTextboxEnd)
                            break;
                    }
                break;
            }
        }
        // With headerOn back at -1 a DOCUMENT story counts as the main story again.
        storyOn.setHeaderOn(-1);
    }

    /**
     * Each worksheet becomes both the page section and the current section; every sheet after the
     * first restarts the story at the top of a new page and marks the section as started.
     */
    public void layoutWorksheet(DocIterator docIterator, StoryState storyOn, ElementWorksheet worksheet) throws IOException, OutputLimitationException {
        // Sets noTextBreak for worksheets whose name starts with WR_DATA and clears it for all
        // others.
        storyOn.setNoTextBreak(worksheet.getName().startsWith("WR_DATA"));
        storyOn.pageSection = worksheet;
        storyOn.currentSection = worksheet;
        storyOn.state.noFlowBreak = true;
        if (!storyOn.getFirstSheet()) {
            storyOn.beginPara();
            storyOn.sectionStarted = true;
        }
        storyOn.setFirstSheet(false);

    }


}
