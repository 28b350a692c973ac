/*
 * Positions pictures, drawings, shapes, group shapes and textboxes against the current story state
 * during a layout that may run in several passes, and records which positioned blocks text must
 * avoid. layoutBlock does the core positioning; the picture, drawing, shape, textbox and
 * group-shape routines prepare their element and then call it. The start routines push the element
 * onto the story's container stack, and the matching end routines pop it, so every start must be
 * paired with its end. Blocks recorded by deferBlock go into placedBlocks; beginPass turns them
 * into activeBlocks for the next pass, where findClearY and deferBlock consult them, and keeps a
 * snapshot in savedBlocks that restorePass reinstates. The pass counter mode decides whether
 * deferBlock only collects blocks (pass 0) or treats a block it has not seen before as a reason to
 * break the flow.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.drawing.RelativeFrom;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.UnitConverter;
import net.evsavo.xmlreport.ProcessOpenXmlAPI;

public class BlockLayout {

    /**
     * Receives the warnings logged when a textbox body fails to lay out again after vertical
     * alignment or rotation.
     */
    private static Log log = Log.getLogger(BlockLayout.class);

    /**
     * Supplies the header (page count, print layout, rotation) and the running process consulted
     * throughout positioning.
     */
    private DocState docState;

    /**
     * Blocks recorded by deferBlock in the current pass; beginPass, restorePass and reset empty
     * it.
     */
    private ArrayList<ElementAbsPosition> placedBlocks;

    /**
     * Blocks that the current pass treats as already placed: beginPass and restorePass fill it
     * from earlier passes, and deferBlock appends to it directly in pass 0. getActiveBlocks hands
     * out this list itself, so callers see later edits.
     */
    private ArrayList<ElementAbsPosition> activeBlocks;

    /**
     * Snapshot of placedBlocks taken by beginPass; restorePass rebuilds activeBlocks from it, and
     * hasChanges compares its size in pass 1.
     */
    private ArrayList<ElementAbsPosition> savedBlocks;

    /**
     * Pass counter: 0 until the first beginPass, then raised by one per call. Only reset sets it
     * back to 0.
     */
    private int mode;

    /**
     * Set in pass 0 when a deferred block's top is at or above the current yTop; cleared at every
     * pass start, restore and reset.
     */
    private boolean overlapsLine;

    public BlockLayout(DocState docState) {
        this.docState = docState;
        this.placedBlocks = new ArrayList<ElementAbsPosition>();
        this.activeBlocks = new ArrayList<ElementAbsPosition>();
        this.savedBlocks = new ArrayList<ElementAbsPosition>();
    }

    public int getMode() {
        return mode;
    }

    /**
     * In pass 0 a change means that some deferred block started at or above the line being laid
     * out. In pass 1 only the counts are compared: 3 saved against 2 placed reports a change, but
     * swapping one block for another leaves the count equal and reports none. Pass 2 and later
     * report none.
     */
    public boolean hasChanges() {
        switch (mode) {
            case 0:
                return overlapsLine;

            case 1:
                return placedBlocks.size() != savedBlocks.size();

            case 2:
            default:
                return false;
        }
    }

    public ArrayList<ElementAbsPosition> getActiveBlocks() {
        return activeBlocks;
    }

    /**
     * savedBlocks and activeBlocks are both filled before placedBlocks is cleared, so both hold
     * the blocks of the pass that just ended. The first call moves mode from 0 to 1, which turns
     * on removeActive and addActive.
     */
    public void beginPass() {
        mode++;
        overlapsLine = false;

        savedBlocks.clear();
        savedBlocks.addAll(placedBlocks);

        activeBlocks.clear();
        activeBlocks.addAll(placedBlocks);
        placedBlocks.clear();
    }

    /**
     * Redoes the current pass without advancing mode: activeBlocks returns to the snapshot taken
     * by beginPass, and blocks placed since then are dropped.
     */
    public void restorePass() {
        overlapsLine = false;
        activeBlocks.clear();
        activeBlocks.addAll(savedBlocks);
        placedBlocks.clear();
    }

    /**
     * In pass 0 the active list is built only by deferBlock, so outside edits are ignored;
     * List.remove drops only the first equal entry.
     */
    public void removeActive(ElementAbsPosition block) {
        if (mode == 0) {
            return;
        }
        activeBlocks.remove(block);
    }

    /**
     * Ignored in pass 0 for the same reason as removeActive; a block already present is added
     * again.
     */
    public void addActive(ElementAbsPosition block) {
        if (mode == 0) {
            return;
        }
        activeBlocks.add(block);
    }

    /**
     * Returns the object to its pre-pass state so the next beginPass starts counting from pass 1
     * again.
     */
    public void reset() {
        mode = 0;
        overlapsLine = false;
        placedBlocks.clear();
        activeBlocks.clear();
        savedBlocks.clear();
    }

    /**
     * Finds the Y position below the active blocks that overlap the given Y position.
     */
    public int findClearY(int x, int y, int clear) {
        // rtn only grows, so each block is tested against the y already pushed down by the blocks
        // before it in list order.
        int rtn = y;
        for (ElementAbsPosition block : activeBlocks) {
            // A block counts when rtn lies within [posY, posY + height], both ends included.
            // Because of the list order, blocks A (0 to 100) and B (100 to 200) with y 50 give 200
            // in order A, B but 100 in order B, A.
            if (((block.getPosY() + block.getHeight()) < (rtn)) || (block.getPosY() > (rtn))) {
                continue;
            }

            // clear 1 uses every overlapping block, 2 only those whose left edge is left of x, 3
            // only those whose right edge is right of x. Any other value returns y unchanged.
            switch (clear) {
                case 1:
                    rtn = (Math.max(rtn, block.getPosY() + block.getHeight()));
                    break;

                case 2:
                    if (x > block.getPosX()) {
                        rtn = (Math.max(rtn, block.getPosY() + block.getHeight()));
                    }
                    break;

                case 3:
                    if (x < (block.getPosX() + block.getWidth())) {
                        rtn = (Math.max(rtn, block.getPosY() + block.getHeight()));
                    }
                    break;
            }
        }
        return rtn;
    }


	void layoutBlock(DocIterator docIterator, StoryState storyOn, ElementBlock block) throws IOException, DataSourceException, TagException, OutputLimitationException {
        // Width and height of this rectangle drive the free-space, clamping and line-height
        // calculations below.
        RectangleInt rectBlock = block.getContentBounds();
        TextWrap wrap = block.getWrap();
        // Blocks of wrap type 105 skip all positioning here and keep their current coordinates;
        // they only go through the height, status and text-flow steps further down.
        if (wrap.getType() != 105) {
            // After pass 0 the coordinates found in pass 0 are kept. Only the status is refreshed
            // against the block's bottom edge, and blocks other than wrap type 110 are registered
            // again so deferBlock can tell whether they are new.
            if (mode > 0) {
                // Status 1 when flow breaks are allowed and the block's bottom does not fit with
                // the iterator's trailing height; otherwise 4.
                block.setStatus(!storyOn.state.noFlowBreak && !storyOn.fitsAt(rectBlock.getBottom(), docIterator.totalHeight()) ? (byte) 1 : (byte) 4);
                if (wrap.getType() != 110) {
                    deferBlock(docIterator, storyOn, (ElementAbsPosition)block);
                }
                return;
            }

            int leftMargin;
            int rightMargin;
            int pageWidth;
            int leftPage, topPage;
            // A block laid out in its cell measures against the story's current left and
            // right x. Its page origin is the text area of the current cell instead of 0,0.
            if (docIterator.inTable() && block.getLayoutInCell().getValue()) {
                leftMargin = storyOn.state.leftX;
                rightMargin = storyOn.state.rightX;
                pageWidth = rightMargin - leftMargin;
                int depth = docIterator.lastTableLevel();
                RectangleInt rect = docIterator.tableAt(depth).getCellRect(docIterator.rowIndexAt(depth), docIterator.cellIndexAt(depth), ElementTable.RECT_AREA.TEXT);
                leftPage = rect.x;
                topPage = rect.y;
            } else {
                // Outside a cell the margins come from the page section for the story's field
                // index, and the page origin is 0,0.
                leftMargin = storyOn.pageSection.computeLeftMargin(storyOn.getFieldData().getIndex());
                rightMargin = storyOn.pageSection.computeRightMargin(storyOn.getFieldData().getIndex());
                pageWidth = storyOn.pageSection.getPaperWidth().getValue();
                topPage = 0;
                leftPage = 0;
            }

            // Horizontal reference code; 12 and 13 are resolved to 14 or 15 by the parity of the
            // page count, always opposite to each other (odd count: 12 gives 14, 13 gives 15).
            int posHorizRel = block.getPosX(docState.getHeader().isPrintLayout()).getValue();
            switch (posHorizRel) {
                case 12:
                    posHorizRel = (docState.getHeader().getPageCount() & 1) == 1 ? 14 : 15;
                    break;

                case 13:
                    posHorizRel = (docState.getHeader().getPageCount() & 1) == 0 ? 14 : 15;
                    break;
            }

            // left is the reference origin plus the block offset. diffHorz is the space left
            // beside the block within that reference, used by alignments 99 and 114; e.g.
            // reference 2 with a page width of 12240 and a block width of 2000 gives 10240.
            int left, diffHorz;
            switch (posHorizRel) {
                case 0:
                case 11:
                    left = storyOn.state.textX + block.getOffset().getX();
                    diffHorz = 0;
                    break;

                case 1:
                    left = leftMargin + block.getOffset().getX();
                    diffHorz = storyOn.state.rightX - storyOn.state.leftX - rectBlock.getWidth();
                    break;

                case 2:
                    left = leftPage + block.getOffset().getX();
                    diffHorz = pageWidth - rectBlock.getWidth();
                    break;

                case 10:
                    left = storyOn.state.leftX + block.getOffset().getX();
                    diffHorz = storyOn.state.rightX - storyOn.state.leftX - rectBlock.getWidth();
                    break;

                case 14:
                    left = block.getOffset().getX();
                    diffHorz = leftMargin - rectBlock.getWidth();
                    break;

                case 15:
                    // The origin is the page width minus the right margin; the free space uses the
                    // right margin recomputed for the same field index.
                    left = block.getOffset().getX() + pageWidth - rightMargin;
                    diffHorz = storyOn.pageSection.computeRightMargin(storyOn.getFieldData().getIndex()) - rectBlock.getWidth();
                    break;

                case 51:
                    // Uses the spacing rectangle of the current cell of the innermost table; with
                    // no iterator at that level it asserts and falls back to the reference 10
                    // values.
                    TableIterator ti = docIterator.iteratorAt(docIterator.lastTableLevel());
                    if (ti == null) {
                        AssertException._assert(false);
                        left = storyOn.state.leftX + block.getOffset().getX();
                        diffHorz = storyOn.state.rightX - storyOn.state.leftX - rectBlock.getWidth();
                    } else {
                        RectangleInt rectCell = ti.getTable().getCellRect(ti.getRowIndex(), ti.getCellIndex(), ElementTable.RECT_AREA.SPACING);
                        left = rectCell.getX();
                        diffHorz = 0;
                    }
                    break;

                default:
                    AssertException._assert(false);
                    left = 0;
                    diffHorz = 0;
            }
            // A block wider than its reference gives negative space, which is clamped to 0 so that
            // alignment 99 or 114 never moves it by a negative amount.
            diffHorz = Math.max(0, diffHorz);

            // Vertical codes 24 and 25 are resolved by page-count parity to 23 or 22, always
            // opposite to each other.
            int posVertRel = block.getPosY(docState.getHeader().isPrintLayout()).getValue();
            switch (posVertRel) {
                case 24:
                    posVertRel = (docState.getHeader().getPageCount() & 1) == 1 ? 23 : 22;
                    break;

                case 25:
                    posVertRel = (docState.getHeader().getPageCount() & 1) == 0 ? 23 : 22;
                    break;
            }

            int top, diffVert;
            switch (posVertRel) {
                case 0:
                case 21:
                    top = storyOn.state.yTop + block.getOffset().getY();
                    diffVert = 0;
                    break;

                case 1:
                    top = storyOn.pageSection.getMarginTop() + block.getOffset().getY();
                    diffVert = storyOn.pageSection.getPaperHeight().getValue() - storyOn.pageSection.getMarginTop() - storyOn.pageSection.getMarginBottom() - rectBlock.getHeight();
                    break;

                case 2:
                    top = topPage + block.getOffset().getY();
                    diffVert = storyOn.pageSection.getPaperHeight().getValue() - rectBlock.getHeight();
                    break;

                case 20:
                    if (storyOn.state.para != null) {
                        // Reference 20 lifts the top by the current paragraph's spacing-before, so
                        // the block lines up with where the paragraph starts rather than with its
                        // first line.
                        top = storyOn.state.yTop - storyOn.state.para.getParaProps().getSpacing().getBefore().intValue() + block.getOffset().getY();
                    } else {
                        top = storyOn.state.yTop + block.getOffset().getY();
                    }
                    diffVert = 0;
                    break;

                case 22:
                    // Reference 22 starts at the top of the bottom margin, and the free space is
                    // the bottom margin height minus the block height; reference 23 uses the top
                    // margin.
                    top = storyOn.pageSection.getPaperHeight().getValue() - storyOn.pageSection.computeBottomMargin(storyOn.pageSection.getSectionIndex()) + block.getOffset().getY();
                    diffVert = storyOn.pageSection.computeBottomMargin(storyOn.pageSection.getSectionIndex()) - rectBlock.getHeight();
                    break;

                case 23:
                    top = block.getOffset().getY();
                    diffVert = storyOn.pageSection.computeTopMargin(storyOn.pageSection.getSectionIndex()) - rectBlock.getHeight();
                    break;

                case 51:
                    TableIterator ti = docIterator.iteratorAt(docIterator.lastTableLevel());
                    if (ti == null) {
                        AssertException._assert(false);
                        top = storyOn.state.yTop + block.getOffset().getY();
                        diffVert = 0;
                    } else {
                        // Reference 51 anchors to the top of the current row of the innermost
                        // table, with no free space for alignment.
                        top = ti.getCurrentRow().getBounds().getY();
                        diffVert = 0;
                    }
                    break;

                default:
                    AssertException._assert(false);
                    top = 0;
                    diffVert = 0;
            }
            diffVert = Math.max(0, diffVert);

            // A rotated header always clamps the block onto the page and print layout never does.
            // Otherwise clamping needs all of these: no open table, wrap other than 110, a z-index
            // of 0 or more, and vertical reference 21 or 20.
            boolean keepOnPage;
            if (docState.getHeader().isRotated()) {
                keepOnPage = true;
            } else {
                if (docState.getHeader().isPrintLayout()) {
                    keepOnPage = false;
                } else {
                    keepOnPage = docIterator.tableCount() == 0 && wrap.getType() != 110 && block.getZIndex() >= 0L && (posVertRel == 21 || posVertRel == 20);
                }
            }

            int xRotatedLeft;
            // Only pictures on an unrotated page have their left value adjusted through
            // centerXOffset; every other block uses getLeft unchanged.
            if (!docState.getHeader().isRotated() && block instanceof ElementPict) {
                xRotatedLeft = block.centerXOffset(block.getLeft());
            } else {
                xRotatedLeft = block.getLeft();
            }

            // Alignments 42 and 108 and the default add the block's own left to the origin, 97
            // uses the origin alone, 99 centres within diffHorz, and 114 shifts by the whole of
            // diffHorz; 99 and 114 remove the offset that left already contains.
            int posHoriz = block.getHorzAlign().getValue();
            switch (posHoriz) {
                case 42:
                case 108:
                    block.setPosX(left + xRotatedLeft);
                    break;

                case 97:
                    block.setPosX(left);
                    break;

                case 99:
                    boolean isWatermark = block instanceof ElementPict && ((ElementPict)block).isWatermark();
                    // Watermark pictures go to x 0. Otherwise, for example, left 1440 with offset
                    // 0, xRotatedLeft 0 and diffHorz 8000 gives 1440 + 4000 = 5440.
                    int xPosVal = !isWatermark ? (left - block.getOffset().getX() + xRotatedLeft + diffHorz / 2) : 0;
                    block.setPosX(xPosVal);
                    break;

                case 114:
                    block.setPosX(left - block.getOffset().getX() + xRotatedLeft + diffHorz);
                    break;

                default:
                    block.setPosX(left + xRotatedLeft);
                    if (keepOnPage) {
                        // min is applied before max, so a block wider than the paper ends at x 0
                        // instead of at a negative x.
                        block.setPosX(Math.min(storyOn.pageSection.getPaperWidth().getValue() - rectBlock.getWidth(), block.getPosX()));
                        block.setPosX(Math.max(0, block.getPosX()));
                    }
                    break;
            }

            // Unlike x, the y adjustment through centerYOffset applies to every block type
            // whenever the header is not rotated.
            int yRotatedTop = docState.getHeader().isRotated() ? block.getTop() : block.centerYOffset(block.getTop());
            int posVert = block.getVertAlign().getValue();
            switch (posVert) {
                case 42:
                case 116:
                    block.setPosY(top + yRotatedTop);
                    break;

                case 97:
                    block.setPosY(top);
                    break;

                case 98:
                    block.setPosY(top + yRotatedTop + diffVert);
                    break;

                case 99:
                    block.setPosY(top + yRotatedTop + diffVert / 2);
                    break;

                default:
                    block.setPosY(top + yRotatedTop);
                    // Clamping into the area between the margins is skipped while the current
                    // paragraph, or else the last one, has sameLineWrap set, since that block was
                    // already moved to its own line below.
                    boolean containsSameLineWrapWithContent = false;
                    if (storyOn.state.para != null) {
                        containsSameLineWrapWithContent = storyOn.state.para.sameLineWrap;
                    }
                    else if (storyOn.state.lastPara != null) {
                        containsSameLineWrapWithContent = storyOn.state.lastPara.sameLineWrap;
                    }
                    if (keepOnPage && !containsSameLineWrapWithContent) {
                        // The header and footer margins are looked up by page count, while the
                        // vertical references above use the section index.
                        int topHeader = storyOn.pageSection.computeTopMargin(docState.getHeader().getPageCount());
                        int bottomHeader = storyOn.pageSection.computeBottomMargin(docState.getHeader().getPageCount());
                        block.setPosY(Math.min(storyOn.pageSection.getPaperHeight().getValue() - bottomHeader - rectBlock.getHeight(), block.getPosY()));
                        // max runs last, so a block taller than the space between the margins is
                        // pinned to the top margin.
                        block.setPosY(Math.max(topHeader, block.getPosY()));
                    }
                    break;
            }

            // blocks created from a tag are shifted by the current text indent
            if (block.isCreatedFromTag()) {
                // The shift changes left after posX has already been set from it in this call.
                block.left = block.getLeft() + (storyOn.state.textX - storyOn.state.leftX);
            }
        }

        int cx = rectBlock.getWidth();

        // when a height is not specified, the needed height is determined during processing.
        // A height is still needed here so the page break logic works properly.
        int cy = rectBlock.getHeight();
        if (cy < 0) {
            cy = storyOn.state.line.getMaxHeight();
        } else if (isInlineInParagraph(storyOn.state.para, block, docIterator)) {
            if (storyOn.state.para.getInterlineSpacing() == 0) {
                cy += storyOn.state.para.getFontSizeTwips();
            } else {
                cy += storyOn.state.para.getInterlineSpacing();
            }
        }

        // Checked against the current line top plus cy, not the block's own position, because the
        // block still occupies flow height at the text position.
        block.setStatus(!storyOn.state.noFlowBreak && !storyOn.fitsAt(storyOn.state.yTop + cy, docIterator.totalHeight()) ? (byte) 1 : (byte) 4);

        // blocks inside a shape are positioned by the shape
        if (block.getParent() instanceof ElementShape) {
            return;
        }

        // a picture inside a textbox is shifted back by the textbox insets
        if (block instanceof ElementPict && block.getParentOfType(Element.TYPE_TEXTBOX) != null && ((ElementPict) block).isUnshiftTextbox()) {
            ElementTextbox textboxParent = (ElementTextbox) block.getParentOfType(Element.TYPE_TEXTBOX);
            int yShift = textboxParent.getInsets().top;
            int xShift = textboxParent.getInsets().left;
            block.setPosY(block.getPosY() - yShift);
            block.setPosX(block.getPosX() - xShift);
        }

        // Wrap type 110 blocks are never deferred and never push text aside; they only allow the
        // line to break.
        if (wrap.getType() == 110) {
            storyOn.state.setLineBreak(LayoutState.LineBreakType.CAN_BREAK);
            return;
        }

        ElementPara paraOn = storyOn.state.para;
        // True when the block is the last element of the current paragraph; equals compares it
        // with that element.
        boolean endpara = paraOn != null && paraOn.getListBody().getLast().equals(block);

        // setting the text after the block only works when the block is to side and outside of a table
        // or if it is in a cell and before the first character of content
        if (wrap.getType() != 105 && !isSquareWrapInTable(block, wrap, docIterator)) {
            deferBlock(docIterator, storyOn, (ElementAbsPosition)block);
            // Inside a table, a block that ends its paragraph leaves the line-break state
            // untouched.
            if ((!docIterator.inTable() || !endpara)) {
                storyOn.state.setLineBreak(LayoutState.LineBreakType.CAN_BREAK);
            }
            return;
        }

        // text goes on the right of the block
        if (storyOn.state.lastChar != null) {
            // Lifts yTop by the font height of the last character.
            storyOn.state.yTop -= storyOn.state.lastChar.getDocFontHeight(docState);
        }

        if (storyOn.state.tabAttributes != null){
            // A right tab places the block so that it ends at the tab when it fits: rightX 10000
            // and tab 9000 give remainder 1000; width 1500 gives textX 8500, while width 800 gives
            // diff -200, so the offset becomes 800 and textX 8200.
            if(storyOn.state.tabAttributes.getAlignment() == 'r'){
                int remainder = (storyOn.state.rightX) - storyOn.state.tabAttributes.getPosition();
                int diff = rectBlock.getWidth() - remainder;
                int offset = diff < 0 ? rectBlock.getWidth() : diff;
                storyOn.state.textX = storyOn.state.tabAttributes.getPosition() - offset;
            } else if(storyOn.state.tabAttributes.getAlignment() == 'c'){
                // A centre tab centres the block on the tab position, e.g. tab 6000 and width 2000
                // give textX 5000.
                storyOn.state.textX = storyOn.state.tabAttributes.getPosition() - (rectBlock.getWidth() / 2);
            }
        }

        // Captured before any element is inserted, so the reset and the final status below use the
        // trailing height as it was on entry.
        int trailingHeight = docIterator.totalHeight();
        if (!docIterator.inTable() && !endpara) {
            storyOn.state.setLineBreak(LayoutState.LineBreakType.CAN_BREAK);
        }
        // The block fits when its width is within the space between textX and the right edge of
        // the previous paragraph.
        boolean blockEndsBeforePageRight = storyOn.state.lastPara != null && fitsBeforeRightMargin(cx, storyOn);
        boolean paragraphEndsWithText = storyOn.state.line != null;
        boolean isEmptyLine = (storyOn.state.lineBreak == LayoutState.LineBreakType.EMPTY_LINE);
        boolean isNotFirstPara = storyOn.state.lastPara != null;
        boolean nextParaStartsWithText = (paraOn != null && paraOn.getNext() != null &&
        		paraOn.getNext().getType() == Element.TYPE_PARA &&
        		((ElementPara) paraOn.getNext()).hasLeadingText());
        // The block stays on the current line when the line is empty, or when there is a previous
        // paragraph and either the block fits before the right margin or the next paragraph opens
        // with text.
        boolean lineBreak = (isEmptyLine || (isNotFirstPara &&
        		(blockEndsBeforePageRight || (nextParaStartsWithText))));

       	// The block is placed at the text position and widens the line, and the extra height is
       	// handed back to the already laid-out elements through LineShifter.
       	if (lineBreak && paragraphEndsWithText) {
            	block.setPosX(storyOn.state.textX + block.getMargin().getLeft() + block.getOffset().getX());
            	block.setPosY(storyOn.state.yTop + block.getMargin().getTop());
            	storyOn.state.textX += cx + block.getOffset().getX();
            	storyOn.state.line.setWidth(storyOn.state.line.getWidth() + cx);
            	int xtra = 0;
            	int num = 0;
            	// Only a shape whose textbox auto-fits is measured from the paragraph height and
            	// baseline instead of from its own block height.
            	boolean treatAsBlock = !((block instanceof ElementShape) &&
            			(((ElementShape) block).getTextbox() != null) &&
            			((ElementShape) block).getTextbox().getAutoFit().getValue());

            	if (treatAsBlock) {
            		// num ends up equal to cy; e.g. cy 2000 on a 300-twip line gives xtra 1700 and
            		// num 2000.
            		xtra = cy - storyOn.state.line.getHeight();
            		num = storyOn.state.line.getHeight() + xtra;
            	} else {
            		if (paraOn != null) {
            			xtra = paraOn.getRect().getHeight();
            		}
            		num = xtra + storyOn.state.line.getBaseline();
            	}
            	// The shift covers the elements from the innermost iterator level up to the
            	// element just before the current top-level position.
            	int idxFrom = docIterator.depth() - 1;
            	int idxTo = docIterator.topIterator().previousIndex();
            	boolean isHeightUnspecified = rectBlock.getHeight() < 0;
            	LineShifter.propagateShift(docIterator, idxFrom, idxTo, storyOn.state.line, treatAsBlock, isHeightUnspecified, num);
            	storyOn.state.inTable = true;

        } else {
        	if (storyOn.state.line != null) {
                // The line is closed by moving yTop down past its ascent, descent and leading, so
                // the block starts the next line.
                storyOn.state.yTop += storyOn.state.line.getAscent() + storyOn.state.line.getDescent() + storyOn.state.line.getLeading();

                // put the block on the next line and set up the new line
                block.setPosY(storyOn.state.yTop);
                storyOn.state.para.sameLineWrap = true;

                // The new line starts at the paragraph's left indent, and textX moves past the
                // block so text continues to its right.
                int leftEdge = storyOn.state.leftX  + storyOn.state.para.getParaProps().getIndent().getLeft().intValue();
                storyOn.state.textX = leftEdge;
                block.setPosX(storyOn.state.textX);

                storyOn.state.textX += cx;
                // A manually inserted line element of the block's size is put into the body
                // through insertElement, and the paragraph's line count is raised to match.
                storyOn.state.line = new ElementEoln(2);
                ((ElementEoln) storyOn.state.line).setInsertedManually(true);
                storyOn.state.line.setHeight(cy);
                storyOn.state.line.setWidth(cx);

                insertElement(block, docIterator, storyOn.state.line);
                storyOn.state.para.setNumLines(storyOn.state.para.getNumLines() + 1);
                storyOn.state.resetRunState(storyOn.hasRoomFor(trailingHeight));
            }
        }

        // Recomputed after the line changes above, against the trailing height captured on entry.
        block.setStatus(!storyOn.state.noFlowBreak && !storyOn.fitsAt(storyOn.state.yTop + cy, trailingHeight) ? (byte) 1 : (byte) 4);
        storyOn.state.setLineBreak(LayoutState.LineBreakType.CAN_BREAK);

        if (block.getParentOfType(Element.TYPE_TABLE) == null) {
            // Outside tables, the lowest start y is raised to the block's bottom and is never
            // lowered.
            storyOn.state.yStart = Math.max(storyOn.state.yTop + cy, storyOn.state.yStart);
        }
    }
    
    private boolean fitsBeforeRightMargin(int cx, StoryState storyOn) {
    	// Space is the paper width minus the right margin, the previous paragraph's right indent
    	// and textX; e.g. 12240 - 1440 - 0 - 9000 = 1800, so a width of 1800 fits and 1801 does
    	// not. This uses currentSection, not pageSection.
    	return (cx <= storyOn.currentSection.getPaperWidth().getValue() - storyOn.currentSection.getMarginRight() -
                storyOn.state.lastPara.getParaProps().getIndent().getRight().intValue() - storyOn.state.textX);
    }
    
    private boolean isInlineInParagraph(ElementPara para, ElementBlock block, DocIterator docIterator) {
        // Requires a table cell, a wrap other than 105, a paragraph with zero interline spacing,
        // and a paragraph that lies in neither kind of header.
        return docIterator.inTable() && block.getWrap().getType() != 105 && para != null &&
                para.getInterlineSpacing() == 0 && para.getParentOfType(Element.TYPE_HEADER) == null && para.getParentOfType(Element.TYPE_PAGE_HEADER) == null;
    }

    private boolean isSquareWrapInTable(ElementBlock block, TextWrap wrap, DocIterator docIterator) {
        boolean square = wrap.getType() == 115;
        boolean intable = docIterator.inTable();
        // The cell lookup runs only inside a table, thanks to short-circuit evaluation, and
        // requires the enclosing cell to have empty text.
        boolean cellParent = intable && ((ElementCell) block.getParentOfType(Element.TYPE_CELL)).getText().length() == 0;
        return square && intable && cellParent;

    }

    void advanceAfterFloat(StoryState storyOn, ElementBlock block) {
        // Only wrap type 105 blocks move the text position afterwards.
        if (block.getWrap().getType() != 105) {
            return;
        }

        RectangleInt rect = block.getContentBounds();
        // While yTop is within the block's vertical extent, text is pushed to the block's right
        // edge; textX only moves right.
        if (storyOn.state.yTop <= rect.getY() + rect.getHeight()) {
            storyOn.state.textX = Math.max(storyOn.state.textX, rect.getX() + rect.getWidth());
        }
    }

    private void insertElement(ElementBlock block, DocIterator it, Element elem) {
        // a body element is still at the current index, so the insertion point is one further back
        int idx = 0;
        if (block instanceof IElementBody) {
            idx = it.depth() - 2;
        } else {
            idx = it.depth() - 1;
        }

        // A negative index stops at the debug hook and then falls back to the outermost iterator.
        if (idx < 0) {
            DebugException2.breakIfDebug();
            idx = 0;
        }

        it.iteratorAt(idx).insertElement(elem);
    }

    void layoutShape(DocIterator docIterator, StoryState storyOn, ElementShape shape) throws IOException, DataSourceException, TagException, OutputLimitationException {
        // A child of a group shape takes its coordinates and references from the group before it
        // is positioned.
        if (shape.getParent() instanceof ElementGroupShape) {
            positionInGroup(shape, (ElementGroupShape)shape.getParent());
        }

        layoutBlock(docIterator, storyOn, (ElementBlock)shape);
        storyOn.state.containers.push(shape);
        // The shape becomes the current container; layout inside it starts at its top, and yLimit,
        // set after layoutLine, caps it at its content height.
        storyOn.state.yTop = shape.getPosY();

        storyOn.layoutLine(false);
        storyOn.state.yLimit = storyOn.state.yTop + shape.getContentBounds().getHeight();
        // Paragraph, character and line state are cleared so the shape's text does not continue
        // the surrounding line.
        storyOn.state.para = null;
        storyOn.state.lastChar = null;
        storyOn.state.resetLineState();
    }

    private void positionInGroup(ElementShape shape, ElementGroupShape group) {
        double sx = shape.groupScaleX(group), sy = shape.groupScaleY(group);
        int x = shape.getOffsetX();
        int y = shape.getOffsetY();
        int xc = shape.groupChildOffsetX(group);
        int yc = shape.groupChildOffsetY(group);
        // Offsets are in EMU: (x - xc) * sx is computed and truncated, then converted to twips and
        // added to the group's left. E.g. x 200000, xc 100000 and sx 0.5 give 50000 EMU.
        int left = (int) (x * sx - xc * sx);
        int top = (int) (y * sy - yc * sy);
        shape.left = group.getLeft() + UnitConverter.emuToTwips((float) left);
        shape.top = group.getTop() + UnitConverter.emuToTwips((float) top);
        // The references and both wrap settings are copied from the group, so layoutBlock
        // positions the child with the group's rules.
        shape.horzRelativeFrom = new HorizontalRelativeFrom(group.getHorzRelativeFrom());
        shape.vertRelativeFrom = new RelativeFrom(group.getVertRelativeFrom());
        shape.msoWrap = new TextWrap(group.getMsoWrap());
        shape.w10Wrap = new TextWrap(group.getW10Wrap());
    }

    void endShape(LayoutState stateOn, ElementShapeEnd shapeEnd) {
        ElementShape shape = (ElementShape) shapeEnd.getOwner();
        ElementTextbox textbox = shape.getTextbox();
        if (textbox != null) {
            // The shape takes the textbox's final extent, which endTextbox may already have
            // shrunk.
            shape.setExtent(new Extent(textbox.getExtent().getWidth(), textbox.getExtent().getHeight()));
            // The line grows to the textbox height only for an auto-fitting textbox without fixed
            // height whose wrap type is not 110.
            if (!textbox.isFixedHeight() && textbox.getAutoFit().getValue() && textbox.getWrap().getType() != 110) {
                stateOn.line.setHeight(textbox.getExtent().getHeight());
            }
        }
        if (shape.getWrap().getType() == 105) {
            stateOn.textX = shape.getContentBounds().getRight();
        }
        // Pops the shape pushed by layoutShape.
        stateOn.containers.pop();
    }

	void deferBlock(DocIterator docIterator, StoryState storyOn, ElementAbsPosition block) {
        // Blocks already at status 1 are neither recorded nor acted on again.
        if (block.getStatus() == 1) {
            return;
        }
        placedBlocks.add(block);

        // Modes above 2 only record the block in placedBlocks.
        switch (mode) {
            case 0:
                activeBlocks.add(block);
                // At or above the line top, in pass 0, means the text already laid out may overlap
                // it, which hasChanges then reports.
                if (block.getPosY() <= storyOn.state.yTop) {
                    overlapsLine = true;
                }
                break;

            case 1:
            case 2:
                // A block already active was placed in an earlier pass and needs no action; with
                // flow breaks off, a new block is not acted on either.
                if (storyOn.state.noFlowBreak || activeBlocks.contains(block)) {
                    return;
                }
                // A block that is new in this pass gets status 1, and the layout state moves down
                // with advanceY.
                block.setStatus((byte) 1);
                storyOn.state.advanceY();
                IElementBody parent = docIterator.topIterator().getElement();
                // With no body element, or one already at status 1, the current table row is
                // flagged instead, when in a table.
                if (parent == null || ((Element) parent).getStatus() == 1) {
                    if (docIterator.inTable()) {
                        ElementRow row = docIterator.currentRow();
                        row.setStatus((byte) 1);
                        return;
                    }
                    DebugException2.breakIfDebug();
                    return;
                }
                ((Element) parent).setStatus((byte) 1);
                // Walks the parent's body backwards, giving status 1 to each element up to and
                // including the last line element; finding one gives the parent status 2, and
                // otherwise the parent keeps status 1.
                ListIterator<Element> li = parent.getListBody().listIterator(parent.getListBody().size());
                while (li.hasPrevious()) {
                    Element elemOn = li.previous();
                    elemOn.setStatus((byte) 1);
                    if (elemOn instanceof ElementEoln) {
                        ((Element) parent).setStatus((byte) 2);
                        return;
                    }
                }
                return;
        }
	}

	void layoutPict(DocIterator docIterator, StoryState storyOn, ElementPict pict, boolean isExcelTemplate) throws IOException, DataSourceException, TagException, OutputLimitationException {
        // Height runs from the line top to yLimit; width runs from textX to rightX.
        int containerHeight = getAvailableHeight(storyOn);
        int containerWidth = getAvailableWidth(storyOn, isExcelTemplate);
        // The picture is fitted first. A picture that is still wider than the space, and is not
        // laid out in its cell, is then scaled down keeping its aspect ratio.
        pict.fitToContainer(containerHeight, containerWidth);

        if (pict.isPictFlag() && !pict.getLayoutInCell().getValue()) {
            // Recomputed with the same inputs, so it equals containerWidth.
            int width = getAvailableWidth(storyOn, isExcelTemplate);
            if (pict.getContentBounds().getWidth() > width) {
                scalePictWithinHeight(pict, width, containerHeight);
            }
        }

        layoutBlock(docIterator, storyOn, pict);
    }

    private static int getAvailableWidth(StoryState storyOn, boolean isExcelTemplate) {
        // For templates flagged as Excel only 90% is used, truncated: 5000 becomes 4500.
        int width = storyOn.state.rightX - storyOn.state.textX;

        if (isExcelTemplate) {
            width = (int)(width * 0.9f);
        }

        return width;
    }

    private static int getAvailableHeight(StoryState storyOn) {
        return storyOn.state.yLimit - storyOn.state.yTop;
    }

    public static void scalePictWithinHeight(ElementPict pict, int width, int maxHeight) {
        // Keeps the pixel aspect ratio using integer division: 400x300 pixels at width 2000 give
        // height 1500; with a maximum height of 1000 the width becomes 400 * 1000 / 300 = 1333.
        int height = pict.getPixelHeight() * width / pict.getPixelWidth();
        if (height > maxHeight) {
            width = pict.getPixelWidth() * maxHeight / pict.getPixelHeight();
            height = maxHeight;
        }
        // Both sides are at least 1, so a tiny result never leaves an empty extent.
        pict.setExtent(new Extent(Math.max(width, 1), Math.max(height, 1)));
    }

    public static void scalePictWithinWidth(ElementPict pict, int maxWidth, int height) {
        // Mirror of scalePictWithinHeight: 400x300 pixels at height 1500 give width 2000; with a
        // maximum width of 1000 the height becomes 750.
        int width = pict.getPixelWidth() * height / pict.getPixelHeight();
        if (width > maxWidth) {
            height = pict.getPixelHeight() * maxWidth / pict.getPixelWidth();
            width = maxWidth;
        }
        pict.setExtent(new Extent(Math.max(width, 1), Math.max(height, 1)));
    }

    void layoutDrawing(DocIterator docIterator, StoryState storyOn, ElementDrawing drawing) throws IOException, DataSourceException, TagException, OutputLimitationException, TinyException {
        // Drawings are not rasterised when the process is a ProcessOpenXmlAPI; a null rendered
        // stream also skips them.
        if (docState.getProcess() instanceof ProcessOpenXmlAPI) {
            return;
        }

        ElementPict pict = createPict(drawing);
        if (pict == null) {
            return;
        }

        // The picture is inserted before the current position and laid out in place of the
        // drawing.
        docIterator.insertBefore(pict);
        layoutBlock(docIterator, storyOn, pict);
    }

    private ElementPict createPict(ElementDrawing drawing) throws IOException, DataSourceException, TinyException {
        InputStream image = drawing.renderStream(docState.getHeader());
        if (image == null) {
            return null;
        }

        ElementPict pict = new ElementPict(docState.getHeader(), image, 1);
        // Absolutely positioned drawings use references 10 and 20, which layoutBlock measures from
        // the story's left x and from the line top minus the paragraph's spacing-before.
        if (drawing.hasAbsolutePositionStyle()) {
            pict.msoWrap = new TextWrap(drawing.getWrapStyle());
            pict.horzRelativeFrom = new HorizontalRelativeFrom((byte) 10);
            pict.vertRelativeFrom = new RelativeFrom((byte) 20);
        }
        pict.setZIndex(drawing.getZIndex());
        pict.left = drawing.getLeft();
        pict.top = drawing.getTop();
        return pict;
    }

    void startTextbox(DocIterator docIterator, StoryState storyOn, ElementTextbox textbox) throws IOException, DataSourceException, TagException, OutputLimitationException {
        if (textbox.getParent() instanceof ElementShape) {
            // Inside a shape the textbox sits at the shape's own position through references 10
            // and 21 and zero offsets.
            textbox.left = 0;
            textbox.top = 0;
            textbox.horzRelativeFrom = new HorizontalRelativeFrom((byte) 10);
            textbox.vertRelativeFrom = new RelativeFrom((byte) 21);
        }

        // A vertical textbox is laid out with width and height swapped; endTextbox swaps them back
        // before rotating.
        if (textbox.isVertical()) {
            textbox.setExtent(new Extent(textbox.getExtent().getHeight(), textbox.getExtent().getWidth()));
        }

        layoutBlock(docIterator, storyOn, textbox);

        storyOn.state.containers.push(textbox);
        // Text starts below the top inset.
        storyOn.state.yTop = textbox.getPosY() + textbox.getInsets().getTop();
        storyOn.layoutLine(false);

        // An auto-fitting textbox is not limited in height because endTextbox shrinks it to its
        // content afterwards.
        if (textbox.getAutoFit().getValue()) {
            storyOn.state.yLimit = Integer.MAX_VALUE;
        } else {
            storyOn.state.yLimit = storyOn.state.yTop + textbox.getContentBounds().getHeight();
        }

        storyOn.state.para = null;
        storyOn.state.lastChar = null;
        storyOn.state.resetLineState();
    }

	void endTextbox(ContentFormatter ff, DocIterator docIterator, LayoutState stateOn, ElementTextboxEnd endTextbox) throws IOException, DataSourceException, TagException, OutputLimitationException {
        ElementTextbox textbox = endTextbox.getTextbox();

        // if the autosize flag is on, we must shrink-wrap the textbox
        if (textbox.getAutoFit().getValue()) {
            RectangleInt rect = textbox.getBodyBounds();
            EdgeInsets inset = textbox.getInsets();
            Border border = textbox.getBorder();
            // An empty body (height 0) keeps the current height; otherwise the height is the body
            // height plus the top and bottom insets plus the border on both sides.
            int height = rect.height == 0 ? textbox.getExtent().getHeight() : rect.height + inset.getTop() + inset.getBottom() + border.getThickness() * 2;
            int width = textbox.getExtent().getWidth();
            textbox.setExtent(new Extent(width, height));
        } else if (textbox.getNextTextbox() != null) {
            ListBody body = textbox.getListBody();
            int index = 0;
            ListIterator<Element> li = body.listIterator();
            // index becomes the number of leading elements with status 3, i.e. the position of the
            // first element that did not fit.
            while (li.hasNext()) {
                Element element = li.next();
                if (element.getStatus() != 3) {
                    break;
                }
                index = li.nextIndex();
            }

            if (index < body.size()) {
                // split the first element that did not fit; the part before the break stays in this textbox,
                // the rest and all following elements move to the linked textbox.
                PageBreakSplitter.BreakResult brkElems = PageBreakSplitter.splitElement(body.get(index), 7, false, docState.getProcess().isReportTypeOpenXml());
                // The unsplit element is removed; its split pieces replace it.
                body.removeAt(index);

                ListBody bodyNext = textbox.getNextTextbox().getListBody();
                // The linked textbox's earlier content is discarded before it receives the
                // overflow.
                bodyNext.clear();
                if (body.size() > index) {
                    bodyNext.addAll(body.subList(index, body.size()));
                    body.removeRange(index, body.size());
                }

                int offset = 0;
                // Pieces before the first break stay here, pieces after it go to the front of the
                // linked textbox in order, and breaks are dropped. E.g. [a, b, c, d] with a and b
                // at status 3 and c split into c1, break, c2 gives [a, b, c1] and [c2, d].
                while (offset < brkElems.elements.size() && !(brkElems.elements.get(offset) instanceof ElementBreak)) {
                    body.append(brkElems.elements.get(offset++));
                }

                int indexNext = 0;
                while (offset < brkElems.elements.size()) {
                    Element element = brkElems.elements.get(offset++);
                    if (!(element instanceof ElementBreak)) {
                        bodyNext.insertAt(indexNext++, element);
                    }
                }
                bodyNext.resetLayoutAll();
            }
        } else  {
            // Records whether text ran below the inner bottom edge; a textbox at status 4 that is
            // not locked is moved to status 3.
            textbox.setTextPastEnd(stateOn.yTop > textbox.getPosY() + textbox.getHeight() - textbox.getInsets().getBottom());
            if (textbox.getStatus() == 4 && !textbox.isLocked()) {
                textbox.setStatus((byte) 3);
            }
        }

        if (textbox.getWrap().getType() == 105) {
            stateOn.textX = textbox.getContentBounds().getRight();
        }

        // Alignment runs before any rotation, so the rotation works on the realigned positions.
        applyVerticalAlignment(textbox, ff);

        if (textbox.isVertical()) {
            RectangleInt rectLayout = new RectangleInt(textbox.getPosX(), textbox.getPosY(), textbox.getWidth(), textbox.getHeight());
            RectangleInt rectLayoutOriginal = new RectangleInt(rectLayout);
            // Restores the unswapped extent, and the body is laid out again in the swapped
            // rectangle before rotating into the original one.
            textbox.setExtent(new Extent(rectLayout.getHeight(), rectLayout.getWidth()));

            try {
                ff.layoutBody(textbox.getListBody(), rectLayout);
            } catch (TemplateParseException | TinyException e1) {
                // Layout failures are logged and not rethrown, so the end routine still rotates
                // the body and pops the container.
                log.warn("processTextboxEnd()", e1);
            }
            int angle = textbox.getRotation();
            rotateTextbox(stateOn, textbox, rectLayoutOriginal, angle);
        }
        stateOn.containers.pop();
	}

    private void applyVerticalAlignment(ElementTextbox textbox, ContentFormatter ff) throws IOException, OutputLimitationException, DataSourceException, TagException {
        // Value 2 places the content so that it ends at the inner bottom edge, value 1 centres it
        // in the inner height, and other values leave it. E.g. posY 1000, height 3000, insets 100
        // and content 800 give y 3100 for 2 and 2100 for 1.
        switch (textbox.getVerticalAlign().getValue()) {
            case 2: {
                int h = measureContentHeight(textbox);
                // A height of 0 means the body has no paragraphs or one overflows, and then the
                // content is left where it is.
                if (h != 0) {
                    int y = textbox.getPosY() + textbox.getHeight() - textbox.getInsets().getBottom() - h;
                    verticallyAlignContent(textbox, ff, y, h);
                }
                break;
            }
            case 1: {
                int h = measureContentHeight(textbox);
                if (h != 0) {
                    int y = textbox.getPosY() + textbox.getInsets().getTop() + (textbox.getHeight() - textbox.getInsets().getTop() - textbox.getInsets().getBottom()) / 2 - h / 2;
                    verticallyAlignContent(textbox, ff, y, h);
                }
                break;
            }
        }
    }

    /**
     * Vertically aligns the content of the textbox within the area starting at y with height h1.
     *
     * @throws java.io.IOException
     * @throws net.evsavo.env.OutputLimitationException
     * @throws net.evsavo.env.DataSourceException
     * @throws net.evsavo.tags.TagException
     */
    private void verticallyAlignContent(ElementTextbox textbox, ContentFormatter ff, int y, int h1) throws IOException, OutputLimitationException, DataSourceException, TagException {
        try {
            EdgeInsets inset = textbox.getInsets();
            // The width is the textbox extent minus the left and right insets, starting inside the
            // left inset.
            int x = textbox.getPosX() + inset.getLeft();
            int w = textbox.getExtent().getWidth() - inset.getLeft() - inset.getRight();
            RectangleInt rectLayout = new RectangleInt(x, y, w, h1);
            ff.layoutBody(textbox.getListBody(), rectLayout);
        } catch (TemplateParseException | TinyException e1) {
            log.warn("verticallyAlignContent()", e1);
        }
    }

    /**
     * Measures the vertical area occupied by the paragraphs of the textbox.
     *
     * @return vertical size, or 0 if a paragraph extends below the textbox
     */
    private int measureContentHeight(ElementTextbox textbox) {
        int yBottom = textbox.getPosY() + textbox.getHeight();
        List<Element> body = new ArrayList<Element>();
        for (Object aBody : textbox.getListBody()) {
            Element e = (Element) aBody;
            if (e instanceof ElementPara) {
                ElementPara para = (ElementPara) e;
                // One paragraph below the textbox bottom makes the whole measurement 0.
                if (para.getRect().getY() + para.getRect().getHeight() > yBottom) {
                    return 0;
                }
                body.add(e);
            }
        }

        // Adds the gaps between consecutive paragraph tops plus the height of the last paragraph:
        // tops 1000 and 1300 with last height 250 give 550. A first paragraph at y 0 is not used
        // as the starting top for the first gap.
        int hTotal = 0;
        int hLast = 0;
        int yPrev = 0;
        for (Element e : body) {
            if (e instanceof ElementPara) {
                ElementPara para = (ElementPara) e;
                int y = para.getRect().getY();
                if (yPrev > 0) {
                    hTotal += y - yPrev;
                }
                yPrev = y;
                hLast = para.getRect().getHeight();
            }
        }
        hTotal += hLast;
        return hTotal;
    }
    
    private static void rotateTextbox(LayoutState stateOn, ElementTextbox textbox, RectangleInt rectCell, double rotationDeg) {
        // Row-vector affine matrix: x' = m00*x + m10*y + m20 and y' = m01*x + m11*y + m21.
        float[][] matrix = new float[3][3];
        matrix[0][2] = matrix[1][2] = 0;
        matrix[2][2] = 1;

        int X = rectCell.x;
        int Y = rectCell.y;

        double angleRadians = Math.toRadians(rotationDeg);
        matrix[0][0] = (float) Math.cos(angleRadians);
        matrix[0][1] = (float) Math.sin(angleRadians);

        matrix[1][0] = -matrix[0][1];
        matrix[1][1] = matrix[0][0];

        // translation depends on the vertical alignment of the unrotated text
        int heightBody = textbox.getListBody().computeBounds(null, 0, true).height + textbox.getInsets().getTop();
        // Only exactly 90 degrees takes this branch, and any other angle uses the second one. At
        // 90 the corner (X, Y) maps to (X + alignment shift, Y), since x' is -y + Y + X + shift
        // and y' is x + Y - X.
        if (rotationDeg == 90.0) {
            matrix[2][0] = Y + X;
            switch (textbox.getVerticalAlign().getValue()) {
                case 0:
                    matrix[2][0] += rectCell.height;
                    break;

                case 1:
                    matrix[2][0] += rectCell.height / 2 + heightBody / 2;
                    break;

                case 2:
                    matrix[2][0] += heightBody;
                    break;
            }
            matrix[2][1] = -X + Y;
        } else {
            matrix[2][0] = -Y + X;
            switch (textbox.getVerticalAlign().getValue()) {
                case 1:
                    matrix[2][0] += rectCell.height / 2 - heightBody / 2;
                    break;

                case 2:
                    matrix[2][0] += rectCell.height - heightBody;
                    break;
            }
            // The y translation moves the rotated content down by the cell width relative to X +
            // Y.
            matrix[2][1] = X + Y + rectCell.width;
        }
        transformBody(matrix, textbox.getListBody());
    }

    private static void transformBody(float[][] matrix, ListBody body) {
        // Recurses into nested bodies, so every positioned element in the textbox is transformed.
        for (Iterator iterator = body.iterator(); iterator.hasNext();) {
            Element elem = (Element) iterator.next();
            if (elem instanceof ElementPosition) {
                ElementPosition pos = (ElementPosition) elem;
                int x = pos.getPosX();
                int y = pos.getPosY();
                // Coordinates are rounded to whole units after the float transform.
                pos.setPosX(Math.round(matrix[0][0] * x + matrix[1][0] * y + matrix[2][0]));
                pos.setPosY(Math.round(matrix[0][1] * x + matrix[1][1] * y + matrix[2][1]));
            } else if (elem instanceof ElementPara) {
                // the paragraph keeps its origin; width and height are taken from the transformed far corner
                RectangleInt rect = ((ElementPara) elem).getRect();
                int xEnd = rect.x + rect.width;
                int yEnd = rect.y + rect.height;
                // A paragraph keeps its x and y; only its far corner is transformed, so width and
                // height can become negative under rotation.
                rect.width = Math.round(matrix[0][0] * xEnd + matrix[1][0] * yEnd + matrix[2][0]) - rect.x;
                rect.height = Math.round(matrix[0][1] * xEnd + matrix[1][1] * yEnd + matrix[2][1]) - rect.y;
            }

            if (elem instanceof IElementBody) {
                transformBody(matrix, ((IElementBody) elem).getListBody());
            }
        }
    }
    
    public void layoutGroupShape(DocIterator docIterator, StoryState storyOn, ElementGroupShape element) throws OutputLimitationException, DataSourceException, TagException, IOException {
        // Unlike layoutShape, a group is not positioned inside a parent group first; the container
        // setup matches the shape's and is undone by endGroupShape.
        layoutBlock(docIterator, storyOn, element);

        storyOn.state.containers.push(element);
        storyOn.state.yTop = element.getPosY();
        storyOn.layoutLine(false);
        storyOn.state.yLimit = storyOn.state.yTop + element.getContentBounds().getHeight();

        storyOn.state.para = null;
        storyOn.state.lastChar = null;
        storyOn.state.resetLineState();
    }

    public void endGroupShape(LayoutState stateOn, ElementGroupShapeEnd element) {
        ElementGroupShape group = (ElementGroupShape) element.getOwner();

        // As with shapes and textboxes, wrap type 105 resumes text at the group's right edge
        // before the container is popped.
        if (group.getWrap().getType() == 105) {
            stateOn.textX = group.getContentBounds().getRight();
        }
        stateOn.containers.pop();
    }
}
