/*
 * Carries the layout position of one story (main document, header/footer or footnote) through
 * layout. The state field is always the last entry of stateStack. pushState and pushCopy put a
 * copy on top; popState drops the top and copies the chosen x and y values from it into the entry
 * below. Most other methods hand off to the current LayoutState, passing this StoryState so it can
 * read currentSection, pageSection and field data.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.env.OutputLimitationException;

class StoryState {

    private boolean noTextBreak;

    private boolean firstSheet;

    private int headerOn;

    private boolean emptyDocument;

    /**
     * Keep track of the deepest point the document grows in height
     */
    private int maxY = 0;


    /**
     * The copy constructor gives a copy its own map holding the same values.
     */
    private HashMap<Integer, ParagraphLayout.ListNumbers> pictureCache;

    ElementField.FieldData fieldData;

    /**
     * type of story we are laying out.
     */
    StoryType storyType;

    /**
     * Page layout information for the current section/column.
     */
    ElementSection currentSection;

    /**
     * Page layout information for the current page: the section in effect at the start of the page.
     */
    ElementSection pageSection;

    /**
     * Set when a new page or worksheet has begun; layoutSection combines it with noFlowBreak to
     * count one page break as already taken.
     */
    boolean sectionStarted;

    /**
     * Added to every requested height in hasRoomFor and fitsAt; beginPara sets it back to 0.
     */
    int extraTwips;

    LayoutState state;

    private ArrayList<LayoutState> stateStack;

    StoryState(StoryType story, DocState docState, ElementSection section) throws IOException, OutputLimitationException {
        firstSheet = true;
        headerOn = -1;
        fieldData = new ElementField.FieldData(docState.getHeader());
        emptyDocument = true;
        pictureCache = new HashMap<Integer, ParagraphLayout.ListNumbers>();
        maxY = 0;
        storyType = story;
        pageSection = section;
        currentSection = section;
        sectionStarted = false;
        extraTwips = 0;
        stateStack = new ArrayList<LayoutState>();
        // The first LayoutState is the bottom of the stack and stays below every pushed copy.
        state = new LayoutState(docState, section);
        stateStack.add(state);
        // headerOn is -1 here, so a DOCUMENT story gets column bounds when its section has
        // columns.
        layoutLine(false);
    }

    public StoryState(StoryState src) {
        noTextBreak = src.noTextBreak;
        firstSheet = src.firstSheet;
        headerOn = src.headerOn;
        emptyDocument = src.emptyDocument;
        maxY = src.maxY;

        storyType = src.storyType;
        currentSection = src.currentSection;
        pageSection = src.pageSection;

        sectionStarted = src.sectionStarted;
        extraTwips = src.extraTwips;

        if (src.pictureCache != null)
            pictureCache = new HashMap<Integer, ParagraphLayout.ListNumbers>(src.pictureCache);

        fieldData = new ElementField.FieldData(src.fieldData);

        // The new list holds the same LayoutState objects, so changes made through either story
        // show in both until one of them pushes a new state.
        state = src.state;
        stateStack = new ArrayList<LayoutState>(src.stateStack);
    }

    public ElementField.FieldData getFieldData() {
        return fieldData;
    }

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
        this.maxY = Math.max(yPos, this.maxY);
    }

    public boolean isMainStory() {
        // A DOCUMENT story is main only while no header or footer is being laid out.
        return storyType == StoryType.DOCUMENT && headerOn == -1;
    }


    public HashMap<Integer, ParagraphLayout.ListNumbers> getPictureCache() {
        return pictureCache;
    }

    /**
     * True if this many twips will fit on the page.
     */
    boolean hasRoomFor(int twipsFollowing) {
        twipsFollowing += extraTwips;
        // Fails whenever yStart has passed yLimit, as after advanceY; e.g. yTop 14000, request
        // 1000 and extraTwips 200 give 15200, which does not fit under yLimit 15120.
        return ((state.yStart < state.yLimit) && ((state.yTop + twipsFollowing) < state.yLimit));
    }

    /**
     * True if this many twips will fit below y.
     */
    boolean fitsAt(int y, int twipsFollowing) {
        twipsFollowing += extraTwips;
        // Tests an explicit y instead of yTop and ignores yStart.
        return y + twipsFollowing < state.yLimit;
    }

    /**
     * Advances to the next column.
     */
    void advanceSection(LayoutState stateSection) throws IOException, OutputLimitationException {
        state.enterSection(this, stateSection);
    }

    /**
     * Restores the state from the section start and returns to the first column.
     */
    void resetToSection(LayoutState stateSection) {
        state.continueSection(this, stateSection);
    }

    void beginPara() throws IOException, OutputLimitationException {
        state.startStory(this);
        extraTwips = 0;
    }

    void restartStory() throws IOException, OutputLimitationException {
        state.restartSection(this);
    }

    void updateSectionPos() {
        state.resetSectionY(this);
    }

    void layoutLine(boolean inPara) throws IOException, OutputLimitationException {
        state.layoutTextBounds(this, inPara);
    }

    void pushState(boolean keepPosition) throws IOException, OutputLimitationException {
        state = state.copyState(keepPosition);
        stateStack.add(state);
    }

    void pushCopy(LayoutState layoutState) {
        // Copies the given state rather than the current one.
        state = new LayoutState(layoutState);
        stateStack.add(state);
    }

    void popState(boolean preserveX, boolean preserveY) {
        LayoutState prevState = state;
        // Needs at least two entries: popping the last remaining one makes get(-1) throw.
        stateStack.remove(stateStack.size() - 1);
        state = stateStack.get(stateStack.size() - 1);
        state.restoreState(this, preserveX, preserveY, prevState);
        // Leaving the first paragraph in the popped state carries over only when its y position is
        // kept.
        if (preserveY && !prevState.firstPara)
            state.firstPara = false;
    }

    /**
     * The type of the current story.
     */
    enum StoryType {
        DOCUMENT,        // main document
        HEADER,          // the header or footer of the document
        FOOTNOTE;         // footnotes/endnotes

        public static StoryType[] copyValues() {
            return values().clone();
        }

        public static StoryType fromName(String name) {
            return valueOf(StoryType.class, name);
        }
    }
}
