package net.evsavo.util.pages;

import java.util.function.Consumer;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementTable;

/**
 * Class that analyses a document and extracts some of its properties to make decent page counting possible.
 */
public class PageCounter implements Consumer {

    private static final int PARAGRAPHS_PER_PAGE = 8;
    private static final int TABLE_UNITS_PER_PAGE = 40;

    private int paragraphs;
    private int tableUnits;
    private int pageBreaks;


    public void visit(Element el) {
        // Breaks and sections take priority over the other element kinds and are counted only as
        // page breaks.
        if (isPageBreak(el) || isSection(el)) {
            addPageBreak();

        } else if (el instanceof ElementPara) {
            ++paragraphs;

        } else if (el instanceof ElementTable) {
            // Each table row counts as one unit, so 40 rows add one page.
            tableUnits += ((ElementTable) el).getRowCount();
        }
    }

    private boolean isPageBreak(Element el) {
        return el instanceof ElementBreak && ((ElementBreak) el).getBreakType() == 1;
    }

    private boolean isSection(Element el) {
        return el instanceof ElementSection && ((ElementSection) el).getPageBreak() != 0;
    }

    private void addPageBreak() {
        // the first break also accounts for the page before it
        if (pageBreaks == 0) {
            ++pageBreaks;
        }
        // Example: no breaks gives 0 pages from breaks; one break gives 2; three breaks give 4.
        ++pageBreaks;
    }

    public int getPageCount() {
        // Partial pages round up: 15 paragraphs and 39 rows with no breaks give 3 pages, and an
        // empty document gives 0.
        return pageBreaks + (paragraphs + PARAGRAPHS_PER_PAGE - 1) / PARAGRAPHS_PER_PAGE + (tableUnits + TABLE_UNITS_PER_PAGE - 1) / TABLE_UNITS_PER_PAGE;
    }


    @Override
    public void accept(Object o) {
        // Anything that is not an Element throws ClassCastException.
        visit((Element) o);
    }
}
