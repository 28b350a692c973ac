package net.evsavo.document.element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.IntProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TextDirection;
import net.evsavo.document.element.word.ColumnProperties;
import net.evsavo.document.element.word.FootnoteSettings;
import net.evsavo.env.DebugException2;
import net.evsavo.format.pptx.SlidePart;

/**
 * A section of the document.
 */
public class ElementSection extends Element implements IBorderProps {
    /**
     * The section index.
     */
    private int sectionIndex = 0;
    /**
     * The source slide of this section, if any.
     */
    private SlidePart sourceSection = null;

    /**
     * The left margin in twips.
     */
    private int marginLeft;
    /**
     * The top margin in twips.
     */
    private int marginTop;
    /**
     * The right margin in twips.
     */
    private int marginRight;
    /**
     * The bottom margin in twips.
     */
    private int marginBottom;
    /**
     * Distance of the header from the top of the page in twips.
     */
    private int headerY;
    /**
     * Distance of the footer from the bottom of the page in twips.
     */
    private int footerY;

    /**
     * Landscape (a BoolProperty so one can tell if it was set explicitly).
     */
    private BoolProperty landscape;
    /**
     * The paper width in twips.
     */
    private IntProperty paperWidth;
    /**
     * The paper height in twips.
     */
    private IntProperty paperHeight;

    /**
     * The first page number.
     */
    private IntProperty pageNumStart;
    /**
     * The page number increment.
     */
    private IntProperty pageNumStep;
    /**
     * The gutter width in twips.
     */
    private IntProperty gutter;
    /**
     * The page number offset used when page numbering restarts.
     */
    private IntProperty restartPageNum;
    /**
     * If page numbering restarts in this section.
     */
    private BoolProperty pageNumRestart;
    /**
     * If this section has a title page.
     */
    private BoolProperty titlePage;
    /**
     * If the gutter is on the right.
     */
    private BoolProperty bidi;
    /**
     * If the gutter is at the top.
     */
    private BoolProperty gutterAtTop;
    /**
     * The paper size, if any.
     */
    private StringProperty paperSize;
    /**
     * The section name, if any.
     */
    private StringProperty sectionName;
    /**
     * The section Id, if any.
     */
    private StringProperty sectionId;

    /**
     * Is this section flowing right to left?
     */
    public BoolProperty rtl;

    /**
     * The vertical alignment/justification for this section.
     */
    private StringProperty verticalAlign;

    /**
     * The text direction.
     */
    public TextDirection textDirection;

    /**
     * Borders (null if none).
     */
    public BorderProperty borders;

    /**
     * Border property with defaults, built from the borders.
     */
    private BorderProperty cachedBorderProperty;

    /**
     * Background fill.
     */
    public Background background;

    /**
     * Is this section continuous output from the last section?
     */
    private BoolProperty continuous;

    /**
     * The page break of the section.
     */
    private int pageBreak;
    /**
     * The page break this is output as.
     */
    private int pageBreakOutput;

    /**
     * Number of pages in this section.
     */
    private int numPages;

    /**
     * The headers and footers of this section. Indexes 0-3 are headers, 4-7 the matching footers.
     */
    private PageHeader[] headers;

    /**
     * The columns of this section.
     */
    private ColumnProperties columns;

    /**
     * Line numbers for this section.
     */
    private FootnoteSettings lineNumbers;

    /**
     * For scalable templates, was this section flagged?
     */
    private boolean scaled;

    /**
     * For scalable templates, the template scaling ratio.
     */
    private double scaleRatio = 1;

    /**
     * Default header.
     */
    public static final int HEADER_DEFAULT = 0;
    /**
     * First page header.
     */
    public static final int HEADER_FIRST = 1;
    /**
     * Odd page header.
     */
    public static final int HEADER_ODD = 2;
    /**
     * Even page header.
     */
    public static final int HEADER_EVEN = 3;
    /**
     * Default footer.
     */
    public static final int FOOTER_DEFAULT = 4;
    /**
     * Page break type value: no page break.
     */
    public static final int BREAK_NONE = 0;
    /**
     * Page break type value: new page.
     */
    public static final int BREAK_PAGE = 1;
    /**
     * Page break type value: new even page.
     */
    public static final int BREAK_EVEN = 2;
    /**
     * Same value as BREAK_EVEN.
     */
    public static final int BREAK_EVEN_ALT = BREAK_EVEN;
    /**
     * Page break type value: new odd page.
     */
    public static final int BREAK_ODD = 3;
    /**
     * Same value as BREAK_ODD.
     */
    public static final int BREAK_ODD_ALT = BREAK_ODD;

    /**
     * Footer indexes run 4 to 7, each footer four above its header, so FOOTER_FIRST shares the
     * value 4 with FOOTER_DEFAULT and FOOTER_ODD_ALT is 7; resolvePageType returns 5 for a
     * title-page footer and 6 or 7 for facing pages.
     */
    public static final int FOOTER_FIRST = 4;
    public static final int FOOTER_ODD = 5;
    public static final int FOOTER_EVEN = 6;
    public static final int FOOTER_EVEN_ALT = FOOTER_EVEN;
    public static final int FOOTER_ODD_ALT = 7;
    public static final int FOOTER_FIRST_ALT = FOOTER_ODD_ALT;
    /**
     * FOOTER_LAST is one past the highest index, equal to the length of the headers array, so it
     * is a bound, not a usable slot.
     */
    public static final int FOOTER_LAST = 8;

    /**
     * Create an empty section.
     *
     * @param docHdr document header containing this section.
     */
    public ElementSection(DocHeader docHdr) {
        initialize(docHdr);
    }

    /**
     * Defaults are twips: margins of 1800 left and right and 1440 top and bottom, header and
     * footer 720 from the edge, and paper 12240 by 15840 (8.5 by 11 inches at 1440 twips per
     * inch).
     */
    private void initialize(DocHeader docHdr) {
        this.setHdr(docHdr);
        this.marginLeft = 1800;
        this.marginTop = 1440;
        this.marginRight = 1800;
        this.marginBottom = 1440;
        this.headerY = 720;
        this.footerY = 720;
        this.landscape = new BoolProperty();
        this.paperWidth = new IntProperty(12240);
        this.paperHeight = new IntProperty(15840);
        this.pageNumStart = new IntProperty(1);
        this.pageNumStep = new IntProperty(1);
        this.gutter = new IntProperty(0);
        this.restartPageNum = new IntProperty(1);
        this.pageNumRestart = new BoolProperty();
        this.titlePage = new BoolProperty();
        this.bidi = new BoolProperty();
        this.gutterAtTop = new BoolProperty();
        this.paperSize = new StringProperty();
        this.sectionName = new StringProperty();
        this.sectionId = new StringProperty();

        this.rtl = new BoolProperty();
        this.verticalAlign = new StringProperty();
        this.textDirection = new TextDirection();

        // A new section starts with a page break, not output continuously; pageBreakOutput stays
        // BREAK_NONE until layout sets it.
        this.continuous = new BoolProperty(false);
        this.pageBreak = BREAK_PAGE;
        this.pageBreakOutput = BREAK_NONE;

        this.numPages = 1;
        // Every one of the eight header and footer slots gets a PageHeader, so the getHeight and
        // hasBody calls elsewhere can dereference them until clearHeaders or importFrom empties
        // the array.
        this.headers = new PageHeader[8];
        for (int ind = 0; ind < headers.length; ++ind)
            headers[ind] = new PageHeader(this);
        this.columns = new ColumnProperties();
        this.lineNumbers = new FootnoteSettings();
    }

    /**
     * Make a copy of whatever is passed in.
     *
     * @param src element to copy
     * @param doHdrs true to copy the headers too.
     */
    public ElementSection(ElementSection src, boolean doHdrs) {
        super(src);
        // initialize runs first so every property object exists before copyFrom assigns into it;
        // copyFrom calls assign on those objects and would fail on null fields.
        this.initialize(src.getHdr());
        copyFrom(src, doHdrs);
    }

    /**
     * Copies every layout value from src. borders, background, textDirection, columns and
     * sourceSection are shared by reference, while the property objects and lineNumbers are
     * assigned into this section's own instances.
     */
    public void copyFrom(ElementSection src, boolean doHdrs) {
        this.marginLeft = src.marginLeft;
        this.marginTop = src.marginTop;
        this.marginRight = src.marginRight;
        this.marginBottom = src.marginBottom;
        this.headerY = src.headerY;
        this.footerY = src.footerY;
        this.landscape.assign(src.landscape, 47);
        this.paperWidth.assign(src.paperWidth, 47);
        this.paperHeight.assign(src.paperHeight, 47);
        this.pageNumStart.assign(src.pageNumStart, 47);
        this.pageNumStep.assign(src.pageNumStep, 47);
        this.gutter.assign(src.gutter, 47);
        this.restartPageNum.assign(src.restartPageNum, 47);
        this.pageNumRestart.assign(src.pageNumRestart, 47);
        this.titlePage.assign(src.titlePage, 47);
        this.bidi.assign(src.bidi, 47);
        this.gutterAtTop.assign(src.gutterAtTop, 47);
        this.paperSize.assign(src.paperSize, 47);
        this.sectionName.assign(src.sectionName, 47);
        this.sectionId.assign(src.sectionId, 47);

        this.continuous.assign(src.continuous, 47);
        this.pageBreak = src.pageBreak;
        this.pageBreakOutput = src.pageBreakOutput;
        this.numPages = src.numPages;
        this.sourceSection = src.sourceSection;
        this.borders = src.borders;
        this.background = src.background;

        this.rtl.assign(src.rtl, 47);
        this.verticalAlign.assign(src.verticalAlign, 47);
        this.textDirection = src.textDirection;

        // Headers are rebuilt with this section as owner before copying, so the copies belong to
        // the new section rather than to src. Without doHdrs the headers made by initialize stay
        // empty.
        if (doHdrs) {
            this.headers = new PageHeader[8];
            for (int ind = 0; ind < headers.length; ++ind)
                this.headers[ind] = new PageHeader(this);
            for (int ind = 0; ind < headers.length; ++ind)
                this.headers[ind].copyFrom(src.headers[ind]);
        }
        this.columns = src.columns;
        this.lineNumbers.assign(src.lineNumbers, 47);
    }

    /**
     * The paper size of this section, empty if not defined.
     *
     * @return the size info
     */
    public StringProperty getPaperSize() {
        return paperSize;
    }

    /**
     * Compute a duplicate of this section.
     *
     * @param copyProps how to copy the properties.
     * @param copyBody 0 to copy without the headers (they are created empty), 3 to copy the headers too.
     * @return the copied section
     */
    public ElementSection copy(int copyProps, int copyBody) {
        // Any nonzero copyBody copies the section, but only 3 copies header content; for 0 the
        // headers are rebuilt empty, which gives the same result as passing false.
        if (copyBody != 0) {
            return new ElementSection(this, copyBody == 3);
        }
        ElementSection rtn = new ElementSection(this, false);
        rtn.headers = new PageHeader[8];
        for (int ind = 0; ind < headers.length; ++ind)
            rtn.headers[ind] = new PageHeader(rtn);
        return rtn;
    }


    /**
     * If defined, the section name for this section.
     *
     * @return the section name
     */
    public StringProperty getSectionName() {
        return sectionName;
    }

    /**
     * If defined, the section id for this section.
     *
     * @return the section Id
     */
    public StringProperty getSectionId() {
        return sectionId;
    }

    public void setSectionId(String id) {
        sectionId.setValue(id);
    }

    /**
     * Get the type of Element this is.
     *
     * @return the Element type.
     */
    @Override
    public int getType() {
        return 20;
    }

    /**
     * Return the page break type.
     *
     * @return the type of page break: BREAK_NONE, BREAK_PAGE, BREAK_EVEN, BREAK_ODD.
     */
    public int getPageBreak() {
        return pageBreak;
    }

    public void setPageBreak(int pageBreak) {
        this.pageBreak = pageBreak;
    }

    /**
     * Compute the type of page break needed for this section, based on the page number it starts on. An even or odd
     * page break becomes BREAK_EVEN when an extra page is needed and BREAK_PAGE otherwise. With no page break, a
     * page break is only needed if the paper size differs from the previous section.
     *
     * @param pageNum the number of the page that the current section starts on.
     * @param prevSection the previous section, or null.
     * @return the type of page break: BREAK_NONE, BREAK_PAGE, BREAK_EVEN.
     */
    public int computePageBreak(int pageNum, ElementSection prevSection) {
        // BREAK_EVEN and BREAK_ODD collapse to BREAK_EVEN when a blank page has to be inserted.
        // Example: a BREAK_ODD section starting on page 5 gives BREAK_EVEN, and one starting on
        // page 4 gives BREAK_PAGE.
        if (pageBreak == BREAK_PAGE)
            return BREAK_PAGE;
        else if (pageBreak == BREAK_EVEN)
            return (pageNum & 1) == 0 ? BREAK_EVEN : BREAK_PAGE;
        else if (pageBreak == BREAK_ODD)
            return (pageNum & 1) == 1 ? BREAK_EVEN : BREAK_PAGE;

        // With no explicit break, the first section needs none, and a later one breaks only when
        // its paper width or height differs from the previous section's.
        if (prevSection == null)
            return BREAK_NONE;
        boolean sameSize = (((prevSection.getPaperWidth().getValue() == this.getPaperWidth().getValue()) &&
                (prevSection.getPaperHeight().getValue() == this.getPaperHeight().getValue())));
        return sameSize ? BREAK_NONE : BREAK_PAGE;
    }

    /**
     * The type of page break this section is output as.
     *
     * @return the type of page break.
     */
    public int getPageBreakOutput() {
        return pageBreakOutput;
    }

    public void setPageBreakOutput(int pageBreakOutput) {
        this.pageBreakOutput = pageBreakOutput;
    }

    /**
     * The section index.
     *
     * @return the index of this section.
     */
    public int getSectionIndex() {
        return sectionIndex;
    }

    /**
     * Set the section index.
     *
     * @param val the index of this section.
     */
    public void setSectionIndex(int val) {
        sectionIndex = val;
    }

    /**
     * Get the source slide for this section.
     *
     * @return the source slide.
     */
    public SlidePart getSourceSection() {
        return sourceSection;
    }

    /**
     * Set the source slide for this section.
     *
     * @param sourceSection the source slide.
     */
    public void setSourceSection(SlidePart sourceSection) {
        this.sourceSection = sourceSection;
    }

    /**
     * Get the section bottom margin.
     *
     * @return the bottom margin in twips.
     */
    public int getMarginBottom() {
        return marginBottom;
    }

    /**
     * Compute the section bottom margin. If there is a footer, this may be larger to hold the footer.
     *
     * @param sectPageOn the page of the section.
     * @return the bottom margin in twips.
     */
    public int computeBottomMargin(int sectPageOn) {
        // The first page of the section is passed as the page-one hint, so a title page uses the
        // first-page footer.
        PageHeader hdr = headers[resolvePageType(sectPageOn, false, sectPageOn == 1)];
        if (hdr.getHeight() == 0)
            return marginBottom;
        // A footer with height pushes the margin to footerY plus its height when that is larger.
        // Example: footerY 720 and footer height 900 give 1620, which replaces a 1440 margin.
        return Math.max(footerY + hdr.getHeight(), marginBottom);

    }

    /**
     * Set the section bottom margin.
     *
     * @param val the bottom margin in twips.
     */
    public void setMarginBottom(int val) {
        marginBottom = val;
    }

    /**
     * Get the section top margin - the basic value set for the section. In some cases, the header may require more room.
     *
     * @return the top margin in twips.
     */
    public int getMarginTop() {
        return marginTop;
    }

    /**
     * Compute the section top margin. Some cases may require extra space based on the header height.
     *
     * @param sectPageOn the page of the section.
     * @return the top margin in twips.
     */
    public int computeTopMargin(int sectPageOn) {
        PageHeader hdr = headers[resolvePageType(sectPageOn, true, sectPageOn == 1)];

        if (hdr.getHeight() == 0)
            return marginTop;
        // Same rule as the bottom margin: headerY 720 and header height 1000 give 1720, which
        // replaces a 1440 top margin.
        return Math.max(headerY + hdr.getHeight(), marginTop);
    }

    /**
     * Set the section top margin - the basic value set for the section. In some cases, the header may require more room.
     *
     * @param val the top margin in twips.
     */
    public void setMarginTop(int val) {
        marginTop = val;
    }

    /**
     * Get the (native) section left margin (twips).
     *
     * @return the left margin in twips.
     */
    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * Get the desired section left margin (twips) for the specified page.  This takes into account mirrored margins.
     *
     * @param docPageOn 1 based page
     * @return the left margin in twips, including the gutter if gutter on the left.
     */
    public int computeLeftMargin(int docPageOn) {
        if (!findDocHeader().isMirrorMargins())
            return leftMarginWithGutter();
        // With mirrored margins, odd pages use the left margin and even pages swap in the right
        // one, each with its own gutter rule.
        return (docPageOn & 1) == 1 ? leftMarginWithGutter() : rightMarginWithGutter();
    }

    /**
     * Set the (native) section left margin - the basic value set for the section.
     *
     * @param val the left margin in twips.
     */
    public void setMarginLeft(int val) {
        marginLeft = val;
    }

    /**
     * Get the (native) section right margin (twips).
     *
     * @return the right margin in twips.
     */
    public int getMarginRight() {
        return marginRight;
    }

    /**
     * Get the desired section right margin (twips) for the specified page.  This takes into account mirrored margins.
     *
     * @param docPageOn 1 based page
     * @return the right margin in twips.
     */
    public int computeRightMargin(int docPageOn) {
        if (!findDocHeader().isMirrorMargins())
            return rightMarginWithGutter();
        return (docPageOn & 1) == 1 ? rightMarginWithGutter() : leftMarginWithGutter();
    }

    /**
     * Set the (native) section right margin - the basic value set for the section.
     *
     * @param val the right margin in twips.
     */
    public void setMarginRight(int val) {
        marginRight = val;
    }

    /**
     * Return the native right margin with the gutter added if the gutter is on the right.
     *
     * @return the right margin with the gutter (if defined) added in twips.
     */
    private int rightMarginWithGutter() {
        // The gutter is added only when it was set explicitly. It goes on the right only when bidi
        // is set true, and on neither side when gutterAtTop is set true.
        int gutterWidth = (getGutter().isSet()) ? getGutter().getValue() : 0;
        int right = marginRight;
        if (getGutterAtTop().isSet() && getGutterAtTop().getValue()) {
            // no change
        }
        else {
            if (getBidi().isSet() && getBidi().getValue())
                right += gutterWidth;
        }
        return right;
    }

    /**
     * Return the native left margin with the gutter added if the gutter is on the left.
     *
     * @return the left margin with the gutter (if defined) added in twips.
     */
    private int leftMarginWithGutter() {

        // The gutter is added on the left unless gutterAtTop or bidi is set true. Example: a
        // margin of 1800 with a gutter of 360 gives 2160.
        int gutterWidth = (getGutter().isSet()) ? getGutter().getValue() : 0;
        int left = marginLeft;
        if (getGutterAtTop().isSet() && getGutterAtTop().getValue()) {
            // no change
        }
        else {
            if (getBidi().isSet() && getBidi().getValue())
                // no change
                ;
            else
                left += gutterWidth;
        }
        return left;
    }

    /**
     * Get the width (in twips) of the text area of this section.
     *
     * @return the text width in twips.
     */
    public int getTextWidth() {
        // This uses the native margins, without the gutter or header and footer growth from the
        // compute methods.
        return paperWidth.getValue() - marginLeft - marginRight;
    }

    /**
     * Get the height (in twips) of the text area of this section.
     *
     * @return the text height in twips.
     */
    public int getTextHeight() {
        return paperHeight.getValue() - marginTop - marginBottom;
    }

    /**
     * Get the paper width for this section.
     *
     * @return the paper width in twips.
     */
    public IntProperty getPaperWidth() {
        return paperWidth;
    }

    /**
     * Get the paper height for this section.
     *
     * @return the paper height in twips.
     */
    public IntProperty getPaperHeight() {
        return paperHeight;
    }

    /**
     * Get the gutter width for this section.
     *
     * @return the gutter width in twips.
     */
    public IntProperty getGutter() {
        return gutter;
    }

    /**
     * Get the page number offset used when page numbering restarts.
     *
     * @return the offset.
     */
    public IntProperty getRestartPageNum() {
        return restartPageNum;
    }

    /**
     * Get if page numbering restarts in this section.
     *
     * @return true if it restarts.
     */
    public BoolProperty getPageNumRestart() {
        return pageNumRestart;
    }

    /**
     * Get the header distance in twips.
     *
     * @return the header distance (in twips).
     */
    public int getHeaderY() {
        return headerY;
    }

    /**
     * Set the header distance in twips.
     */
    public void setHeaderY(int hdrY) {
        headerY = hdrY;
    }

    /**
     * Get the footer distance in twips.
     *
     * @return the footer distance (in twips).
     */
    public int getFooterY() {
        return footerY;
    }

    /**
     * Set the footer distance in twips.
     */
    public void setFooterY(int ftrY) {
        footerY = ftrY;
    }

    /**
     * Get the starting page number.
     *
     * @return the start page number.
     */
    public IntProperty getPageNumStart() {
        return pageNumStart;
    }

    /**
     * Get the page numbering step.
     *
     * @return the page number step.
     */
    public IntProperty getPageNumStep() {
        return pageNumStep;
    }

    /**
     * Get if there is a title page in this section.
     *
     * @return if there is a title page in this section.
     */
    public BoolProperty getTitlePage() {
        return titlePage;
    }

    /**
     * Get if the gutter is on the right.
     *
     * @return if the gutter is on the right.
     */
    public BoolProperty getBidi() {
        return bidi;
    }

    /**
     * Get if the gutter is at the top of the page.
     *
     * @return if the gutter is at the top of the page.
     */
    public BoolProperty getGutterAtTop() {
        return gutterAtTop;
    }

    /**
     * Get whether landscape mode is set for this section.
     *
     * @return landscape - true if landscape, false otherwise.
     */
    public BoolProperty getLandscape() {
        return landscape;
    }

    /**
     * Get the orientation of the page ("landscape" or "portrait").
     *
     * @return "landscape" or "portrait".
     */
    public String getOrientation() {
        return landscape.getValue() ? "landscape" : "portrait";
    }

    public boolean isRtl() {
        return rtl.getValue();
    }

    /**
     * Return the vertical alignment/justification for this section.
     *
     * @return the type of alignment.
     */
    public StringProperty getVerticalAlign() {
        return verticalAlign;
    }

    /**
     * Return the text direction for this section.
     *
     * @return the text direction, or the default one if not set.
     */
    public TextDirection getTextDirection() {
        if (textDirection != null)
            return textDirection;
        return TextDirection.DEFAULT;
    }

    /**
     * Get if this should be continuous output from the prior section.
     *
     * @return true if this is a continuous output section.
     */
    public BoolProperty getContinuous() {
        return continuous;
    }

    /**
     * Return number of pages in this section.
     *
     * @return number of pages in this section.
     */
    public int getNumPages() {
        return numPages;
    }

    public void setNumPages(int num) {
        numPages = num;
    }

    /**
     * Set a header at the specified index.
     *
     * @param ind the index
     * @param hdr the header
     */
    public void setHeader(int ind, PageHeader hdr) {
        headers[ind] = hdr;
    }

    /**
     * Get a header at the specified index.
     *
     * @param ind non-negative index (0+)
     * @return the header at the specified index (possibly null).
     */
    public PageHeader getHeader(int ind) {
        return headers[ind];
    }

    /**
     * Returns a fresh list, so changing the list does not change the section, but the PageHeader
     * objects in it are shared. Entries are null after clearHeaders.
     */
    public List<PageHeader> getHeaders() {
        List<PageHeader> list = new ArrayList<PageHeader>();
        Collections.addAll(list, headers);
        return list;
    }

    /**
     * The paper height less the bottom margin.
     *
     * @return the length of the section in twips.
     */
    public int getSectionLength() {
        // This is the y position of the bottom margin line, measured from the top of the page,
        // using the native bottom margin.
        return getPaperHeight().getValue() - getMarginBottom();
    }

    /**
     * Set whether all headers are duplicates.
     *
     * @param isDup is this a duplicate header?
     */
    public void setDuplicate(boolean isDup) {
        for (PageHeader hdr : headers)
            hdr.setDuplicate(isDup);
    }

    /**
     * Inherit headers for this section. Headers with a body are kept; empty ones are copied from the passed in
     * section if it has a body there.
     *
     * @param sectOn the section to inherit headers from, or null.
     */
    public void inheritHeaders(ElementSection sectOn) {
        // A header with its own body is marked first. An empty one takes a copy owned by this
        // section from sectOn when sectOn has a body there, and is marked not first. This needs
        // every slot non-null.
        for (int ind = 0; ind < 8; ++ind) {
            PageHeader hdr = getHeader(ind);
            if (hdr.hasBody())
                hdr.setFirst(true);
            else {
                if ((sectOn != null) && sectOn.getHeader(ind).hasBody()) {
                    headers[ind] = new PageHeader(this);
                    headers[ind].copyFrom(sectOn.getHeader(ind));
                    headers[ind].setFirst(false);
                }
            }
        }
    }

    /**
     * Return the header/footer index to use for the specified page.
     *
     * @param page          the page of the section.
     * @param isHeader      true for headers, false for footers.
     * @param isPageOneHint if this is the first page.
     * @return the index of the header or footer to display.
     */
    public int resolvePageType(int page, boolean isHeader, boolean isPageOneHint) {
        // headers are 0-3, the matching footers 4-7
        if (isPageOneHint && getTitlePage().getValue())
            return isHeader ? 1 : 5;
        if (pageNumRestart.getValue()) {
            // A restart offset shifts the page number before the parity test. Example: page 1 with
            // restartPageNum 1 becomes 3, which is odd.
            page += (restartPageNum.getValue() + 1) ;
        }

        // Facing pages pick odd (2/6) or even (3/7) slots by page parity; otherwise the default
        // slots 0 and 4 are used.
        if (findDocHeader().isFacingPages()) {
            if ((page & 1) == 1)
                return isHeader ? 2 : 6;
            else
                return isHeader ? 3 : 7;
        }
        return isHeader ? 0 : 4;
    }

    /**
     * Is this a valid header index in this section?
     *
     * @param ind the index to test.
     * @return if this is a valid header index (ie &gt;= 0 &amp;&amp; &lt;= 3).
     */
    public boolean isValidHeaderIndex(int ind) {
        // Only header slots 0 to 3 count; footer indexes 4 to 7 return false.
        return (0 <= ind) && (ind <= 3);
    }

    /**
     * Get the columns for this section.
     *
     * @return the columns.
     */
    public ColumnProperties getColumns() {
        return columns;
    }

    /**
     * Set the columns for this section.
     *
     * @param cols the columns
     */
    public void setColumns(ColumnProperties cols) {
        columns = cols;
    }

    /**
     * Clear the headers and reset the page breaks to none.
     */
    public void clearHeaders() {
        // This leaves every slot null, so any method here that reads a header, such as toString,
        // computeTopMargin or inheritHeaders, would throw until the slots are set again.
        this.headers = new PageHeader[8];
        this.pageBreak = BREAK_NONE;
        this.pageBreakOutput = BREAK_NONE;
    }

    /**
     * Get the line numbers for this section.
     */
    public FootnoteSettings getLineNumbers() {
        return lineNumbers;
    }

    /**
     * Clear the headers and page breaks and take the columns of the passed in section.
     */
    public void importFrom(ElementSection sectImport) {
        // Like clearHeaders, this leaves all header slots null. The columns object is shared with
        // sectImport, not copied.
        this.headers = new PageHeader[8];
        this.pageBreak = BREAK_NONE;
        this.pageBreakOutput = BREAK_NONE;
        DebugException2.breakIfDebug();
        this.columns = sectImport.columns;
    }

    /**
     * Mark every header that has a body as first.
     */
    public void resetHeaderDuplicates() {
        for (PageHeader hdr : headers) {
            if (hdr.hasBody())
                hdr.setFirst(true);
        }
    }

    @Override
    public BorderProperty getBorderProperty() {
        // The default-filled borders are built lazily and cached; both border setters reset the
        // cache so the next read rebuilds it.
        if (cachedBorderProperty == null)
            cachedBorderProperty = BorderProperty.withDefaults(borders);
        return cachedBorderProperty;
    }

    /**
     * Set the section borders.
     *
     * @param left       the left border.
     * @param top        the top border.
     * @param right      the right border.
     * @param bottom     the bottom border.
     * @param horizontal the horizontal border.
     * @param vertical   the vertical border.
     * @param between    the between border.
     */
    @Override
    public void setBorders(Border left, Border top, Border right, Border bottom, Border horizontal, Border vertical,
                           Border between) {
        // Borders are rebuilt through withBorders rather than changed in place, so a
        // BorderProperty shared by a copied section is not affected.
        if (borders == null)
            borders = new BorderProperty(left, top, right, bottom, horizontal, vertical, between);
        else
            borders = borders.withBorders(left, top, right, bottom, horizontal, vertical, between);
        cachedBorderProperty = null;
    }

    public void setDisplayAndBorders(String display, String offsetFrom, Border left, Border top, Border right,
                                     Border bottom, Border horizontal, Border vertical, Border between) {
        if (borders == null)
            borders = new BorderProperty(display, offsetFrom, left, top, right, bottom, horizontal, vertical, between);
        else
            borders = borders.withDisplayAndBorders(display, offsetFrom, left, top, right, bottom, horizontal, vertical, between);
        cachedBorderProperty = null;
    }

    /**
     * The section background fill.
     *
     * @return the background, or null if not defined.
     */
    @Override
    public Background getBackground() {
        return background;
    }

    /**
     * Update the section background.
     *
     * @param colorPattern    the color for the patterns.
     * @param colorBackground the background pattern color.
     * @param patternType     the pattern type.
     * @param shadingPercent  the percent of shading.
     * @param backPattern     the background pattern.
     * @param picInd          the picture index.
     */
    public void setBackground(ColorProperty colorPattern, ColorProperty colorBackground, String patternType,
                              Integer shadingPercent, Integer backPattern, Integer picInd) {
        // The background is replaced rather than mutated, which keeps a Background shared by a
        // copied section unchanged.
        if (background == null)
            background = new Background(colorPattern, colorBackground, patternType, shadingPercent, backPattern, picInd);
        else
            background = background.withValues(colorPattern, colorBackground, patternType, shadingPercent, backPattern, picInd);
    }

    /**
     * Return display string for the section.
     *
     * @return the section as a string.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("section{margins: left:" + marginLeft +
                ",top:" + marginTop + ",right:" + marginRight + ",bottom:" + marginBottom +
                ", hdrY:" + headerY + ",ftrY:" + footerY +
                ",paper:" + paperWidth.getValue() + "x" + paperHeight.getValue() +
                (titlePage.getValue() ? " \\titlepg" : " ")
        );
        switch (pageBreak) {
            case BREAK_NONE:
                buf.append("BREAK_NONE ");
                break;
            case BREAK_PAGE:
                buf.append("BREAK_PAGE ");
                break;
            case BREAK_EVEN:
                buf.append("BREAK_EVEN ");
                break;
            case BREAK_ODD:
                buf.append("BREAK_ODD ");
                break;
            default:
                break;
        }
        buf.append("header[");
        // Throws NullPointerException after clearHeaders or importFrom, because the header slots
        // are null then.
        for (int ind = 0; ind < headers.length; ++ind)
            buf.append(headers[ind].hasBody()).append(',');
        return buf.toString() + "]}";
    }

    /**
     * Get the name of this element for queries.
     *
     * @return "sections".
     */
    @Override
    public String queryableName() {
        return "sections";
    }

    /**
     * For scalable templates, was this section flagged?
     *
     * @return true if section flagged.
     */
    public boolean isScaled() {
        return scaled;
    }

    /**
     * For scalable templates, was this section flagged?
     *
     * @param scaled true if section flagged.
     */
    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    /**
     * Set the scale ratio of the template.
     *
     * @param ratio the ratio.
     */
    public void setScaleRatio(double ratio) {
        scaleRatio = ratio;
    }

    /**
     * Get the scale ratio of the template.
     *
     * @return the ratio.
     */
    public double getScaleRatio() {
        return scaleRatio;
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }
}
