/*
 * Lays out paragraphs of a report story one at a time and advances a shared vertical position.
 * layoutParagraph runs at a paragraph's start: it finds the left edge and width and moves
 * storyOn.state.yTop past borders, page breaks, spacing between paragraphs and overlapping
 * floating blocks. layoutParaEnd runs at its end: it aligns the lines, adds the line height under
 * the paragraph's line rule, marks page status bytes and clears state.para. endLine advances y
 * between lines, and the field and content-control methods size form-like bodies and derive their
 * status from their children. All methods read and change the one LayoutState in storyOn.state, so
 * they must run in document order; list counters persist per list id in storyOn.getPictureCache()
 * between paragraphs.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.IElementBody;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.TextMetrics;

import org.apache.commons.lang3.ArrayUtils;

public class ParagraphLayout {
    /**
     * Set once from the report property in the constructor; when false, layoutContentControlEnd
     * leaves textX where it is instead of moving it past a form control's rectangle.
     */
    private boolean writeFieldsAsFields = true;
    /**
     * -1 means no base yet; updateListBullet stores the deepest list number here on its first call
     * and measures a level offset from it, and layoutParagraph puts it back to -1 at the end of
     * every paragraph.
     */
    private int bulletBase = -1;
    private DocState docState;

    /**
     * The flag is read only here and nothing else assigns it, so a later change to the property
     * has no effect on this instance.
     */
    public ParagraphLayout(DocState docState, ReportProperties properties) {
        this.docState = docState;
        this.writeFieldsAsFields = properties.get("report.write-fields-as-fields").getBoolean();
    }

    /**
     * Must be called before the paragraph's content is laid out and before layoutParaEnd, which
     * relies on state.para, state.line and the rect set here. The order of steps matters: each one
     * adds to yTop, and the final yTop becomes the rect's top. The steps are borders of the open
     * paragraph, page break before, spacing after and before, style borders, header spacing, then
     * jumps past floating blocks.
     */
    void layoutParagraph(DocIterator docIterator, StoryState storyOn, ElementPara para, ArrayList<ElementAbsPosition> listAbsElements) throws IOException, DataSourceException, TagException, OutputLimitationException {
        IndentProperty indent = para.getParaProps().getIndent();

        int first = indent.getEffectiveFirstLine(); //Figure out the left and right sides of the paragraph.
        int left = indent.getLeft();
        // When leftX plus the effective first-line indent is positive, the box starts at the
        // smaller of the two indents, so a first line that hangs left of the body widens it.
        // Example: left 720 and first 360 give left 360.
        if (storyOn.state.leftX + first > 0)
            left = Math.min(left, first);
        // The width is what remains between leftX and rightX after the right indent and the chosen
        // left offset. Example: leftX 1440, rightX 10800, right indent 0 and left 360 give 10800 -
        // 1440 - 0 - 360 = 9000.
        int wid = storyOn.state.rightX - storyOn.state.leftX - indent.getRight().intValue() - left;
        int x = storyOn.state.leftX + left;
        // Only y is set for now, because the overlap test below compares the last paragraph's
        // bottom with this y. x and width are filled in once y is final.
        para.getRect().set(0, storyOn.state.yTop, 0, 0);
        // Counters must advance before the bullet is formatted at the end of this method, since
        // updateListBullet reads the map updated here.
        updateListNumbers(docState.getHeader(), para, storyOn.getPictureCache());

        // Borders are compared with the paragraph still open in the state; when none is open, the
        // paragraph itself is used.
        ElementPara brdrPara = storyOn.state.para != null ? storyOn.state.para : para;

        // check the bottom border of the previous paragraph if any
        if (brdrPara != null) {
            // check the bottom border of the previous paragraph if overlap
            Border bottomBrdr = brdrPara.getParaProps().getBorderProperty().getBottom();
            // The bottom border's width plus its space is added to the bordered paragraph's height
            // and to y only when this paragraph has different borders, a different x or a
            // different width. Example: width 20 and space 40 add 60 to both.
            if (bottomBrdr.getWidth() > 0 && (!para.hasSameBorders(brdrPara) || brdrPara.getRect().x != x || brdrPara.getRect().width != wid)) {
                int width = bottomBrdr.getWidth() + bottomBrdr.getSpace();
                brdrPara.getRect().height += width;
                storyOn.state.yTop += width;
            }

            // Some border need to be drawn over the previous paragraph if overlap
            Border prevBottom = storyOn.state.lastPara != null ? storyOn.state.lastPara.getParaProps().getBorderProperty().getBottom() : null;
            // True when the last paragraph's bottom edge reaches or passes the starting y just
            // stored in this paragraph's rect.
            boolean paraOverlap = prevBottom != null && storyOn.state.lastPara.getRect().y + storyOn.state.lastPara.getRect().height >= para.getRect().y;
            if (prevBottom != null && !prevBottom.isNone() && !prevBottom.isDouble()
                    && paraOverlap && para.isFooter()) {
                // Only footer paragraphs move here, by twice the offset plus half the width.
                // Example: offset 20 and width 40 add (20 + 20) * 2 = 80.
                storyOn.state.yTop += (prevBottom.getOffset() + (prevBottom.getWidth() / 2)) * 2;
            }

            // check the top border of the previous paragraph if any;
            if (brdrPara != null && (brdrPara.getNext() == null || brdrPara.getNext() instanceof ElementBreak)) {
                // Reached only when the bordered paragraph is last in its body or followed by a
                // break; the top border's width alone, without spacing, is added under the same
                // border and geometry test.
                Border topBorder = brdrPara.getParaProps().getBorderProperty().getTop();
                if (topBorder.getWidth() > 0
                        && (!para.hasSameBorders(brdrPara) || brdrPara.getRect().x != x || brdrPara.getRect().width != wid)) {
                    int width = topBorder.getWidth();
                    storyOn.state.yTop += width;
                }
            }
        }
        // page break before this paragraph
        boolean breakBeforePara = false;
        // A break before the paragraph applies only in normal flow, in a story that is not an
        // empty document, with the property set, and when no header is being laid out
        // (getHeaderOn() == -1).
        if (!storyOn.state.noFlowBreak && !storyOn.getEmptyDocument() && para.getParaProps().isPageBreakBefore() && storyOn.getHeaderOn() == -1) {
            // A paragraph that is not first in its parent always breaks. A first one breaks only
            // when it is not at the top of a table cell and the iterator is two levels deep with
            // previousIndex 0 at level 0.
            breakBeforePara = !docIterator.isFirstInParent();
            if (!breakBeforePara && !isAtTopOfCell(para))
                if (docIterator.depth() == 2 && docIterator.iteratorAt(0).previousIndex() == 0)
                    breakBeforePara = true;
        }
        // A breaking paragraph advances the state and takes status 1, which setParaStatus treats
        // as final and returns on. Otherwise status is overwritten with 0.
        if (breakBeforePara) {
            storyOn.state.advanceY();
            para.setStatus((byte) 1);
        }
        else
            para.setStatus((byte) 0);

        // a floating element just before this paragraph: look at what precedes it for a page break
        boolean contentFollowingPageBreak = false;
        Element prevEl;
        if (para.getPrev() != null)
            prevEl = para.getPrev();
        else
            prevEl = null;
        // When a floating positioned element sits directly before the paragraph, the element
        // before that one decides, through isBreakFollowing, whether spacing is forced below.
        if (prevEl instanceof ElementAbsPosition && ((ElementAbsPosition) prevEl).isFloating()) {
            if (prevEl.getPrev() != null) {
                prevEl = prevEl.getPrev();
                if (prevEl.isBreakFollowing())
                    contentFollowingPageBreak = true;
            }
        }

        int spacing;
        boolean addedSpacing = false;
        // This branch collapses the spacing between two paragraphs. It runs in normal flow when a
        // last paragraph exists and this one is not first in its parent, or when content follows a
        // break behind a floating element. The else branch adds only this paragraph's own space
        // before.
        if ((!storyOn.state.noFlowBreak && storyOn.state.lastPara != null && !docIterator.isFirstInParent()) || contentFollowingPageBreak) {
            // A body holding only its mark end gets no spacing. Otherwise spacing is added when
            // not everything fits (fitsAll false), after a floating element's break, before a
            // section, or inside a textbox.
            if (!hasOnlyMarkEnd(para) && (!storyOn.state.fitsAll || contentFollowingPageBreak
                    || (para.getNext() != null && para.getNext() instanceof ElementSection)
                    || (para.getParent() != null && para.getParent() instanceof ElementTextbox))) {
                if (para.getPrev() instanceof ElementTable) {
                    ElementTable table = ((ElementTable) para.getPrev());
                    // The table counts as page wide when paper width minus both margins exceeds
                    // its width by less than 720. Example: 12240 - 1440 - 1440 = 9360, so a
                    // 9000-wide table qualifies (difference 360) and an 8000-wide one does not.
                    boolean isTableWidthOfPage = storyOn.currentSection.getPaperWidth().getValue() - storyOn.currentSection.getMarginRight() - storyOn.currentSection.getMarginLeft() - table.getWidth() < 720;
                    // A floating table with no wrap, or one almost as wide as the page, makes y
                    // skip its whole height before this paragraph's space before. Any other table
                    // before the paragraph adds only the space before.
                    if (table.isFloating() && (table.getWrap() == null || isTableWidthOfPage)) {
                        storyOn.state.yTop += ((ElementTable) para.getPrev()).getHeight();
                        storyOn.state.yTop += para.getParaProps().getSpacing().collapseBefore(null);
                    } else {
                        storyOn.state.yTop += para.getParaProps().getSpacing().collapseBefore(null);
                    }
                } else {
                    int lastLineHt = storyOn.state.lastLine == null ? 0 : storyOn.state.lastLine.getLineHeight();
                    int after;
                    // Auto spacing after uses the effective font size of default style 1 times 10
                    // instead of the stored value, and auto spacing before does the same; a size
                    // of 22 gives 220.
                    if (storyOn.state.lastPara.getParaProps().getSpacing().getAutoAfter() != null && storyOn.state.lastPara.getParaProps().getSpacing().getAutoAfter())
                        after = storyOn.currentSection.findDocHeader().getDefaultStyle(1).getCharProps().getEffectiveFontSize() * 10;
                    else
                        after = storyOn.state.lastPara.getParaProps().getSpacing().collapseAfter(lastLineHt, para.getParaProps().getSpacing());
                    int before;
                    if (para.getParaProps().getSpacing().getAutoBefore() != null && para.getParaProps().getSpacing().getAutoBefore())
                        before = storyOn.currentSection.findDocHeader().getDefaultStyle(1).getCharProps().getEffectiveFontSize() * 10;
                    else
                        before = para.getParaProps().getSpacing().collapseBefore(storyOn.state.lastPara.getParaProps().getSpacing());
                    // After and before collapse to the larger value instead of adding: after 200
                    // and before 120 give 200, not 320.
                    spacing = Math.max(after, before);
                    // Contextual spacing applies when neither paragraph has a style, or both share
                    // the same non-empty style name, and at least one of them is marked
                    // contextual. The gap is then rebuilt from the raw values, with the contextual
                    // side set to 0. Example: a contextual previous after 200 and a plain before
                    // 120 give max(0, 120) = 120.
                    if (((storyOn.state.lastPara.getParaProps().getStyle() == null && para.getParaProps().getStyle() == null)
                            || (storyOn.state.lastPara.getParaProps().getStyle() != null && storyOn.state.lastPara.getParaProps().getStyle().length() > 0 && storyOn.state.lastPara.getParaProps().getStyle().equals(para.getParaProps().getStyle()))) &&
                            (storyOn.state.lastPara.getParaProps().isContextualSpacing() || para.getParaProps().isContextualSpacing())) {
                        // Math.abs keeps the recomputed gap non-negative even when a stored
                        // spacing value is negative.
                        int prevAfter = Math.abs(storyOn.state.lastPara.getParaProps().getSpacing().getAfter());
                        int thisBefore = Math.abs(para.getParaProps().getSpacing().getBefore());
                        if (storyOn.state.lastPara.getParaProps().isContextualSpacing())
                            prevAfter = 0;
                        if (para.getParaProps().isContextualSpacing())
                            thisBefore = 0;
                        spacing = Math.max(prevAfter, thisBefore);
                    }
                    storyOn.state.yTop += spacing;
                    addedSpacing = true;
                }
            }
        } else {
            // Without a flowing predecessor, only document and header stories add space before.
            // They skip it after a page-related break, or after a paragraph end when
            // para.getPrevious() is null.
            boolean addBefore = storyOn.storyType == StoryState.StoryType.DOCUMENT || storyOn.storyType == StoryState.StoryType.HEADER;
            if (addBefore) {
                Element elemBefore = docIterator.recentElement(1);
                if (elemBefore instanceof ElementBreak && ((ElementBreak) elemBefore).isPageRelated())
                    addBefore = false;

                if (elemBefore instanceof ElementParaEnd && para.getPrevious() == null)
                    addBefore = false;
            }
            if (addBefore) {
                // Auto space before adds the default-style amount only when a table directly
                // precedes; otherwise the auto case adds nothing here.
                if (para.getParaProps().getSpacing().getAutoBefore() != null && para.getParaProps().getSpacing().getAutoBefore()) {
                    if (para.getPrev() instanceof ElementTable && para.getParaProps().getSpacing().getAutoBefore()) {
                        spacing = storyOn.currentSection.findDocHeader().getDefaultStyle(1).getCharProps().getEffectiveFontSize() * 10;
                        storyOn.state.yTop += spacing;
                    }
                } else {
                    spacing = para.getParaProps().getSpacing().collapseBefore(null);
                    storyOn.state.yTop += spacing;
                }
            }
            // Records whether this branch meant to add space before, even when the auto case added
            // nothing; getBorderSpacingHeight uses it to decide whether line spacing may raise the
            // border height.
            addedSpacing = addBefore;
            // A paragraph without plain text that is not just empty or a single character also
            // skips a preceding floating table's height, under the same page-width test as the
            // flowing branch.
            if (para.getPrev() instanceof ElementTable && !para.isEmptyOrChar() && para.getPlainText().isEmpty()) {
                ElementTable table = ((ElementTable) para.getPrev());
                boolean isTableWidthOfPage = storyOn.currentSection.getPaperWidth().getValue() - storyOn.currentSection.getMarginRight() - storyOn.currentSection.getMarginLeft() - table.getWidth() < 720;
                if (table.isFloating() && (table.getWrap() == null || isTableWidthOfPage)) {
                    storyOn.state.yTop += ((ElementTable) para.getPrev()).getHeight();
                    storyOn.state.yTop += para.getParaProps().getSpacing().collapseBefore(null);
                }
            }
        }
        // Borders from the paragraph's style add their height after all spacing; see
        // getBorderSpacingHeight.
        storyOn.state.yTop += getBorderSpacingHeight(para, addedSpacing);

        // In header stories, the previous paragraph's collapsed space after is added on top of any
        // spacing applied above.
        if (storyOn.state.lastPara != null && storyOn.storyType == StoryState.StoryType.HEADER) {
            spacing = storyOn.state.lastPara.getParaProps().getSpacing().collapseAfter(storyOn.state.lastLine == null ? 0 : storyOn.state.lastLine.getLineHeight(), para.getParaProps().getSpacing());
            storyOn.state.yTop += spacing;
        }

        //see if any tall floating thing expand the paragraph
        if (!listAbsElements.isEmpty()) {
            // Outside a cell, container is null and every listed block is tested; inside one, only
            // blocks within that same cell count.
            Element container = docIterator.enclosingCell();
            // The paragraph's height is estimated from its font size for the overlap test, because
            // its lines are not laid out yet.
            int paraHeight = para.getFontSizeTwips();
            for (ElementAbsPosition block : listAbsElements) {
                //ignore if is for a different cell or table
                if (container != null && block.getParentOfType(container.getType()) != container)
                    continue;

                EdgeInsets padding = block.getPadding();
                // The block spans from its y minus top padding down to its y plus height plus
                // bottom padding. Example: y 2000, padding 100 and 100, height 1000 give 1900 to
                // 3100, so yTop 1800 with paraHeight 240 overlaps, since 2040 >= 1900 and 3100 >
                // 1800.
                int yStart = block.getPosY() - padding.getTop();
                int cy = block.getHeight() + padding.getBottom();
                if (storyOn.state.yTop + paraHeight >= yStart && block.getPosY() + cy > storyOn.state.yTop) {
                    TextWrap wrap = block.getWrap();
                    if (wrap.getType() == 98) {
                        // For wrap type 98, y jumps below the block; with the numbers above, 2000
                        // + 1100 + 100 = 3200.
                        storyOn.state.yTop = block.getPosY() + cy + block.getPadding().getBottom(); // add bottom padding - don't need to add top on.
                        if (brdrPara != null) {
                            // check the bottom border of the previous paragraph if overlap
                            Border brdr = brdrPara.getParaProps().getBorderProperty().getBottom();
                            // After the jump, the previous paragraph's bottom border width and
                            // space are added again when it is a different paragraph whose borders
                            // or geometry differ.
                            if (brdr.getWidth() > 0 && para != brdrPara &&
                                    (!para.hasSameBorders(brdrPara) || brdrPara.getRect().x != x || brdrPara.getRect().width != wid)) {
                                int width = brdr.getWidth() + brdr.getSpace();
                                storyOn.state.yTop += width;
                            }
                        }
                    }
                }
            }
        }

        // Only the first line piece of a list paragraph, where getPrevious() is null, gets a
        // bullet. Its text is formatted first and then its x is set from the bullet's alignment.
        if (para.getParaProps().hasListIndex() && para.getPrevious() == null) {
            updateListBullet(storyOn, para);
            para.setXPos(bulletIndent(storyOn.state, para));
        }

        // Called only after every change to yTop above; the rect set next reads yTop after this
        // call.
        storyOn.state.layoutParaStart(docIterator, para);

        // the first paragraph of a textbox keeps its own y position
        if (para.getParent() instanceof ElementTextbox && para.getPrev() == null)
            para.getRect().set(x, para.getRect().getY(), wid, 0);
        else
            para.getRect().set(x, storyOn.state.yTop, wid, 0);
        // The paragraph becomes line, lastLine, lastPara and para of the state. endLine,
        // layoutParaEnd and setParaStatus read these fields, and the next layoutParagraph uses
        // lastPara for spacing.
        storyOn.state.setLineBreak(LayoutState.LineBreakType.EMPTY_LINE);
        storyOn.state.inRun = false;
        storyOn.state.inTable = false;
        // Runs before lastChar is replaced, so the field index is taken from the last character of
        // earlier content.
        para.setFieldIndex(storyOn.getFieldData(), storyOn.state.lastChar);
        storyOn.state.line = storyOn.state.lastLine = storyOn.state.lastPara = storyOn.state.para = para;
        storyOn.state.resetLineState();
        // firstPara stays true across leading paragraphs with keep-lines set, which changes how
        // countLinesThisPage and setParaStatus treat them.
        if (storyOn.state.firstPara && !para.getParaProps().isKeepLines())
            storyOn.state.firstPara = false;

        // Reset so the next paragraph's bullet offset is measured from its own list numbers.
        bulletBase = -1;
    }

    /**
     * Returns true only for a paragraph whose enclosing cell is in column 0 and whose row is
     * first, or preceded only by header rows. Example: row 2 with rows 0 and 1 both headers gives
     * true. Paragraphs outside cells, or in other columns, give false.
     */
    private boolean isAtTopOfCell(ElementPara para) {
        ElementCell cell = (ElementCell) para.getParentOfType(Element.TYPE_CELL);
        if (cell != null && cell.getColumnIndex() == 0) {
            ElementRow row = cell.getRow();
            // if this is the first row of the table then the answer is yes
            if (row.getIndex() == 0)
                return true;
            // check if all rows above are header rows
            ElementTable table = row.getTable();
            for (int i = row.getIndex() - 1; i >= 0; i--) {
                ElementRow prevRow = table.getRow(i);
                if (!prevRow.getRowProps().isHeader())
                    return false;
            }
            return true;
        } else
            return false;
    }

    /**
     * True when the body has exactly two elements and the second is an ElementMarkEnd;
     * layoutParagraph then adds no spacing between paragraphs.
     */
    private boolean hasOnlyMarkEnd(ElementPara para) {
        return (para.getListBody().size() == 2 && para.getListBody().getFirst().getNext() instanceof ElementMarkEnd);
    }

    /**
     * Updates the list prefix numbering with the information from a paragraph in the list.
     *
     * @param thisPara The current paragraph.
     */
    public static void updateListNumbers(DocHeader header, ElementPara thisPara, HashMap<Integer, ListNumbers> mapNumbers) {
        // Continuation pieces (getPrevious() not null) and non-list paragraphs return at once, so
        // each list paragraph advances its counter once. The map holds one ListNumbers per list
        // id.
        if (!thisPara.getParaProps().hasListIndex() || thisPara.getPrevious() != null)
            return;

        ParaListIndex listIndex = header.getParaListIndex(thisPara.getParaProps().getListIndex().getIndex());
        ParaList list = header.getParaList(listIndex.getListId());
        Integer id = list.getListId();
        ListNumbers numArray = mapNumbers.get(id);

        //see if we restart for a new list
        boolean indexChanged = numArray != null && numArray.lastIndex != listIndex.getIndex();

        boolean someRestarted = false;
        // When the same list id is reached through a different list index, every level that index
        // overrides (hasLevel) is cleared, so that level is seeded again below.
        if (indexChanged && numArray != null && numArray.numbers.length > 0) {
            for (int index = 0; index < numArray.numbers.length; index++) {
                if (listIndex.hasLevel(index)) {
                    numArray.numbers[index] = null;
                    someRestarted = true;
                }
            }
        }

        //if we are restarting or we change < current level (we want level two we have to start at level 0).
        if (someRestarted || numArray == null || numArray.numbers.length <= thisPara.getParaProps().getListLevel()) {
            //if we are restarting
            if (numArray == null) {
                // Seeding happens when a level was cleared, when the list has no entry yet, or
                // when the array is shorter than this level. A new array gets length level + 1.
                numArray = new ListNumbers();
                numArray.numbers = new Integer[thisPara.getParaProps().getListLevel() + 1];
                mapNumbers.put(id, numArray);
            } else if (thisPara.getParaProps().getListLevel() >= numArray.numbers.length) {
                // A short array grows to level + 1 and keeps its existing counters.
                Integer[] tmp = new Integer[thisPara.getParaProps().getListLevel() + 1];
                System.arraycopy(numArray.numbers, 0, tmp, 0, numArray.numbers.length);
                numArray.numbers = tmp;
            }
            // Each null slot is seeded from the index's override for that level, else from the sub
            // list's start value when the level is below maxSubCount, else 1.
            for (int ind = 0; ind < numArray.numbers.length; ind++) {
                if (numArray.numbers[ind] == null) {
                    if (listIndex.hasLevel(ind))
                        numArray.numbers[ind] = listIndex.getLevelNumber(ind);
                    else if (ind < listIndex.maxSubCount(list))
                        numArray.numbers[ind] = listIndex.resolveSubList(ind, list).getStart().getValue();
                    else
                        numArray.numbers[ind] = 1; //not sure what to do if this is text instead of a number.
                }
            }
            // After seeding, the current level is one below its start, so the increment at the end
            // gives the start value: start 1 becomes 0, then 1.
            numArray.numbers[thisPara.getParaProps().getListLevel()]--; //adjust because we assumed started at one and when we increment we increment this one.
        }
        //nested > current list level if this is four and current level is one then we cut off everything after one.
        if (numArray.numbers.length > thisPara.getParaProps().getListLevel() + 1) {
            // Levels deeper than this paragraph are cut off, so a later return to a deeper level
            // finds no slot and seeds it again. Example: [3, 2, 5] at level 0 becomes [3], then
            // [4]; a following level-1 item with start 1 gives [4, 1].
            Integer[] tmp = new Integer[thisPara.getParaProps().getListLevel() + 1];
            System.arraycopy(numArray.numbers, 0, tmp, 0, tmp.length);
            numArray.numbers = tmp;
        }
        // Every call that gets here increments the current level, and stores the list index so the
        // next call can detect a switch of index.
        numArray.numbers[thisPara.getParaProps().getListLevel()]++;
        numArray.lastIndex = listIndex.getIndex();
    }

    /**
     * Counter state of one list: numbers[i] is the current number at level i, and lastIndex is the
     * list index that last updated it.
     */
    public static class ListNumbers {
        private Integer[] numbers;
        private int lastIndex;

        /**
         * Unboxes the counters for updateListBullet through ArrayUtils.toPrimitive; the array's
         * length is the paragraph's level + 1.
         */
        public int[] toIntArray() {
            return ArrayUtils.toPrimitive(numbers);
        }
    }

    /**
     * Closes a paragraph. It drops leading line breaks, aligns lines, gives a collapsed-free
     * paragraph at least the height of a space, and advances yTop by the line rule. A trailing
     * block or trailing break can push y further, and a trailing break adds one more line. It then
     * records the rect's bottom, sets status and reorders content-control breaks. It expects
     * layoutParagraph to have set state.para and state.line for this paragraph.
     */
    void layoutParaEnd(DocIterator docIterator, StoryState storyOn, ElementParaEnd endPara, ArrayList<ElementAbsPosition> listPlaced) throws IOException, DataSourceException, TagException, OutputLimitationException {
        ElementPara para = endPara.getPara();
        // A negative leading becomes 0 before any max with measured metrics below.
        para.setLeading(Math.max(0, para.getLeading()));
        // Each line break at the very start of the body is removed from the body and from the
        // paragraph's lines, and the rect is recalculated once afterwards.
        if (para.getListBody().size() > 0 && para.getListBody().getFirst() instanceof ElementEoln) {
            while (para.getListBody().size() > 0 && para.getListBody().getFirst() instanceof ElementEoln) {
                ElementLine lineOn = (ElementLine) para.getListBody().removeFirst();
                para.removeLine(lineOn);
            }
            para.calculateRect(true);
        }

        // justify any remaining lines...
        if (para.getParaProps().isInList() && para.getParaProps().isRtl()) {
            layoutIndentedLines(storyOn.state, para);
        } else {
            justifyParaLines(docIterator, storyOn.state, para, listPlaced);
        }

        // Outside a run, a paragraph that is not collapsed normally needs at least a space's
        // height. With a floating wrap, in a worksheet, or after a floating table, it needs it
        // only when the anchor block's wrap type is 98 or 116.
        if (!storyOn.state.inRun && !para.isCollapsed()) {
            boolean addSpace = false;
            if (!para.hasFloatingWrap() && !(docIterator.getSection() instanceof ElementWorksheet)
                    && !(para.getPrev() instanceof ElementTable && ((ElementTable) para.getPrev()).isFloating())) {
                addSpace = true;
            } else {  // both floating images and floating tables occupy space
                ElementBlock block = para.findAnchorBlock();
                if (block != null) {
                    TextWrap wrap = block.getWrap();
                    if (wrap.getType() == 98) {
                        addSpace = true;    // require space even if empty...
                        // Wrap type 98 also keeps y below the anchor block. Example: y 1000,
                        // content height 2000, effect top 0, margin bottom 50, padding bottom 50
                        // give 3100.
                        int blkBottom = block.getPosY() + block.getContentBounds().height + block.getEffectExtent().getTop() + block.getMargin().getBottom() + block.getPadding().getBottom();
                        storyOn.state.yTop = Math.max(storyOn.state.yTop, blkBottom);
                    }
                    if (wrap.getType() == 116)
                        addSpace = true;
                }
            }
            if (addSpace) {
                try {
                    TextMetrics tbl;
                    // A paragraph that is alone in an empty cell measures with its own paragraph
                    // mark, not with the story's last character.
                    boolean onlyElemInCell = endPara.getPara().getParent() instanceof ElementCell && ((ElementCell) endPara.getPara().getParent()).isEmpty(true);
                    ElementChar charPara;
                    if (storyOn.state.lastChar != null && !onlyElemInCell)
                        charPara = storyOn.state.lastChar;
                    else
                        charPara = para.getParaProps().getParaMark();
                    // Inside a content control, the space is measured with the character's
                    // document font name, half its size and its font height. Elsewhere the font is
                    // resolved through the header's font table, and the size goes through
                    // adjustFontSize when a process exists, then is halved.
                    if (para.getParent() instanceof ElementContentControl)
                        tbl = docState.getFormatter().layoutText(" ", charPara.getDocFontName(docState), charPara.getDocFontSize(docState) / 2, charPara.getDocFontHeight(docState));
                    else {
                        FontProperty fontProps = charPara.resolveFont();
                        tbl = docState.getFormatter().layoutText(" ", docState.getHeader().findFontByName(fontProps.getName()).getDisplayName(),
                                docState.getProcess() == null ? charPara.getEffectiveFontSize() / 2f : docState.getProcess().adjustFontSize(charPara.getEffectiveFontSize()) / 2f, docState.getHeader().findFontByName(fontProps.getName()).getFamily());
                    }
                    // Measured metrics are scaled by 20 and combined with max, so this step can
                    // only enlarge ascent, descent and leading.
                    para.setAscent(Math.max(para.getAscent(), (int) (tbl.getAscent() * 20)));
                    para.setDescent(Math.max(para.getDescent(), (int) (tbl.getDescent() * 20)));
                    DebugException2.breakIf(para.isCollapsed());
                    para.setLeading(Math.max(para.getLeading(), (int) (tbl.getLeading() * 20)));
                    // yStart becomes at least yTop plus the current line's ascent, descent and
                    // leading; line rule 1 below compares against it.
                    int yMaxText = storyOn.state.yTop + storyOn.state.line.getAscent() + storyOn.state.line.getDescent() + storyOn.state.line.getLeading();
                    storyOn.state.yStart = Math.max(yMaxText, storyOn.state.yStart);
                } catch (NullPointerException err) {
                    // no metrics available, no extra space is added
                }
            }
        }

        // Read before the switch; a line setting of 0 skips the switch and advances y by this
        // height alone.
        int lineHt = storyOn.state.line.getHeight();
        if (para.getParaProps().getSpacing().getLine().intValue() != 0) {
            // Rule -1 adds the line value, rule 0 adds the line height plus an extra part, and
            // rule 1 adds the larger of value and measured height. Any other rule adds nothing.
            switch (para.getParaProps().getSpacing().getLineRule()) {
                case -1:
                    // exact line height
                    storyOn.state.yTop += para.getParaProps().getSpacing().getLine().intValue();
                    break;
                case 0:
                    int textLineHeight = storyOn.state.line.getLineHeight();
                    int xtra = ((textLineHeight * Math.abs(para.getParaProps().getSpacing().getLine().intValue())) / 240) - textLineHeight;

                    // With auto spacing after set, this condition holds only for a paragraph
                    // inside a table that is not preceded by a paragraph, and then rule 0 adds
                    // nothing.
                    if (para.getParaProps().getSpacing().getAutoAfter() != null && para.getParaProps().getSpacing().getAutoAfter()
                            && (!para.getParaProps().getSpacing().getAutoAfter() || (para.getParentOfType(Element.TYPE_TABLE) != null && !(para.getPrev() instanceof ElementPara)))) {
                        break;
                    }
                    xtra = Math.max(0, xtra);
                    storyOn.state.yTop += lineHt;
                    storyOn.state.yTop += xtra;
                    break;

                case 1:
                    // New lines are at least the value...
                    int textHeight = Math.max(para.getParaProps().getSpacing().getLine().intValue(), storyOn.state.yStart - storyOn.state.yTop);
                    storyOn.state.yTop += textHeight;
                    break;
            }
        } else
            storyOn.state.yTop += lineHt;

        //The last element may be a wrap top/bottom
        if (para.getListBody().size() > 0 && para.getListBody().getLast() instanceof ElementBlock) {
            // A trailing block with wrap type 98 keeps y at least at the block's bottom. So does
            // type 115 when the iterator does not contain the block and more content follows.
            ElementBlock block = (ElementBlock) para.getListBody().getLast();
            TextWrap wrap = block.getWrap();
            if (wrap.getType() == 98
                    || (wrap.getType() == 115 && !docIterator.containsBlock(block) && docIterator.hasNext()))
                storyOn.state.yTop = Math.max(storyOn.state.yTop, block.getContentBounds().getBottom());
        }

        //The last element may be an EoLn
        if (para.getListBody().size() > 0 && para.getListBody().getLast() instanceof ElementEoln)
            if (storyOn.state.para.getParaProps().getSpacing().getLine().intValue() < 0)
                storyOn.state.yTop += -storyOn.state.para.getParaProps().getSpacing().getLine().intValue();
            else
                storyOn.state.yTop += Math.max(storyOn.state.para.getParaProps().getSpacing().getLine().intValue(), storyOn.state.line.getLineHeight());

        //Keep track of the box around this paragraph...
        para.getRect().setBottom(storyOn.state.yTop);

        // Room is tested for the iterator's total height. countPage records the result before
        // setParaStatus reads pageCount and pageIndex.
        boolean isParaOnPage = storyOn.hasRoomFor(docIterator.totalHeight());
        storyOn.state.countPage(isParaOnPage);                            // count how many lines on this page (need it for figuring out line status)
        // Status is only assigned outside headers (getHeaderOn() == -1).
        if (storyOn.getHeaderOn() == -1)
            setParaStatus(storyOn, endPara, docIterator.getHeader(), isParaOnPage);
        // When the paragraph ends with status 3 inside a field or content control, the preceding
        // siblings of that body that hold status 4 become 3.
        if (para.getStatus() == 3 && docIterator.depth() >= 2) { //innermost element handled, now handle the body above it
            IElementBody elemBody = docIterator.bodyAt(docIterator.depth() - 2);
            if ((elemBody instanceof ElementField) || (elemBody instanceof ElementContentControl)) {
                Element elemPrev = (Element) elemBody;
                while ((elemPrev = elemPrev.getPrev()) != null && elemPrev.getStatus() == 4)
                    elemPrev.setStatus((byte) 3);
            }
        }
        // A paragraph with text, and without suppressed line numbers, ends no-flow-break mode, so
        // the next layoutParagraph collapses spacing between paragraphs.
        if ((para.getParaProps().getSuppressLineNumbers() == null || !para.getParaProps().getSuppressLineNumbers()) && para.getPlainText().length() > 0)
            storyOn.state.noFlowBreak = false;

        // Runs after status assignment, which walked the body in its earlier order.
        rebuildParaContents(para);
        // With para cleared, endLine returns early, and the next layoutParagraph compares borders
        // against that paragraph itself.
        storyOn.state.para = null;
    }

    //content controls that start with an eoln: move the eoln just before the content control.
    private void rebuildParaContents(ElementPara para) {
        // Example: a body [text, control(eoln, a)] becomes [text, eoln, control(a)]. The body is
        // cleared and refilled, so the paragraph keeps its own ListBody object.
        ListBody lb = new ListBody();
        for (Element el : para.getListBody()) {
            if (el instanceof ElementContentControl) {
                ElementContentControl elcc = (ElementContentControl) el;
                if (elcc.getListBody().size() > 0 && elcc.getListBody().getFirst() instanceof ElementEoln) {
                    ElementEoln eleol = (ElementEoln) elcc.getListBody().getFirst();
                    elcc.getListBody().removeFirst();
                    lb.append(eleol);
                }
            }
            lb.append(el);
        }
        para.getListBody().clear();
        para.getListBody().addAll(lb);
    }

    /**
     * Lays out lines of right-to-left list paragraphs. It shifts the rect by the indents and puts
     * the bullet left of the right edge, by its original offset and its width. It then collects
     * each line's text, tabs and blocks up to a line break and hands them to alignLine with the
     * line's extent.
     */
    private void layoutIndentedLines(LayoutState stateOn, ElementPara para) throws IOException, OutputLimitationException {
        IndentProperty indProp = para.getParaProps().getIndent();
        RectangleInt rect = para.getRect();
        int origRectLeft = rect.x;
        // Distance from the rect's left to the bullet, taken before the rect moves and reused as
        // the distance from the right edge.
        int bulletOffset = para.getXPos() - rect.x;

        // Right indent minus the smaller of first-line and left indent. Example: right 0, first
        // 360, left 720 give -360, moving the rect left.
        int indentShift = indProp.getRight().intValue() - Math.min(indProp.getEffectiveFirstLine(), indProp.getLeft().intValue());
        //правим рект согласно отступу
        rect.x += indentShift;

        if (para.getParaProps().hasListIndex() && para.getPrevious() == null){
            // Example: right edge 9000, offset 360 and bullet width 200 give 8440.
            int bulletX = rect.getRight() - bulletOffset;
            bulletX -= measureBulletWidth(para);
            para.setXPos(bulletX);
        }

        boolean firstLine = para.getPrevious() == null;
        List<Element> lineElements = new LinkedList<Element>();
        // Start values that the first element replaces. xPrevEnd tracks the leftmost text x of the
        // line, and xRight the rightmost end of text or blocks.
        int xRight = Integer.MIN_VALUE;
        int xPrevEnd = Integer.MAX_VALUE;
        DocIterator diPara = new DocIterator(para.getListBody());
        while (diPara.hasNext()) {
            Element element = diPara.advance();
            if (element instanceof ElementDisplay) {
                ElementDisplay text = (ElementDisplay) element;
                xRight = Math.max(xRight, text.getPosX() + text.getWidth());   // update bounding box
                xPrevEnd = Math.min(xPrevEnd, text.getPosX());
                lineElements.add(element);
            } else if (element instanceof ElementTab) {
                lineElements.add(element);
            } else if (element instanceof ElementBlock) {
                ElementBlock block = (ElementBlock) element;
                RectangleInt rectBlock = block.getContentBounds();
                xRight = Math.max(xRight, rectBlock.getRight());      // update bounding box
                lineElements.add(element);
            } else if (element instanceof ElementEoln) { // end of line is a place we break
                // The offset passed is how far the line's leftmost text started from the rect's
                // original left edge; alignLine uses it only for the first line.
                alignLine(stateOn, para, indProp, rect, firstLine, lineElements, xRight, xPrevEnd, xPrevEnd - origRectLeft);
                // clean the last line for next processing
                lineElements.clear();
                xRight = Integer.MIN_VALUE;
                xPrevEnd = Integer.MAX_VALUE;
                firstLine = false;
            }
        }

        // The last line has no closing break, so it is aligned after the loop.
        alignLine(stateOn, para, indProp, rect, firstLine, lineElements, xRight, xPrevEnd, xPrevEnd - origRectLeft);
    }

    /**
     * Moves one line's text and tabs from right to left. It starts at the rect's right edge, less
     * the first-line offset on the first line, or less the hanging amount on later lines. It then
     * moves this start by the alignment and places each text piece left of the previous one,
     * keeping the original gap. Blocks keep their position.
     */
    private void alignLine(LayoutState stateOn, ElementPara para, IndentProperty indProp, RectangleInt rect, boolean firstLine, List<Element> lineElements, int xRight, int xPrevEnd, int firstLineOffset) throws IOException, OutputLimitationException {
        // The line's original extent, from its leftmost text x to its rightmost end.
        int textWidth = xRight - xPrevEnd;
        xRight = rect.getRight();
        if (firstLine)
            xRight -= firstLineOffset;
        else if (indProp.getLeft().intValue() > indProp.getEffectiveFirstLine()) {
            // Later lines of a paragraph whose left indent exceeds its first-line indent: left 720
            // and first 360 move the edge 360 inward.
            xRight -= indProp.getLeft().intValue() - indProp.getEffectiveFirstLine();
        }

        //На хвосте скорректируем правый край
        switch (para.getParaProps().getAlignment().getValue()) {
            // Free space is rect width minus text width; width 9000 and text 5000 move the start
            // 2000 for 'c' and 'x', and 4000 for 'l'.
            case 'c':
            case 'x': //justif и center в этом месте равнозначны.
                //split free space in ratio 0.5:0.5
                xRight -= (rect.width - textWidth) / 2;
                break;
            case 'l':
                xRight -= rect.width - textWidth; //split free space in ratio 1:0
                break;
            default:
                break;
        }
        for (Element elemOn : lineElements) {
            if (elemOn instanceof ElementText){
                ElementDisplay text = (ElementDisplay) elemOn;
                int textEnd = text.getPosX() + text.getWidth();
                // New x is the current right edge minus the width minus the original gap. Example:
                // xRight 9000, width 1000, x 1500 and xPrevEnd 1440 give 9000 - 1000 - 60 = 7940.
                // That becomes the next right edge, and the piece's old end becomes xPrevEnd.
                text.setPosX(xRight - text.getWidth() - (text.getPosX() - xPrevEnd) );
                xRight = text.getPosX();
                xPrevEnd = textEnd;
            } else if (elemOn instanceof ElementTab){
                ElementTab tab = (ElementTab) elemOn;
                // A tab keeps its distance from the previous end, mirrored from the current right
                // edge; it leaves xRight and xPrevEnd unchanged.
                int distance = tab.getPosition() - xPrevEnd;
                tab.setPosition(xRight - distance);
            } else if (elemOn instanceof ElementBlock) {
                ElementBlock block = (ElementBlock) elemOn;
            }
        }
    }

    /**
     * Finishes a line at a break. For break types other than 2 it raises an empty line's metrics
     * to the paragraph's and clears tab state. It then adds the multiplier extra, moves y below
     * floats named by the break's clearance (never upward), and adds the line height. For every
     * break type the break becomes the current line. Returns at once when no paragraph or line is
     * open.
     */
    void endLine(StoryState storyOn, ElementEoln eoln, BlockLayout blockHandler) {
        if (storyOn.state.para == null || storyOn.state.line == null)
            return;

        if (eoln.getBreakType() != 2) {
            //see if this line had the max height
            if (storyOn.state.lineBreak == LayoutState.LineBreakType.EMPTY_LINE) {
                // Only a line still marked empty takes the paragraph's ascent, descent and
                // leading, and only as maxima.
                storyOn.state.line.setAscent(Math.max(storyOn.state.line.getAscent(), storyOn.state.para.getAscent()));
                storyOn.state.line.setDescent(Math.max(storyOn.state.line.getDescent(), storyOn.state.para.getDescent()));
                storyOn.state.line.setLeading(Math.max(storyOn.state.line.getLeading(), storyOn.state.para.getLeading()));
            }
            storyOn.state.tabAttributes = null;
            storyOn.state.tab = null;
            storyOn.state.tabOffset = 0;
            // Following lines start at the left indent, not the first-line indent.
            storyOn.state.textX = storyOn.state.leftX + storyOn.state.para.getParaProps().getIndent().getLeft().intValue();

            if (storyOn.state.para.getParaProps().getSpacing().getLineRule().intValue() == 0
                    && storyOn.state.para.getParaProps().getSpacing().getLine() != null) {
                int interHeight = ((storyOn.state.line.getAscent() * Math.abs(storyOn.state.lastPara.getParaProps().getSpacing().getLine().intValue())) / 240) - storyOn.state.line.getAscent();
                storyOn.state.yTop += interHeight;
            }

            // see if we have to clear left or right
            if (eoln.getClearance() != 0)
                storyOn.state.yTop = Math.max(storyOn.state.yTop, blockHandler.findClearY(storyOn.state.textX, storyOn.state.yTop, eoln.getClearance()));

            // Same rule as for a trailing break in layoutParaEnd: a negative setting adds its
            // absolute value, otherwise the larger of setting and line height is added.
            if (storyOn.state.para.getParaProps().getSpacing().getLine().intValue() < 0)
                storyOn.state.yTop += -storyOn.state.para.getParaProps().getSpacing().getLine().intValue();
            else
                storyOn.state.yTop += Math.max(storyOn.state.para.getParaProps().getSpacing().getLine().intValue(), storyOn.state.line.getLineHeight());
        }

        storyOn.state.setLineBreak(LayoutState.LineBreakType.EMPTY_LINE);
        storyOn.state.line = eoln;
        // The run state is reset with whether there is still room for zero extra height.
        storyOn.state.resetRunState(storyOn.hasRoomFor(0));
    }

    /**
     * Assigns page status bytes to a finished paragraph and, in the general case, to each body
     * element. Inputs are the lines counted on this page, keep-lines, alternate content whose
     * block already has status 1, and whether the paragraph reached the footer area. The paragraph
     * itself ends with 1, 2, 3 or 4, and elements get 1 or 3.
     */
    public static void setParaStatus(StoryState storyOn, ElementParaEnd endPara, DocHeader docHeader, boolean isParaOnPage) throws IOException, OutputLimitationException {
        ElementPara para = endPara.getPara();
        // Status 1 set by a page break before the paragraph is kept as it is.
        if (para.getStatus() == 1)
            return;

        // A collapsed paragraph outside a run and a table gets 3 when room remains and 1
        // otherwise, with no per-element statuses.
        if (!storyOn.state.inRun && !storyOn.state.inTable && para.isCollapsed()) {
            para.setStatus(storyOn.hasRoomFor(0) ? (byte) 3 : (byte) 1);
            return;
        }

        // A keep-lines paragraph after the first gets 4, on both end and paragraph, when pageCount
        // equals pageIndex. Otherwise it gets 1 as a whole.
        if (!storyOn.state.firstPara && storyOn.state.para.getParaProps().isKeepLines()) {
            if (storyOn.state.pageCount == storyOn.state.pageIndex) {
                endPara.setStatus((byte) 4);
                para.setStatus((byte) 4);
                return;
            }
            if (storyOn.state.para.getParaProps().isKeepLines()) {
                para.setStatus((byte) 1);
                return;
            }
        }

        int numLinesThisPage = countLinesThisPage(storyOn);
        Element nextPageBlock = findNextPageBlock(para);

        // With no lines counted here and no block forced onward, the paragraph gets 1.
        if (numLinesThisPage == 0 && nextPageBlock == null) {
            para.setStatus((byte) 1);
            return;
        }
        // A paragraph that does not fit clears noFlowBreak and fitsAll, so layoutParagraph then
        // collapses spacing between paragraphs.
        if (!fitsOnPage(para, numLinesThisPage)) {
            storyOn.state.noFlowBreak = false;
            storyOn.state.fitsAll = false;
        }

        Element elemPrev = para.getPrev();
        // Preceding siblings still at status 4 become 3 once a paragraph after them gets this far.
        while (elemPrev != null && elemPrev.getStatus() == 4) {
            elemPrev.setStatus((byte) 3);
            elemPrev = elemPrev.getPrev();
        }

        // if the paragraph reaches the footer area, it moves to the next page
        if (para.getListBody().size() > 0 && para.getListBody().getLast() instanceof ElementBlock && docHeader != null && docHeader.getTabStops() > 1) {
            // Applies only when the body ends in a block and the header's getTabStops() exceeds 1.
            // If the chosen footer starts with a paragraph, y is compared with section length
            // minus footer height; length 15840 and footer 720 give 15120.
            PageHeader footer = storyOn.pageSection.getHeader(storyOn.pageSection.resolvePageType(docHeader.getTabStops(), false, storyOn.pageSection.getNumPages() == 1));
            if (footer.getBody().size() > 0 && footer.getBody().getFirst() instanceof ElementPara) {
                int pageBottom = storyOn.pageSection.getSectionLength() - footer.getHeight();
                if (storyOn.state.yTop >= pageBottom) {
                    para.setStatus((byte) 1);
                    return;
                }
            }
        }

        // No previous element, or a page-related break before it, makes it first on the page. All
        // lines counted here then give status 3 when the paragraph is first or pageCount is
        // positive.
        boolean isFirstParaOnPage = (para.getPrev() == null) || ((para.getPrev() instanceof ElementBreak) && ((ElementBreak) para.getPrev()).isPageRelated());
        if ((numLinesThisPage == storyOn.state.pageIndex) && (isFirstParaOnPage || storyOn.state.pageCount > 0)) {
            para.setStatus((byte) 3);
            return;
        }

        // Lines are counted down at line breaks. With 2 lines, a body text, eoln, text, eoln, text
        // gets 3, 3, 3, 1, 1, because the second break takes the count to 0.
        boolean passedEndOfPage = false;
        for (Element element : para.getListBody()) {
            // A break of type 1 is marked before the count drops: 3 while lines remain, else 1.
            if (element instanceof ElementEoln && ((ElementEoln) element).getBreakType() == 1) {
                element.setStatus(numLinesThisPage > 0 ? (byte) 3 : (byte) 1);
                numLinesThisPage--;
                continue;
            }
            if (element instanceof ElementEoln)
                numLinesThisPage--;

            //we must mark this as an overflow if past the bottom...
            if ((element instanceof ElementDisplay) && !isParaOnPage && (!(para.getPrev() instanceof ElementBreak) || ((ElementBreak) para.getPrev()).isColumnBreak())) {
                // A display element of a paragraph without room, not directly after a break (or
                // after a column break), whose y reaches section length minus footer height, sends
                // it and every later element to 1.
                int ftrIndex = docHeader.getSection().resolvePageType(docHeader.getTabStops(), false, storyOn.currentSection.getNumPages() == 1);
                int ftrSize = docHeader.getSection().getHeader(ftrIndex).getHeight();
                int pageBottomActual = docHeader.getSection().getSectionLength() - ftrSize;
                if (((ElementDisplay) element).getPosY() >= pageBottomActual)
                    passedEndOfPage = true;
            }

            // Until the forced block is reached, every element gets 3. The block itself gets 1,
            // and later elements follow the line count.
            if (nextPageBlock != null) {
                if (element != nextPageBlock)
                    element.setStatus((byte) 3);
                else {
                    element.setStatus((byte) 1);
                    nextPageBlock = null;
                }
            } else
                element.setStatus(!passedEndOfPage && numLinesThisPage > 0 ? (byte) 3 : (byte) 1);
        }
        // The paragraph takes 2 once its elements have their own statuses.
        para.setStatus((byte) 2);
    }

    /**
     * Zero lines counts as fitting and more than one as not. A single line fits only when the
     * paragraph is empty or one character, is a character then mark outside tables, or has two
     * elements with blank text after a default character.
     */
    private static boolean fitsOnPage(ElementPara para, int numLinesThisPage) {
        if (numLinesThisPage == 0)
            return true;
        if (numLinesThisPage > 1)
            return false;
        if (para.isEmptyOrChar() || (para.isCharThenMark() && para.getParentOfType(Element.TYPE_TABLE) == null && para.isCharThenMark()
                && (para.getListBody().getLast() instanceof ElementMarkEnd)
                && ((ElementMarkEnd) para.getListBody().getLast()).getParent().getParentOfType(Element.TYPE_TABLE) == null))
            return true;
        if (para.getListBody().size() == 2
                && para.getListBody().getLast() instanceof ElementText
                && para.getPlainText().trim().length() == 0
                && ((ElementChar) para.getListBody().getFirst()).isDefault())
            return true;
        return false;
    }

    /**
     * Returns the first alternate-content element any of whose blocks already has status 1, or
     * null.
     */
    private static Element findNextPageBlock(ElementPara para) {
        for (Element element : para.getListBody())
            if (element instanceof ElementAlternateContent) {
                List<ElementBlock> blockElems = ((ElementAlternateContent) element).getBlocks();
                for (ElementBlock blockElem : blockElems) {
                    if (blockElem.getStatus() == 1)
                        return element;
                }
            }
        return null;
    }

    /**
     * Returns the number of lines counted on this page. In no-flow or fits-all mode it is
     * pageCount when positive, else min(1, pageIndex). With all lines here it is pageCount unless
     * keep-lines applies after the first paragraph, which gives 0. Keep-next gives min(pageCount,
     * pageIndex - 2) when pageIndex > 3 and pageCount is not 1, else 0; pageIndex 6 with pageCount
     * 5 gives 4.
     */
    private static int countLinesThisPage(StoryState storyOn) {
        //We calculate or guess at the status of each of the lines.
        if (storyOn.state.noFlowBreak || storyOn.state.fitsAll) {
            if (storyOn.state.pageCount > 0)
                return storyOn.state.pageCount;
            return Math.min(1, storyOn.state.pageIndex);
        }
        if (storyOn.state.pageCount == storyOn.state.pageIndex && (!storyOn.state.para.getParaProps().isKeepLines() || storyOn.state.firstPara))
            return storyOn.state.pageCount;
        if (!storyOn.state.firstPara && (storyOn.state.para.getParaProps().isKeepLines() || storyOn.state.para.getParaProps().isKeepLines()))
            return 0;
        if (storyOn.state.para.getParaProps().isKeepNext()) {
            if (storyOn.state.pageIndex > 3 && storyOn.state.pageCount != 1)
                return Math.min(storyOn.state.pageCount, storyOn.state.pageIndex - 2);
            return 0;
        }
        return storyOn.state.pageCount;
    }

    /**
     * Skipped for an unbounded rightX, or for alignment '*', 'l' or distributed. Otherwise each
     * line, ended by a line break, is measured and moved right by its free space, half of it for
     * 'c'. A shape that is not inline is skipped together with its contents up to its
     * ElementShapeEnd.
     */
    private void justifyParaLines(DocIterator docIterator, LayoutState stateOn, ElementPara para, ArrayList<ElementAbsPosition> listPlaced) throws IOException, OutputLimitationException {
        if (stateOn.rightX == Integer.MAX_VALUE)
            return;

        char justType = stateOn.para.getParaProps().getAlignment().getValue();
        if (justType == '*' || justType == 'l' || stateOn.para.getParaProps().getAlignment().isDistributed())
            return;

        ArrayList<Element> lineElements = new ArrayList<Element>();
        int xMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        int yMin = Integer.MAX_VALUE;
        int yMax = Integer.MIN_VALUE;
        boolean firstLine = true;
        ElementLine lineOn = para;
        DocIterator diPara = new DocIterator(para.getListBody());
        while (diPara.hasNext()) {
            Element element = diPara.advance();

            // skip over a shape that is not inline and its contents
            if (element instanceof ElementShape && !((ElementBlock) element).isWrapNone()) {
                // Stops at the shape end or at the end of the body, so a shape without an end
                // consumes the rest.
                while (diPara.hasNext() && !(element instanceof ElementShapeEnd))
                    element = diPara.advance();
                continue;
            }

            if (element instanceof ElementDisplay) {
                lineElements.add(element);
                ElementDisplay text = (ElementDisplay) element;

                xMin = Math.min(xMin, text.getPosX());
                xMax = Math.max(xMax, text.getPosX() + text.getWidth());   // update bounding box
                // The vertical extent comes from the metrics of the line element that opened the
                // line: the paragraph for the first line, then each break.
                yMin = Math.min(yMin, text.getPosY() - lineOn.getMaxAscent() - lineOn.getLeading());
                yMax = Math.max(yMax, text.getPosY() + lineOn.getDescent() + lineOn.getLeading());     // update bounding box
            } else if (element instanceof ElementTab ||
                       element instanceof IElementBody) {
                // Tabs and nested bodies join the line so the line's elements can be moved
                // together; they add nothing to its extent, and only display elements, blocks and
                // tabs are moved.
                lineElements.add(element);
            } else if (element instanceof ElementBlock && ((ElementBlock) element).isWrapNone()) {
                lineElements.add(element);
                ElementBlock block = (ElementBlock) element;
                RectangleInt rectBlock = block.getContentBounds();

                xMin = Math.min(xMin, rectBlock.getX());
                xMax = Math.max(xMax, rectBlock.getRight());      // update bounding box
                yMin = Math.min(yMin, rectBlock.getY());
                yMax = Math.max(yMax, rectBlock.getBottom());
            } else if (element instanceof ElementEoln) {
                // end of line is a place we break
                int twips = computeLineTwips(stateOn, para, listPlaced, xMin, xMax, yMin, yMax);
                shiftLineElements(para, firstLine, twips, lineElements, xMin, xMax);

                // clean the last line for next processing
                lineElements.clear();
                xMin = Integer.MAX_VALUE;
                xMax = Integer.MIN_VALUE;
                yMin = Integer.MAX_VALUE;
                yMax = Integer.MIN_VALUE;

                firstLine = false;
                lineOn = (ElementLine) element;
            }
        }

        int twips = computeLineTwips(stateOn, para, listPlaced, xMin, xMax, yMin, yMax);
        shiftLineElements(para, firstLine, twips, lineElements, xMin, xMax);
    }

    /**
     * Available width is the right edge minus the right indent minus the line's left x. A placed
     * block in the same parent that overlaps the line vertically and starts at or right of the
     * line's end narrows the edge. Example: rightX 10800, block at 8000, indent 0 and xMin 1440
     * give 6560.
     */
    private int computeLineTwips(LayoutState stateOn, ElementPara para, ArrayList<ElementAbsPosition> listPlaced, int xMin, int xMax, int yMin, int yMax) {
        int rightEdge = stateOn.rightX;
        if (listPlaced != null && listPlaced.size() > 0) {
            // placed blocks to the right of this line narrow the usable width
            for (ElementAbsPosition block : listPlaced) {
                // Blocks anchored in a paragraph with a different parent, such as another cell,
                // are skipped.
                if (block.getParent() instanceof ElementPara) {
                    ElementPara blockParent = (ElementPara) block.getParent();
                    if (!blockParent.getParent().equals(para.getParent())) {    // needs to be in the same cell and if header/footer...
                        continue;
                    }
                }
                if (para.getParent().equals(block.getParent().getParent()) && block.getPosY() + block.getHeight() >= yMin &&
                        yMax >= block.getPosY() && block.getPosX() >= xMax) {
                    rightEdge = Math.min(rightEdge, block.getPosX());
                }
            }
        }

        return rightEdge - para.getParaProps().getIndent().getRight().intValue() - xMin;
    }

    private void shiftLineElements(ElementPara para, boolean firstLine, int twips, ArrayList<Element> lineElements, int xMin, int xMax) {
        // Free space is available minus used: 6560 - 5000 = 1560, or 780 for 'c'. Zero or less
        // moves nothing.
        int shift = twips - (xMax - xMin);

        // shift to line up right
        if (para.getParaProps().getAlignment().getValue() == 'c')
            shift /= 2; // center by split the shift in half

        if (shift <= 0)
            return;         // if text is wider than the expected line length

        // On the first line the paragraph's x, used for the bullet, moves with the text.
        if (firstLine)
            para.setXPos(para.getXPos() + shift);
        for (Element elemLine : lineElements) {
            if (elemLine instanceof ElementDisplay) {
                ElementDisplay text = (ElementDisplay) elemLine;
                text.setPosX(text.getPosX() + shift);
            } else if (elemLine instanceof ElementBlock) {
                ElementBlock block = (ElementBlock) elemLine;
                block.setPosX(block.getPosX() + shift);
            } else if (elemLine instanceof ElementTab) {
                ElementTab tab = (ElementTab) elemLine;
                tab.setPosition(tab.getPosition() + shift);
            }
        }
    }

    /**
     * Acts only on form-like controls. The control is laid on the current line, and when textX
     * plus its width passes rightX, textX goes past rightX. Example: textX 9000, width 2000 and
     * rightX 10800 give 10801.
     */
    public void clampControlToLine(LayoutState stateOn, ElementContentControl ctrl) {
        if (!(ctrl instanceof IElementForm))
            return;
        RectangleInt rect = ctrl.layoutOn(stateOn.line);
        if (rect != null && stateOn.textX + rect.width > stateOn.rightX)
            stateOn.textX = stateOn.rightX + 1; // giving 0 width forces next thing onto the next line
    }

    /**
     * A form control's rect is laid on the line again, and textX moves to at least its right edge
     * only while writeFieldsAsFields is set. The control's status is then derived from its
     * children.
     */
    public void layoutContentControlEnd(DocIterator docIterator, StoryState storyOn, ElementContentControlEnd ctrlEnd) {
        ElementContentControl ctrl = ctrlEnd.getControl();
        if (ctrl instanceof IElementForm) {
            RectangleInt rect = ctrl.layoutOn(storyOn.state.line);
            if (rect != null && writeFieldsAsFields)
                storyOn.state.textX = Math.max(storyOn.state.textX, rect.getRight());
        }
        setBodyStatus(docIterator, storyOn, ctrl);
    }

    /**
     * The field is updated between savePosition and restorePosition on the iterator, then form
     * fields follow the same overflow rule as clampControlToLine.
     */
    public void layoutField(DocIterator docIterator, Document doc, StoryState storyOn, ElementField field) throws IOException, OutputLimitationException {
        // update the field so its size is known
        docIterator.savePosition();
        field.updateField(storyOn.getFieldData(), storyOn.state.lastChar, doc);
        docIterator.restorePosition();

        if (!(field instanceof IElementForm))
            return;
        RectangleInt rect = field.layoutOn(storyOn.state.line);
        if (rect != null && storyOn.state.textX + rect.width > storyOn.state.rightX)
            storyOn.state.textX = storyOn.state.rightX + 1; // giving 0 width forces next thing onto the next line
    }

    /**
     * Unlike layoutContentControlEnd, textX moves past the form field's right edge whatever
     * writeFieldsAsFields holds.
     */
    public void layoutFieldEnd(DocIterator docIterator, StoryState storyOn, ElementFieldEnd fieldEnd) throws IOException, OutputLimitationException {
        ElementField field = fieldEnd.getField();
        if (field instanceof IElementForm) {
            RectangleInt rect = field.layoutOn(storyOn.state.line);
            if (rect != null)
                storyOn.state.textX = Math.max(storyOn.state.textX, rect.getRight());
        }
        setBodyStatus(docIterator, storyOn, field);
    }

    /**
     * Derives a field's or content control's status from its children. An empty body gets 3 when
     * the iterator's total height fits and 1 otherwise. Otherwise children still at 0 get 4 or 1,
     * and the statuses fold into one value. Example: [3, 1] gives 2, because 3 leaves 4 unchanged
     * and 1 turns 4 into 2.
     */
    private void setBodyStatus(DocIterator docIterator, StoryState storyOn, IElementBody elementBody) {
        if (elementBody.getListBody().size() == 0) {
            byte statusEmpty = storyOn.hasRoomFor(docIterator.totalHeight()) ? (byte) 3 : (byte) 1;
            ((Element) elementBody).setStatus(statusEmpty);
            return;
        }

        // children without a status get the status of the body
        byte status = storyOn.hasRoomFor(docIterator.totalHeight()) ? (byte) 4 : (byte) 1;
        // The room test is the same for every child, so unassigned children all get 4 when it
        // passes and all get 1 when it fails.
        for (Element elemOn : elementBody.getListBody())
            if (elemOn.getStatus() == 0)
                elemOn.setStatus(status);

        // The fold starts at 4. A child with 1 turns 3 or 4 into 2, a child with 2 gives 2, a
        // child with 3 turns 1 into 2, and a child with 4 turns 1 into 2 and keeps 3.
        byte statusBody = 4;
        for (Element elemOn : elementBody.getListBody()) {
            switch (elemOn.getStatus()) {
                case 1:
                    switch (statusBody) {
                        case 3:
                        case 4:
                            statusBody = 2;
                    }
                    break;
                case 2:
                    statusBody = 2;
                    break;
                case 3:
                    switch (statusBody) {
                        case 1:
                            DebugException2.breakIfDebug();
                            statusBody = 2;
                            break;
                        case 4:
                            statusBody = 4;
                    }
                    break;
                case 4:
                    switch (statusBody) {
                        case 1:
                            DebugException2.breakIfDebug();
                            statusBody = 2;
                            break;
                        case 3:
                            DebugException2.breakIfDebug();
                            statusBody = 3;
                    }
                    break;
            }
        }

        // Without room for the total height, a body whose fold is not 1 becomes 2.
        if ((statusBody != 1) && (status == 1))
            statusBody = 2;

        // With room and a fold of 4, a content control fewer than three levels deep becomes 3.
        if ((status == 4) && (statusBody == 4)) {
            if ((elementBody instanceof ElementContentControl) && (docIterator.depth() < 3))
                statusBody = 3;
        }

        int nextPageCount = 0, samePageCount = 0;
        for (Element element : elementBody.getListBody()) {
            if (element.getStatus() == 1)
                nextPageCount++;
            if (element.getStatus() == 3)
                samePageCount++;
        }
        // These checks come last, so a body whose children all hold 1 ends at 1, and one whose
        // children all hold 3 ends at 3, whatever the fold gave.
        if (elementBody.getListBody().size() == nextPageCount)
            statusBody = 1;
        if (elementBody.getListBody().size() == samePageCount)
            statusBody = 3;
        ((Element) elementBody).setStatus(statusBody);
    }

    /**
     * Returns the bullet's x: leftX plus the first-line start, moved left by the bullet's width
     * for a right-aligned list and by half of it for a centered one. Left-aligned lists skip
     * measuring. Example: width 10.5 gives 210 or 105.
     */
    private int bulletIndent(LayoutState stateOn, ElementPara para) throws IOException, OutputLimitationException {
        int adjust = 0;
        ParaSubList list = para.getParaProps().getParaSubList();
        if (list.getAlign().getValue() != 'l') {

            //get the width of the bullet.
            ElementChar listChar = para.getParaProps().getParaMark();

            String bullet = para.getBullet();
            int style = 0;
            if (listChar.isBold())
                style |= 1;
            if (listChar.isItalic())
                style |= 2;
            FontAttributes fa = docState.getHeader().findFontByName(listChar.resolveFont().getName());
            // The font size is halved before measuring, and the style bits are 1 for bold and 2
            // for italic. A font the document does not list is measured by its own name, family 4.
            float bulletWidth = docState.getFormatter().measureText(fa != null ? fa.getDisplayName() : listChar.resolveFont().getName(), listChar.getEffectiveFontSize() / 2f, fa != null ? fa.getFamily() : 4, style, bullet, true);

            // The measured width is scaled by 20 and truncated to an int.
            if (list.getAlign().getValue() == 'r')
                adjust = (int) (bulletWidth * 20);
            else if (list.getAlign().getValue() == 'c')
                adjust = (int) ((bulletWidth / 2f) * 20);
        }
        return stateOn.leftX + para.getParaProps().getFirstLineStart() - adjust;
    }

    // width of the bullet in twips
    private int measureBulletWidth(ElementPara para) throws IOException, OutputLimitationException {
        // Measures the bullet with the same font lookup, halved size and style bits as
        // bulletIndent, but for every alignment; a width of 10.56 gives 211.
        para.getParaProps().getParaSubList();
        //get the width of the bullet.
        ElementChar listChar = para.getParaProps().getParaMark();

        String bullet = para.getBullet();
        int style = 0;
        if (listChar.isBold())
            style |= 1;
        if (listChar.isItalic())
            style |= 2;
        FontAttributes fa = docState.getHeader().findFontByName(listChar.resolveFont().getName());
        float bulletWidth = docState.getFormatter().measureText(fa != null ? fa.getDisplayName() : listChar.resolveFont().getName(), listChar.getEffectiveFontSize() / 2f, fa != null ? fa.getFamily() : 4, style, bullet, true);

        return (int) (bulletWidth * 20);
    }

    /**
     * Formats the bullet from the counters that updateListNumbers keeps for this list's id, using
     * the sub list at the paragraph's level plus an offset.
     */
    private void updateListBullet(StoryState storyOn, ElementPara para) {
        ParaList paraList = docState.getHeader().getParaListForIndex(para.getParaProps().getListIndex().getIndex());
        int[] numbers = storyOn.getPictureCache().get(paraList.getListId()).toIntArray();

        // the sub list level is offset by how far the last number moved since the first bullet of this paragraph
        int last = numbers.length - 1;
        // The offset is the deepest number minus bulletBase. Example: numbers [2, 5] on the first
        // call set the base to 5 and give offset 0; a deepest number of 6 against base 5 would
        // pick the next level's sub list.
        int offset = 0;
        if (last > -1) {
            if (bulletBase == -1)
                bulletBase = numbers[last];
            offset = numbers[last] - bulletBase;
        }

        ParaSubList list = docState.getHeader().getParaSubList(para.getParaProps().getListIndex().getIndex(),
                para.getParaProps().getListLevel() + offset);
        String bullet = list.formatText(numbers, true, para.getParaProps().isRtl());
        para.setBullet(bullet);
        // The deepest counter becomes the paragraph's line property; an empty array leaves it
        // unset.
        if (numbers.length > 0)
            para.setLineProperty(numbers[last]);
    }

    public int getBorderSpacingHeight(ElementPara para, boolean addedSpacing) {
        if (para.getParaProps().getStyle() == null)
            return 0;
        int height = 0;
        ParaStyle paraStyle = docState.getHeader().getStyleOrDefault(para.getParaProps().getStyle(), ParaStyle.TYPE_PARAGRAPH);
        BorderProperty border = paraStyle.getParaProps().getBorderProperty();
        if (border != null) {
            height += border.getTop().getFootprint() + border.getBottom().getFootprint();
            if (height > 0) {
                SpacingProperty sp = para.getParaProps().getSpacing();
                if (sp != null && !addedSpacing)
                    height = Math.max(height, sp.getLine().intValue());
            }
        }

        return height;
    }
}
