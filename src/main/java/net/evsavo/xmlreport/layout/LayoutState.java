package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.Arrays;
import java.util.Stack;

import net.evsavo.document.DocIterator;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugException2;
import net.evsavo.env.OutputLimitationException;

/**
 * Mutable position and line state of one layout pass; StoryState keeps a stack of these so nested
 * content can save and restore it.
 */
class LayoutState {

    private DocState docState;

    private boolean noTextBreak;

    private boolean firstSheet;

    private int headerOn;

    private boolean emptyDocument;

    /**
     * Keep track of the deepest point the document grows in height
     */
    private int maxY = 0;

    /**
     * The tab leader for the current tab position, if any.
     */
    TabAttributes tabAttributes;

    /**
     * The tab offset for the tabAttributes, else 0.
     */
    int tabOffset;

    ElementTab tab;

    ElementPara para;

    ElementPara lastPara;

    ElementLine line;

    ElementLine lastLine;

    ElementChar lastChar;

    boolean pendingBreak;

    ElementRow row;

    Stack<Element> containers;

    /**
     * Index of the current column.
     */
    int sectionIndex;

    /**
     * Y for the bottom of each column (only used when multiple columns).
     */
    int[] columnHeights;

    boolean fitsAll;

    boolean noFlowBreak;

    /**
     * True if we are on the first paragraph (or continue).
     */
    boolean firstPara;

    /**
     * True if we are within a run within the current ElementPara.
     */
    boolean inRun;

    /**
     * True if we are within a table (ElementTable or ElementCell)
     */
    boolean inTable;

    /**
     * indicates state with regards to line breaks.
     */
    LineBreakType lineBreak;

    /**
     * left side of the area text is allowed in (text x cannot go lower than this).
     */
    int leftX;

    /**
     * right side of the area text is allowed in.
     */
    int rightX;

    /**
     * starting x for text along with indent
     */
    int textX;

    /**
     * Location of the top inside edge of the text to draw.
     */
    int yTop;

    /**
     * Starting y of the current page or column.
     */
    int yStart;

    /**
     * Location of the bottom inside edge of the text to draw.
     */
    int yLimit;

    /**
     * Number of times we have drawn to this state (number of pages for document)
     */
    int pageCount;

    /**
     * Page within the state (page number for document, but sheet number counts)
     */
    int pageIndex;

    public boolean getNoTextBreak() {
        return noTextBreak;
    }

    public void setNoTextBreak(boolean noTextBreak) {
        this.noTextBreak = noTextBreak;
    }

    public boolean getFirstSheet() {
        return firstSheet;
    }

    public void setFirstSheet(boolean firstSheet) {
        this.firstSheet = firstSheet;
    }

    public int getHeaderOn() {
        return headerOn;
    }

    public void setHeaderOn(int headerOn) {
        this.headerOn = headerOn;
    }

    public boolean getEmptyDocument() {
        return emptyDocument;
    }

    public void setEmptyDocument(boolean emptyDocument) {
        this.emptyDocument = emptyDocument;
    }

    public int getMaxY() {
        return maxY;
    }

    public void setMaxY(int yPos) {
        // Only ever grows, so maxY holds the deepest y seen.
        this.maxY = Math.max(yPos, this.maxY);
    }


    /**
     * Forces a page break to happen.
     */
    void advanceY() {
        // Setting yTop past yLimit makes any hasRoomFor check fail, which forces the break.
        yTop = yStart = yLimit + 1;
    }

    void setLineBreak(LineBreakType textState) {
        this.lineBreak = textState;
    }

    /**
     * Clears tab state for a new run; pageIndex always advances while pageCount only counts pages
     * for this state.
     */
    void resetRunState(boolean thisPage) {
        tabAttributes = null;
        tab = null;
        tabOffset = 0;
        if (thisPage)
            pageCount++;
        pageIndex++;
    }

    /**
     * Moves into the next column: y returns to the section's start and x shifts by the column
     * offset.
     */
    void enterSection(StoryState storyState, LayoutState stateSection) throws IOException, OutputLimitationException {
        // Incremented first so the offsets and width below use the new column index.
        sectionIndex++;
        yTop = yStart = stateSection.yTop;
        textX = leftX = storyState.currentSection.computeLeftMargin(storyState.getFieldData().getIndex())
                + storyState.currentSection.getColumns().getColumnLeftEdge(sectionIndex);
        if (line instanceof ElementPara) {
            if ((stateSection.para != null) && (stateSection.para.getPrevious() != null)) {
                DebugException2.breakIfDebug();
                if (para != null)
                    textX += para.getParaProps().getIndent().getLeft().intValue();
            }
            else if ((stateSection.para != null) && stateSection.para.getParaProps().hasBullet())
                textX += layoutBullet(stateSection.para);
            else if (para != null)
                textX += para.getParaProps().getIndent().getEffectiveFirstLine();
        } else {
            if (lastPara != null)
                textX += lastPara.getParaProps().getIndent().getLeft().intValue();
        }

        if (para != null) {
            para.getRect().y = yTop;
            para.getRect().x = textX;
        }
        // Assumes sectionIndex is still below the column count; the caller must not advance past
        // the last column.
        rightX = leftX + storyState.currentSection.getColumns().getColumn(sectionIndex).getWidth();
        fitsAll = true;
    }

    void continueSection(StoryState storyState, LayoutState stateSection) {
        copyFrom(stateSection);
        sectionIndex = 0;
        fitsAll = true;
    }

    void startStory(StoryState storyState) throws IOException, OutputLimitationException {
        setLineBreak(LineBreakType.EMPTY_LINE);
        inTable = false;
        inRun = false;
        fitsAll = true;
        firstPara = true;
        noFlowBreak = true;
        // restartSection also computes the text bounds, so the top margin is set after it and
        // overrides nothing.
        restartSection(storyState);    // calls layoutTextBounds
        // The top margin depends on the page section's page count, so pageSection must already be
        // correct.
        yTop = yStart = storyState.pageSection.computeTopMargin(storyState.pageSection.getNumPages());
        pendingBreak = false;
    }

    void restartSection(StoryState storyState) throws IOException, OutputLimitationException {
        // Column bottoms return to zero but the array keeps its size.
        if (columnHeights != null)
            Arrays.fill(columnHeights, 0);
        sectionIndex = 0;
        pendingBreak = false;
        fitsAll = true;
        layoutTextBounds(storyState, true);
        // yLimit is the paper height minus the bottom margin; this must match resetSectionY,
        // computeBottomY and the constructor.
        yLimit = storyState.pageSection.getPaperHeight().getValue() - storyState.pageSection.computeBottomMargin(storyState.pageSection.getNumPages());
    }

    void resetSectionY(StoryState storyState) {
        yLimit = storyState.pageSection.getPaperHeight().getValue() - storyState.pageSection.computeBottomMargin(storyState.pageSection.getNumPages());
    }

    int computeBottomY(StoryState storyState) {
        return storyState.pageSection.getPaperHeight().getValue() - storyState.pageSection.computeBottomMargin(storyState.pageSection.getNumPages());
    }

    void resetLineState() {
        setLineBreak(LineBreakType.EMPTY_LINE);
        inTable = false;
        inRun = false;
        pageCount = 0;
        pageIndex = 1; // set to first
        tabAttributes = null;
        tab = null;
        tabOffset = 0;
    }

    void countPage(boolean thisPage) {
        if (thisPage)
            pageCount++;
    }

    /**
     * Calculate the left and right boundary of the text area, given the size of the paper and border.
     */
    void layoutTextBounds(StoryState storyState, boolean inPara) throws IOException, OutputLimitationException {
        // The innermost container decides the bounds: textbox, shape or group first, then section
        // columns or margins.
        Element elementTopContainer = containers.empty() ? null : containers.peek();
        if (elementTopContainer instanceof ElementTextbox) {
            ElementTextbox textboxOn = (ElementTextbox) elementTopContainer;
            EdgeInsets inset = textboxOn.getInsets();
            textX = leftX = textboxOn.getPosX() + inset.getLeft();
            // For example a 3000-wide textbox at x 1000 with insets 100 and 150 gives leftX 1100
            // and rightX 3850.
            rightX = leftX + textboxOn.getExtent().getWidth() - inset.getLeft() - inset.getRight();
            return;
        }

        if (elementTopContainer instanceof ElementShape) {
            ElementShape shapeOn = (ElementShape) elementTopContainer;
            textX = leftX = shapeOn.getPosX();
            rightX = leftX + shapeOn.getExtent().getWidth();
            return;
        }

        if (elementTopContainer instanceof ElementGroupShape) {
            ElementGroupShape groupOn = (ElementGroupShape) elementTopContainer;
            int leftAdjust = groupOn.getOffset().getX();
            textX = leftX = groupOn.getPosX() - leftAdjust;
            rightX = leftX + groupOn.getExtent().getWidth();
            return;
        }

        if (storyState.isMainStory() && storyState.currentSection.getColumns().hasColumns()) {
            textX = leftX = storyState.currentSection.computeLeftMargin(storyState.getFieldData().getIndex())
                    + storyState.currentSection.getColumns().getColumnLeftEdge(sectionIndex);
            rightX = leftX + storyState.currentSection.getColumns().getColumn(sectionIndex).getWidth();
        } else {
            textX = leftX = storyState.currentSection.computeLeftMargin(storyState.getFieldData().getIndex());
            rightX = storyState.currentSection.getPaperWidth().getValue()
                    - storyState.currentSection.computeRightMargin(storyState.getFieldData().getIndex());
        }

        // The paragraph indent only applies when laying out inside a paragraph that has a last
        // paragraph.
        if (!inPara || (lastPara == null))
            return;
        if (lastPara != line)
            textX += lastPara.getParaProps().getIndent().getLeft().intValue();
        else
            layoutParaStart(null, lastPara);
    }

    /**
     * Sets the text bounds to the text area of a table cell.
     */
    void layoutCell(ElementTable table, int indexRow, ElementRow row, ElementCell cell, int indexCell) {
        // -1 means the last cell in the row.
        if (indexCell == -1)
            indexCell = row.getCellCount() - 1;

        RectangleInt rect = table.getCellRect(indexRow, indexCell, ElementTable.RECT_AREA.TEXT);
        if (!cell.getProps().resolveTextDirection().isVertical()) {
            textX = leftX = rect.x;
            rightX = rect.getRight();
        } else {
            // vertical text: no limit on the height or the width.
            textX = leftX = rect.x;
            // This also lifts yLimit, so a caller must restore it after the cell.
            yLimit = Integer.MAX_VALUE;
            rightX = Integer.MAX_VALUE;
        }
    }

    /**
     * The current paragraph begins with a bullet. Find the width of the bullet and return the offset for the text.
     *
     * @throws IOException if error processing output stream
     */
    int layoutBullet(ElementPara para) throws IOException, OutputLimitationException {
        // Measures the bullet text in the bullet character's font and style and returns the text
        // offset for the paragraph.
        int style;

        ParaSubList list = para.getParaProps().getParaSubList();
        ElementChar listChar = para.getParaProps().getBulletChar();
        FontProperty font = listChar.resolveFont();
        int fontSize = listChar.getEffectiveFontSize();

        String bullet = para.getBullet();
        style = 0;
        if (listChar.isBold())
            style |= java.awt.Font.BOLD;
        if (listChar.isItalic())
            style |= java.awt.Font.ITALIC;

        FontAttributes fa = docState.getHeader().findFontByName(font.getName());
        // As for runs (TextMeasurer), a font the document does not list is measured by its own name
        // (the font loader substitutes for it), family 4.
        String fontName = (fa != null) ? fa.getDisplayName() : font.getName();
        int fontFamily = (fa != null) ? fa.getFamily() : 4;
        // The font size is halved before measuring, and widths are scaled by 20 to twips; e.g. 7.5
        // wide gives 150 twips.
        float bulletWidth = docState.getFormatter().measureText(fontName, fontSize / 2.0f, fontFamily, style, bullet, true);
        int spaceTwips, bulletTwips;
        // Right-aligned bullets take no width; centered bullets count half of both the bullet and
        // the space.
        if (list.getAlign().getValue() == 'r')
            bulletTwips = spaceTwips = 0;
        else {
            bulletTwips = (int) (bulletWidth * 20.0);
            float spaceWidth = docState.getFormatter().measureText(fontName, fontSize / 2.0f, fontFamily, style, "_", true);
            spaceTwips = (int) (spaceWidth * 20.0);
            if (list.getAlign().getValue() == 'c') {
                bulletTwips /= 2;
                spaceTwips /= 2;
            }
        }
        return para.getParaProps().computeBulletOffset(bulletTwips, spaceTwips);
    }

    void layoutParaStart(DocIterator docIterator, ElementPara thisPara) throws IOException, OutputLimitationException {
        // A continued paragraph uses the hanging indent, not the first-line indent or bullet.
        if (thisPara.getPrevious() != null)
            textX = leftX + thisPara.getParaProps().getIndent().getLeft().intValue();
        else if (!thisPara.getParaProps().hasBullet()) {
            int first = thisPara.getParaProps().getIndent().getEffectiveFirstLine();
            // A first-line indent that would put text left of zero falls back to the hanging
            // indent.
            if (leftX + first < 0)
                textX = leftX + thisPara.getParaProps().getIndent().getLeft().intValue();
            else
                textX = leftX + thisPara.getParaProps().getIndent().getEffectiveFirstLine();
        } else
            textX = leftX + layoutBullet(thisPara);
    }


    /**
     * deep copy of this object for storing (so later changes do not affect this one)
     * @param keepPosition - false to clear the tab position in the copy
     * @return copy of the current object.
     * @throws IOException if error processing output stream
     */
    LayoutState copyState(boolean keepPosition) throws IOException, OutputLimitationException {
        // The containers stack and columnHeights are copied; element references are shared.
        LayoutState stateCopy = new LayoutState(this);
        if (!keepPosition) {
            stateCopy.tabAttributes = null;
            stateCopy.tab = null;
            stateCopy.tabOffset = 0;
        }
        return stateCopy;
    }

    /**
     * Copies the requested position values back from a popped state.
     */
    void restoreState(StoryState storyOn, boolean preserveX, boolean preserveY, LayoutState prevState) {
        if (preserveX) {
            leftX = prevState.leftX;
            rightX = prevState.rightX;
            textX = prevState.textX;
            sectionIndex = prevState.sectionIndex;
            pendingBreak = prevState.pendingBreak;
            tabAttributes = prevState.tabAttributes;
            tab = prevState.tab;
            tabOffset = prevState.tabOffset;
        }
        if (preserveY) {
            yTop = prevState.yTop;
            yStart = prevState.yStart;
            // Column heights are copied only for the main story with columns; both arrays must
            // already exist and be large enough.
            if (storyOn.isMainStory() && storyOn.currentSection.getColumns().hasColumns())
                System.arraycopy(prevState.columnHeights, 0, columnHeights, 0, prevState.columnHeights.length);
        }
        // The false values of noFlowBreak and fitsAll stick: once a nested state clears them, the
        // outer state stays cleared.
        if (!prevState.noFlowBreak)
            noFlowBreak = false;
        if (!prevState.fitsAll)
            fitsAll = false;
    }

    LayoutState(DocState _docState, ElementSection section) throws IOException, OutputLimitationException {
        docState = _docState;
        emptyDocument = true;
        headerOn = -1;
        firstSheet = true;
        maxY = 0;
        firstPara = true;
        fitsAll = true;
        noFlowBreak = true;

        containers = new Stack<Element>();
        // columnHeights stays null when the section has no columns; code using it checks for
        // columns first.
        if (section.getColumns().hasColumns())
            columnHeights = new int[section.getColumns().getCount()];
        yTop = yStart = section.computeTopMargin(section.getNumPages());
        // remember to update updateSectionPos any time you change this one.
        yLimit = section.getPaperHeight().getValue() - section.computeBottomMargin(section.getNumPages());

    }

    public LayoutState(LayoutState src) {
        containers = new Stack<Element>();
        docState = src.docState;
        copyFrom(src);
    }

    void copyFrom(LayoutState src) {
        noTextBreak = src.noTextBreak;
        firstSheet = src.firstSheet;
        headerOn = src.headerOn;
        emptyDocument = src.emptyDocument;
        maxY = src.maxY;

        tabAttributes = src.tabAttributes;
        tab = src.tab;
        tabOffset = src.tabOffset;

        para = src.para;
        lastPara = src.lastPara;
        line = src.line;
        lastLine = src.lastLine;
        lastChar = src.lastChar;
        // The new stack is filled from the source; continueSection adds onto the stack already
        // there.
        containers.addAll(src.containers);

        pendingBreak = src.pendingBreak;

        sectionIndex = src.sectionIndex;
        fitsAll = src.fitsAll;
        firstPara = src.firstPara;
        noFlowBreak = src.noFlowBreak;
        lineBreak = src.lineBreak;
        inRun = src.inRun;
        inTable = src.inTable;

        leftX = src.leftX;
        rightX = src.rightX;
        textX = src.textX;

        yTop = src.yTop;
        yStart = src.yStart;
        yLimit = src.yLimit;
        pageCount = src.pageCount;
        pageIndex = src.pageIndex;

        row = src.row;

        // A null source keeps the existing array, so continueSection may leave older column
        // heights in place.
        if (src.columnHeights != null) {
            columnHeights = new int[src.columnHeights.length];
            System.arraycopy(src.columnHeights, 0, columnHeights, 0, src.columnHeights.length);
        }
    }

    /**
     * Where a break may fall relative to the current line.
     */
    enum LineBreakType {
        EMPTY_LINE, // anywhere is fine, an empty line (no text) and we just want the page/column/whatever to start fresh
        CAN_BREAK,    // happens to be a line break at this point, so doing break here will not split text
        NOT_BREAK;  // doing a break here will split this line of text (not between lines)

        public static LineBreakType[] copyValues() {
            return values().clone();
        }

        public static LineBreakType fromName(String name) {
            return valueOf(LineBreakType.class, name);
        }
    }
}
