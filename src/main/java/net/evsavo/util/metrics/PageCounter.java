package net.evsavo.util.metrics;

import java.util.function.Consumer;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementTable;

/**
 * Counts paragraphs, table rows and page or section breaks from visited elements, then turns them
 * into a rough page estimate; the counts only grow, so one instance serves one document.
 */
public class PageCounter implements Consumer {

    /**
     * Rough estimations about how many of each element type it takes to fill a page.
     * These will probably never be perfect, either about what is filling out a page (e.g. paragraph styling
     * doesn't always clear the page), or the limits of DocX.
     * But with time, more refining can be done.
     */
    private static final int PARAGRAPHS_PER_PAGE = 8;
    private static final int ROWS_PER_PAGE = 40;

    private int tableRows;
    private int paragraphs;
    private int pageBreaks;

    /**
     * Count how much stuff there is!
     * The idea here is that every element added to a document (at least the ones us as human readers care about)
     * will impact its final length.
     * So we keep track of these so we can make an educated guess to how many pages the document ends up with.
     * This will be really difficult to be 100% correct, but we'll be able to get an estimated ballpark figure.
     * Then with time, we can do some slow and tedious fine-tuning of that estimate to get us an acceptable amount of accuracy.
     */
    public void visit(Element el) {
        // A section break with a non-zero break type is counted as a page break; a paragraph or
        // table is counted only when it is neither kind of break.
        if (isPageBreak(el) || isSectionBreak(el)) // make includes for section breaks as they also occupy page space
            addPageBreak();
        else if (el instanceof ElementPara)
            paragraphs++;
        else if (el instanceof ElementTable)
            tableRows += ((ElementTable)el).getRowCount();
    }

    private boolean isPageBreak(Element el) {
        // Only an ElementBreak whose type is 1 counts; any other break type is ignored entirely,
        // not counted as a paragraph.
        return el instanceof ElementBreak && ((ElementBreak)el).getBreakType() == 1;
    }

    private boolean isSectionBreak(Element el) {
        return el instanceof ElementSection && (((ElementSection)el).getPageBreak() != 0);
    }

    /**
     * Assuming 0 count is just beginning. for visibility of falling through if/else...
     */
    private void addPageBreak() {
        // The first break adds two, one for the page before the break and one after it, so one
        // break gives 2 pages, two breaks give 3.
        if (this.pageBreaks == 0)
            this.pageBreaks++;
        this.pageBreaks++;
    }

    /**
     * Partial pages round up, so 7 paragraphs and 39 rows add 1 + 1, while 17 paragraphs
     * and 85 rows add 3 + 3; with no breaks, paragraphs or rows the result is 0.
     */
    public int getPages() {
        // NOTE 1: we want a ceiling function, so each count is rounded up to whole pages.
        // NOTE 2: The reason we assume average rows per page is just how ever many rows we think fill a page,
        //         and don't use the actual page size of the report is because that when too big, it loses a ton of
        //         accuracy, and when too small we will have too large of a number, and it's easier to fine tune by
        //         these manageable page size estimates.
        return pageBreaks + (paragraphs + PARAGRAPHS_PER_PAGE - 1) / PARAGRAPHS_PER_PAGE + (tableRows + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE;
    }

    @Override
    public void accept(Object o) {
        // Any object that is not an Element throws ClassCastException here.
        visit((Element)o);
    }
}
